/*
 * Edits the alias of one contact, whose key arrives as the "id" extra. The field is prefilled from
 * DoctorApp.info with the alias or, when that is empty, the real name. On submit the input is
 * validated and sent to markName with the stored "auth" value. On code 200 the alias is updated in
 * DoctorApp.info and default_info, both contact files are rewritten, and the trimmed name is
 * returned with RESULT_OK.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.UIUtils;
import com.Util.Utils;
import com.Util.Validator;
import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.NetUtil;
import com.gartenix.lib.util.ToastUtils;
import com.gartenix.lib.util.ValueStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyNameActivity extends Activity {
	private AQuery aq;
	private EditText modify_name;
	private Dialog dialog = null;
	private TextView title_btn;
	private UserIMInfo userIMInfo;
	/**
	 * Key into DoctorApp.info and DoctorApp.default_info, and the id sent to markName.
	 */
	private String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_name);
		// Needs the starting Intent to carry extras with "id"; the lookup in init depends on it.
		uid = getIntent().getExtras().getString("id");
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
		aq.id(R.id.text_title).text("备注");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		modify_name = (EditText) findViewById(R.id.edt_input_name);
		
		// The uid must already be in DoctorApp.info with a non-null alias, since getAlias() is
		// compared with equals.
		userIMInfo = DoctorApp.info.get(uid);
		if (userIMInfo.getAlias().equals("")) {
			modify_name.setText(userIMInfo.getRealname());
			// Puts the cursor after the prefilled text so typing appends.
			modify_name.setSelection(modify_name.getText().toString().length());
		} else {
			modify_name.setText(userIMInfo.getAlias());
			modify_name.setSelection(modify_name.getText().toString().length());
		}
		title_btn = (TextView) findViewById(R.id.img_btsubmit);
		title_btn.setVisibility(View.VISIBLE);
		title_btn.setTextColor(getResources().getColor(R.color.add_backup_name));
		title_btn.setText("完成");
		// Validation order: empty after trim, Validator.isUsername on the trimmed text, then
		// Validator.checkStringLength on the untrimmed text above 20. Only when all three pass is
		// the keyboard hidden and the request sent.
		title_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modify_name.setFocusable(true);
				if (modify_name.getText().toString().trim().equals("")) {
					Toast.makeText(ModifyNameActivity.this, "请输入备注名",
							Toast.LENGTH_SHORT).show();
				} else if (!Validator.isUsername(modify_name.getText()
						.toString().trim())) {
					Toast.makeText(ModifyNameActivity.this, "用户名只能包含：中文、英文和数字",
							Toast.LENGTH_SHORT).show();
				} else if (Validator.checkStringLength(modify_name.getText()
						.toString()) > 20) {
					Toast.makeText(ModifyNameActivity.this, "备注名过长，请修改后再试",
							Toast.LENGTH_SHORT).show();
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					if (NetUtil.isNetworkAvailable(ModifyNameActivity.this)) {
						// The name is sent untrimmed, while the value returned to the caller is
						// trimmed.
						String name = modify_name.getText().toString();
						EyishengAPI.markName(uid, name,
								ValueStorage.getString("auth"),
								markNameHandler);
						// Replaces any earlier loading dialog so repeated taps show only one.
						if (dialog != null) {
							dialog.dismiss();
						}
						dialog = ToastUtils.showToastDialogNoClose(
								ModifyNameActivity.this, "正在备注", ToastUtils.TOAST_LOADING, true);
					} else {
						Toast.makeText(ModifyNameActivity.this, "网络不可用",
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		});
	}

	JsonHttpResponseHandler markNameHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			Log.e("aaa", response.toString());
			super.onSuccess(response);

			// Dismissed before parsing, so every success path, including a JSON error, clears it.
			if (dialog != null) {
				dialog.dismiss();
			}
			try {

				// A non-200 code has no else branch: no toast, and the screen stays open.
				if (response.getString("code").equals("200")) {
					Toast.makeText(ModifyNameActivity.this, "备注成功",
							Toast.LENGTH_SHORT).show();
					// The alias is read from the field when the response arrives and is written
					// only if uid is still present in DoctorApp.info.
					if (DoctorApp.info.containsKey(uid)) {
						UserIMInfo info = DoctorApp.info.get(uid);
						info.setAlias(modify_name.getText().toString());
						DoctorApp.info.put(uid, info);

						UserIMInfo defaultInfo = DoctorApp.default_info
								.get(uid);
						// default_info may lack this uid, in which case only the main map gets the
						// new alias.
						if (defaultInfo != null) {
							defaultInfo.setAlias(modify_name.getText().toString());
							DoctorApp.default_info.put(uid, defaultInfo);
						}

						// Keeps doctor.txt and doctor_default.txt, which the login screen also
						// writes, in step with memory; write errors are only printed.
						try {
							Utils.writeContactInfo(ModifyNameActivity.this,
									"doctor.txt", DoctorApp.info);
							Utils.writeContactInfo(ModifyNameActivity.this,
									"doctor_default.txt",
									DoctorApp.default_info);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The result is set even when uid was missing from DoctorApp.info, so the
					// caller always gets the name on code 200.
					Intent intent = new Intent();
					intent.putExtra("name", modify_name.getText().toString()
							.trim());
					ModifyNameActivity.this.setResult(RESULT_OK, intent);
					ModifyNameActivity.this.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			// Both failure overloads show the same toast and clear the dialog, leaving the input
			// for another try.
			Toast.makeText(ModifyNameActivity.this, "备注失败",
					Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(ModifyNameActivity.this, "备注失败",
					Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Bound by name through AQuery's clicked in init, so its name and public View signature must
	 * stay as they are.
	 */
	public void onMyBackButtonClick(View v) {
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
		UIUtils.closeActivity(this);
		}
		return false;
	}
}
