/*
 * Lets the user report an item given by the "id" extra, choosing one or more of six reasons by
 * checkbox and optionally adding free text. Tapping the content row opens ReportDetailsActivity
 * with the current text and takes the edited text back in onActivityResult. Submitting joins the
 * checked reason numbers into a comma-separated string and sends it with the auth token and text
 * to the server, showing a loading dialog that the response handler dismisses.
 */
package com.lanrovex.doctor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends Activity{
    private String reportId;
    private AQuery aq;
    /**
     * Free-text note; starts empty and is both sent to and updated from ReportDetailsActivity.
     */
    private String content = "";
    /**
     * Checked reason numbers built on each submit, each with a leading comma.
     */
    private String index = "";
    private CheckBox mFirstView;
    private CheckBox mSecondView;
    private CheckBox mFourView;
    private CheckBox mThirdView;
    private CheckBox mFifthView;
    private CheckBox mSixView;
    private TextView mReportView;
    private LinearLayout mContentView;
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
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

    public void init() {
        aq = new AQuery(this);
        aq.id(R.id.text_title).text("举报");
        // AQuery binds these clicks by method name, so onMyBackButtonClick and onMyAddButtonClick
        // must keep these names and a single View parameter.
        aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
        aq.id(R.id.img_btsubmit).visibility(View.VISIBLE).clicked(this, "onMyAddButtonClick");
        reportId = getIntent().getStringExtra("id");
        mFirstView = (CheckBox) findViewById(R.id.check_first);
        mSecondView = (CheckBox) findViewById(R.id.check_second);
        mThirdView = (CheckBox) findViewById(R.id.check_third);
        mFourView = (CheckBox) findViewById(R.id.check_four);
        mFifthView = (CheckBox) findViewById(R.id.check_fifth);
        mSixView = (CheckBox) findViewById(R.id.check_six);
        mReportView = (TextView) findViewById(R.id.ll_report);
        mContentView = (LinearLayout) findViewById(R.id.ll_appointment);

        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(ReportActivity.this,ReportDetailsActivity.class);
                intent.putExtra("report",content);
                // Request code 500 is the only request started here; onActivityResult checks only
                // the result code.
                startActivityForResult(intent,500);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK carries text; a cancelled return leaves the previous content and label
        // unchanged.
        if(resultCode==RESULT_OK){
            Bundle bundle = data.getExtras();
            content = bundle.getString("content");
            mReportView.setText(content);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onMyBackButtonClick(View v) {
        finish();
    }

    public void onMyAddButtonClick(View v) {
        SharedPreferences sp = getSharedPreferences("doctor_user", MODE_PRIVATE);
        String auth = sp.getString("auth", "");
        // Reset before each submit so a second tap does not append to the last selection.
        index = "";
        if (mFirstView.isChecked()) {
            index = ",1";
        }
        if (mSecondView.isChecked()) {
            index = index + "," + 2;
        }
        if (mThirdView.isChecked()) {
            index = index + "," + 3;
        }
        if (mFourView.isChecked()) {
            index = index + "," + 4;
        }
        if (mFifthView.isChecked()) {
            index = index + "," + 5;
        }
        if (mSixView.isChecked()) {
            index = index + "," + 6;
        }

        // An empty string means no box was checked, so nothing is sent.
        if (index.equals("")) {
            Toast.makeText(this, "请最少选择一项举报原因", Toast.LENGTH_SHORT).show();
        } else {
            dialog = ToastUtils.showToastDialogNoClose(ReportActivity.this, "正在上传", ToastUtils.TOAST_LOADING, true);
            // substring(1) drops the leading comma: boxes 2 and 5 checked give ",2,5", sent as
            // "2,5".
            EyishengAPI.setReport(auth, reportId, index.substring(1), content, meHandler);
        }
    }

    JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            if(dialog!=null){
                dialog.dismiss();
            }
            try {
                // Success is judged only by the "code" field being "200"; the activity stays open
                // either way.
                if(response.getString("code").equals("200")){
                    Toast.makeText(ReportActivity.this,"提交成功",Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    Toast.makeText(ReportActivity.this,"提交失败",Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            Toast.makeText(ReportActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            if(dialog!=null){
                dialog.dismiss();
            }
        };

        public void onFailure(Throwable error, String content) {
            Toast.makeText(ReportActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            if(dialog!=null){
                dialog.dismiss();
            }
        };
    };
}
