/*
 * Reports an item for one or more of six checkbox reasons, plus optional free text written in
 * ReportDetailsActivity. The item id comes from the launching intent's "id" extra. Tapping the
 * content row opens the detail screen with the current text, and the text it returns is stored in
 * content and shown. Submitting joins the checked reasons into a comma list and sends it with the
 * auth value and content through setReport, behind a loading dialog that every handler path
 * dismisses.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ToastUtils;
import com.gartenix.lib.util.ValueStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends Activity{
	private AQuery aq;
	
	private CheckBox mFirstView,mSecondView,mThirdView,mFourView,mFifthView,mSixView;
	private LinearLayout mContentView;
	private String reportId;
	private TextView mReportView;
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
	
	public void init(){
		aq=new AQuery(this);
		aq.id(R.id.text_title).text("举报");
		aq.id(R.id.img_btback).clicked(this,"onMyBackButtonClick");
		aq.id(R.id.img_btsubmit).visibility(View.VISIBLE).clicked(this,"onMyAddButtonClick");
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras; reportId is sent unchanged as the reported item.
		reportId = bundle.getString("id");
		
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
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(ReportActivity.this, ReportDetailsActivity.class);
				// Passes the current text so the detail screen opens with what was written before.
				intent.putExtra("report", content);
				// onActivityResult does not check this request code, so any RESULT_OK result with
				// extras replaces content.
				startActivityForResult(intent, 500);
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras(); 
				// Kept in content so that both the next submit and the next trip to the detail
				// screen use it.
				content = bundle.getString("content"); 
				mReportView.setText(content);
			}
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onMyBackButtonClick(View v){
		UIUtils.closeActivity(this);
	}
	/**
	 * Starts empty, so a submit without visiting the detail screen sends "" as the text.
	 */
	private String content = "";
	private String index = "";
	public void onMyAddButtonClick(View v){
		// Defaults to "" when no auth value is stored.
		String mAuth = ValueStorage.getString("auth","");
		// 每次提交重新收集选中的原因
		index = "";
		// Each checked box appends ",n"; the first uses plain assignment, which is the same here
		// because index was just cleared. For example, boxes 2 and 5 give ",2,5", and substring(1)
		// below sends "2,5".
		if (mFirstView.isChecked())
			index =  ","+"1";
		if (mSecondView.isChecked())
			index += ","+"2";
		if (mThirdView.isChecked())
			index += ","+"3";
		if (mFourView.isChecked())
			index += ","+"4";
		if (mFifthView.isChecked())
			index += ","+"5";
		if (mSixView.isChecked())
			index += ","+"6";
		
		// An empty string means no box is checked, so nothing is sent.
		if (index.equals("")) {
			Toast.makeText(this, "请最少选择一项举报原因", Toast.LENGTH_SHORT)
			.show();
		} else {
			// Kept in a field so meHandler can dismiss it on success or on either failure.
			dialog = ToastUtils.showToastDialogNoClose(ReportActivity.this,
					"正在上传", ToastUtils.TOAST_LOADING, true);
			
			EyishengAPI.setReport(mAuth, reportId, index.substring(1), content, meHandler);
		}	
	}
	
	private Dialog dialog = null;

	// 监听返回的数据
	JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject jsonObj) {
			super.onSuccess(jsonObj);
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				// Only code "200" counts as success; a reply without "code" ends in the caught
				// exception after the dialog is already dismissed.
				if (jsonObj.getString("code").equals("200")) {
					Toast.makeText(ReportActivity.this,"提交成功",Toast.LENGTH_SHORT).show();		
				} else {
					Toast.makeText(ReportActivity.this,"提交失败",Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(ReportActivity.this,"提交失败",Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(ReportActivity.this,"提交失败",Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super; the back key closes the screen
		// through UIUtils.closeActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIUtils.closeActivity(this);
		}
		return false;
	}
	
}
