/*
 * Launch screen that waits briefly and then routes the user: to the guide on first run, to the
 * login screen when no recent login is stored, and otherwise through a token request and a
 * user-info request before opening the workbench. init() reads the "doctor_user" preferences and
 * the first-run flag, then posts delayed runnables on leadHandler. The online path calls getToken
 * with mTokenHandler, whose success calls getUserInfo or getHelperInfo with mHandler, chosen by
 * modelid. Both handlers share the loading dialog field and send the user to LoginDoctorActivity
 * on non-200 codes and on request failures. onDestroy clears pending runnables.
 */
package com.lanrovex.doctor.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.Util.Constants;
import com.lanrovex.doctor.BaseActivity;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.GuideActivity;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.data.model.UserInfo;
import com.lanrovex.doctor.network.HttpRequestAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;
import com.gartenix.lib.util.ValueStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The deprecation suppressed here is the no-argument Handler constructor, which binds to the
 * main looper because the activity is created there.
 */
@SuppressWarnings("deprecation")
public class InHealthLeadActivity extends BaseActivity {

	private static final int GO_GUIDE = 1001;

	private static final int GO_HOME = 1000;

	/**
	 * The guide, logged-out and network-check runnables wait LEAD_DELAY_MILLIS + 500 = 2000 ms.
	 * The token request waits a further 1500 ms after the network check, so it starts about 3500
	 * ms after init.
	 */
	private static final long LEAD_DELAY_MILLIS = 1500L;

	private SharedPreferences sp; // 存储

	private boolean isFirstIn = false; // 第一次进入

	private boolean isNewVersion = false;

	String mPhoneNum = null;

	/**
	 * Set from the "modelid" preference in init before any handler runs. It selects the user-info
	 * endpoint, the patient-count key and the UserInfo loader.
	 */
	private int modelid = -1;

	/**
	 * All delayed navigation is posted here so onDestroy can remove every pending runnable with
	 * one call.
	 */
	private Handler leadHandler = new Handler();

	/**
	 * Handles the user-info response that mTokenHandler requests. On code 200 with a "userid" it
	 * marks the user logged in, stores the counts and opens WorkBenchActivity. Other codes, parse
	 * errors and failures open LoginDoctorActivity instead.
	 */
	JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d("getUserInfo", String.valueOf(response));
			if (response != null) {
				try {
					// Dismissed before reading the code, so the dialog is gone whichever branch
					// finishes the activity.
					if (dialog != null) {
						dialog.dismiss();
					}
					if (response.getInt("code") == 200) {
						JSONObject data = response.getJSONObject("data");
						// When "data" has no "userid", nothing is stored and no navigation
						// happens.
						if (data.has("userid")) {
							SharedPreferences sp = getSharedPreferences("doctor_user", Context.MODE_PRIVATE);
							sp.edit().putBoolean("isLogin", true).commit();
							if (data.has("doctor_nums")) {
								sp.edit().putString("mDoctorNumber", data.getString("doctor_nums")).commit();
							}
							// The same "patient_nums" value goes to "mPatientNumber" for DOCTOR
							// and to "mAssistantPatientNumber" for MASTER. Any other modelid
							// stores neither.
							if (data.has("patient_nums")) {
								if (modelid == Constants.USER_MODEL.DOCTOR)
									sp.edit().putString("mPatientNumber", data.getString("patient_nums")).commit();
								else if (modelid == Constants.USER_MODEL.MASTER)
									sp.edit().putString("mAssistantPatientNumber", data.getString("patient_nums"))
											.commit();
							}

							Intent it = new Intent();
							it.setClass(InHealthLeadActivity.this, WorkBenchActivity.class);
							startActivity(it);
							finish();
						}
					} else if (response.getInt("code") == 202) {
						Toast.makeText(InHealthLeadActivity.this, "用户信息验证失败", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
						startActivity(intent);
						finish();
						InHealthLeadActivity.this.overridePendingTransition(R.anim.push_right_in,
								R.anim.push_left_out);
					} else {
						Toast.makeText(InHealthLeadActivity.this, "用户信息验证失败", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
						startActivity(intent);
						finish();
						InHealthLeadActivity.this.overridePendingTransition(R.anim.push_right_in,
								R.anim.push_left_out);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(InHealthLeadActivity.this, "获取用户数据失败！", Toast.LENGTH_SHORT).show();
					Intent it = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
					startActivity(it);
					finish();
				}
			}
		}

		// Both onFailure overloads cover failures reported with a JSON body or with plain text,
		// and they behave the same.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			if (dialog != null) {
				dialog.dismiss();
			}
			Toast.makeText(InHealthLeadActivity.this, "获取用户数据失败！", Toast.LENGTH_SHORT).show();
			Intent it = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
			startActivity(it);
			finish();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (dialog != null) {
				dialog.dismiss();
			}
			Toast.makeText(InHealthLeadActivity.this, "获取用户数据失败！", Toast.LENGTH_SHORT).show();
			Intent it = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
			startActivity(it);
			finish();
		}
	};

	/**
	 * Assigned in the delayed token runnable. It stays null if showing the dialog threw, which is
	 * why every handler checks it before dismissing.
	 */
	private Dialog dialog = null;

	/**
	 * First network step. On code 200 it saves the token, then requests user info with the stored
	 * "userid" and "auth". A JSONException here is only printed and no navigation follows.
	 */
	JsonHttpResponseHandler mTokenHandler = new JsonHttpResponseHandler() {

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			if (dialog != null) {
				dialog.dismiss();
			}
			Toast.makeText(InHealthLeadActivity.this, "用户验证失败，请重新登陆！", Toast.LENGTH_SHORT).show();
			Intent it = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
			startActivity(it);
			finish();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (dialog != null) {
				dialog.dismiss();
			}
			Toast.makeText(InHealthLeadActivity.this, "用户验证失败，请重新登陆！", Toast.LENGTH_SHORT).show();
			Intent it = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
			startActivity(it);
			finish();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			if (dialog != null) {
				dialog.dismiss();
			}
			if (response != null) {
				try {
					if (response.getInt("code") == 200) {
						// The token is kept both in the static DoctorApplication field and in the
						// "doctor_acount" preferences.
						DoctorApplication.token = response.getString("token");
						SharedPreferences spf = getSharedPreferences("doctor_acount", MODE_PRIVATE);
						spf.edit().putString("token", response.getString("token")).commit();
						SharedPreferences sp = getSharedPreferences("doctor_user", Context.MODE_PRIVATE);

						// If modelid matches neither role, no user-info request is made, so
						// mHandler never runs.
						if (modelid == Constants.USER_MODEL.DOCTOR)
							HttpRequestAPI.getUserInfo(sp.getString("userid", ""), mHandler,
									sp.getString("auth", ""));
						else if (modelid == Constants.USER_MODEL.MASTER)
							HttpRequestAPI.getHelperInfo(sp.getString("userid", ""), mHandler,
									sp.getString("auth", ""));

					} else if (response.getInt("code") == 202) {
						Toast.makeText(InHealthLeadActivity.this, "用户验证失败，请重新登陆！", Toast.LENGTH_SHORT).show();
						Intent it = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
						startActivity(it);
						finish();
					} else {
						Toast.makeText(InHealthLeadActivity.this, "用户验证失败，请重新登陆！", Toast.LENGTH_SHORT).show();
						Intent it = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
						startActivity(it);
						finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lead);
		RongCloudEvent.init(InHealthLeadActivity.this);
		init();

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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes every pending runnable, so a delayed startActivity or finish cannot fire after
		// the activity is destroyed.
		leadHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 初始化
	 */
	private void init() {
		// 读取SharedPreferences中需要的数据
		sp = getSharedPreferences("doctor_user", MODE_PRIVATE);

		// Read before checkUerLogin, which uses modelid to choose the UserInfo loader.
		modelid = sp.getInt("modelid", -1);
		// 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
		isFirstIn = ValueStorage.getBoolean("isFirstIn", true);
		// 如果是第一次运行则跳转到引导界面，否则检查登录状态
		if (isFirstIn) {
			// First run: go straight to GuideActivity after 2000 ms without checking login.
			leadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(InHealthLeadActivity.this, GuideActivity.class);
					InHealthLeadActivity.this.startActivity(intent);
					InHealthLeadActivity.this.finish();
					InHealthLeadActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
			}, LEAD_DELAY_MILLIS + 500);

		} else {
			// A stored login that is missing or too old falls through to the LoginDoctorActivity
			// branch below.
			if (checkUerLogin() == true) {
				leadHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 首先网络状况
						if (NetUtil.isNetworkAvailable(InHealthLeadActivity.this)) {
							// Second delay of LEAD_DELAY_MILLIS after the network check, before
							// the dialog appears and the token is requested.
							leadHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// 显示读取数据
									try {
										// Wrapped in try so a failure to show the dialog still
										// lets the token request go out.
										dialog = ToastUtils.showToastDialogNoClose(InHealthLeadActivity.this,
												getText(R.string.load_user_data).toString(), ToastUtils.TOAST_LOADING, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Uses the stored "auth" value, or "" when none was saved.
									HttpRequestAPI.getToken(sp.getString("auth", ""), mTokenHandler);
									InHealthLeadActivity.this.overridePendingTransition(R.anim.push_right_in,
											R.anim.push_left_out);
								}
							}, LEAD_DELAY_MILLIS);

						} else {

							Toast.makeText(InHealthLeadActivity.this, "没有网络，请检查网络设置！", Toast.LENGTH_SHORT).show();
							InHealthLeadActivity.this.getSharedPreferences("doctor_user", MODE_PRIVATE);
							Intent it = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
							startActivity(it);
							finish();
						}
					}
				}, LEAD_DELAY_MILLIS + 500);

			} else {
				leadHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(InHealthLeadActivity.this, LoginDoctorActivity.class);
						InHealthLeadActivity.this.startActivity(intent);
						InHealthLeadActivity.this.finish();
						InHealthLeadActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}
				}, LEAD_DELAY_MILLIS + 500);

			}
		}
	}

	/**
	 * Returns true only when "isLogin" is true and "last_login_time" is non-zero and no more than
	 * 15 whole days old. As a side effect it loads the stored user into UserInfo by role, even
	 * when the age check then rejects the login.
	 */
	private boolean checkUerLogin() {
		SharedPreferences sp = InHealthLeadActivity.this.getSharedPreferences("doctor_user", MODE_PRIVATE);
		boolean isLogin = sp.getBoolean("isLogin", false);
		if (isLogin) {
			// Integer.parseInt throws NumberFormatException if "user_id" holds a non-numeric
			// string. An absent key parses the default "-1".
			if (modelid == Constants.USER_MODEL.DOCTOR)
				UserInfo.loadLoginUser(Integer.parseInt(sp.getString("user_id", "-1")));
			else if (modelid == Constants.USER_MODEL.MASTER)
				UserInfo.loadLoginHelpUser(Integer.parseInt(sp.getString("user_id", "-1")));
			// A default of 0 means no login time was ever recorded, and that case is rejected
			// below.
			Long lastLoginTime = sp.getLong("last_login_time", 0);
			long currentTime = System.currentTimeMillis();

			// Milliseconds are converted to whole days with truncating division. For example, 15
			// days 23 hours gives 15 and is accepted, while 16 days gives 16 and is rejected.
			long date = (currentTime - lastLoginTime) / 3600 / 1000 / 24;
			if (lastLoginTime == 0 || date > 15)
				return false;

		}
		// When "isLogin" is false this returns false without loading any user.
		return isLogin;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

}
