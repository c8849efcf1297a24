/*
 * Password recovery by SMS in two steps. The verify button sends the phone number to request a
 * code and starts a 60-second countdown that locks the button and shows the seconds left. The
 * submit handler then sends the number and entered code; on a "200" reply the server's new
 * password is announced as coming by SMS and the screen closes. Each request has its own response
 * handler, and the loading dialog is shared between submit and its handler.
 */
package com.lanrovex.doctor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePasswordActivity extends Activity implements View.OnClickListener{

    // 定义我的控件
    private AQuery aq;
    /**
     * Updated by TimeCount on every tick and when the countdown ends.
     */
    public Button mYanzhengBtn;
    private EditText mNumberView;
    private EditText mCodeView;
    private Dialog dialog = null;
    /**
     * Held so onDestroy can cancel it and stop ticks touching the button after the screen is gone.
     */
    private TimeCount time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_pwd);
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
        if (time != null) {
            time.cancel();
        }
    }

    public void init() {
        aq = new AQuery(this);
        aq.id(R.id.text_title).text("找回密码");
        aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
        mYanzhengBtn = (Button) findViewById(R.id.btn_yanzheng);
        mNumberView = (EditText) findViewById(R.id.number);
        mCodeView = (EditText) findViewById(R.id.code);
        mYanzhengBtn.setOnClickListener(this);
    }

    public void onMyBackButtonClick(View v) {
        finish();
    }

    /**
     * Both fields must be non-empty after trimming; each empty case shows its own prompt and sends
     * nothing.
     */
    public void onMySubmitButtonClick(View v) {
        String number = mNumberView.getText().toString().trim();
        if (number.equals("")) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
        } else {
            String code = mCodeView.getText().toString().trim();
            if (code.equals("")) {
                Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
            } else {
                // Any dialog still open from an earlier submit is dismissed first, so only one
                // loading dialog is on screen.
                if(dialog!=null){
                    dialog.dismiss();
                }
                dialog = ToastUtils.showToastDialogNoClose(RetrievePasswordActivity.this, "正在验证，请稍后！", ToastUtils.TOAST_LOADING, true);
                EyishengAPI.setRetrievePwd(number, code, mCodeHandler);
            }
        }
    }

    /**
     * Handles the request for an SMS code; it only reacts when the reply code is not "200",
     * showing the server's message.
     */
    JsonHttpResponseHandler mNumberHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            try {
                if (!response.getString("code").equals("200")) {
                    Toast.makeText(RetrievePasswordActivity.this, response.getString("message"),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            Toast.makeText(RetrievePasswordActivity.this, "获取验证码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
        }

        public void onFailure(Throwable error, String content) {
            Toast.makeText(RetrievePasswordActivity.this, "获取验证码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Handles the verification reply and closes the loading dialog on every outcome.
     */
    JsonHttpResponseHandler mCodeHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            if(dialog!=null){
                dialog.dismiss();
            }
            try {
                // A non-"200" code shows the server's own message and keeps the screen open for
                // another try.
                if (!response.getString("code").equals("200")) {
                    Toast.makeText(RetrievePasswordActivity.this, response.getString("message"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RetrievePasswordActivity.this, "验证成功，新密码将以短信形式发送，请注意查收！", Toast.LENGTH_LONG)
                            .show();
                       finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            if(dialog!=null){
                dialog.dismiss();
            }
            Toast.makeText(RetrievePasswordActivity.this, "验证失败，请检查信息后重试！", Toast.LENGTH_SHORT).show();
        }

        public void onFailure(Throwable error, String content) {
            if(dialog!=null){
                dialog.dismiss();
            }
            Toast.makeText(RetrievePasswordActivity.this, "验证失败，请检查信息后重试！", Toast.LENGTH_SHORT).show();
        }

    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yanzheng:
                yanzheng();
                break;

            default:
                break;
        }
    }

    /**
     * 验证
     */
    public void yanzheng() {
        String phone = mNumberView.getText().toString().trim();
        if (phone.equals("")) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // 60000 ms total in 1000 ms steps gives a one-minute lockout; it starts before the request
        // and runs the full minute whatever the reply.
        time = new TimeCount(60000, 1000);
        time.start();
        EyishengAPI.getRetrievePhoneCode(phone, mNumberHandler);

    }

    /**
     * Counts down the code-resend lockout and restores the button when done.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval); // 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            mYanzhengBtn.setText("获取验证码");
            mYanzhengBtn.setClickable(true);
            mYanzhengBtn.setBackgroundResource(R.drawable.btn_bg);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            mYanzhengBtn.setClickable(false);
            // Integer division shows whole seconds: 59500 ms left displays as "59s".
            mYanzhengBtn.setText("发送中(" + millisUntilFinished / 1000 + "s)");
            mYanzhengBtn.setBackgroundResource(R.drawable.map_disease_bg);
        }
    }
}
