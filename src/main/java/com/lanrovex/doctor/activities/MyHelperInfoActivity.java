/*
 * Shows the logged-in user's profile fields from UserInfo.loginUser and sends taps on the editable
 * rows to their edit screens. The fields are refilled in onResume rather than onCreate, so any
 * change made to UserInfo.loginUser while another screen was on top shows when this one returns.
 */
package com.lanrovex.doctor.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanrovex.doctor.BaseActivity;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.data.model.UserInfo;

/** The helper's own profile: the rows open the same edit screens, which send the helper update. */
public class MyHelperInfoActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		// Registers this activity as the click listener for the back button and the three editable
		// rows; onClick tells them apart by id.
		for (int id : new int[] { R.id.btn_back, R.id.work_layout, R.id.danwei_layout, R.id.detail_layout }) {
			findViewById(id).setOnClickListener(this);
		}
		// The address row is hidden here, and its id is not among the click targets registered
		// above.
		findViewById(R.id.address_layout).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.tv_nickname)).setText(UserInfo.loginUser.realname);
		((TextView) findViewById(R.id.tv_danwei)).setText(UserInfo.loginUser.unit_name);
		((TextView) findViewById(R.id.tv_detail)).setText(UserInfo.loginUser.introduce);
		((TextView) findViewById(R.id.tv_work)).setText(UserInfo.loginUser.title);
		((TextView) findViewById(R.id.tv_phone)).setText(UserInfo.loginUser.mobile);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.work_layout:
			startIntent(EditTitleActivity.class);
			break;
		case R.id.danwei_layout:
			startIntent(EditUnitActivity.class);
			break;
		case R.id.detail_layout:
			startIntent(EditDetailActivity.class);
			break;
		// Reached only by btn_back, the one registered id without its own case, so it closes the
		// screen.
		default:
			finish();
		}
	}
}
