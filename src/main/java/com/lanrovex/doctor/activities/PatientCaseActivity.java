/*
 * Shows one patient's case images for the current year as an expandable list with a single year
 * group. onCreate reads the patient id and the saved auth token, builds the views, then requests
 * that year's records. The response handler parses the records by month into map_caselist and
 * calls initData, which turns them into MonthRec entries under map_year and binds ExpandAdapter.
 * The adapter's one child row hosts a MonthAdapter over the year's months, and the latest
 * MonthAdapter is kept so that pause and destroy can flush its caller's cache and cancel its
 * tasks.
 */
package com.lanrovex.doctor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.network.EyishengAPI;
import com.Util.Utils;
import com.model.CaseRec;
import com.lanrovex.doctor.view.MonthAdapter;
import com.model.MonthRec;
import com.lanrovex.doctor.view.MyListView;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 病例
 */
@SuppressLint("UseSparseArrays")
public class PatientCaseActivity extends Activity{

	private ExpandableListView lv_year;
	private ExpandAdapter year_adapter;
	private MonthAdapter monthAdapter;
	private TextView mTitle;
	private ImageView mBackButton;
	private SharedPreferences sp;
	private String mAuth;
	/**
	 * Scratch list the response handler replaces for each month it finds, so each month key in
	 * map_caselist gets its own list.
	 */
	private List<CaseRec> caselist;
	private String currentYear;
	private Map<Integer,List<MonthRec>> map_year;//年：一年中的月份和该月份下的记录信息
	/**
	 * 记录当前年、月份、姓名和图片列表等信息
	 */
	private List<MonthRec> monthRec_list;
	private List<Integer> year_list;
    private Map<String,List<CaseRec>> map_caselist;//记录获取到的数据

	/**
	 * Parses the server reply into map_caselist, keyed by two-digit month, then builds the list UI
	 * through initData.
	 */
	JsonHttpResponseHandler mGetHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				JSONObject data = response.getJSONObject("data");
				JSONObject listObj = data.getJSONObject("list");
				// Month keys are zero-padded to match the reply: i=3 gives "03" and i=11 gives
				// "11", so only "01" to "12" are looked up.
				for(int i = 1; i < 13; i++){
					String index = "";
					if(i > 9){
						index = String.valueOf(i);
					} else {
						index = "0" + String.valueOf(i);
					}

					// Months absent from the reply get no map entry and are later skipped by
					// initData.
					if(listObj.has(index)){
						caselist = new ArrayList<CaseRec>();
						JSONArray imagelist = listObj.getJSONArray(index);
						for(int k = 0; k < imagelist.length(); k++){
							JSONObject caseObj = imagelist.getJSONObject(k);
							CaseRec caseRec = new CaseRec();
                            caseRec.setId(caseObj.getString("id"));
							// The image URL sits inside a nested "images" object; any missing
							// field throws JSONException, which jumps past initData, so no list is
							// shown.
							caseRec.setImages(caseObj.getJSONObject("images").getString("url"));
							caseRec.setInputTime(caseObj.getString("inputtime"));
							caseRec.setDescription(caseObj.getString("description"));
							caselist.add(caseRec);
						}
						map_caselist.put(index, caselist);
					}


				}
				initData();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(Throwable error, String content) {

		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {

		}
		
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_case);
		DoctorApplication.list.add(this);
		String id = getIntent().getStringExtra("patientid");
		currentYear = Utils.getFormatYear(System.currentTimeMillis());
		sp = getSharedPreferences("doctor_user", Context.MODE_PRIVATE);
		// initView must run before the request because it creates map_caselist, which the response
		// handler writes into.
		initView();
		mAuth = sp.getString("auth", "");
		// Only the current year is requested, which matches initData building a single year group.
		EyishengAPI.getDesPhoto(id,mAuth,currentYear,mGetHandler);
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
		// monthAdapter is only set once getChildView has run, so it is null until data has arrived
		// and been shown.
		if(monthAdapter != null && monthAdapter.caller != null){
			monthAdapter.caller.fluchCache();
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		lv_year = null;
		year_adapter = null;
		if(monthAdapter != null && monthAdapter.caller != null){
			monthAdapter.caller.cancelAllTasks();
		}
	}
	/**
	 * 初始化
	 */
	private void initView(){
		caselist = new ArrayList<CaseRec>();
        map_caselist = new HashMap<String, List<CaseRec>>();
		lv_year = (ExpandableListView)findViewById(R.id.lv_year);
		mTitle = (TextView)findViewById(R.id.text_title);
		mBackButton = (ImageView)findViewById(R.id.img_btback);
		mTitle.setText("病历");
		mBackButton.setOnClickListener(new onMyBackButtonClick());
	}
	

	/**
	 * 初始化数据
	 */
	private void initData(){
		year_list = new ArrayList<Integer>();//data
		map_year = new HashMap<Integer, List<MonthRec>>();
		// The same year string sent in the request becomes the single group key in year_list and
		// map_year.
		int int_year = Integer.parseInt(currentYear);
		year_list.add(int_year);//当前年
		//遍历当前年内每个月的记录
		monthRec_list = new ArrayList<MonthRec>();
		// Walks months in the same "01" to "12" order as the handler, so MonthRec entries come out
		// in calendar order.
		for(int i = 1; i < 13; i++){
			String index = "";
			if(i > 9){
				index = String.valueOf(i);
			} else {
				index = "0" + String.valueOf(i);
			}

			if(map_caselist.containsKey(index)){
				List<CaseRec> list = map_caselist.get(index);
				ArrayList<String> pic_list = new ArrayList<String>();
				ArrayList<String> pic_name = new ArrayList<String>();
				MonthRec monthRec = new MonthRec();
				// Each record adds its image URL and description to the month's two lists; the
				// month number and upload time are reset on every pass, so the last record's
				// values win.
				for(int j = 0; j < list.size(); j++){
					String upload_time = Utils.getFormatYearTimeString(list.get(j).getInputTime());
					pic_list.add(list.get(j).getImages() );
					pic_name.add(list.get(j).getDescription());
					// The formatted input time is parsed as an integer for the month and also
					// joined after the year, e.g. year 2020 with value "05" gives upload time
					// "2020-05".
					monthRec.setMonth(Integer.parseInt(upload_time));
					monthRec.setName(pic_name);
					monthRec.setUploadTime(int_year + "-" + upload_time);
					monthRec.setPic_list(pic_list);
				}
				monthRec_list.add(monthRec);
			}
			
			
		}
		// Months with no records are absent, so a year with no data maps to an empty list.
		map_year.put(int_year, monthRec_list);


		year_adapter = new ExpandAdapter(PatientCaseActivity.this);
		try {
			lv_year.setAdapter(year_adapter);
			// Group 0 is the only group, the current year, so it opens at once.
			lv_year.expandGroup(0);
			lv_year.setGroupIndicator(null);
		} catch (Exception e) {
			e.printStackTrace();
		}



	}	

	/**
	 * 顶部返回键事件监听器的定制
	 */
	class onMyBackButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	

	/**
	 * 内部类：实现Adapter的扩展性抽象类
	 */
	
	public class ExpandAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;
		private Context ctx;

		public ExpandAdapter(Context context) {
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
		}

		// 整个父组的控制
		@Override
		public Object getGroup(int groupPosition) {
			return year_list.get(groupPosition);
		}

		// 返回父组的个数
		@Override
		public int getGroupCount() {
			return year_list.size();
		}

		// 取得父组ID
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		// 返回正显示的父组view
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.year_item, null);
			}
			TextView tv_year = (TextView) convertView.findViewById(R.id.tv_year_text);
			tv_year.setText(String.valueOf(year_list.get(groupPosition)) + "年");
			return convertView;
		}

		// 返回父组下的子组个数
		@Override
		public int getChildrenCount(int groupPosition) {
			// Each year has exactly one child row, whose view is a nested list of all that year's
			// months.
			return 1;
		}

		// 整个子组的控制
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns a single MonthRec; with one child per group this is always the year's first
			// month entry.
			return  map_year.get(year_list.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// 返回正显示的子组view
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.year_month_item, null);
			}
			MyListView lv_month = (MyListView)convertView.findViewById(R.id.lv_month);
			// A new MonthAdapter is built on each child view call and stored in the field, so
			// onPause and onDestroy act on the most recent one.
			monthAdapter = new MonthAdapter(map_year.get(year_list.get(groupPosition)),ctx,lv_month);
			lv_month.setAdapter(monthAdapter);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
