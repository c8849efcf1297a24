/*
 * Lets a logged-in user change their password. The save handler checks that the three fields are
 * filled and that the new entries match, shows a loading dialog and sends the old and new
 * passwords with the stored auth token. A code of 200 in the reply counts as success: it
 * broadcasts a close request, logs the user out and finishes. Every other reply shows a message.
 */
package com.lanrovex.doctor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 * 
 */
public class PasswordActivity extends Activity {

	/**
	 * Old password, new password, and the repeat of the new password.
	 */
	private EditText passwordOld, passwordNew, passwordConfim;
	/**
	 * The loading dialog of the current request; every handler branch closes it.
	 */
	private Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);

		init();

	}

	/**
	 * The analytics session follows the activity's resume and pause.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化标题栏和密码输入框
	 */
	public void init() {
		AQuery aq = new AQuery(PasswordActivity.this);
		try {
			String toPassworkName = "密码修改";
			aq.id(R.id.text_title).text(toPassworkName);
			// AQuery calls backClick by name through reflection, so renaming that method breaks
			// the back button.
			aq.id(R.id.img_btback).clicked(this, "backClick");
			aq.id(R.id.img_btsetting).invisible();

		} catch (Exception e) {
			e.printStackTrace();
		}
		passwordOld = (EditText) findViewById(R.id.user_pwd_old);
		passwordNew = (EditText) findViewById(R.id.user_pwd);
		passwordConfim = (EditText) findViewById(R.id.user_pwd_confim);
	}

	/**
	 * 修改密码
	 * 
	 */
	private void editPwd() {

		// Values are trimmed, so a blank-only entry counts as empty, and the trimmed passwords are
		// what get sent.
		String old_pwd = passwordOld.getText().toString().trim();
		String new_pwd = passwordNew.getText().toString().trim();
		String agin_pwd = passwordConfim.getText().toString().trim();

		// Fields are checked in screen order, and the first empty one takes focus.
		if (old_pwd.equals("")) {
			Toast.makeText(PasswordActivity.this, "请输入原密码",
					Toast.LENGTH_SHORT).show();
			passwordOld.requestFocus();
		} else if (new_pwd.equals("")) {
			Toast.makeText(PasswordActivity.this, "请输入新密码",
					Toast.LENGTH_SHORT).show();
			passwordNew.requestFocus();
		} else if (agin_pwd.equals("")) {
			Toast.makeText(PasswordActivity.this, "请从新输入新密码",
					Toast.LENGTH_SHORT).show();
			passwordConfim.requestFocus();
		} else if (!new_pwd.equals(agin_pwd)) {
			// A mismatch keeps focus where it is.
			Toast.makeText(PasswordActivity.this, "两次密码输入不一致",
					Toast.LENGTH_SHORT).show();
		} else {
			// Uses the same doctor_user preferences key as the profile screen, with an empty token
			// if none is stored.
			SharedPreferences sp = getSharedPreferences("doctor_user",
					Context.MODE_PRIVATE);

			String auth = sp.getString("auth", "");

			dialog = ToastUtils.showToastDialogNoClose(
					PasswordActivity.this, "正在修改", ToastUtils.TOAST_LOADING, true);
			EyishengAPI.editPassword(auth, old_pwd, new_pwd,
					meHandler);

		}
	}

	JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler(

	) {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d("meHandler", response.toString());

			if (dialog != null)
				dialog.dismiss();
			try {
				// A code of 200 means success. Any other code shows the server's message. A
				// missing code or message throws JSONException, which shows the generic failure
				// text.
				if (!response.getString("code").equals("200")) {
					Toast.makeText(PasswordActivity.this,
							response.getString("message"), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(PasswordActivity.this,
						"修改失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(PasswordActivity.this,
					"修改成功，请重新登录", Toast.LENGTH_SHORT).show();

			// Sends the remind broadcast with close=true before logging out, then finishes this
			// screen.
			Intent itc = new Intent();
			itc.setAction("remind");
			itc.putExtra("close", true);
			sendBroadcast(itc);
			DoctorApplication.exitLogin(PasswordActivity.this);
			finish();

		}

		// Both failure variants show the same text and close the loading dialog.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(PasswordActivity.this,
					"修改失败", Toast.LENGTH_SHORT).show();
			if (dialog != null)
				dialog.dismiss();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(PasswordActivity.this,
					"修改失败", Toast.LENGTH_SHORT).show();
			if (dialog != null)
				dialog.dismiss();
		}
	};

	public void backClick(View v) {
		finish();
	}

	/**
	 * 保存按钮的点击事件
	 * 
	 * @param v
	 */
	public void onMySaveClick(View v) {
		// Click handler of the save button.
		editPwd();
	}
}
