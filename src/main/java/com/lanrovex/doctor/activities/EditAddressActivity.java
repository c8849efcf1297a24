package com.lanrovex.doctor.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovex.doctor.BaseActivity;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.data.model.UserInfo;
import com.lanrovex.doctor.network.HttpRequestAPI;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.gartenix.lib.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAddressActivity extends BaseActivity {
	@ViewInject(R.id.ed_address)
	private EditText mEdAddress;
	@ViewInject(R.id.tx_sheng)
	private TextView mTxSheng;
	@ViewInject(R.id.tx_shi)
	private TextView mTxShi;
	@ViewInject(R.id.tx_qu)
	private TextView mTxXian;
	@ViewInject(R.id.btn_back)
	private ImageView mBackBtn;
	@ViewInject(R.id.btn_finish)
	private TextView mFinishBtn;

	/**
	 * Display names of the chosen regions, used only for the labels; the request sends the ids
	 * below.
	 */
	private String province_name;
	private String city_name;
	private String area_name;

	/**
	 * Region ids sent to the server; an empty string means that level must be picked again before
	 * finishing.
	 */
	private String province_id;
	private String city_id;
	private String area_id;
	/**
	 * Trimmed street text from the last finish tap; the success handler copies it into loginUser.
	 */
	private String mAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_address_layout);
		ViewUtils.inject(this);

		initDatas();
	}

	/**
	 * Reads the labels from extras named sheng, shi and xian, so the caller must supply extras,
	 * since getExtras() is dereferenced directly; the ids come from loginUser, not the intent.
	 */
	private void initDatas() {
		province_name = getIntent().getExtras().getString("sheng");
		city_name = getIntent().getExtras().getString("shi");
		area_name = getIntent().getExtras().getString("xian");

		mTxSheng.setText(province_name + "");
		mTxShi.setText(city_name + "");
		mTxXian.setText(area_name + "");

		mEdAddress.setText(UserInfo.loginUser.address);

		province_id = UserInfo.loginUser.province;
		city_id = UserInfo.loginUser.city;
		area_id = UserInfo.loginUser.district;
	}

	@OnClick({ R.id.btn_back, R.id.btn_finish, R.id.rl_sheng, R.id.rl_shi, R.id.rl_qu })
	public void onClick(View v) {
		switch (v.getId()) {
		// Each picker launch carries a tag (100, 101, 102) and its own request code, but results
		// are later told apart by result code only.
		case R.id.rl_sheng:
			Intent intent = new Intent(EditAddressActivity.this, SelectedAddressActivity.class);
			intent.putExtra("tag", 100);
			startActivityForResult(intent, 10);
			break;
		case R.id.rl_shi:
			Intent intent_shi = new Intent(EditAddressActivity.this, SelectedAddressActivity.class);
			intent_shi.putExtra("tag", 101);
			// The city list is scoped by the current province id, and the district list by the
			// city id in the same way.
			intent_shi.putExtra("father", province_id);
			startActivityForResult(intent_shi, 11);

			break;
		case R.id.rl_qu:
			Intent intent_qu = new Intent(EditAddressActivity.this, SelectedAddressActivity.class);
			intent_qu.putExtra("tag", 102);
			intent_qu.putExtra("father", city_id);
			startActivityForResult(intent_qu, 12);
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_finish:
			SharedPreferences sp = getSharedPreferences("doctor_user", MODE_PRIVATE);
			String sessionId = sp.getString("auth", "");
			mAddress = mEdAddress.getText().toString().trim();
			// Checks run from province down to street text and stop at the first gap, showing one
			// toast and sending nothing.
			if (province_id == null || province_id.equals("")) {
				Toast.makeText(this, "请选择所在省份", Toast.LENGTH_SHORT).show();
				break;
			} else if (city_id == null || city_id.equals("")) {
				Toast.makeText(this, "请选择所在城市", Toast.LENGTH_SHORT).show();
				break;
			} else if (area_id == null || area_id.equals("")) {
				Toast.makeText(this, "请选择所在地区", Toast.LENGTH_SHORT).show();
				break;
			} else if (mAddress == null || mAddress.equals("")) {
				Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show();
				break;
			}
			HttpRequestAPI.updateUserInfo(null, String.valueOf(UserInfo.loginUser.unit), UserInfo.loginUser.title,
					province_id, city_id, area_id, mAddress, UserInfo.loginUser.introduce, sessionId, responseHandler);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 200 carries a province, 300 a city and 400 a district, each as id and name
		// extras; the request code is not consulted.
		if (resultCode == 200) {
			if (data != null) {
				if (data.getExtras() != null) {
					// Re-picking the same province keeps city and district. A different one clears
					// their ids and labels so the finish checks require picking them again.
					if (TextUtils.equals(province_id, data.getExtras().getString("id"))) {

					} else {
						city_id = "";
						city_name = "";
						area_id = "";
						area_name = "";
						province_id = data.getExtras().getString("id");
						province_name = data.getExtras().getString("name");
						mTxSheng.setText(province_name);
						mTxShi.setText(city_name);
						mTxXian.setText(area_name);
					}

				}

			}
		} else if (resultCode == 300) {
			if (data != null) {
				if (data.getExtras() != null) {
					// A different city clears only the district; re-picking the same city changes
					// nothing.
					if (TextUtils.equals(city_id, data.getExtras().getString("id"))) {

					} else {
						area_id = "";
						area_name = "";
						city_id = data.getExtras().getString("id");
						city_name = data.getExtras().getString("name");
						mTxShi.setText(city_name);
						mTxXian.setText(area_name);
					}

				}

			}
		} else if (resultCode == 400) {
			if (data != null) {
				if (data.getExtras() != null) {
					// A district has no lower level, so it is replaced without comparing to the
					// old id.
					area_id = data.getExtras().getString("id");
					area_name = data.getExtras().getString("name");
					mTxXian.setText(area_name);
				}

			}
		}

	}

	JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				if (response.getInt("line") == 1) {
					Toast.makeText(EditAddressActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
					UserInfo.loginUser.province = province_id;
					UserInfo.loginUser.city = city_id;
					UserInfo.loginUser.district = area_id;
					UserInfo.loginUser.address = mAddress;
					EditAddressActivity.this.finish();
				} else {
					Toast.makeText(EditAddressActivity.this, "修改失败！", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
