/*
 * Settings screen that loads stored preferences into three switches, writes them back when the
 * user flips one, and sends usage records through EyishengAPI.record. The notification switch and
 * the hide-income switch only change local ValueStorage keys, chosen by the stored user model. The
 * base-service-pay switch asks the server through setReceiveBaseSrvPay instead. responseHandler
 * then either commits the new state to storage or puts the switch back to the stored value. init
 * fills model_id and the switch fields that the listeners and responseHandler rely on.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.Util.Constants;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.ui.view.CheckSwitchButton;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import org.json.JSONObject;

public class SettingActivity extends Activity{
	private RelativeLayout mEditPwdView;
	private RelativeLayout relativeLayout;
	private AQuery aq;
	private CheckSwitchButton mCheckSwithcButton;
	/**
	 * Copy of the stored "modelid", taken in init; the listeners use it to pick which storage key
	 * they write.
	 */
	private int model_id;
	private CheckSwitchButton hide_income_cb;
	private CheckSwitchButton mCkbtn_baseSrvPay;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_doctor);
		//日志
		EyishengAPI.record(ReadPhoneInfo.getInfo(),
				ReadPhoneInfo.getDeviceInfo(SettingActivity.this),
				ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR), 2,
				ValueStorage.getString("user_name"), 2, 1, ReCordUserAction.SITE.SITE_SETTING, ReCordUserAction.ACTION_SITE_SETTING.SETTING_SETTING_PAGE,
				ReadPhoneInfo.getTimeStemp(),
				new RecordHandler(SettingActivity.this));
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
		aq = new AQuery(this);
		aq.id(R.id.text_title).text("设置");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		model_id = ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);

		mCheckSwithcButton = (CheckSwitchButton)findViewById(R.id.mCheckSwithcButton);
		hide_income_cb = (CheckSwitchButton) findViewById(R.id.hide_income_mCheckSwithcButton);
		mCkbtn_baseSrvPay = (CheckSwitchButton) findViewById(R.id.mCheckBtn_open_base_srv_pay);
		mEditPwdView = (RelativeLayout) findViewById(R.id.edit_password);
		relativeLayout=(RelativeLayout)findViewById(R.id.rl_get_service_money);
		mEditPwdView.setOnClickListener(new onEditPwdListener());

		// MASTER hides the service-money row and its label and reads its own sound key, while
		// DOCTOR reads a separate key; any other model leaves the switch at its layout default.
		// Both keys default to "1", so sound counts as on until the user turns it off.
		if(model_id == Constants.USER_MODEL.MASTER)
		{
			relativeLayout.setVisibility(View.GONE);
			aq.id(R.id.tv_is).visibility(View.GONE);
			mCheckSwithcButton.setChecked(ValueStorage.getString("is_notifi_sound_ass", "1").equals("1"));
		}
		else if (model_id == Constants.USER_MODEL.DOCTOR)
		{
			mCheckSwithcButton.setChecked(ValueStorage.getString("is_notifi_sound_doc", "1").equals("1"));
		}
		// Listeners are attached only after the initial setChecked calls, so loading saved state
		// neither writes storage nor sends a usage record.
		mCheckSwithcButton.setOnCheckedChangeListener(new onNotificationCheckedListener());

		// The switch means "income shown": a stored hide_income of true unchecks it. For any model
		// other than DOCTOR it is always shown checked.
		if (model_id == Constants.USER_MODEL.DOCTOR && ValueStorage.getBoolean("hide_income")) {
			hide_income_cb.setChecked(false);
		} else {
			hide_income_cb.setChecked(true);
		}
		hide_income_cb.setOnCheckedChangeListener(new HideIncomeCheckedListener());
		mCkbtn_baseSrvPay.setChecked(ValueStorage.getBoolean("baseSryPay"));
		mCkbtn_baseSrvPay.setOnCheckedChangeListener(mBaseSrvPayCheckListen);
	}

	/**
	 * Maps the switch to the server flag, checked to "1" and unchecked to "2", logs the action and
	 * sends the request; storage is updated only later, by responseHandler.
	 */
	CompoundButton.OnCheckedChangeListener mBaseSrvPayCheckListen = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			final String _open;
			if(isChecked){
				_open = "1";
			} else {
				_open = "2";
			}

			//日志
			EyishengAPI.record(ReadPhoneInfo.getInfo(),
					ReadPhoneInfo.getDeviceInfo(SettingActivity.this),
					Constants.USER_MODEL.DOCTOR, 2,
					ValueStorage.getString("user_name", ""), 2, 1, ReCordUserAction.SITE.SITE_SETTING,
					ReCordUserAction.ACTION_SITE_SETTING.SETTING_WEATHER_TAKE_EVERYDAY_SERVICE_CHARGE, ReadPhoneInfo.getTimeStemp(),
					new RecordHandler(SettingActivity.this));

			EyishengAPI.setReceiveBaseSrvPay(_open, ValueStorage.getString("auth"),responseHandler);

			//日志
			EyishengAPI.record(ReadPhoneInfo.getInfo(),
					ReadPhoneInfo.getDeviceInfo(SettingActivity.this),
					Constants.USER_MODEL.DOCTOR, 2,
					ValueStorage.getString("user_name", ""), 2, 1, ReCordUserAction.SITE.SITE_SETTING,
					ReCordUserAction.ACTION_SITE_SETTING.SETTING_WEATHER_TAKE_EVERYDAY_SERVICE_CHARGE, ReadPhoneInfo.getTimeStemp(),
					new RecordHandler(SettingActivity.this));
		}
	};
	JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler(){
		@Override
		public void onSuccess(JSONObject response) {
			L.et("res", response.toString());
			super.onSuccess(response);
			// Flips the stored value rather than storing the switch state, so it assumes storage
			// still holds the state from before the user's toggle; e.g. stored false plus code 200
			// stores true.
			boolean _mOpend = ValueStorage.getBoolean("baseSryPay");
			try {
				if(response.getInt("code")  == 200){
					ValueStorage.put("baseSryPay", !_mOpend);
				} else {
					// Any code other than 200 restores the previous state. The listener is
					// detached around setChecked so that the revert does not send another request.
					// If parsing throws, the switch stays as the user set it.
					mCkbtn_baseSrvPay.setOnCheckedChangeListener(null);
					mCkbtn_baseSrvPay.setChecked(_mOpend);
					mCkbtn_baseSrvPay.setOnCheckedChangeListener(mBaseSrvPayCheckListen);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// A network failure also resets the switch to the stored value, with the listener
			// detached for the same reason.
			mCkbtn_baseSrvPay.setOnCheckedChangeListener(null);
			mCkbtn_baseSrvPay.setChecked(ValueStorage.getBoolean("baseSryPay"));
			mCkbtn_baseSrvPay.setOnCheckedChangeListener(mBaseSrvPayCheckListen);
		}
	};
	public void onMyBackButtonClick(View v){
		//关闭activity动画
		UIUtils.closeActivity(SettingActivity.this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes through UIUtils.closeActivity instead of super.onKeyDown, and false is
		// returned for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			//关闭activity动画
			UIUtils.closeActivity(SettingActivity.this);
		}
		return false;
	}
	class onEditPwdListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			UIUtils.startActivity(SettingActivity.this, PasswordActivity.class);
		}
		
	}
	class onNotificationCheckedListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			//日志
			EyishengAPI.record(ReadPhoneInfo.getInfo(),
					ReadPhoneInfo.getDeviceInfo(SettingActivity.this),
					ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR), 2,
					ValueStorage.getString("user_name"), 2, 1, ReCordUserAction.SITE.SITE_SETTING, ReCordUserAction.ACTION_SITE_SETTING.SETTING_MESSAGE_NOTIFY,
					ReadPhoneInfo.getTimeStemp(),
					new RecordHandler(SettingActivity.this));
			// Writes "1" or "0" to the key for the current model; for any other model only the
			// usage record is sent.
			if(isChecked)
			{
				if(model_id == Constants.USER_MODEL.MASTER)
				{
					ValueStorage.put("is_notifi_sound_ass", "1");
				}
				else if (model_id == Constants.USER_MODEL.DOCTOR)
				{
					ValueStorage.put("is_notifi_sound_doc", "1");
				}
			}
			else
			{
				if(model_id == Constants.USER_MODEL.MASTER)
				{
					ValueStorage.put("is_notifi_sound_ass", "0");
				}
				else if (model_id == Constants.USER_MODEL.DOCTOR)
				{
					ValueStorage.put("is_notifi_sound_doc", "0");
				}
			}
		}
	}

	class HideIncomeCheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			// Stored inverted: checked (income shown) stores hide_income false. Only DOCTOR writes
			// the key.
			if (isChecked) {
				if (model_id == Constants.USER_MODEL.DOCTOR) {
					ValueStorage.put("hide_income", false);
				}
			} else {
				if (model_id == Constants.USER_MODEL.DOCTOR) {
					ValueStorage.put("hide_income", true);
				}
			}
		}

	}
}
