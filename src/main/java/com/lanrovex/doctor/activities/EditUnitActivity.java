package com.lanrovex.doctor.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovex.doctor.BaseActivity;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.data.model.UserInfo;
import com.lanrovex.doctor.network.HttpRequestAPI;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.gartenix.lib.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUnitActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	@ViewInject(R.id.list)
	private ListView mListView;

	private UnitAdapter mAdapter;
	/**
	 * Replaced in onCreate with the user's current unit id, so that unit is marked when the list
	 * arrives; it is compared as text against each row's id.
	 */
	private String unitId = "-1";
	private String unitName = "";
	private int acount = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_unit_layout);
		ViewUtils.inject(this);
		HttpRequestAPI.getUnitList(unitListResponse);

		unitId = String.valueOf(UserInfo.loginUser.unit);
		unitName = UserInfo.loginUser.unit_name;
		acount = ((DoctorApplication) getApplication()).getAcount();
	}

	@OnClick({ R.id.btn_back, R.id.btn_finish })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_finish:
			if (unitId == null || unitId.equals("")) {
				Toast.makeText(this, "请输入您的职称!", Toast.LENGTH_SHORT).show();
				break;
			}
			SharedPreferences sp = getSharedPreferences("doctor_user", MODE_PRIVATE);
			String sessionId = sp.getString("auth", "");
			// With acount 12 the full profile is sent with the new unit, with 15 the helper
			// update; other values send nothing.
			if (acount == 12) {
				HttpRequestAPI.updateUserInfo(null, unitId, UserInfo.loginUser.title, UserInfo.loginUser.province,
						UserInfo.loginUser.city, UserInfo.loginUser.district, UserInfo.loginUser.address,
						UserInfo.loginUser.introduce, sessionId, updateResopnse);
			} else if (acount == 15) {
				HttpRequestAPI.updateHelperUserInfo(null, unitId, UserInfo.loginUser.title,
						UserInfo.loginUser.introduce, sessionId, updateResopnse);
			}
			break;
		default:
			break;
		}
	}

	/** 修改用户单位信息 */
	JsonHttpResponseHandler updateResopnse = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				if (response.getInt("line") == 1) {
					Toast.makeText(EditUnitActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
					// unitId is a string id from the list, so it is parsed back to the int field
					// here, e.g. "7" becomes 7.
					UserInfo.loginUser.unit = Integer.valueOf(unitId);
					UserInfo.loginUser.unit_name = unitName;
					EditUnitActivity.this.finish();
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			Toast.makeText(EditUnitActivity.this, "修改失败！", Toast.LENGTH_SHORT).show();
		}
	};

	/** 获取单位列表 */
	JsonHttpResponseHandler unitListResponse = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONArray response) {
			// The click listener is attached only here because onItemClick reads mAdapter, which
			// stays null until the list arrives.
			mAdapter = new UnitAdapter(response);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(EditUnitActivity.this);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Only the chosen id and name change; notifyDataSetChanged makes getView compare each
			// visible row against the new unitId.
			unitId = ((JSONObject) mAdapter.getItem(position)).getString("id");
			unitName = ((JSONObject) mAdapter.getItem(position)).getString("title");
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class UnitAdapter extends BaseAdapter {
		private JSONArray mJsonArray;

		public UnitAdapter(JSONArray arr) {
			this.mJsonArray = arr;
		}

		@Override
		public int getCount() {
			return mJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the position holds no JSON object, after printing the exception.
			JSONObject obj = null;
			try {
				obj = mJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder hodel = null;
			// Rows are recycled: a new row gets its views injected into a ViewHolder stored as its
			// tag, and a reused row takes that holder back.
			if (convertView == null) {
				hodel = new ViewHolder();
				convertView = LayoutInflater.from(EditUnitActivity.this).inflate(R.layout.listitem_unit_layout, parent, false);
				ViewUtils.inject(hodel, convertView);
				convertView.setTag(hodel);
			} else {
				hodel = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject obj = mJsonArray.getJSONObject(position);
				hodel.tv_name.setText(obj.getString("title"));
				// The icon shows on rows whose id equals unitId and is hidden with GONE on the
				// rest, so a recycled row never keeps a stale mark.
				if (unitId.equals(obj.getString("id"))) {
					hodel.mImg.setVisibility(View.VISIBLE);
				} else {
					hodel.mImg.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		private class ViewHolder {
			@ViewInject(R.id.icon)
			ImageView mImg;
			@ViewInject(R.id.name)
			TextView tv_name;
		}
	}

}
