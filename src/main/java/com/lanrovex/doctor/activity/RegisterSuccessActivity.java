/*
 * Confirms a finished registration and offers a way back to login, with analytics calls on resume
 * and pause.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;

public class RegisterSuccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_success);
		AQuery aq = new AQuery(this);
		aq.id(R.id.text_title).text("注册成功");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		aq.id(R.id.btn_back_login).clicked(this, "onMyLoginButtonClick");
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
	 * Back only closes this screen, whereas the login button also clears the screens above login.
	 */
	public void onMyBackButtonClick(View v) {
		finish();
	}

	public void onMyLoginButtonClick(View v) {
		Intent intent = new Intent(this, LoginDoctorActivity.class);
		// CLEAR_TOP removes every activity above an existing LoginDoctorActivity in this task,
		// such as the registration steps; if there is none, a new login screen starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
