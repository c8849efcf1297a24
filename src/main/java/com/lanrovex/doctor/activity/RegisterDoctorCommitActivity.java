/*
 * Collects a doctor's registration details and submits them in two network steps. The picker
 * popups built in initView fill the department, title and category buttons, and backHostpital
 * fills the hospital button. register then reads every value back from the fields and button texts
 * and validates them in order. It maps the title to a numeric id, logs a user action and asks the
 * server to check the email. Only a "206" reply from that check sends doctorRegister, and that
 * call's "620" reply opens the success screen.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.Util.Validator;
import com.androidquery.AQuery;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.bigkoo.pickerview.OptionsPopupWindowOnly;
import com.lanrovex.doctor.R;
import com.model.HospitalInfo;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDoctorCommitActivity extends Activity implements View.OnClickListener,FindHospitalActivity.ReturnHostPital{
	private EditText edt_username, edt_email;
	private ImageView img_validate_email;
	/**
	 * Snapshot taken by register and read later by mCheckEmailHandler to build the registration
	 * request, so the request carries the values from the most recent submit attempt.
	 */
	private String username, email, hospital, keshi, zhicheng;
	private Button btn_choose_hospital, btn_choose_keshi, btn_choose_zhicheng,btn_choose_leibie;
	public AQuery aq;
	public Button mNextStepBtn;
	private static RegisterDoctorCommitActivity mInstance;
	/**
	 * phone comes from the launching intent; hospital_id is set only by backHostpital and stays ""
	 * until that runs.
	 */
	private String phone = "",hospital_id="";
	/**
	 * Reset on every submit and then set from the chosen title text; stays "" when the title
	 * matches none of the five known names.
	 */
	String process_id = "";// 职称 Id
	private OptionsPopupWindowOnly opw_zhicheng,opw_leibie;
	private OptionsPopupWindow opw_keshi;
	private String leibie;
	// 职称选择
	private ArrayList<String> opw_zhicheng_item = new ArrayList<String>();
	private ArrayList<String> opw_leibie_item = new ArrayList<String>();
	// 科室选择
	private ArrayList<String> options1Items = new ArrayList<String>();
	/**
	 * Entry i holds the second-level departments for entry i of options1Items; the linked picker
	 * relies on this index pairing.
	 */
	private ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_info_next);
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras would return null otherwise;
		// the phone value is sent unchanged with the registration.
		phone = bundle.getString("phone");
		initView();
	}
	/**
	 * Returns the screen stored by initView; the second check inside the lock keeps two threads
	 * from both creating an instance when none is stored yet.
	 */
	public static RegisterDoctorCommitActivity  getInstance() {
		if (mInstance == null) {
			synchronized (RegisterDoctorCommitActivity.class) {
				if (mInstance == null) {
					mInstance = new RegisterDoctorCommitActivity ();
				}
			}
		}
		return mInstance;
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
	private void initView() {
		// Stored here so getInstance hands out this live screen once it has been created.
		mInstance = this;
		aq = new AQuery(this);
		aq.id(R.id.text_title).text("注册");
		// AQuery finds the handler by its method name, so renaming onMyBackButtonClick breaks the
		// back button.
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");

		img_validate_email = (ImageView) findViewById(R.id.img_validate_email);
		// The email check mark stays hidden until the server's email check answers "206".
		img_validate_email.setVisibility(View.GONE);

		// 职称选择弹出框
		opw_zhicheng = new OptionsPopupWindowOnly(this);
		for (String item : getResources().getStringArray(R.array.zhicheng)) {
			opw_zhicheng_item.add(item);
		}
		opw_zhicheng.setPicker(opw_zhicheng_item);
		opw_zhicheng.setLabels("");
		opw_zhicheng.setSelectOptions(0);
		opw_zhicheng.setOnoptionsSelectListener(new OptionsPopupWindowOnly.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// options1 indexes the same list given to setPicker, so the button shows the exact
				// array entry. register maps this text to process_id, so the R.array.zhicheng
				// entries must match the five title names it compares against.
				String tx = opw_zhicheng_item.get(options1);
				btn_choose_zhicheng.setText(tx);
			}
		});
		// 类别选择
				opw_leibie = new OptionsPopupWindowOnly(this);
				for (String item : getResources().getStringArray(R.array.visit_type)) {
					opw_leibie_item.add(item);
				}
				opw_leibie.setPicker(opw_leibie_item);
				opw_leibie.setLabels("");
				opw_leibie.setSelectOptions(0);
				opw_leibie.setOnoptionsSelectListener(new OptionsPopupWindowOnly.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2, int options3) {
						String tx = opw_leibie_item.get(options1);
						btn_choose_leibie.setText(tx);
					}
				});
		// 科室选择
		opw_keshi = new OptionsPopupWindow(this);

		// First-level departments; the four second-level lists below are appended in the order
		// nei, wai, zhuan, tijian, so office_one must list its groups in that same order.
		for (String item : getResources().getStringArray(R.array.office_one)) {
			options1Items.add(item);
		}

		ArrayList<String> options2Items_01 = new ArrayList<String>();
		for (String string : getResources().getStringArray(
				R.array.office_two_nei)) {
			options2Items_01.add(string);
		}
		options2Items.add(options2Items_01);

		ArrayList<String> options2Items_02 = new ArrayList<String>();
		for (String string : getResources().getStringArray(
				R.array.office_two_wai)) {
			options2Items_02.add(string);
		}
		options2Items.add(options2Items_02);

		ArrayList<String> options2Items_03 = new ArrayList<String>();
		for (String string : getResources().getStringArray(
				R.array.office_two_zhuan)) {
			options2Items_03.add(string);
		}
		options2Items.add(options2Items_03);

		ArrayList<String> options2Items_04 = new ArrayList<String>();
		for (String string : getResources().getStringArray(
				R.array.office_two_tijian)) {
			options2Items_04.add(string);
		}
		options2Items.add(options2Items_04);

		// 二级联动效果
		opw_keshi.setPicker(options1Items, options2Items, true);
		opw_keshi.setLabels("");
		opw_keshi.setSelectOptions(0, 0);
		opw_keshi.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {

			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// Only the second-level name is kept and later sent as keshi; the first-level
				// choice is not stored. For example, options1 = 1 and option2 = 0 shows the first
				// entry of office_two_wai.
				String tx = options2Items.get(options1).get(option2);
				btn_choose_keshi.setText(tx);
			}
		});

		edt_username = (EditText) findViewById(R.id.et_input_name);
		edt_email = (EditText) findViewById(R.id.et_input_email);
		btn_choose_hospital = (Button) findViewById(R.id.btn_choose_hospital);
		btn_choose_hospital.setOnClickListener(this);

		btn_choose_keshi = (Button) findViewById(R.id.btn_choose_keshi);
		btn_choose_keshi.setOnClickListener(this);

		btn_choose_zhicheng = (Button) findViewById(R.id.btn_choose_zhicheng);
		btn_choose_zhicheng.setOnClickListener(this);
		
		btn_choose_leibie = (Button) findViewById(R.id.btn_choose_leibie);
		btn_choose_leibie.setOnClickListener(this);

		mNextStepBtn = (Button) findViewById(R.id.btn_commit);
		mNextStepBtn.setOnClickListener(this);
	}

	public void onMyBackButtonClick(View v) {	
		UIUtils.closeActivity(this);
	}

	private void register() {
		// Choices are read back from the buttons' text, so the checks below treat empty button
		// text as "not chosen".
		username = edt_username.getText().toString();
		email = edt_email.getText().toString();
		hospital = btn_choose_hospital.getText().toString();
		keshi = btn_choose_keshi.getText().toString();
		zhicheng = btn_choose_zhicheng.getText().toString();
		leibie = btn_choose_leibie.getText().toString();

		// Cleared so a title from an earlier attempt cannot carry over. After validation the else
		// branch sets "1" to "5" for the five known titles, for example 主治医师 gives "3".
		process_id = "";// 职称 Id

		// Checks run in order and stop at the first failure with one toast; a blank name with a
		// blank email shows only the name message.
		if (username.trim().equals("")) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();

		} else if (!Validator.isUsername(username.trim())) {
			Toast.makeText(this, "用户名只能包含：中文、英文和数字",
					Toast.LENGTH_SHORT).show();
		} else if (Validator.checkStringLength(username) > 20) {
			Toast.makeText(this, "备注名过长，请修改后再试", Toast.LENGTH_SHORT).show();
		} else if (email.trim().equals("")	|| !Validator.isEmail(email.trim())) {
			Toast.makeText(this, "请正确的邮箱", Toast.LENGTH_SHORT).show();

		} else if (hospital.trim().equals("")) {
			Toast.makeText(this, "请选择医院", Toast.LENGTH_SHORT).show();
		} else if (keshi.trim().equals("")) {
			Toast.makeText(this, "请选择科室", Toast.LENGTH_SHORT).show();
		} else if (zhicheng.equals("")) {
			Toast.makeText(this, "请选择职称", Toast.LENGTH_SHORT).show();

		} else if(leibie.equals("")){
			Toast.makeText(this, "请选择类别", Toast.LENGTH_SHORT).show();
		}
		else {
			// 职称对应的 Id
			if (zhicheng.equals("主任医师"))
				process_id = "1";
			else if (zhicheng.equals("副主任医师"))
				process_id = "2";
			else if (zhicheng.equals("主治医师"))
				process_id = "3";
			else if (zhicheng.equals("住院医师"))
				process_id = "4";
			else if (zhicheng.equals("执业医师"))
				process_id = "5";
			// 判断是否有网络访问
			if (NetUtil.isNetworkAvailable(this)) {
				// Logs the submit action through RecordHandler; its result does not gate the email
				// check sent right after.
				EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(this), Constants.USER_MODEL.EMPTY, 2, "", 1, 1,ReCordUserAction.SITE.SITE_REGISTER_ENTER,ReCordUserAction.ACTION_SITE_REGISTER.REGISTER_BUTTON, ReadPhoneInfo.getTimeStemp(), new RecordHandler(RegisterDoctorCommitActivity.this));
				// Registration continues in mCheckEmailHandler once the server answers.
				EyishengAPI.checkEmail(edt_email.getText().toString(),mCheckEmailHandler);
			} else {
				makeToast(getResources().getString(R.string.network_not_available));
			}
		}

	}
	public void makeToast(String s){
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
	public void onMyAgreementClick(View v) {
		UIUtils.startActivity(this, AgreementActivity.class);

	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; any id not listed is ignored.
		switch (v.getId()) {
		case R.id.btn_choose_hospital:
			choose_hospital();
			break;
		case R.id.btn_choose_keshi:
			choose_keshi();
			break;
		case R.id.btn_choose_zhicheng:
			choose_zhicheng();
			break;
		case R.id.btn_choose_leibie:
			choose_leibie();
			break;
		case R.id.btn_commit:
			register();
			break;
		}
	}
   
	// 选择医院
	private void choose_hospital() {
		// Gives the hospital button focus before leaving for the province list; the chosen
		// hospital returns through backHostpital.
		btn_choose_hospital.setFocusable(true);
		btn_choose_hospital.setFocusableInTouchMode(true);
		btn_choose_hospital.requestFocus();
		btn_choose_hospital.requestFocusFromTouch();

		UIUtils.startActivity(this, FindProvinceActivity.class);
	}
	// 选择类别
	private void choose_leibie() {
		opw_leibie.showAtLocation(btn_choose_keshi, Gravity.BOTTOM, 0, 0);
	}
	
	// 选择科室
	private void choose_keshi() {
		opw_keshi.showAtLocation(btn_choose_keshi, Gravity.BOTTOM, 0, 0);
	}

	// 选择职称
	private void choose_zhicheng() {
		opw_zhicheng.showAtLocation(btn_choose_zhicheng, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so the back key closes the screen
		// only through UIUtils.closeActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIUtils.closeActivity(this);
		}
		return false;
	}
	
	//判断 邮箱是否已经注册
	JsonHttpResponseHandler mCheckEmailHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject jsonObj) {
			L.et("checkEmail",jsonObj.toString());
			super.onSuccess(jsonObj);
			try {
				// "206" means the email passed the server check, and the registration request is
				// then built from the snapshot taken in register. Any other code shows the
				// server's message and hides the check mark. A reply without "code" ends in the
				// caught JSONException with no toast.
				if (jsonObj.getString("code").equals("206")) {
					img_validate_email.setVisibility(View.VISIBLE);
					L.e("register_info",phone+"==="+username+"==="+hospital+"==="+ hospital_id+"==="+process_id+"==="+leibie+"==="+keshi+"==="+email+"===");
					// The hospital name and hospital_id are sent together; hospital_id is "" if
					// backHostpital never ran.
					EyishengAPI.doctorRegister(phone,username, hospital,
							hospital_id, process_id, leibie, keshi, email, mCommonHandler);
				} else if (!jsonObj.getString("code").equals("206")) {
					Toast.makeText(RegisterDoctorCommitActivity.this,
							jsonObj.getString("message"), Toast.LENGTH_SHORT)
							.show();
					img_validate_email.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			// On either failure overload only a retry toast is shown and no registration request
			// is sent.
			Toast.makeText(RegisterDoctorCommitActivity.this,
					"邮箱验证失败，请重试", Toast.LENGTH_SHORT)
					.show();

		}

		@Override
		public void onFailure(Throwable error, String content) {
			L.e("checkEmail",content);
			Toast.makeText(RegisterDoctorCommitActivity.this,
					"邮箱验证失败，请重试", Toast.LENGTH_SHORT)
					.show();

		}

	};
	private Dialog dialog = null;

	// 提交
	JsonHttpResponseHandler mCommonHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject jsonObj) {
			super.onSuccess(jsonObj);
			try {
				L.e("commit",jsonObj.toString());
				// Read as an int here, while the email check compares its code as a string. 620
				// opens RegisterSuccessActivity and leaves this screen open; any other code shows
				// the server message.
				int code = jsonObj.getInt("code");
				if (code == 620) {
					UIUtils.startActivity(RegisterDoctorCommitActivity.this,RegisterSuccessActivity.class);
				}else if(code != 620){
					Toast.makeText(RegisterDoctorCommitActivity.this,jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			// Shows the exception's own message, which may be empty or null depending on the
			// failure.
			Toast.makeText(RegisterDoctorCommitActivity.this,
					e.getMessage(), Toast.LENGTH_SHORT)
					.show();

		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(RegisterDoctorCommitActivity.this,
					"注册失败", Toast.LENGTH_SHORT)
					.show();

		}

	};

	@Override
	public void backHostpital(HospitalInfo hospital) {
		// The name is both shown and sent as the hospital field; the id goes separately as
		// hospital_id.
		btn_choose_hospital.setText(hospital.getName());
		hospital_id = hospital.getHospital_id();
		
	}

}
