/*
 * Edits the user's introduction text and saves it to the server, choosing the request by the
 * acount value from DoctorApplication. With 12, updateUserInfo resends every other profile field
 * from loginUser unchanged alongside the new text. With 15, updateHelperUserInfo sends unit, title
 * and the text. Any other value sends nothing. The reply handler updates loginUser.introduce and
 * closes the screen only when line is 1.
 */
package com.lanrovex.doctor.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EditDetailActivity extends BaseActivity {
	@ViewInject(R.id.ed_content)
	private EditText mContentView;

	/**
	 * Stays -1 until onCreate reads it from the application; it decides which update request is
	 * sent.
	 */
	private int acount = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_detail_layout);
		ViewUtils.inject(this);

		mContentView.setText(UserInfo.loginUser.introduce);
		acount = ((DoctorApplication) getApplication()).getAcount();
	}

	@OnClick({ R.id.btn_back, R.id.btn_finish })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_finish:
			String content = mContentView.getText().toString().trim();
			// Blank or whitespace-only text is rejected with a toast before any request is made.
			if (content == null || content.equals("")) {
				Toast.makeText(this, "请输入您的职称!", Toast.LENGTH_SHORT).show();
				break;
			}
			SharedPreferences sp = getSharedPreferences("doctor_user", MODE_PRIVATE);
			String sessionId = sp.getString("auth", "");
			if (acount == 12) {
				HttpRequestAPI.updateUserInfo(null, String.valueOf(UserInfo.loginUser.unit), UserInfo.loginUser.title,
						UserInfo.loginUser.province, UserInfo.loginUser.city, UserInfo.loginUser.district,
						UserInfo.loginUser.address, content, sessionId, responseHandler);
			} else if (acount == 15) {
				HttpRequestAPI.updateHelperUserInfo(null, String.valueOf(UserInfo.loginUser.unit),
						UserInfo.loginUser.title, content, sessionId, responseHandler);
			}
			break;
		default:
			break;
		}
	}

	JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
		// A line other than 1 and a JSONException both fall through to the failure toast; the
		// success path returns early to skip it.
		@Override
		public void onSuccess(JSONObject response) {
			try {
				if (response.getInt("line") == 1) {
					Toast.makeText(EditDetailActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
					// The stored introduction is taken from the field's current trimmed text, and
					// only after the server accepts the change.
					UserInfo.loginUser.introduce = mContentView.getText().toString().trim();
					EditDetailActivity.this.finish();
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			Toast.makeText(EditDetailActivity.this, "修改失败！", Toast.LENGTH_SHORT).show();
		}
	};
}
