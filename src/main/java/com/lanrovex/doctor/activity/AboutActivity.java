/*
 * Shows the about screen: onCreate inflates the layout, then init sets the title, shows the app
 * version name prefixed with "V" and wires the back image. The update handler asks
 * AppUpdateService to check for a new app version. The back image and the hardware Back key both
 * close the screen through UIUtils.closeActivity. Umeng session reporting runs in onResume and
 * onPause.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.service.AppUpdateService;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.util.BuildUtil;

/**
 * 关于界面
 */
public class AboutActivity extends Activity {

	private AQuery aq;
	private TextView mVersionView;
	private AppUpdateService updateService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so Umeng can time each visit to this screen.
		MobclickAgent.onResume(this);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
		
	/**
	 * UI，数据的初始化
	 */
	public void init() {
		aq = new AQuery(this); 
		aq.id(R.id.text_title).text("关于");
		// AQuery finds this handler by its name, so onMyBackButtonClick must keep this exact name
		// and its public View signature.
		aq.id(R.id.img_btback).clicked(this,"onMyBackButtonClick");
		mVersionView = (TextView)findViewById(R.id.version_code);
        mVersionView.setText("V" +"" +BuildUtil.getAppVersionName());
		updateService = new AppUpdateService();
	}
	
	/**
	 * 检查新版本
	 *
	 * @param v
	 */
	public void onMyUpdateButtonClick(View v) {	
		updateService.checkAppUpdate(this, false, "doctor");
	}	
 	/**
 	 * 返回
 	 * @param v
 	 */
 	public void onMyBackButtonClick(View v) {
 		UIUtils.closeActivity(this);
 	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key event unconsumed, including Back after the screen is closed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			UIUtils.closeActivity(this);
		}
		return false;
	}

}
