package com.lanrovex.doctor.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lanrovex.doctor.R;
import com.model.ProvinceCityInfo;

import java.util.ArrayList;

/** Rows show each entry's name (its toString), in list order. */
public class FindProvinceAdapter extends ArrayAdapter<ProvinceCityInfo> {
	public FindProvinceAdapter(Context context, ArrayList<ProvinceCityInfo> list) {
		super(context, R.layout.item_find_name, R.id.find_name, list);
	}
}
