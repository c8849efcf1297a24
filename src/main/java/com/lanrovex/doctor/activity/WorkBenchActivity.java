/*
 * Main screen after login: a bottom bar of four buttons swaps the fragment shown in fl_content,
 * and the activity keeps a RongIM connection open with the stored token. On create it registers
 * itself in DoctorApp.list (removed on destroy), binds the buttons, starts an update check,
 * reloads the contact maps from the two files written at login, puts into DoctorApp.unuse_info the
 * cached contacts missing from the default map, and selects the home tab. A rejected token fetches
 * a new one with the stored "auth" value and reconnects, and a connection error retries every five
 * seconds until the activity is finishing. Back needs two presses within two seconds to finish.
 */
package com.lanrovex.doctor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Util.UIUtils;
import com.Util.Utils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.fragment.BookingFragment;
import com.lanrovex.doctor.fragment.HomeFragment;
import com.lanrovex.doctor.fragment.PatientFragment2;
import com.lanrovex.doctor.fragment.SettingFragment;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.nostra13.universalimageloader.utils.L;
import com.service.AppUpdateService;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ValueStorage;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WorkBenchActivity extends FragmentActivity implements View.OnClickListener {

    private View currentButton;
    /**
     * Static, so it keeps its value across instances; true only after the home tab is chosen.
     */
    public static boolean isHomeView = true;
    private AppUpdateService updateService;
    protected static final String TAG = "WorkBenchActivity";
    /**
     * Static flag set by the first back press and cleared by a timer two seconds later.
     */
    private static Boolean isExit = false;

    public RelativeLayout mHomeView;
    public RelativeLayout mFoundView;
    public RelativeLayout mMedicalView;
    public RelativeLayout mSettingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workbench);
        DoctorApp.list.add(this);
        // findView must run before init, because init ends with performClick on mHomeView.
        findView();
        init();
        connectRongIM();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DoctorApp.list.remove(this);
    }

    /**
     * On code 200 stores the new token and reconnects; any other code or a parse error ends the
     * retry chain silently.
     */
    JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            try {
                int code = response.getInt("code");
                if (code == 200) {
                    ValueStorage.put("token", response.getString("token"));
                    connectRongIM();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * 连接融云服务器
     */

    public void connectRongIM() {
        try {
            // Falls back to "" when no token is stored, in which case the connect callbacks decide
            // what happens next.
            String mToken = ValueStorage.getString("token", "");
            RongIM.connect(mToken, new RongIMClient.ConnectCallback() {

                @Override
                public void onTokenIncorrect() {
                    L.e("Connect:", "Login tokenIncorrect.>>>>>>>>>>");
                    // Starts the cycle getToken, mHandler, connectRongIM, which repeats for as
                    // long as the server answers with tokens that connect rejects.
                    EyishengAPI.getToken(ValueStorage.getString("auth"), mHandler);
                }

                @Override
                public void onSuccess(String userId) {
                    Log.e("Connect:", "Login successfully.>>>>>>>>>>" + userId);
                    RongCloudEvent.getInstance().setOtherListener();

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.e("Connect:", "Login error.>>>>>>>>>>");
                    // Retries every 5 seconds; the isFinishing check stops the loop once the
                    // activity is closing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) connectRongIM();
                        }
                    }, 5000);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findView() {
        mHomeView = (RelativeLayout) findViewById(R.id.buttom_home);
        mFoundView = (RelativeLayout) findViewById(R.id.buttom_found);
        mMedicalView = (RelativeLayout) findViewById(R.id.buttom_medical);
        mSettingView = (RelativeLayout) findViewById(R.id.buttom_setting);
        mHomeView.setOnClickListener(this);
        mFoundView.setOnClickListener(this);
        mMedicalView.setOnClickListener(this);
        mSettingView.setOnClickListener(this);
    }

    private void init() {

        updateService = new AppUpdateService();
        updateService.checkAppUpdate(WorkBenchActivity.this, true, "doctor");
        try {
            // If reading fails, the error is only printed and the DoctorApp maps keep whatever
            // they held before.
            DoctorApp.info = Utils.readContactInfo(WorkBenchActivity.this, "doctor.txt");
            DoctorApp.default_info = Utils.readContactInfo(WorkBenchActivity.this, "doctor_default.txt");
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (UserIMInfo info : DoctorApp.info.values()) {
            // Type "2" contacts are looked up by gid and type "1" by userid, matching the keys
            // used when the maps were written at login; other types are skipped.
            if (info.getType().equals("2")) {
                if (!DoctorApp.default_info.containsKey(info.getGid())) {
                    DoctorApp.unuse_info.put(info.getGid(), info);
                }
            } else if (info.getType().equals("1")) {
                if (!DoctorApp.default_info.containsKey(info.getUserid())) {
                    DoctorApp.unuse_info.put(info.getUserid(), info);
                }
            }
        }
        // Routes through onClick, so the home fragment is shown and its button disabled as if
        // tapped.
        mHomeView.performClick();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        PatientFragment2 foundFragment;
        // Each tap builds a new fragment and replaces the content under the same TAG; each branch
        // first flushes DoctorApp.caller's cache and cancels its tasks.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        switch (id) {
            case R.id.buttom_home:
                isHomeView = true;
                DoctorApp.caller.fluchCache();
                DoctorApp.caller.cancelAllTasks();
                HomeFragment homeFragment = new HomeFragment();
                ft.replace(R.id.fl_content, homeFragment, TAG);
                ft.commit();
                setButton(v);
                break;
            case R.id.buttom_found:
                isHomeView = false;
                DoctorApp.caller.fluchCache();
                DoctorApp.caller.cancelAllTasks();
                foundFragment = new PatientFragment2();
                ft.replace(R.id.fl_content, foundFragment, TAG);
                ft.commit();
                setButton(v);
                break;
            case R.id.buttom_medical:
                isHomeView = false;
                DoctorApp.caller.fluchCache();
                DoctorApp.caller.cancelAllTasks();
                BookingFragment medicalFragment = new BookingFragment();
                ft.replace(R.id.fl_content, medicalFragment, TAG);
                ft.commit();
                setButton(v);
                break;
            case R.id.buttom_setting:
                isHomeView = false;
                DoctorApp.caller.fluchCache();
                DoctorApp.caller.cancelAllTasks();
                SettingFragment settingFragment = new SettingFragment();
                ft.replace(R.id.fl_content, settingFragment, TAG);
                ft.commit();
                setButton(v);
                break;

            default:
                break;
        }
    }

    /**
     * Disables the chosen button so it can't be tapped again and re-enables the previous one; for
     * example home then found leaves home enabled and found disabled, and a repeat of the same id
     * leaves it disabled.
     */
    private void setButton(View v) {
        if (currentButton != null) {
            if (currentButton.getId() != v.getId()) {
                currentButton.setEnabled(true);
            }
        }
        v.setEnabled(false);
        currentButton = v;
    }

    public void onDesNumberClick() {
        mFoundView.performClick();
    }

    public void onDoctorNumberClick() {
        mMedicalView.performClick();
    }

    /**
     * Switches to the settings tab first, then opens WebViewActivity on top with index 1.
     */
    public void onMyGoldClick() {
        mSettingView.performClick();
        Bundle bundle = new Bundle();
        bundle.putInt("index", 1);
        UIUtils.startActivity(WorkBenchActivity.this, WebViewActivity.class, bundle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key; back only ever goes through exitBy2Click instead of the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;

    }

    // 两秒内连按两次返回键才退出
    private void exitBy2Click() {
        Timer tExit = null;
        // First press: set the flag, show a toast and schedule a reset after 2000 ms; a second
        // press before the reset finishes the activity.
        if (isExit == false) {
            isExit = true; // 准备退出
            Toast.makeText(WorkBenchActivity.this, "再按一次退出爱肝一生", Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 2秒后重置退出标记
        } else {
            finish();
        }
    }

}
