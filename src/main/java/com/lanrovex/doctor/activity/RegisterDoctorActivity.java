/*
 * First registration step: it sends an SMS code to the entered phone number, then checks the
 * number and code with the server and, on code 200, opens the commit step with the phone passed
 * along. The two JSON handlers are fields that the button methods hand to EyishengAPI. The phone
 * field is written by the next button and read later by mCodeHandler. TimeCount disables the code
 * button and shows a 60-second countdown after each request.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDoctorActivity extends Activity {

	private Button mYanzhengBtn;
	private EditText mNumberView, mCodeView;
	/**
	 * Written in onMyNextButtonClick and read later by mCodeHandler, so the number forwarded is
	 * the one sent for checking even if the field is edited before the reply.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_doctor);
		AQuery aq = new AQuery(this);
		aq.id(R.id.text_title).text("注册");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		aq.id(R.id.btn_yanzheng).clicked(this, "onMyCodeButtonClick");
		aq.id(R.id.btn_next).clicked(this, "onMyNextButtonClick");
		mYanzhengBtn = (Button) findViewById(R.id.btn_yanzheng);
		mNumberView = (EditText) findViewById(R.id.number);
		mCodeView = (EditText) findViewById(R.id.code);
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

	public void onMyCodeButtonClick(View v) {
		String number = mNumberView.getText().toString().trim();
		// Only an empty or all-whitespace number is rejected here; any format check is left to the
		// server.
		if (number.equals("")) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		// The countdown starts before the request returns, so the button stays locked for 60 s
		// even if sending the code fails.
		new TimeCount(60000, 1000).start();
		EyishengAPI.getPhoneCode(number, mNumberHandler);
	}

	public void onMyNextButtonClick(View v) {
		phone = mNumberView.getText().toString().trim();
		String code = mCodeView.getText().toString().trim();
		// Phone is checked before code, so when both are empty only the phone prompt appears.
		if (phone.equals("")) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if (code.equals("")) {
			Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
		} else {
			EyishengAPI.checkPhoneCode(phone, code, mCodeHandler);
		}
	}

	/**
	 * Reports only problems: a code of "200" shows nothing, and any other code shows the server's
	 * message.
	 */
	JsonHttpResponseHandler mNumberHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				// getString turns a numeric JSON value into text, so code 200 matches whether the
				// server sends it as a number or a string.
				if (!response.getString("code").equals("200")) {
					Toast.makeText(RegisterDoctorActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A response without code or message is only logged, so the user sees nothing.
				e.printStackTrace();
			}
		}

		// Both failure overloads show the same toast, whether the error body arrived as JSON or as
		// plain text.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(RegisterDoctorActivity.this, "获取验证码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(RegisterDoctorActivity.this, "获取验证码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
	};

	JsonHttpResponseHandler mCodeHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				if (response.getString("code").equals("200")) {
					Bundle bundle = new Bundle();
					bundle.putString("phone", phone);
					// The checked number goes to RegisterDoctorCommitActivity under the key phone,
					// and this screen stays open beneath it.
					UIUtils.startActivity(RegisterDoctorActivity.this, RegisterDoctorCommitActivity.class, bundle);
				} else {
					Toast.makeText(RegisterDoctorActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(RegisterDoctorActivity.this, "验证失败，请检查信息后重试！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(RegisterDoctorActivity.this, "验证失败，请检查信息后重试！", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Inner class so it can reach mYanzhengBtn; one instance is created for each code request.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the label and re-enables the button once the 60 s have run out.
			mYanzhengBtn.setText("获取验证码");
			mYanzhengBtn.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mYanzhengBtn.setEnabled(false);
			// Shows whole seconds by integer division, so 59400 ms left displays as 59s.
			mYanzhengBtn.setText("发送中(" + millisUntilFinished / 1000 + "s)");
		}
	}
}
