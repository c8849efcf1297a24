/*
 * Runs the doctor login screen. Two text watchers enable the login button only when both fields
 * hold text, and the last successful phone number is prefilled from preferences. login() sends the
 * credentials with meHandler. On a reply whose modelid is DOCTOR or MASTER, meHandler saves the
 * id, auth and modelid, posts each callback URL, then starts two independent requests: user info
 * (mHandler) and chat token (mTokenHandler). mHandler relies on the modelid field that meHandler
 * set before it, marks the user logged in, caches the profile and opens WorkBenchActivity.
 * mTokenHandler connects RongIM and registers contact lookups. Each outcome closes the shared
 * loading dialog field.
 */
package com.lanrovex.doctor.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Util.Constants;
import com.lanrovex.doctor.BaseActivity;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.RegisterDoctorActivity;
import com.lanrovex.doctor.common.RongIMUtils;
import com.lanrovex.doctor.data.model.UserInfo;
import com.lanrovex.doctor.fragment.HomeFragment;
import com.network.EyishengAPI;
import com.lanrovex.doctor.network.HttpRequestAPI;
import com.lanrovex.doctor.utils.Const;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;
import com.gartenix.lib.util.ValueStorage;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared by both input fields. On focus the hint is moved into the view's tag and cleared, and
     * the soft keyboard is requested. On blur the hint is restored from that tag, so the blur
     * branch depends on the focus branch having stored it first.
     */
    public static View.OnFocusChangeListener onFocusAutoClearHintListener = new View.OnFocusChangeListener() {

        @Override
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
            } else {
                String hint = textView.getTag().toString();
                textView.setHint(hint);
            }
        }
    };
    public Button mLoginBtn;
    public EditText mNumEt, mPwdEt;
    String mPhoneNum = null;
    /**
     * Both flags start true, matching the disabled background set in initView. Each watcher
     * updates only its own flag but checks both before styling the button.
     */
    boolean isNumEmpty = true;
    boolean isPwdEmpty = true;
    /**
     * Set to Const.LANROVEX on every login attempt.
     */
    int mLoginSource;
    String mThirdUid;
    /**
     * Recomputes isNumEmpty after each edit and re-evaluates the button. For example, a typed
     * number with an empty password leaves isPwdEmpty true, so the button stays unclickable with
     * the disabled background.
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

        @Override
        public void afterTextChanged(Editable s) {

            if (mNumEt.getEditableText().toString().equals("")) {
                isNumEmpty = true;
            } else {
                isNumEmpty = false;
            }
            // The button becomes clickable only when neither field is empty. Clearing either field
            // disables it again.
            if (isNumEmpty || isPwdEmpty) {
                mLoginBtn.setClickable(false);
                mLoginBtn.setBackgroundResource(R.drawable.login_btn_nextstep_disabled);
            } else {
                mLoginBtn.setClickable(true);
                mLoginBtn.setBackgroundResource(R.drawable.login_btn_nextstep);
            }
        }
    };
    /**
     * Mirror of mNumWatcher for the password field. It updates isPwdEmpty and applies the same
     * two-flag rule.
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
                mLoginBtn.setBackgroundResource(R.drawable.login_btn_nextstep_disabled);
            } else {
                mLoginBtn.setClickable(true);
                mLoginBtn.setBackgroundResource(R.drawable.login_btn_nextstep);
            }
        }
    };
    /**
     * Loading dialog shown by login(). It is replaced on each attempt and dismissed by whichever
     * handler ends the attempt.
     */
    private Dialog dialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mLoginBtn.setOnClickListener(this);
        // Starts in the disabled look, since both empty flags are true before any typing.
        mLoginBtn.setBackgroundResource(R.drawable.login_btn_nextstep_disabled);
        mNumEt = (EditText) findViewById(R.id.et_input_num);
        mNumEt.addTextChangedListener(mNumWatcher);
        mNumEt.setOnFocusChangeListener(onFocusAutoClearHintListener);
        mPwdEt = (EditText) findViewById(R.id.et_input_pwd);
        mPwdEt.setOnFocusChangeListener(onFocusAutoClearHintListener);
        mPwdEt.addTextChangedListener(mPwdWatcher);

        /*************登記和找回密碼***************/

        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_find_back).setOnClickListener(this);

        // Reads the number that meHandler saves under "acount" once a reply contains userid.
        // Setting the text runs mNumWatcher, which re-evaluates the button while the password is
        // still empty.
        SharedPreferences spf = getSharedPreferences("doctor_acount",
                MODE_PRIVATE);
        mNumEt.setText(spf.getString("acount", ""));


    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Register and password recovery both slide in with the same
        // animations, and recovery also passes mode "findback".
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;

            case R.id.tv_register:
                startActivity(new Intent(LoginActivity.this,
                        RegisterDoctorActivity.class));
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_left_out);
                break;

            case R.id.tv_find_back:
                Intent intentFindback = new Intent(LoginActivity.this,
                        RetrievePasswordActivity.class);
                intentFindback.putExtra("mode", "findback");
                startActivity(intentFindback);
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_left_out);
                break;
            default:
                break;


        }
    }

    String eUid, euserName, ephoto, ephone, eauth;
    int modelid;
    JSONArray callback;

    /**
     * Works only when NetUtil reports a network; otherwise it shows a short network toast. The
     * phone number is kept in mPhoneNum, and the request is sent before the loading dialog
     * appears.
     */
    private void login() {
        if (NetUtil.isNetworkAvailable(this)) {
            mLoginSource = Const.LANROVEX;
            mPhoneNum = mNumEt.getEditableText().toString();
            String pwd = mPwdEt.getEditableText().toString();
            EyishengAPI.login(mPhoneNum, pwd, meHandler);
            // Dismisses any dialog left from an earlier tap, so repeated taps do not stack loading
            // dialogs.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = ToastUtils.showToastDialogNoClose(this,
                    getResources().getString(R.string.in_the_login),
                    ToastUtils.TOAST_LOADING, true);

        } else {
            Toast.makeText(this,getResources().getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the login reply in three ways. Without userid it shows the server's "message". With
     * userid but a missing or other modelid, it shows a role toast. With a DOCTOR or MASTER
     * modelid, it stores the session and fans out the follow-up requests.
     */
    JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            // the response carries the auth value, so it is not logged in full
            Log.d("login", "login response received");
            try {
                if (response.has("userid")) {
                    SharedPreferences spf = getSharedPreferences(
                            "doctor_acount", MODE_PRIVATE);
                    // The account is saved as soon as userid is present, before the role check. A
                    // rejected role still prefills the number next time, and the value is the
                    // field's text at reply time.
                    spf.edit().putString("acount", mNumEt.getEditableText().toString()).commit();
                    if (response.has("modelid")) {
                        int _modelid = response.getInt("modelid");
                        if (_modelid == Constants.USER_MODEL.DOCTOR || _modelid == Constants.USER_MODEL.MASTER) {
                            eUid = response.getString("userid");
                            euserName = response.getString("nickname");
                            ephoto = response.getString("avatar");
                            ephone = response.getString("telphone");
                            // Each getString and getJSONArray throws JSONException when its key is
                            // missing. The catch below then only closes the dialog, so no
                            // follow-up request is sent.
                            eauth = response.getString("auth");
                            modelid = response.getInt("modelid");
                            callback = response.getJSONArray("callback");
                            // The "doctor_user" values written here are the ones mHandler later
                            // extends with isLogin and last_login_time.
                            SharedPreferences sp = getSharedPreferences("doctor_user", MODE_PRIVATE);
                            sp.edit().putString("user_id", eUid).commit();
                            sp.edit().putString("auth", eauth).commit();
                            sp.edit().putInt("modelid", modelid).commit();
                            for (int i = 0; i < callback.length(); i++) {
                                Log.d("login", callback.getString(i));
                                EyishengAPI.regixCallBack("http:" + callback.getString(i), mmHandler);
                            }
                            // Chooses the user-info endpoint by role. Both routes reply to
                            // mHandler, which branches on the same modelid field.
                            if (modelid == Constants.USER_MODEL.DOCTOR) {
                                HttpRequestAPI.getUserInfo(eUid, mHandler, eauth);
                            } else if (modelid == Constants.USER_MODEL.MASTER) {
                                HttpRequestAPI.getHelperUserInfo(eUid, mHandler, eauth);
                            }
                            // Sent alongside the user-info request, with no ordering between the
                            // two replies. The screen can therefore finish before the chat
                            // connection is made.
                            HttpRequestAPI.getToken(eauth, mTokenHandler);
                        } else {
                            Toast.makeText(LoginActivity.this, "必须是医生或健康师才能登陆！", Toast.LENGTH_SHORT).show();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(LoginActivity.this, "必须是医生或健康师才能登陆！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Toast.makeText(LoginActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }

        // Both failure overloads only close the dialog and show no message.
        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };


    /**
     * Handles the chat-token reply. A string failure shows a toast. Success stores the token,
     * connects RongIM and registers two providers built from data.targets_info.
     */
    JsonHttpResponseHandler mTokenHandler = new JsonHttpResponseHandler() {
        @Override
        public void onFailure(Throwable error, String content) {
            Toast.makeText(LoginActivity.this, "访问失败！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(JSONObject respon) {
            super.onSuccess(respon);
            // the response carries the chat token, so it is not logged in full
            Log.d("token22222222222222", "token response received");
            try {
                if (respon != null) {
                    // The token is kept in the static DoctorApplication.token. A missing data or
                    // token key throws to the outer catch, which skips the connection and both
                    // providers.
                    DoctorApplication.token = respon.getJSONObject("data").getString("token");
                    // Connection errors thrown here are caught locally, so the provider
                    // registration below still runs. On success, the status listener and the
                    // message listener are registered only from inside the callback.
                    try {
                        //Connect 连接融云服务器。
                        RongIM.connect(DoctorApplication.token, new RongIMClient.ConnectCallback() {
                            @Override
                            public void onSuccess(String s) {
                                Log.d("Connect:", "Login successfully.");
                                /*****注册连接状态监听器*****/
                                RongIMUtils.setConnectionStatusListener();
                                /*******注册接收消息监听器*********/
                                if (RongIM.getInstance() != null) {
                                    RongIM.getInstance().setReceiveMessageListener(new RongIM.OnReceiveMessageListener() {
                                        @Override
                                        public void onReceived(RongIMClient.Message message, int i) {
                                            // Each received message posts empty message 18 to
                                            // HomeFragment.hand, but only while that static
                                            // handler is set.
                                            if (HomeFragment.hand != null) {
                                                HomeFragment.hand.sendEmptyMessage(18);
                                            }
                                        }
                                    });
                                }


                            }

                            @Override
                            public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
                                Log.d("Connect:", "Login failed.");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // A missing targets_info key throws JSONException, which skips both providers.
                    // The final local is captured by the friends provider, so that list is fixed
                    // to this reply.
                    final JSONArray arr = respon.getJSONObject("data").getJSONArray("targets_info");
                    if (arr != null) {
                        RongIM.setGetFriendsProvider(new RongIM.GetFriendsProvider() {
                            @Override
                            public List<RongIMClient.UserInfo> getFriends() {
                                List<RongIMClient.UserInfo> list = new ArrayList<RongIMClient.UserInfo>();
                                // An entry missing user_id, realname or avatar is skipped alone.
                                // The remaining entries are still returned.
                                for (int i = 0; i < arr.length(); i++) {
                                    try {
                                        JSONObject obj = arr.getJSONObject(i);
                                        RongIMClient.UserInfo user = new RongIMClient.UserInfo(obj.getString("user_id"), obj.getString("realname"), obj.getString("avatar"));
                                        list.add(user);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                return list;
                            }
                        });
                    }
                    // The user-info provider reads the static DoctorApplication.arr at each lookup
                    // rather than a captured copy, so a later change to that static changes the
                    // answers.
                    DoctorApplication.arr = respon.getJSONObject("data").getJSONArray("targets_info");
                    if (DoctorApplication.arr != null) {
                        RongIM.setGetUserInfoProvider(new RongIM.GetUserInfoProvider() {
                            @Override
                            public RongIMClient.UserInfo getUserInfo(String s) {
                                RongIMClient.UserInfo user = null;
                                // Scans every entry with no early exit. A duplicate user_id
                                // returns the last match, and an unknown id returns null. For
                                // example, two entries with user_id "7" queried with "7" yield the
                                // second.
                                for (int i = 0; i < DoctorApplication.arr.length(); i++) {
                                    try {
                                        JSONObject obj = DoctorApplication.arr.getJSONObject(i);
                                        if (s.equals(obj.getString("user_id"))) {
                                            user = new RongIMClient.UserInfo(obj.getString("user_id"), obj.getString("realname"), obj.getString("avatar"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                return user;
                            }
                        }, false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Logs each reply to a callback registration; it takes no other action.
     */
    JsonHttpResponseHandler mmHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject respon) {
            super.onSuccess(respon);
            Log.d("login1111", respon.toString());
        }
    };

    /**
     * Completes the login once the role-specific user-info reply arrives. It relies on the modelid
     * field that meHandler set before sending this request.
     */
    JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject respon) {
            super.onSuccess(respon);
            Log.d("getUserInfo", respon.toString());
            // A reply without user_id only closes the dialog. Only this path marks the user logged
            // in and leaves the screen.
            if (respon != null && respon.has("user_id")) {
                try {
                    dialog.dismiss();
                    /****如果登录成功，保存登录状态为true****/
                    SharedPreferences sp = getSharedPreferences("doctor_user", MODE_PRIVATE);
                    sp.edit().putBoolean("isLogin", true).commit();
                    sp.edit().putLong("last_login_time", System.currentTimeMillis()).commit();
                    // The raw reply is cached under a role-specific key. For example, ssoid 42
                    // gives "user_42" for DOCTOR or "helpuser_42" for MASTER. The matching
                    // UserInfo load and save then run for that id.
                    if (modelid == Constants.USER_MODEL.DOCTOR) {
                        ValueStorage.put("user_" + respon.getInt("ssoid"), respon.toString());
                        UserInfo.loadLoginUser(respon.getInt("ssoid"));
                        UserInfo.saveUser();
                    } else if (modelid == Constants.USER_MODEL.MASTER) {
                        ValueStorage.put("helpuser_" + respon.getInt("ssoid"), respon.toString());
                        UserInfo.loadLoginHelpUser(respon.getInt("ssoid"));
                        UserInfo.saveHelpUser();
                    }
                    Intent it = new Intent(LoginActivity.this, WorkBenchActivity.class);
                    startActivity(it);
                    // Closing this screen means back navigation from WorkBenchActivity does not
                    // return to the login form.
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "缓存数据失败！", Toast.LENGTH_SHORT).show();
                }
            } else if (dialog != null) {
                dialog.dismiss();
            }
        }

        // As in meHandler, both failure overloads only close the dialog.
        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

}
