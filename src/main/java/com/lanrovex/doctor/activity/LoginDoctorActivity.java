/*
 * Runs the doctor login screen: it checks the agreement box, the network and the credentials,
 * records a usage event, then sends the login request to mLoginHandler. The handler only accepts
 * accounts whose modelid is DOCTOR or MASTER. For those it stores the profile and typed password
 * in ValueStorage, merges the returned im_list into the contact map read from doctor.txt, and
 * builds a fresh default map from the response alone. It writes both maps back, publishes the
 * token and default map on DoctorApp, and after one second marks the session logged in and opens
 * WorkBenchActivity. The single dialog field is shared: each request replaces it and each response
 * path dismisses it.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.Util.Utils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activities.RetrievePasswordActivity;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;
import com.gartenix.lib.util.ValueStorage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDoctorActivity extends Activity implements OnClickListener {

	/**
	 * Loading dialog for the request in flight; login() replaces it and every handler branch
	 * dismisses it.
	 */
	private Dialog dialog = null;
	public EditText mNumEt, mPwdEt;
	public Button mLoginBtn, mRegister;
	/**
	 * Filled from the response's "user" object before being stored; mDoctorNumber and
	 * mPatientNumber start as "" so an absent count is stored as "" rather than null, while the
	 * other fields stay null when their key is missing.
	 */
	private String mUserName, mUserPassword, mUserId, mUsernick,
			mDoctorNumber = "", mPatientNumber = "", mUserrealname, mIcon,
			mToken, mAuth,mAideid;
	private AQuery aq;
	private CheckBox mXieYi;
	public TextView mFindPwdView;
	private int modelid;
	/**
	 * Contacts loaded from doctor.txt and then updated by the response; default_userInfoList holds
	 * only the entries from the current response and is written to doctor_default.txt.
	 */
	private HashMap<String, UserIMInfo> userInfoList = null;
	private HashMap<String, UserIMInfo> default_userInfoList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_doctor);
		DoctorApp.list.add(this);
		initView();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@SuppressWarnings("static-access")
	private void initView() {
		aq = new AQuery(this);
		aq.id(R.id.text_title).text("登    录");
		aq.id(R.id.img_btback).visibility(View.GONE);
		mLoginBtn = (Button) findViewById(R.id.btn_login);
		mLoginBtn.setOnClickListener(this);
		mRegister = (Button) findViewById(R.id.btn_register);
		mRegister.setOnClickListener(this);
		mNumEt = (EditText) findViewById(R.id.et_input_num);
		mPwdEt = (EditText) findViewById(R.id.et_input_pwd);
		mXieYi = (CheckBox) findViewById(R.id.xieyi_check);
		// Prefills the number saved under "phone_number" by the last successful login, or "" on
		// first use.
		mNumEt.setText(ValueStorage.getString("phone_number", ""));
		// The agreement box starts ticked, so login() only blocks when the user unticks it.
		mXieYi.setChecked(true);
		mFindPwdView = (TextView) this.findViewById(R.id.find_pwd);
		mFindPwdView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		mFindPwdView.getPaint().setAntiAlias(true);
		mFindPwdView.setOnClickListener(new onFindPwdButtonClick());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			register();
			break;
		case R.id.btn_login:
			login();
			break;
		default:
			break;
		}
	}

	private void register() {
		UIUtils.startActivity(this,RegisterDoctorActivity.class);
	}

	/**
	 * Guards run in order: agreement, network, then non-empty trimmed name and password; the
	 * values actually sent are untrimmed.
	 */
	private void login() {
		if(!mXieYi.isChecked()){
			Toast.makeText(this, "您必须同意我们的服务条款才能登录", Toast.LENGTH_SHORT).show();
			return;
		}
		if (NetUtil.isNetworkAvailable(this)) {
			mUserName = mNumEt.getEditableText().toString();
			mUserPassword = mPwdEt.getEditableText().toString();
			if (!mUserName.toString().trim().equals("")
					&& !mUserPassword.toString().trim().equals("")) {
				// The usage record is a separate request with its own RecordHandler, so its
				// outcome does not affect login.
				EyishengAPI.record(ReadPhoneInfo.getInfo(),
						ReadPhoneInfo.getDeviceInfo(this), Constants.USER_MODEL.EMPTY, 2, mUserName, 1,
						1, ReCordUserAction.SITE.SITE_LOGIN, ReCordUserAction.ACTION_SITE_LOGIN.LOGIN_BUTTON, ReadPhoneInfo.getTimeStemp(),
						new RecordHandler(this));
				EyishengAPI.login(mUserName, mUserPassword, mLoginHandler);
				// Any earlier dialog is dismissed before a new one is assigned, so repeated taps
				// leave only one loading dialog on screen.
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = ToastUtils.showToastDialogNoClose(this, "正在登录", ToastUtils.TOAST_LOADING,
						true);
			} else {
				Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
		}
	}

	JsonHttpResponseHandler mLoginHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {

				// The code is compared as the string "200"; any other code shows the server's
				// "message" text.
				if (response.getString("code").equals("200")) {
					JSONObject resUser = response.getJSONObject("user");
					// A user object without modelid gets the same role rejection as an account of
					// the wrong type.
					if (resUser.has("modelid")) {
						int _modelid = resUser.getInt("modelid");
						// only doctor (12) and health adviser (11) accounts may log in
						if (_modelid == Constants.USER_MODEL.DOCTOR || _modelid == Constants.USER_MODEL.MASTER) {
							if (resUser.has("modelid")) {
								modelid = resUser.getInt("modelid");
							}
							if (resUser.has("userid")) {
								mUserId = resUser.getString("userid");
							}
							if (resUser.has("username")) {
								mUserName = resUser.getString("username");
							}
							if (resUser.has("nickname")) {
								mUsernick = resUser.getString("nickname");
							}
							if (resUser.has("realname")) {
								mUserrealname = resUser.getString("realname");
							}
							if (resUser.has("icon")) {
								mIcon = resUser.getString("icon");
							}
							if (resUser.has("auth")) {
								mAuth = resUser.getString("auth");
							}
							if (resUser.has("im_token")) {
								mToken = resUser.getString("im_token");
							}

							if (resUser.has("doctor_nums")) {
								mDoctorNumber = resUser
										.getString("doctor_nums");
							}
							if (resUser.has("patient_nums")) {
								mPatientNumber = resUser
										.getString("patient_nums");
							}
							if (resUser.has("aideid")) {
								mAideid = resUser.getString("aideid");
							}
							// Everything below persists across launches; "auth" is what
							// ModifyNameActivity sends with its requests, and "modelid" is stored
							// as an int.
							ValueStorage.put("user_id", mUserId);
							ValueStorage.put("user_name", mUserName);
							ValueStorage.put("nick_name", mUsernick);
							ValueStorage.put("real_name", mUserrealname);
							ValueStorage.put("avatar", mIcon);
							ValueStorage.put("auth", mAuth);
							ValueStorage.put("token", mToken);
							ValueStorage.put("modelid", modelid);
							ValueStorage.put("user_password", mUserPassword);
							// Stored as milliseconds since the epoch.
							ValueStorage.put("last_login_time",System.currentTimeMillis());
							// Saves the text the user typed, not the server's username, so the
							// next prefill shows the same input.
							ValueStorage.put("phone_number", mNumEt.getEditableText().toString());
							ValueStorage.put("patient_nums", mPatientNumber);
							ValueStorage.put("doctor_nums", mDoctorNumber);
							ValueStorage.put("aideid", mAideid);

							// If im_list is absent, getJSONArray throws into the outer catch after
							// the profile is already stored, so the dialog closes but no
							// navigation happens.
							JSONArray resIMList = response
									.getJSONArray("im_list");
							// When doctor.txt cannot be read, the merge starts from an empty map;
							// otherwise existing contacts are kept and entries with the same key
							// are replaced.
							try {
								userInfoList = Utils.readContactInfo(
										LoginDoctorActivity.this, "doctor.txt");
							} catch (Exception e) {
								userInfoList = new HashMap<String, UserIMInfo>();
							}
							default_userInfoList = new HashMap<String, UserIMInfo>();
							
							// Entries with "gid" are keyed by gid. All others are keyed by
							// "userid", which getString requires to be present or the whole
							// handler falls into the JSONException catch.
							for (int i = 0; i < resIMList.length(); i++) {
								JSONObject imInfo = resIMList.getJSONObject(i);
								UserIMInfo info = new UserIMInfo();
								if (imInfo.has("gid")) {
									if (imInfo.has("gid")) {
										info.setGid(imInfo.getString("gid"));
									}

									if (imInfo.has("name")) {
										info.setName(imInfo.getString("name"));
									}
									if (imInfo.has("show")) {
										info.setShow(imInfo.getBoolean("show"));
									}

									if (imInfo.has("num")) {
										info.setNum(imInfo.getString("num"));
									}

									if (imInfo.has("userid")) {
										info.setUserid(imInfo
												.getString("userid"));
									}

									if (imInfo.has("icon")) {
										info.setIcon(imInfo.getString("icon"));
									}

									if (imInfo.has("must")) {
										info.setMust(imInfo.getBoolean("must"));
									}

									if (imInfo.has("fixation")) {
										info.setFixation(imInfo
												.getBoolean("fixation"));
									}

									if (imInfo.has("type")) {
										info.setType(imInfo.getString("type"));
									}
									// The same UserIMInfo instance goes into both maps, so until
									// they are reloaded from files a change to one is seen in the
									// other.
									userInfoList.put(imInfo.getString("gid"),
											info);
									default_userInfoList.put(
											imInfo.getString("gid"), info);
								} else {
									if (imInfo.has("username")) {
										info.setUsername(imInfo
												.getString("username"));
									}
									if (imInfo.has("nickname")) {
										info.setNickname(imInfo
												.getString("nickname"));
									}
									if (imInfo.has("realname")) {
										info.setRealname(imInfo
												.getString("realname"));
									}
									if (imInfo.has("modelid")) {
										info.setModelid(imInfo
												.getString("modelid"));
									}
									if (imInfo.has("balance")) {
										info.setBalance(imInfo
												.getString("balance"));
									}

									if (imInfo.has("sex")) {
										info.setSex(imInfo.getString("sex"));
									}

									if (imInfo.has("header")) {
										// The "header" value is stored through setHeard.
										info.setHeard(imInfo
												.getString("header"));
									}

									if (imInfo.has("remark")) {
										info.setRemark(imInfo
												.getString("remark"));
									}
									if (imInfo.has("userid")) {
										info.setUserid(imInfo
												.getString("userid"));
									}

									if (imInfo.has("icon")) {
										info.setIcon(imInfo.getString("icon"));
									}

									if (imInfo.has("must")) {
										info.setMust(imInfo.getBoolean("must"));
									}

									if (imInfo.has("fixation")) {
										info.setFixation(imInfo
												.getBoolean("fixation"));
									}

									if (imInfo.has("type")) {
										info.setType(imInfo.getString("type"));
									}
									
									 if (imInfo.has("docname")) {
									 info.setDoctorName(imInfo.getString("docname"));
									 }
									
									 if (imInfo.has("alias")) {
										 info.setAlias(imInfo.getString("alias"));
									 }

									userInfoList.put(imInfo.getString("userid"),
											info);
									default_userInfoList.put(imInfo.getString("userid"),info);
								}
							}
							// A failed write is only printed; login still proceeds with the
							// in-memory maps.
							try {
								Utils.writeContactInfo(LoginDoctorActivity.this, "doctor.txt",userInfoList);
								Utils.writeContactInfo(LoginDoctorActivity.this, "doctor_default.txt",default_userInfoList);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Publishes the session to other screens without waiting for a reload
							// from storage.
							DoctorApp.token = mToken;
							DoctorApp.default_info = default_userInfoList;
							// The Handler posts to the thread running onSuccess. After 1000 ms it
							// closes the dialog, sets "isLogin" and opens the workbench. finish()
							// then removes this screen so back does not return to it.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable(){  
						            public void run() {
						            	if (dialog!= null){
											dialog.dismiss();
										}
										ValueStorage.put("isLogin", true);
										UIUtils.startActivity(LoginDoctorActivity.this,WorkBenchActivity.class);
										finish();
						            }  
						         }, 1000);
						} else {
							// Wrong role: nothing from the response is stored, only the dialog and
							// a rejection toast.
							if (dialog != null) {
								dialog.dismiss();
							}
							Toast.makeText(LoginDoctorActivity.this,
									"必须是医生或健康师才能登陆！",
									Toast.LENGTH_SHORT).show();
						}

					} else {
						if (dialog != null) {
							dialog.dismiss();
						}
						Toast.makeText(LoginDoctorActivity.this,
								"必须是医生或健康师才能登陆！", Toast.LENGTH_SHORT)
								.show();
					}

				} else {
					// If "message" is missing, getString throws and the catch below dismisses the
					// dialog instead.
					Toast.makeText(LoginDoctorActivity.this,
							response.getString("message"), Toast.LENGTH_SHORT)
							.show();
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			} catch (JSONException e) {
				// Malformed JSON only dismisses the dialog; the user sees no error toast.
				e.printStackTrace();
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			// Both failure overloads react identically, so HTTP errors with JSON or plain-text
			// bodies look the same to the user.
			Toast.makeText(LoginDoctorActivity.this, "登录失败",
					Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(LoginDoctorActivity.this, "登录失败",
					Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	public void onMyAgreementClick(View v) {
		UIUtils.startActivity(this, AgreementActivity.class);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
		UIUtils.closeActivity(this);
		}
		return false;
	}

	/**
	 * Opens the password retrieval screen; set on the underlined "find password" text in initView.
	 */
	class onFindPwdButtonClick implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			UIUtils.startActivity(LoginDoctorActivity.this, RetrievePasswordActivity.class);
			
		}
	}

}
