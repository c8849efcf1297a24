/*
 * Lists the hospitals of the city passed in as the "info" extra, and hands the one the user taps
 * back through the ReturnHostPital callback. init takes that receiver from
 * RegisterDoctorCommitActivity.getInstance() and requests the list with the city id and the stored
 * "auth". A tap finishes the province and city screens through their getInstance, passes the
 * chosen HospitalInfo to backHostpital, and finishes this screen, so all three picker screens
 * close. An empty list shows img_nocontent.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.adapter.FindHospitalAdapter;
import com.model.HospitalInfo;
import com.model.ProvinceCityInfo;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindHospitalActivity extends Activity {

	private static FindHospitalActivity mInstance;
	private AQuery aq;
	private ArrayList<HospitalInfo> infolist;
	private ListView mListView;
	private ProvinceCityInfo info;
	private String mAuth;
	/**
	 * Receives the chosen hospital; it is set in init from the registration activity.
	 */
	public ReturnHostPital hostPital;
	private ImageView img_nocontent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_province);
		mInstance = this;
		info = (ProvinceCityInfo) this.getIntent().getExtras()
				.getSerializable("info");
		init();
	}

	public static FindHospitalActivity getInstance() {
		if (mInstance == null) {
			synchronized (FindHospitalActivity.class) {
				if (mInstance == null) {
					mInstance = new FindHospitalActivity();
				}
			}
		}
		return mInstance;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化
	 */
	public void init() {
		hostPital = RegisterDoctorCommitActivity.getInstance();
		aq = new AQuery(this);
		aq.id(R.id.text_title).text("请选择医院");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		img_nocontent = (ImageView) findViewById(R.id.img_nocontent);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// These calls rely on the province and city screens having stored their instances
				// in onCreate earlier in the same flow.
				FindProvinceActivity.getInstance().finish();
				FindCityActivity.getInstance().finish();
				Bundle bundle = new Bundle();
				bundle.putSerializable("info", infolist.get(position));
				// The receiver gets the same HospitalInfo that is shown at the tapped position.
				hostPital.backHostpital(infolist.get(position));
				finish();
			}
		});
		mAuth = ValueStorage.getString("auth");
		infolist = new ArrayList<HospitalInfo>();
		// An empty string is passed as the second argument, next to the city id and the auth
		// value.
		EyishengAPI.getHospitalList(info.getId(), "", mAuth, meHandler);
	}

	/**
	 * 退出页面
	 * 
	 * @param v
	 */
	public void onMyBackButtonClick(View v) {
		UIUtils.closeActivity(this);
	}

	JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {
		// Shows the empty image when "list" has no entries. Otherwise it fills infolist with each
		// hospital's name and hospital_id. The adapter is set even after a parse error, showing
		// the entries read so far.
		public void onSuccess(JSONObject result) {
			L.et("hospital", result.toString());
			super.onSuccess(result);
			try {

				JSONArray list = result.getJSONArray("list");

				if (list.length() == 0) {
					img_nocontent.setVisibility(View.VISIBLE);
				}

				for (int i = 0; i < list.length(); i++) {
					HospitalInfo cinfo = new HospitalInfo();
					JSONObject obj = list.getJSONObject(i);
					cinfo.setName(obj.getString("name"));
					cinfo.setHospital_id(obj.getString("hospital_id"));
					infolist.add(cinfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			FindHospitalAdapter adapter = new FindHospitalAdapter(
					FindHospitalActivity.this, infolist);
			mListView.setAdapter(adapter);
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {

		}

		@Override
		public void onFailure(Throwable error, String content) {

		}
	};

	/**
	 * Implemented by the screen that wants the chosen hospital; backHostpital is called once for
	 * each tap, just before this activity finishes.
	 */
	public interface ReturnHostPital {
		void backHostpital(HospitalInfo info);
	}

	/**
	 * The back key closes the page through UIUtils. The method returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIUtils.closeActivity(this);
		}
		return false;
	}
}
