package com.lanrovex.doctor.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lanrovex.doctor.R;
import com.model.HospitalInfo;

import java.util.ArrayList;

/** Rows show each entry's name (its toString), in list order. */
public class FindHospitalAdapter extends ArrayAdapter<HospitalInfo> {
	public FindHospitalAdapter(Context context, ArrayList<HospitalInfo> list) {
		super(context, R.layout.item_find_name, R.id.find_name, list);
	}
}
