/*
 * Lets a signed-in user change their password. onCreate logs a page-visit event, and init sets up
 * the title bar and binds the three text fields. editPwd checks the input and, once it passes,
 * shows a loading dialog and sends the old and new password with the stored auth token. meHandler
 * closes that dialog on every reply and shows the server message when the code is not "200". On
 * success it empties the saved login file and calls DoctorApp.exitLogin, so the user must sign in
 * again.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.Util.Utils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ToastUtils;
import com.gartenix.lib.util.ValueStorage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends Activity
{
	private EditText passwordOld;
	private EditText passwordNew;
	private EditText passwordConfim;
	
	/**
	 * Set by editPwd only after validation passes and read by meHandler, which checks for null
	 * before dismissing.
	 */
	private Dialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		// Logs the visit with the same user, model and site values as the confirm event in
		// editPwd; only the action constant differs.
		EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(this), ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR), 2, ValueStorage.getString("user_name"),2,1,ReCordUserAction.SITE.SITE_SETTING,ReCordUserAction.ACTION_SITE_SETTING.SETTING_MODIFY_PASSWORD,ReadPhoneInfo.getTimeStemp(),  new RecordHandler(this));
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
	public void init()
	{		
		AQuery aq = new AQuery(this);
		// The AQuery title-bar setup is wrapped so a failure there is only logged and the field
		// lookups below still run.
		try
		{			
			String toPassworkName = "密码修改";
			aq.id(R.id.text_title).text(toPassworkName);
			// AQuery finds "backClick" by name when the button is clicked, so renaming that method
			// breaks the button without a compile error.
			aq.id(R.id.img_btback).clicked(this,"backClick");
			aq.id(R.id.img_btsetting).invisible();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// These fields must be bound before editPwd runs, because editPwd reads them without null
		// checks.
		passwordOld = (EditText) findViewById(R.id.user_pwd_old);
		passwordNew = (EditText) findViewById(R.id.user_pwd);
		passwordConfim = (EditText) findViewById(R.id.user_pwd_confim);		
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: empty old, empty new, empty
	 * confirmation, then mismatch. For example, old "a", new "b", confirm "c" shows only the
	 * mismatch toast. Input is trimmed, so a field of only spaces counts as empty.
	 */
	private void editPwd()
	{
		String old_pwd = passwordOld.getText().toString().trim();
		String new_pwd = passwordNew.getText().toString().trim();
		String agin_pwd = passwordConfim.getText().toString().trim();
		if (old_pwd.equals(""))
		{
			Toast.makeText(this, "请输入原密码", Toast.LENGTH_SHORT).show();
			passwordOld.requestFocus();
		}
		else if (new_pwd.equals(""))
		{
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			passwordNew.requestFocus();
		}
		else if (agin_pwd.equals(""))
		{
			Toast.makeText(this, "请从新输入新密码", Toast.LENGTH_SHORT).show();
			passwordConfim.requestFocus();
		}
		else if (!new_pwd.equals(agin_pwd))
		{
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// A missing token becomes "" and is still sent; the server's reply decides the result.
			String auth = ValueStorage.getString("auth", "");

		    dialog = ToastUtils.showToastDialogNoClose(this, "正在修改", ToastUtils.TOAST_LOADING, true);
			// The request is asynchronous, so meHandler receives the reply after editPwd has
			// returned.
			EyishengAPI.editPassword(auth, old_pwd, new_pwd, meHandler);
			EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(this), ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR), 2, ValueStorage.getString("user_name"),2,1,ReCordUserAction.SITE.SITE_SETTING,ReCordUserAction.ACTION_SITE_SETTING.SETTING_MODIFY_PASSWORD_SURE,ReadPhoneInfo.getTimeStemp(),  new RecordHandler(this));
		}
	}

	public void backClick(View v)
	{
		UIUtils.closeActivity(this);
	}

	public void onMySaveClick(View v)
	{
		editPwd();
	}

	 /**
	  * The back key closes through UIUtils.closeActivity; the method never calls super and returns
	  * false for every key.
	  */
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	      if(keyCode==KeyEvent.KEYCODE_BACK){
	     
	    	  UIUtils.closeActivity(this);  
	      }          return false;
	    }
	JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler()
	{
		@Override
		public void onSuccess(JSONObject response)
		{
			super.onSuccess(response);
			// Dismissing before parsing ensures the loading dialog closes even when the code check
			// returns early.
			if(dialog != null) dialog.dismiss();
			try
			{
				// Any code other than "200" shows the server's message and keeps the user signed
				// in. A missing code or message field lands in the catch and shows the generic
				// failure text instead.
				if(!response.getString("code").equals("200")){
					Toast.makeText(PasswordActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
				return;
				}
			}
			catch (JSONException e)
			{

				e.printStackTrace();
				Toast.makeText(PasswordActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Toast.makeText(PasswordActivity.this, "修改成功，请重新登录", Toast.LENGTH_SHORT).show();

			// Clear the stored login info so the user has to sign in again
			try
			{
				// Overwriting doctor.txt with an empty map clears the saved login data; if this
				// throws, it is only logged and logout still happens.
				Utils.writeContactInfo(PasswordActivity.this, "doctor.txt", new HashMap<String, String>());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			DoctorApp.exitLogin(PasswordActivity.this);								
		}
	
		// Both failure overloads show the same generic toast and close the dialog.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse)
		{
			Toast.makeText(PasswordActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
			if(dialog != null) dialog.dismiss();
		}
		@Override
	     public void onFailure(Throwable error, String content) {
			Toast.makeText(PasswordActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
			if(dialog != null) dialog.dismiss();
	     }
		
	};

}
