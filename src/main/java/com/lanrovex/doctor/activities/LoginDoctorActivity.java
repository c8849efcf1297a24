/*
 * Signs a doctor in through a chain of three asynchronous requests that share this activity's
 * fields. The login button only becomes clickable once both the number and password fields have
 * text. Pressing it checks the agreement box and the network, then calls EyishengAPI.login with
 * meHandler while a loading dialog shows. meHandler accepts only doctor or master accounts, saves
 * their profile and asks for a token through mTokenHandler. That handler saves the token and
 * fetches user info through mHandler, which marks the user logged in and opens WorkBenchActivity;
 * the failure branches of each step show a toast and dismiss the shared dialog.
 */
package com.lanrovex.doctor.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.Constants;
import com.androidquery.AQuery;
import com.lanrovex.doctor.BaseActivity;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.AgreementActivity;
import com.network.EyishengAPI;
import com.lanrovex.doctor.network.HttpRequestAPI;
import com.lanrovex.doctor.utils.Const;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDoctorActivity extends BaseActivity implements
        OnClickListener {
    /**
     * Used only in initView, to set the title text and hide the back button.
     */
    private AQuery aq;

    public Button mLoginBtn;

    int mLoginSource;

    public EditText mNumEt;

    /**
     * Shared by both input fields. Gaining focus moves the hint into the view's tag, clears it and
     * raises the soft keyboard. Losing focus reads the hint back from that tag, so the blur branch
     * depends on an earlier focus having stored it.
     */
    public static OnFocusChangeListener onFocusAutoClearHintListener = new OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            EditText textView = (EditText) v;
            if (hasFocus) {
                String hint = textView.getHint().toString();
                textView.setTag(hint);
                textView.setHint("");
                InputMethodManager imm = (InputMethodManager) textView
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textView, 0);
                // 弹出输入法
            } else {
                String hint = textView.getTag().toString();
                textView.setHint(hint);
            }
        }
    };

    public EditText mPwdEt;

    /**
     * Captured from the number field on each login attempt. The token step later uses it as a
     * preference key to tell whether this number has logged in before.
     */
    String mPhoneNum = null;

    /**
     * Both flags start true, so the login button stays disabled until each watcher has seen
     * non-empty text.
     */
    boolean isNumEmpty = true;

    boolean isPwdEmpty = true;

    String mDoctorNumber = "";
    
    String mAssistantPatientNumber = "";

    String mPatientNumber = "";

    /**
     * 手机号码textwatcher
     */
    private TextWatcher mNumWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // Recomputes this field's flag on every edit and re-derives clickability from both flags,
        // because either field can be the last one filled. For example, typing a number while the
        // password is empty leaves isPwdEmpty true, so the button stays unclickable.
        @Override
        public void afterTextChanged(Editable s) {
            if (mNumEt.getEditableText().toString().equals("")) {
                isNumEmpty = true;
            } else {
                isNumEmpty = false;
            }

            if (isNumEmpty || isPwdEmpty) {
                mLoginBtn.setClickable(false);
            } else {
                mLoginBtn.setClickable(true);
            }
        }
    };

    /**
     * Mirrors mNumWatcher for the password field; the two watchers together keep the clickable
     * state consistent with both fields.
     */
    private TextWatcher mPwdWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mPwdEt.getEditableText().toString().equals("")) {
                isPwdEmpty = true;
            } else {
                isPwdEmpty = false;
            }

            if (isNumEmpty || isPwdEmpty) {
                mLoginBtn.setClickable(false);

            } else {
                mLoginBtn.setClickable(true);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_doctor);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics session tracking; the onResume and onPause calls are paired so each
        // visit to this screen is counted.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * initialize view
     */
    private void initView() {
        aq = new AQuery(this);

        aq.id(R.id.text_title_login).text("登    录");
        aq.id(R.id.img_btback_login).visibility(View.GONE);

        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mLoginBtn.setOnClickListener(this);
        // Disabled at start; only the two text watchers turn it back on.
        mLoginBtn.setClickable(false);

        mNumEt = (EditText) findViewById(R.id.et_input_num);
        mNumEt.addTextChangedListener(mNumWatcher);
        mNumEt.setOnFocusChangeListener(onFocusAutoClearHintListener);
        mPwdEt = (EditText) findViewById(R.id.et_input_pwd);
        mPwdEt.setOnFocusChangeListener(onFocusAutoClearHintListener);
        mPwdEt.addTextChangedListener(mPwdWatcher);
        
        mXieYi = (CheckBox) findViewById(R.id.xieyi_check);
        
        // Prefills the account that was last saved after a successful login. setText fires
        // mNumWatcher, so isNumEmpty turns false, but the button stays disabled until a password
        // is typed.
        SharedPreferences spf = getSharedPreferences("doctor_acount", MODE_PRIVATE);
        mNumEt.setText(spf.getString("acount", ""));
        // The agreement box starts checked; login() refuses to proceed if the user unchecks it.
        mXieYi.setChecked(true);
        
        mFindPwdView = (TextView) findViewById(R.id.find_pwd);
        mFindPwdView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mFindPwdView.getPaint().setAntiAlias(true);
        // The underlined find-password link opens RetrievePasswordActivity with no extras.
        mFindPwdView.setOnClickListener(new onFindPwdButtonClick());

    }
    private CheckBox mXieYi;

    public TextView mFindPwdView;
    

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            // Unlike the find-password link, this path passes mode "findback" to
            // RetrievePasswordActivity and plays a slide transition.
            case R.id.tv_find_back:

                Intent intentFindback = new Intent(this, RetrievePasswordActivity.class);
                intentFindback.putExtra("mode", "findback");
                startActivity(intentFindback);
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_left_out);
                break;

        }

    }

    private void login() {
    	// The agreement check runs before the network check, so an unchecked box blocks login even
    	// while offline.
    	if(!mXieYi.isChecked()){
    		Toast.makeText(LoginDoctorActivity.this, "您必须同意我们的服务条款才能登录", Toast.LENGTH_SHORT)
            .show();
    		return;
    	}
        if (NetUtil.isNetworkAvailable(this)) {
            mLoginSource = Const.LANROVEX;
            mPhoneNum = mNumEt.getEditableText().toString();
            String pwd = mPwdEt.getEditableText().toString();

            // The request is asynchronous and its result arrives in meHandler. The dialog shown
            // next is dismissed later by whichever handler in the chain ends it.
            EyishengAPI.login(mPhoneNum, pwd, meHandler);
            // Dismisses any dialog from an earlier attempt before replacing the field, so a
            // repeated tap does not leave an orphaned loading dialog on screen.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = ToastUtils.showToastDialogNoClose(this, getResources()
                    .getString(R.string.in_the_login), ToastUtils.TOAST_LOADING, true);
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.network_not_available),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The single loading dialog, shared by login() and all three response handlers.
     */
    private Dialog dialog = null;


    /**
     * First step of the chain. It validates the login reply, stores the user's fields and starts
     * the token request.
     */
    JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {

        public void onSuccess(org.json.JSONObject response) {
            super.onSuccess(response);

            Log.d("login", "code: " + response.optString("code"));
            try {

                // The code is compared as the string "200" here, whereas mTokenHandler reads its
                // code with getInt.
                if (response.getString("code").equals("200")) {

                    JSONObject res = response.getJSONObject("data");

                    // The account is remembered as soon as a userid comes back, even if the role
                    // check below then rejects the user.
                    if (res.has("userid")) {
                    	SharedPreferences spf = getSharedPreferences("doctor_acount",MODE_PRIVATE);
                    	spf.edit().putString("acount", mNumEt.getEditableText().toString()).commit();
                        if (res.has("modelid")) {
                            int _modelid = res.getInt("modelid");
                            // Only DOCTOR or MASTER models proceed; any other modelid, or a
                            // missing one, ends the chain with the same toast.
                            if (_modelid == Constants.USER_MODEL.DOCTOR || _modelid == Constants.USER_MODEL.MASTER) {
                                // These fields are read by the later handlers: eauth and modelid
                                // choose the token and user-info calls, and eUid identifies the
                                // user.
                                eUid = res.getString("userid");
                                euserName = res.getString("nickname");
                                ephoto = res.getString("avatar");
                                ephone = res.getString("telphone");
                                eauth = res.getString("auth");
                                modelid = res.getInt("modelid");

                                // Each value is written with its own edit and synchronous commit
                                // into "doctor_user". The avatar is written under both "mAvatar"
                                // and "avatar".
                                SharedPreferences sp = getSharedPreferences(
                                        "doctor_user", MODE_PRIVATE);
                                sp.edit().putString("user_id", eUid).commit();
                                sp.edit().putString("mPhoneNum", mPhoneNum)
                                        .commit();
                                sp.edit().putString("mDoctorName", euserName)
                                        .commit();
                                sp.edit().putString("auth", eauth).commit();
                                sp.edit().putInt("modelid", modelid).commit();
                                sp.edit().putString("mAvatar", ephoto)
                                        .commit();
                                sp.edit().putString("avatar", ephoto)
                                        .commit();

                                // Second step; the token reply goes to mTokenHandler, which keeps
                                // the loading dialog open on success.
                                HttpRequestAPI.getToken(eauth, mTokenHandler);
                            } else {
                                Toast.makeText(LoginDoctorActivity.this, "必须是医生或健康师才能登陆！",
                                        Toast.LENGTH_SHORT).show();
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Toast.makeText(LoginDoctorActivity.this, "必须是医生或健康师才能登陆！",
                                    Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // A reply with code 200 but no userid shows the server's message text.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(LoginDoctorActivity.this,
                                response.getString("message"), Toast.LENGTH_SHORT)
                                .show();
                    }

                } else {
                    Toast.makeText(LoginDoctorActivity.this,
                            response.getString("message"), Toast.LENGTH_SHORT)
                            .show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(LoginDoctorActivity.this, "登录失败",
                        Toast.LENGTH_SHORT).show();
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        }

        // Both failure overloads behave the same: toast and dismiss, leaving the user on this
        // screen to retry.
        public void onFailure(java.lang.Throwable e,
                              org.json.JSONObject errorResponse) {
            Toast.makeText(LoginDoctorActivity.this, "登录失败",
                    Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        ;

        public void onFailure(java.lang.Throwable error, String content) {
            Toast.makeText(LoginDoctorActivity.this, "登录失败",
                    Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        ;

    };

    /**
     * Receives the automatic message reply. It only logs success and ignores failures, so that
     * message never affects the login flow.
     */
    JsonHttpResponseHandler meMessageHandler = new JsonHttpResponseHandler() {

        public void onSuccess(org.json.JSONObject response) {
            super.onSuccess(response);

            Log.d("meMessageHandler", response.toString());

        }

        public void onFailure(java.lang.Throwable e,
                              org.json.JSONObject errorResponse) {

        }

        ;

        public void onFailure(java.lang.Throwable error, String content) {

        }

        ;

    };

    /**
     * Set by meHandler and read afterwards by mTokenHandler and mHandler to pick the user-info
     * endpoint and the patient-count field.
     */
    int modelid;

    String eUid, euserName, ephoto, ephone, eauth;

    String mThirdUid;

    JSONArray callback;




    /**
     * Second step. It stores the token, sends a one-time automatic message for a first-seen phone
     * number, then requests user info.
     */
    JsonHttpResponseHandler mTokenHandler = new JsonHttpResponseHandler() {

        public void onFailure(java.lang.Throwable e,
                              org.json.JSONObject errorResponse) {
            Toast.makeText(LoginDoctorActivity.this, "获取token失败！",
                    Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        ;

        public void onFailure(java.lang.Throwable error, String content) {
            Toast.makeText(LoginDoctorActivity.this, "获取token失败！",
                    Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        ;

        public void onSuccess(org.json.JSONObject response) {
            super.onSuccess(response);
            Log.d("token22222222222222", "code: " + response.optString("code"));
            if (response != null) {
                try {
                    if (response.getInt("code") == 200) {
                        // The token is kept both in the static DoctorApplication.token and in the
                        // "doctor_acount" preferences.
                        DoctorApplication.token = response.getString("token");

                        SharedPreferences spf = getSharedPreferences(
                                "doctor_acount", MODE_PRIVATE);
                        spf.edit().putString("token", response.getString("token"))
                                .commit();

                        SharedPreferences sp = getSharedPreferences(
                                "doctor_user", MODE_PRIVATE);
                        // The phone number itself is used as a key in "doctor_user"; the default
                        // "-1" means the number has never been recorded. The message is sent, then
                        // the key is stored, so later logins with the same number skip it.
                        if (sp.getString(mPhoneNum, "-1").equals("-1")) {
                            EyishengAPI.sendAutoMessage(eauth, meMessageHandler);
                            sp.edit().putString(mPhoneNum, mPhoneNum).commit();
                        }

                        // Both branches report to mHandler. A modelid other than DOCTOR or MASTER
                        // would leave the dialog open, but meHandler already filters those out.
                        if(modelid == Constants.USER_MODEL.DOCTOR){
                        	HttpRequestAPI.getUserInfo(eUid, mHandler,eauth);
                        }else if(modelid == Constants.USER_MODEL.MASTER){
                        	HttpRequestAPI.getHelperUserInfo(eUid, mHandler,eauth);
                        }

                    } else if (response.getInt("code") == 202) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(LoginDoctorActivity.this, "用户验证失败！",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(LoginDoctorActivity.this, "用户验证失败！",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginDoctorActivity.this, "获取token失败！",
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

            }
        }

        ;

    };




    /**
     * Only logs the reply it receives.
     */
    JsonHttpResponseHandler mmHandler = new JsonHttpResponseHandler() {

        public void onSuccess(org.json.JSONObject response) {
            super.onSuccess(response);

            Log.d("login1111", response.toString());

        }

        ;

    };


    /**
     * Final step. It stores the counts and the login state, then switches to the workbench.
     */
    JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler() {

        public void onSuccess(org.json.JSONObject response) {
            super.onSuccess(response);
            Log.d("getUserInfo", response.toString());
            try {
				if (response != null && response.getInt("code") == 200) {

					JSONObject data = response.getJSONObject("data");

					if (data.has("userid")) {

						// Missing count keys keep the field values, which start as empty strings.
						if (data.has("doctor_nums")) {
							mDoctorNumber = data.getString("doctor_nums");
						}

						// patient_nums is stored as the doctor's count or the assistant's count
						// depending on modelid, so exactly one of the two fields changes.
						if (data.has("patient_nums")) {
							if(modelid == Constants.USER_MODEL.DOCTOR){
								mPatientNumber = data.getString("patient_nums");
							}else if(modelid == Constants.USER_MODEL.MASTER){
								mAssistantPatientNumber = data.getString("patient_nums");
							}
						}

						SharedPreferences sp = getSharedPreferences(
								"doctor_user", MODE_PRIVATE);
						// The "isLogin" flag and "last_login_time" in milliseconds are written
						// before navigation.
						sp.edit().putBoolean("isLogin", true).commit();
						sp.edit()
								.putLong("last_login_time",
										System.currentTimeMillis()).commit();
						
						sp.edit().putString("mDoctorNumber", mDoctorNumber)
								.commit();
						sp.edit().putString("mPatientNumber", mPatientNumber)
								.commit();
						sp.edit().putString("mAssistantPatientNumber", mAssistantPatientNumber)
						.commit();
						// Waits 1000 ms with the dialog still showing, then dismisses it and opens
						// WorkBenchActivity. finish() removes this screen from the back stack, so
						// Back does not return to login.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (dialog != null) {
									dialog.dismiss();
								}
								Intent it = new Intent();
								it.setClass(LoginDoctorActivity.this,
										WorkBenchActivity.class);
								startActivity(it);
								finish();

							}
						}, 1000);
					} else {
						Toast.makeText(LoginDoctorActivity.this, "获取用户信息失败",
								Toast.LENGTH_SHORT).show();
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				} else {
					Toast.makeText(LoginDoctorActivity.this, "获取用户信息失败",
							Toast.LENGTH_SHORT).show();
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(LoginDoctorActivity.this, "获取用户信息失败！",
						Toast.LENGTH_SHORT).show();
				if (dialog != null) {
					dialog.dismiss();
				}
			}

		}

		public void onFailure(java.lang.Throwable e,
				org.json.JSONObject errorResponse) {
			Toast.makeText(LoginDoctorActivity.this, "获取用户信息失败",
					Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		public void onFailure(java.lang.Throwable error, String content) {
			Toast.makeText(LoginDoctorActivity.this, "获取用户信息失败",
					Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

	};
    
	/**
	 * Listener for the underlined find-password text; it opens the retrieval screen without the
	 * "mode" extra.
	 */
	class onFindPwdButtonClick implements OnClickListener {
        public void onClick(View arg0) {
            Intent intent = new Intent();
            intent.setClass(LoginDoctorActivity.this, RetrievePasswordActivity.class);
            startActivity(intent);
        }  
    }
	
	/**
	 * Opens AgreementActivity so the terms behind the checkbox can be read.
	 */
	public void onMyAgreementClick(View v){
        Intent intent = new Intent();
        intent.setClass(LoginDoctorActivity.this, AgreementActivity.class);
        startActivity(intent);
    }
	
}
