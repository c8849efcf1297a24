/*
 * Shows a full-screen layout that its close button dismisses, with analytics calls on resume and
 * pause.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;

public class SnowPlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snow_play);
		// AQuery finds onMyCloseButtonClick by name at click time, so that method must stay public
		// and take a single View.
		new AQuery(this).id(R.id.btn_close).clicked(this, "onMyCloseButtonClick");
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

	public void onMyCloseButtonClick(View v) {
		finish();
	}
}
