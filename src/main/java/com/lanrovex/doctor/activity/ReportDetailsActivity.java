/*
 * Edits the free-text part of a report, starting from the text passed in the "report" extra. Both
 * the title back button and the hardware back key return the current text as "content" with
 * RESULT_OK, so ReportActivity always receives the latest edit, even when it is unchanged.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;

public class ReportDetailsActivity extends Activity{
	private AQuery aq;
	private EditText mContentView;
	private String mReport;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_details);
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
		aq.id(R.id.text_title).text("补充说明");
		aq.id(R.id.img_btback).clicked(this,"onMyBackButtonClick");

		try {
			// Falls back to "" if reading the extra throws.
			mReport = getIntent().getStringExtra("report");
		} catch (Exception e) {
			mReport = "";
		}
		
		mContentView = (EditText) findViewById(R.id.content);
		mContentView.setText(mReport);
	}
	
	public void onMyBackButtonClick(View v){
		// Only the bundle matters to ReportActivity, which reads the "content" extra; this intent
		// is not used to start anything.
		Intent resultIntent = new Intent(ReportDetailsActivity.this, ReportActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("content", mContentView.getEditableText().toString());
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);

		
		UIUtils.closeActivity(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent resultIntent = new Intent(ReportDetailsActivity.this,
					ReportActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("content", mContentView.getEditableText()
					.toString());
			resultIntent.putExtras(bundle);
			setResult(RESULT_OK, resultIntent);
			UIUtils.closeActivity(this);
		}
		// Returns false for every key without calling super, so closing happens only through the
		// branch above.
		return false;
	}
}
