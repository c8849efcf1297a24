/*
 * Runs an intro pager built from fixed text and shows the start button only on the last page.
 * Pages are TextViews created on demand by an inline PagerAdapter, and a page-change listener
 * toggles the button. The start handler writes the isFirstIn flag, opens LoginDoctorActivity and
 * finishes.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.util.ValueStorage;

public class GuideActivity extends Activity {

	/**
	 * Each string is one page; the array length also sets the page count and which page counts as
	 * last.
	 */
	private static final String[] PAGES = { "爱肝一生 医生版", "随时与患者沟通，管理预约与病历", "开始使用" };
	private AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		aq = new AQuery(this);
		// Hidden at first because the pager opens on page 0, which is not the last page.
		aq.id(R.id.btn_guide_start).clicked(this, "onMyStartButtonClick").visibility(View.GONE);
		ViewPager pager = (ViewPager) findViewById(R.id.guide_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is its own view, so an identity comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(GuideActivity.this);
				page.setText(PAGES[position]);
				page.setTextSize(22);
				page.setGravity(Gravity.CENTER);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With three pages only position 2 shows the button, and swiping back to an
				// earlier page hides it again.
				aq.id(R.id.btn_guide_start).visibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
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

	public void onMyStartButtonClick(View v) {
		// Written before navigating away, so the flag is stored even though this activity finishes
		// right after.
		ValueStorage.put("isFirstIn", false);
		UIUtils.startActivity(this, LoginDoctorActivity.class);
		// Removes the guide from the back stack, so Back from the login screen does not return
		// here.
		finish();
	}
}
