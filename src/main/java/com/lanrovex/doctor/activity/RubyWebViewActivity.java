/*
 * Shows the result of claiming a red packet, taken from the code and rubyCode extras, with a back
 * button and analytics hooks.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;

public class RubyWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ruby_web_view);
		Bundle bundle = getIntent().getExtras();
		// getExtras() is used directly, so the activity must be started with a bundle carrying
		// code and rubyCode.
		String code = bundle.getString("code");
		AQuery aq = new AQuery(this);
		aq.id(R.id.text_title).text("红包");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		// Only code "0" counts as success; any other value, including a missing one, shows the
		// already-claimed text.
		aq.id(R.id.ruby_result).text("0".equals(code) ? "红包领取成功" : "该红包已领取");
		// A missing rubyCode appears as the text null after the label, because string
		// concatenation turns null into "null".
		aq.id(R.id.ruby_code).text("红包码：" + bundle.getString("rubyCode"));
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
