/*
 * Shows the settings screen: a title bar with a back button, a row that opens PasswordActivity,
 * and a switch for new-message notification sound. The switch state lives in the "doctor_user"
 * SharedPreferences as the string "1" or "0". Its key depends on the stored user model:
 * is_notifi_sound_ass for MASTER and is_notifi_sound_doc for DOCTOR. init reads the model once
 * into modelid, so reading and writing use the same key.
 */
package com.lanrovex.doctor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.Util.Constants;
import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.gartenix.lib.ui.view.CheckSwitchButton;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends Activity {
	private AQuery aq;
	
	private SharedPreferences sp;
	private int modelid;
	
	private CheckSwitchButton mCheckSwithcButton ;
	private RelativeLayout mEditPwdView ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_doctor);
		DoctorApplication.list.add(this);
		init() ;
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
	
	
	public void init () {
		aq = new AQuery(this) ;
		aq.id(R.id.text_title).text("设置");
		// AQuery finds this handler by its method name through reflection, so onMyBackButtonClick
		// must keep its name, public access and single View parameter.
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick") ;
		sp = getSharedPreferences("doctor_user", Context.MODE_PRIVATE);
		modelid = sp.getInt("modelid", Constants.USER_MODEL.DOCTOR);
		mCheckSwithcButton = ( CheckSwitchButton ) findViewById( R.id.mCheckSwithcButton ) ;
		mEditPwdView = ( RelativeLayout ) findViewById( R.id.edit_password ) ;
		
		mEditPwdView.setOnClickListener( new onEditPwdListener() ) ;
		
		// A missing value counts as "1", so the switch starts on by default. For a model that is
		// neither MASTER nor DOCTOR, the switch keeps its layout state.
		if( modelid == Constants.USER_MODEL.MASTER ){
			mCheckSwithcButton.setChecked( sp.getString("is_notifi_sound_ass", "1").equals("1" ) ) ;
		}else if( modelid == Constants.USER_MODEL.DOCTOR ) {
			mCheckSwithcButton.setChecked( sp.getString("is_notifi_sound_doc", "1").equals("1" ) ) ;
		}
		// The listener is attached only after setChecked, so loading the initial state from
		// preferences does not write it straight back.
		mCheckSwithcButton.setOnCheckedChangeListener( new onNotificationCheckedListener() ) ;
	}
	
	
	public void onMyBackButtonClick(View v) {
		finish();
	}
	
	
	class onEditPwdListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent() ;
			intent.setClass(SettingActivity.this, PasswordActivity.class) ;
			startActivity(intent) ;
		}
		
	}
	
	
	class onNotificationCheckedListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

			// 是否打开新消息
			if( arg1 ){
				// commit writes synchronously. If modelid matches neither model, toggling stores
				// nothing.
				if( modelid == Constants.USER_MODEL.MASTER ){
					sp.edit().putString("is_notifi_sound_ass", "1").commit() ;
				}else if( modelid == Constants.USER_MODEL.DOCTOR ) {
					sp.edit().putString("is_notifi_sound_doc", "1").commit() ;
				}
			}else{
				if( modelid == Constants.USER_MODEL.MASTER ){
					sp.edit().putString("is_notifi_sound_ass", "0").commit() ;
				}else if( modelid == Constants.USER_MODEL.DOCTOR ) {
					sp.edit().putString("is_notifi_sound_doc", "0").commit() ;
				}
			}
		}
		
	}

}
