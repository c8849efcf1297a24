/*
 * Splash screen that decides where the app goes after launch: the guide screen while the stored
 * "isFirstIn" flag is true, the login screen when no session is flagged, or a silent re-login with
 * the stored user name and password followed by the workbench. The choice is posted on a Handler
 * in onResume and both runnables are removed in onPause, so leaving the screen before the delay
 * stops navigation and returning restarts it. A successful re-login copies the returned user
 * fields into ValueStorage, merges the returned contact list into the map cached in "doctor.txt",
 * writes that map and a fresh default map to files, publishes them through DoctorApp and opens the
 * workbench a second later. Rejected or failed logins show a toast, open the login screen and
 * finish.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.UIUtils;
import com.Util.Utils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

    private Handler handler;
    private ImageView mImageView;
    /**
     * Read once in init; onResume and runnableRef both branch on this cached value rather than
     * rereading storage.
     */
    private boolean isFirstIn;

    private String mUserId;
    private String mUserName;
    private String mUsernick;
    private String mUserrealname;
    private String mIcon;
    private String mAuth;
    private String mToken;
    private String mAideid;
    /**
     * Initialised to "" so that when the response lacks "doctor_nums" or "patient_nums" an empty
     * string is stored; the other String fields stay null in that case.
     */
    private String mDoctorNumber = "";
    private String mPatientNumber = "";
    private int modelid;

    /**
     * Cached contacts from "doctor.txt" merged with the server list, keyed by "gid" or "userid";
     * default_userInfoList holds only the entries from this login's response.
     */
    private HashMap<String, UserIMInfo> userInfoList = null;
    private HashMap<String, UserIMInfo> default_userInfoList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Auto-login needs both a non-first run and a stored "isLogin" of true; a first run takes
        // the 3-second path even if "isLogin" is set, so the guide screen wins.
        if (!isFirstIn && ValueStorage.getBoolean("isLogin")) {
            handler.postDelayed(runnableauto, 1000);
        } else {
            handler.postDelayed(runnableRef, 3000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Removing both runnables covers whichever one onResume posted; the network request
        // started by runnableauto is not cancelled here.
        handler.removeCallbacks(runnableRef);
        handler.removeCallbacks(runnableauto);
    }

    public void init() {
        handler = new Handler();
        mImageView = (ImageView) findViewById(R.id.image);
        // Defaults to true when the key has never been written, so a fresh install shows the
        // guide.
        isFirstIn = ValueStorage.getBoolean("isFirstIn", true);
    }

    private Runnable runnableRef = new Runnable() {
        @Override
        public void run() {
            if (isFirstIn) {
                UIUtils.startActivity(WelcomeActivity.this, GuideActivity.class);
            } else {
                // On this path onResume saw "isLogin" false, so the login screen normally opens;
                // if the flag turned true in the meantime, the screen just finishes without
                // starting anything.
                if (!ValueStorage.getBoolean("isLogin")) {
                    UIUtils.startActivity(WelcomeActivity.this, LoginDoctorActivity.class);
                }
            }
            // Runs on both branches, so the splash never stays in the back stack.
            finish();
        }
    };

    private Runnable runnableauto = new Runnable() {
        @Override
        public void run() {
            // The response is handled by mLoginHandler; the user name sent here is overwritten at
            // store time with the "username" the server returns.
            EyishengAPI.login(ValueStorage.getString("user_name"), ValueStorage.getString("user_password"),
                    mLoginHandler);

        }
    };

    JsonHttpResponseHandler mLoginHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {

            L.et("info", response.optString("code"));
            super.onSuccess(response);
            try {
                // Any code other than "200" ends the flow with the server's "message" in a toast
                // and a return to manual login.
                if (!response.getString("code").equals("200")) {
                    Toast.makeText(WelcomeActivity.this, response.getString("message"),
                            Toast.LENGTH_SHORT).show();
                    UIUtils.startActivity(WelcomeActivity.this, LoginDoctorActivity.class);
                    finish();
                    return;
                }
                JSONObject resUser = response.getJSONObject("user");
                // Only the DOCTOR and MASTER model ids may continue; a missing "modelid" is
                // treated the same as a wrong one.
                if (resUser.has("modelid")) {
                    final int _modelid = resUser.getInt("modelid");
                    if (_modelid == Constants.USER_MODEL.DOCTOR || _modelid == Constants.USER_MODEL.MASTER) {

                    } else {
                        Toast.makeText(WelcomeActivity.this, "必须是医生或健康师才能登陆！", Toast.LENGTH_SHORT).show();
                        UIUtils.startActivity(WelcomeActivity.this, LoginDoctorActivity.class);
                        finish();
                        return;
                    }
                } else {
                    Toast.makeText(WelcomeActivity.this, "必须是医生或健康师才能登陆！", Toast.LENGTH_SHORT).show();
                    UIUtils.startActivity(WelcomeActivity.this, LoginDoctorActivity.class);
                    finish();
                    return;
                }

                // Always true at this point, since the checks above return when "modelid" is
                // absent.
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
                    mDoctorNumber = resUser.getString("doctor_nums");
                }
                if (resUser.has("patient_nums")) {
                    mPatientNumber = resUser.getString("patient_nums");
                }
                if (resUser.has("aideid")) {
                    mAideid = resUser.getString("aideid");
                }
                // Fields missing from the response keep their earlier values, so the stored values
                // can be null here.
                ValueStorage.put("user_id", mUserId);
                ValueStorage.put("user_name", mUserName);
                ValueStorage.put("nick_name", mUsernick);
                ValueStorage.put("real_name", mUserrealname);
                ValueStorage.put("avatar", mIcon);
                ValueStorage.put("auth", mAuth);
                ValueStorage.put("token", mToken);
                ValueStorage.put("modelid", modelid);
                // Milliseconds since the epoch at the moment of this successful login.
                ValueStorage.put("last_login_time", System.currentTimeMillis());
                ValueStorage.put("patient_nums", mPatientNumber);
                ValueStorage.put("doctor_nums", mDoctorNumber);
                ValueStorage.put("aideid", mAideid);

                // Throws JSONException when "im_list" is missing, which lands in the outer catch
                // after the user fields above are already stored.
                JSONArray resIMList = response.getJSONArray("im_list");
                try {
                    // Any read error, such as the file not existing yet, falls back to an empty
                    // map so the merge below still works.
                    userInfoList = Utils.readContactInfo(WelcomeActivity.this, "doctor.txt");
                } catch (Exception e) {
                    userInfoList = new HashMap<String, UserIMInfo>();
                }
                default_userInfoList = new HashMap<String, UserIMInfo>();
                // Each entry builds one UserIMInfo shared by both maps; a later entry with the
                // same key overwrites an earlier one, and server entries overwrite cached ones.
                for (int i = 0; i < resIMList.length(); i++) {
                    JSONObject imInfo = resIMList.getJSONObject(i);
                    UserIMInfo info = new UserIMInfo();
                    // Entries with "gid" are keyed by gid and read only the shorter field set; all
                    // others must carry "userid", since getString at the put throws otherwise and
                    // fails the whole login.
                    if (imInfo.has("gid")) {
                        if (imInfo.has("gid"))
                            info.setGid(imInfo.getString("gid"));
                        if (imInfo.has("name"))
                            info.setName(imInfo.getString("name"));
                        if (imInfo.has("show"))
                            info.setShow(imInfo.getBoolean("show"));
                        if (imInfo.has("num"))
                            info.setNum(imInfo.getString("num"));
                        if (imInfo.has("userid"))
                            info.setUserid(imInfo.getString("userid"));
                        if (imInfo.has("icon"))
                            info.setIcon(imInfo.getString("icon"));
                        if (imInfo.has("must"))
                            info.setMust(imInfo.getBoolean("must"));
                        if (imInfo.has("fixation"))
                            info.setFixation(imInfo.getBoolean("fixation"));
                        if (imInfo.has("type"))
                            info.setType(imInfo.getString("type"));
                        userInfoList.put(imInfo.getString("gid"), info);
                        default_userInfoList.put(imInfo.getString("gid"), info);
                    } else {
                        if (imInfo.has("username")) {
                            info.setUsername(imInfo.getString("username"));
                        }
                        if (imInfo.has("nickname")) {
                            info.setNickname(imInfo.getString("nickname"));
                        }
                        if (imInfo.has("realname")) {
                            info.setRealname(imInfo.getString("realname"));
                        }
                        if (imInfo.has("modelid")) {
                            info.setModelid(imInfo.getString("modelid"));
                        }
                        if (imInfo.has("balance")) {
                            info.setBalance(imInfo.getString("balance"));
                        }
                        if (imInfo.has("sex")) {
                            info.setSex(imInfo.getString("sex"));
                        }
                        if (imInfo.has("header")) {
                            info.setHeard(imInfo.getString("header"));
                        }
                        if (imInfo.has("remark")) {
                            info.setRemark(imInfo.getString("remark"));
                        }
                        if (imInfo.has("userid"))
                            info.setUserid(imInfo.getString("userid"));
                        if (imInfo.has("icon"))
                            info.setIcon(imInfo.getString("icon"));
                        if (imInfo.has("must"))
                            info.setMust(imInfo.getBoolean("must"));
                        if (imInfo.has("fixation"))
                            info.setFixation(imInfo.getBoolean("fixation"));
                        if (imInfo.has("type"))
                            info.setType(imInfo.getString("type"));
                        if (imInfo.has("docname")) {
                            info.setDoctorName(imInfo.getString("docname"));
                        }
                        if (imInfo.has("alias")) {
                            info.setAlias(imInfo.getString("alias"));
                        }
                        userInfoList.put(imInfo.getString("userid"), info);
                        default_userInfoList.put(imInfo.getString("userid"), info);
                    }
                }
                // A write failure is only printed; the login still proceeds with the in-memory
                // maps published below.
                try {
                    Utils.writeContactInfo(WelcomeActivity.this, "doctor.txt", userInfoList);
                    Utils.writeContactInfo(WelcomeActivity.this, "doctor_default.txt", default_userInfoList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // WorkBenchActivity reloads these maps from the two files in its init, so the
                // files and the static fields should agree.
                DoctorApp.token = mToken;
                DoctorApp.default_info = default_userInfoList;
                // "isLogin" is set only when this delayed step runs, one second after the data is
                // saved, so the next launch auto-logs-in only after a full success.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ValueStorage.put("isLogin", true);
                        UIUtils.startActivity(WelcomeActivity.this, WorkBenchActivity.class);
                        finish();

                    }
                }, 1000);

            } catch (JSONException e) {
                // Covers any missing or mistyped field in the parsing above.
                Toast.makeText(WelcomeActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                UIUtils.startActivity(WelcomeActivity.this, LoginDoctorActivity.class);
                finish();
            }
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            Toast.makeText(WelcomeActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            UIUtils.startActivity(WelcomeActivity.this, LoginDoctorActivity.class);
            finish();
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Toast.makeText(WelcomeActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            UIUtils.startActivity(WelcomeActivity.this, LoginDoctorActivity.class);
            finish();
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so the activity's own back-key handling is bypassed
        // while the splash decides where to go.
        return false;
    }

}
