/*
 * Loads the members of the group named by the gid extra, lists their nicknames and returns the
 * tapped nickname to the caller with RESULT_OK. onCreate sets up the list and click handler and
 * starts the request. mGetGroupMemberHandler fills names from the DoctorApp.info cache and binds
 * the adapter. Members missing from the cache are left out, and a user-info lookup is started for
 * each of them.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ValueStorage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendActivity extends Activity {

	private ListView mListView;
	/**
	 * Filled only by the response handler; a tapped position indexes straight into it.
	 */
	private ArrayList<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_friend);
		AQuery aq = new AQuery(this);
		aq.id(R.id.text_title).text("选择提醒的人");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the nickname is returned, under the key name.
				Intent data = new Intent();
				data.putExtra("name", names.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		// The auth token comes from ValueStorage with "" as its default, and gid must be present
		// because getExtras() is used directly.
		EyishengAPI.getGroupMemberList(ValueStorage.getString("auth", ""), getIntent().getExtras().getString("gid"),
				mGetGroupMemberHandler);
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

	public void onMyBackButtonClick(View v) {
		finish();
	}

	JsonHttpResponseHandler mGetGroupMemberHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				// Here code is read with getInt, which accepts a number or a numeric string.
				if (response.getInt("code") == 200) {
					JSONArray jsonArray = response.getJSONArray("data");
					// Cleared first so a repeated response replaces the list instead of appending
					// duplicates.
					names.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						String id = jsonArray.getJSONObject(i).getString("userid");
						// Only cached members are listed; a member fetched after a cache miss is
						// not added by this screen, because the list is built once per response.
						if (DoctorApp.info.containsKey(id)) {
							names.add(DoctorApp.info.get(id).getNickname());
						} else {
							RongCloudEvent.getInstance().getUserInfo(id);
						}
					}
					// A fresh adapter is set on each response, which also redraws the list.
					mListView.setAdapter(new ArrayAdapter<String>(SearchFriendActivity.this,
							android.R.layout.simple_list_item_1, names));
				} else if (response.has("message")) {
					// Reached for a non-200 code only when a message field exists; otherwise the
					// response is dropped silently.
					Toast.makeText(SearchFriendActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Network failures are ignored, and the list stays as it was.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
		}

		@Override
		public void onFailure(Throwable error, String content) {
		}
	};
}
