/*
 * Shows the service-terms layout with a fixed title and a back button, and reports each resume and
 * pause to the Umeng analytics agent.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;

public class AgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		AQuery aq = new AQuery(this);
		aq.id(R.id.text_title).text("服务条款");
		// AQuery finds the handler by its method name through reflection, so renaming
		// onMyBackButtonClick breaks the button without a compile error.
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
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

	public void onMyBackButtonClick(View v) {
		finish();
	}
}
