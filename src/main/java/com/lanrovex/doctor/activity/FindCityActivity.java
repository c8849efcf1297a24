/*
 * Lists the cities under the province passed in as the "info" extra, and opens
 * FindHospitalActivity with the city the user taps. onCreate stores the running instance in the
 * static mInstance, and getInstance returns it, which lets the hospital screen finish this one
 * later. The city list is fetched once in init, using the province id and the stored "auth" value.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.adapter.FindProvinceAdapter;
import com.model.ProvinceCityInfo;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ValueStorage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindCityActivity extends Activity {

	private static FindCityActivity mInstance;
	private AQuery aq;
	private ArrayList<ProvinceCityInfo> infolist;
	private ListView mListView;
	private ProvinceCityInfo info;
	private String mAuth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_province);
		mInstance = this;
		// The intent must carry a ProvinceCityInfo under "info"; its name becomes the title and
		// its id selects the cities.
		info = (ProvinceCityInfo) this.getIntent().getExtras()
				.getSerializable("info");
		init();
	}

	public static FindCityActivity getInstance() {
		if (mInstance == null) {
			synchronized (FindCityActivity.class) {
				if (mInstance == null) {
					mInstance = new FindCityActivity();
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
	 * 页面初始化
	 */
	public void init() {
		aq = new AQuery(this);
		aq.id(R.id.text_title).text(info.getName());
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// The tapped position indexes infolist, which holds the cities in the same order
				// as the adapter built from it.
				bundle.putSerializable("info", infolist.get(position));
				UIUtils.startActivity(FindCityActivity.this,
						FindHospitalActivity.class, bundle);
			}
		});
		mAuth = ValueStorage.getString("auth");
		infolist = new ArrayList<ProvinceCityInfo>();
		EyishengAPI.getCityList(info.getId(), mAuth, meHandler);
	}

	/**
	 * 退出页面
	 * 
	 * @param v
	 */
	public void onMyBackButtonClick(View v) {
		UIUtils.closeActivity(this);
	}

	/**
	 * 返回，获取城市
	 */
	JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {
		// Builds one ProvinceCityInfo for each element of "list". If a field is missing, parsing
		// stops, and the entries read so far are still shown, because the adapter is set after the
		// catch.
		public void onSuccess(JSONObject result) {
			super.onSuccess(result);
			try {
				JSONArray list = result.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					ProvinceCityInfo cinfo = new ProvinceCityInfo();
					JSONObject obj = list.getJSONObject(i);
					cinfo.setName(obj.getString("name"));
					cinfo.setId(obj.getString("id"));
					cinfo.setLevel(obj.getString("level"));
					cinfo.setPid(obj.getString("pid"));
					infolist.add(cinfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			FindProvinceAdapter adapter = new FindProvinceAdapter(
					FindCityActivity.this, infolist);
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
	 * The back key closes the page through UIUtils. The method returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIUtils.closeActivity(this);
		}
		return false;
	}
}
