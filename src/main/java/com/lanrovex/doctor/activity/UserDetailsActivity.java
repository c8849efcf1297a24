/*
 * Shows the profile of one chat contact or group, found by the intent's "id" in DoctorApp.info. It
 * offers actions on it: clearing the chat history, opening reports, medical records or a rename
 * screen, and placing a phone call. The "is_irrelevant" extra gates the call and record actions.
 * The title text doubles as the result: on leaving, it is returned under "name", and
 * onActivityResult copies a name changed in ModifyNameActivity into it.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.model.UserIMInfo;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

public class UserDetailsActivity extends Activity implements View.OnClickListener{
	private AQuery aq;
	private LinearLayout mReportView;
	private LinearLayout mClearView;
	private LinearLayout mPatientView;
	private ImageView mHeaderView;
	private TextView mNameView;
	private TextView mLevelView;
	private TextView mSexView;
	private LinearLayout mTalkView;
	private LinearLayout mBingliView;
	private LinearLayout modifyName;
	/**
	 * Contact or group id from the intent; also the target for clearing messages and the key
	 * passed to the report, rename and record screens.
	 */
	private String id = "";
	private UserIMInfo userIMInfo;
	/**
	 * Defaults to true, so a missing extra blocks the call and record actions.
	 */
	private boolean isIrrelevant = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_details);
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
		aq.id(R.id.text_title).text("群成员");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		modifyName = (LinearLayout)findViewById(R.id.ll_modify_name);
		mReportView = (LinearLayout)findViewById(R.id.ll_myreport);
		mClearView = (LinearLayout)findViewById(R.id.ll_clear);
		mPatientView = (LinearLayout)findViewById(R.id.patient_item);
		mBingliView = (LinearLayout)findViewById(R.id.ll_bingli);
		mTalkView = (LinearLayout)findViewById(R.id.ll_talk);
		mNameView = (TextView) findViewById(R.id.name);
		mLevelView = (TextView) findViewById(R.id.level);
		mSexView = (TextView) findViewById(R.id.sex);
		mHeaderView = (ImageView) findViewById(R.id.msg_head);

		modifyName.setOnClickListener(this);
		mReportView.setOnClickListener(this);
		mClearView.setOnClickListener(this);
		mBingliView.setOnClickListener(this);
		mTalkView.setOnClickListener(this);

		id = getIntent().getStringExtra("id");
		isIrrelevant = getIntent().getBooleanExtra("is_irrelevant", true);
		// A failing lookup is treated as no entry; with userIMInfo null the views keep their
		// layout contents.
		try
		{
			userIMInfo = DoctorApp.info.get(id);}
		catch(Exception e)
		{
			userIMInfo = null;
		}
		if(userIMInfo!=null)
		{
			// Type "1" is shown as a single person and type "2" as a group; any other type leaves
			// the views unchanged.
			if(userIMInfo.getType().equals("1"))
			{
				// A non-empty alias is preferred over the real name, both here and for the title
				// below.
				if(userIMInfo.getAlias().toString().equals(""))
				{
				   mNameView.setText(userIMInfo.getRealname());
				}
				else
				{
				   mNameView.setText(userIMInfo.getAlias());
				}
		
		        mSexView.setText(userIMInfo.getSex());

			 	if(userIMInfo.getAlias().toString().equals(""))
			 	{
			 		aq.id(R.id.text_title).text(userIMInfo.getRealname());
			 	}
			 	else
			 	{
			 		aq.id(R.id.text_title).text(userIMInfo.getAlias());
			 	}
			    
				// With an empty getHeard value, the level text is set only when the remark is "医生"
				// or "个管师", and the patient row is hidden. Otherwise the level shows getHeard and
				// the patient row appears only when the remark is "患者".
				if(userIMInfo.getHeard().equals(""))
				{
				    if(userIMInfo.getRemark().equals("医生")||userIMInfo.getRemark().equals("个管师"))
				    {
				    	mLevelView.setText(userIMInfo.getRemark());
				    }
					mPatientView.setVisibility(View.GONE);
				}
				else
				{
				    mLevelView.setText(userIMInfo.getHeard());
				    if(userIMInfo.getRemark().equals("患者"))
				    {
				    	mPatientView.setVisibility(View.VISIBLE);
				    }
				    else
				    {
				    	mPatientView.setVisibility(View.GONE);
				    }
				}
				mHeaderView.setTag("settings_head_view");
				DoctorApp.caller.loadBitmaps(mHeaderView, userIMInfo.getIcon(), mHeaderView,
				 		    null, "0", "0", "0");
			}
			else if(userIMInfo.getType().equals("2"))
			{
				// The group label adds the member count, e.g. name "A" and num 5 give "A(5人)".
				mNameView.setText(userIMInfo.getName()+"("+userIMInfo.getNum()+"人)");
				aq.id(R.id.text_title).text(userIMInfo.getName());
				mSexView.setVisibility(View.GONE);
				mLevelView.setVisibility(View.GONE);
				mPatientView.setVisibility(View.GONE);

				mHeaderView.setTag("settings_head_view");
				DoctorApp.caller.loadBitmaps(mHeaderView, userIMInfo.getIcon(), mHeaderView,
					    null, "0", "0", "0");
			}
		}
	}
	public void onMyBackButtonClick(View v){
		Intent intent = new Intent();
		// Returns the current title, which onActivityResult may have replaced with the new alias.
		intent.putExtra("name",aq.id(R.id.text_title).getText().toString().trim());
		setResult(Activity.RESULT_OK, intent);
		UserDetailsActivity.this.finish();
	}
	/**
	 * 点击事件的跳转接口
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_clear:
			Conversation.ConversationType conversationType = Conversation.ConversationType.PRIVATE;
			// No entry or type "1" clears a private conversation and type "2" a group one; other
			// types keep the private default. DoctorApp.isCleanMessage is raised before the clear.
			if(userIMInfo == null || userIMInfo.getType().equals("1"))
			{
				conversationType = Conversation.ConversationType.PRIVATE;
			}
			else if(userIMInfo.getType().equals("2"))
			{
				conversationType = Conversation.ConversationType.GROUP;
			}
			DoctorApp.isCleanMessage = true;
			RongIM.getInstance().getRongIMClient().clearMessages(conversationType, id);
			Toast.makeText(this, "已清空聊天记录", Toast.LENGTH_SHORT).show();
			break;
		case R.id.ll_myreport:
			startReport();
			break;
		case R.id.ll_modify_name:
			Intent intent=new Intent();
			intent.setClass(this, ModifyNameActivity.class);   
			Bundle bundle=new Bundle();
			bundle.putString("id",id);
			intent.putExtras(bundle);
			// Request code 200 is the one onActivityResult checks.
			startActivityForResult(intent, 200);
			break;
		case R.id.ll_bingli:
			startPatientCase();
			break;
		case R.id.ll_talk:
			startTalkPatient();
			break;
		default:
			break;
		}
	}
	/**
	 * 展示得到的报告
	 */
	public void startReport() {
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		UIUtils.startActivity(this, ReportActivity.class, bundle);
	}
	/**
	 * 打电话给患者
	 */
	public void startTalkPatient() {
		if(isIrrelevant){
			Toast.makeText(UserDetailsActivity.this, "不能给当前用户打电话！", Toast.LENGTH_SHORT).show();
		}else{
			// The phone number is the entry's username. This second lookup has no try, so it
			// expects the id to be present in DoctorApp.info. ACTION_CALL dials directly and needs
			// the call-phone permission.
			UserIMInfo info = DoctorApp.info.get(id);
			String mPhoneNumber = info.getUsername();
			if(mPhoneNumber==null||mPhoneNumber.equals("")){
				Toast.makeText(UserDetailsActivity.this, "该患者的电话号码为空！", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ mPhoneNumber));
				startActivity(intent);
			}
		}

	}
	/**
	 * 得到患者的病例信息
	 */
	public void startPatientCase() {
		if(isIrrelevant){
			Toast.makeText(UserDetailsActivity.this, "不能查看当前用户病历！", Toast.LENGTH_SHORT).show();
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("patientid", id);
			UIUtils.startActivity(this, PatientCaseActivity.class, bundle);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(200==requestCode&&resultCode==RESULT_OK){	

			// Uses the alias read when the screen opened: if it was empty, the real name is shown
			// instead of the returned name. This needs userIMInfo to be non-null.
			String name=data.getExtras().getString("name").toString();
			if(userIMInfo.getAlias().toString().equals(""))
		 	{
		 		aq.id(R.id.text_title).text(userIMInfo.getRealname());
		 	}
		 	else
		 	{
		 		aq.id(R.id.text_title).text(name);
		 	}
			if(userIMInfo.getAlias().toString().equals(""))
		 	{
		 		mNameView.setText(userIMInfo.getRealname());
		 	}
		 	else
		 	{
		 		mNameView.setText(name);
		 	}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("name",aq.id(R.id.text_title).getText().toString().trim());
			setResult(Activity.RESULT_OK, intent);
			UserDetailsActivity.this.finish();
		}
		// The result is set and finish is called before super also handles the key.
		return super.onKeyDown(keyCode, event);
	}
}
