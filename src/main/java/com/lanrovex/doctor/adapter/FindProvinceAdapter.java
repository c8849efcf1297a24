package com.lanrovex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrovex.doctor.R;
import com.model.ProvinceCityInfo;

import java.util.ArrayList;

/** Rows show each entry's name, in list order. */
public class FindProvinceAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ProvinceCityInfo> list;

	public FindProvinceAdapter(Context context, ArrayList<ProvinceCityInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = View.inflate(context, R.layout.item_find_name, null);
		((TextView) convertView.findViewById(R.id.find_name)).setText(list.get(position).getName());
		return convertView;
	}
}
