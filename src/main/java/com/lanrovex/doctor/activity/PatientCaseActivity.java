/*
 * Shows one patient's case photos for the current year, grouped by upload month. onCreate reads
 * the patient id, binds the views and requests that year's records. mGetHandler parses the reply's
 * "list" object, keyed by two-digit month, into CaseRec lists stored in map_caselist. initData
 * then turns each month that has records into one MonthRec and stores them under the year in
 * map_year. ExpandAdapter shows that year as the single group, whose one child holds a nested list
 * driven by MonthAdapter. Because initData reads map_caselist, it runs only after the parse has
 * filled it.
 */
package com.lanrovex.doctor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Util.UIUtils;
import com.Util.Utils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.adapter.MonthAdapter;
import com.lanrovex.doctor.view.MyListView;
import com.model.CaseRec;
import com.model.MonthRec;
import com.network.EyishengAPI;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ValueStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class PatientCaseActivity extends Activity
{

	private ImageView img_nocontent;
	private String mAuth;
	private TextView mTitle;
	private ImageView mBackButton;
	private TextView mNonePatientCaseText;
	private ExpandableListView lv_year;
	/**
	 * Holds a single entry, the current year, which is both the only group and the key into
	 * map_year.
	 */
	private List<Integer> year_list;
	private Map<Integer,List<MonthRec>> map_year;
	private  ExpandAdapter year_adapter;
	private MonthAdapter monthAdapter;
	private List<MonthRec> monthRec_list;
	private String currentYear;
	private List<CaseRec> caselist;
	/**
	 * Keyed by the zero-padded month strings "01" to "12"; filled by mGetHandler and read by
	 * initData.
	 */
	private Map<String,List<CaseRec>> map_caselist;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_case);
		// The launching intent must carry extras with a "patientid" string.
		String patientId = getIntent().getExtras().getString("patientid");
		// Sent as the request's year and parsed as an int in initData, so it must be a numeric
		// string.
		currentYear = Utils.getFormatYear(System.currentTimeMillis());
		mAuth =ValueStorage.getString("auth", "");
		initView();
	    EyishengAPI.getDesPhoto(patientId, mAuth,currentYear, mGetHandler);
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
        if(DoctorApp.caller!=null)DoctorApp.caller.fluchCache();
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        lv_year=null;
        year_adapter = null;
        if(DoctorApp.caller!=null)DoctorApp.caller.cancelAllTasks();
    }
    
	private void initView(){
		caselist=new ArrayList<CaseRec>();
		map_caselist=new HashMap<String, List<CaseRec>>();
		lv_year=(ExpandableListView)findViewById(R.id.lv_year);
		mTitle=(TextView)findViewById(R.id.text_title);
		mBackButton=(ImageView)findViewById(R.id.img_btback);
		mNonePatientCaseText=(TextView)findViewById(R.id.none_patient_case);		
		mTitle.setText("病历");
		mBackButton.setOnClickListener(new onMyBackButtonClick());
	}
	
	/**
	 * Rebuilds year_list, map_year and monthRec_list from scratch, so a second call replaces the
	 * old data rather than adding to it.
	 */
	private void initData(){
		year_list = new ArrayList<Integer>();
		map_year=new HashMap<Integer,List<MonthRec>>();
		int year = Integer.parseInt(currentYear);
		year_list.add(year);
		monthRec_list = new ArrayList<MonthRec>();
		List<CaseRec> list=new ArrayList<CaseRec>();
		String uploadMonth;

		// Walking months 1 to 12 in order keeps monthRec_list ascending. Months missing from
		// map_caselist get no entry, so records in "03" and "11" give a two-item list.
		for(int i=1;i<13;i++){
			// Month keys are zero-padded, e.g. "01".."12"
			String currentMonth;
			if(i>9){
				currentMonth=String.valueOf(i);
			}else{
				currentMonth="0"+String.valueOf(i);
			}
			if(map_caselist.containsKey(currentMonth)){
				  list=new ArrayList<CaseRec>();
				  list=map_caselist.get(currentMonth);
				  ArrayList<String> pic_list = new ArrayList<String>();
				  ArrayList<String> thumb_pic_list = new ArrayList<String>();
				  ArrayList<String> pic_name = new ArrayList<String>();
				  MonthRec monthRec = new MonthRec();
				  // Each record adds its image, thumbnail and description at the same index of
				  // three parallel lists, so index k in all three refers to one photo. Month and
				  // upload time are reset from every record, so the last record's inputtime wins.
				  for(int y=0;y<list.size();y++){
					  // The formatted inputtime must parse as an integer for setMonth below, or
					  // this line throws.
					  uploadMonth=Utils.getFormatYearTimeString(list.get(y).getInputTime());
					  	pic_list.add(list.get(y).getImages());
					    thumb_pic_list.add(list.get(y).getThumbImages());
						pic_name.add(list.get(y).getDescription());
						monthRec.setMonth(Integer.parseInt(uploadMonth));
						monthRec.setName(pic_name);
						monthRec.setUploadTime(year+"-"+uploadMonth);
						monthRec.setPic_list(pic_list);
						monthRec.setThumb_pic_list(thumb_pic_list);					  
				  }
				 monthRec_list.add(monthRec);		
			}
		}
		map_year.put(year, monthRec_list);
		year_adapter = new ExpandAdapter(this);
		try
		{
			lv_year.setAdapter(year_adapter);
			// Group 0 is the only group; expanding it shows the months without a tap. Failures
			// here are only logged.
			lv_year.expandGroup(0);
			lv_year.setGroupIndicator(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	 @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      if(keyCode==KeyEvent.KEYCODE_BACK){
     
    	  UIUtils.closeActivity(this);  
      }          return false;
    }
	
	JsonHttpResponseHandler mGetHandler=new JsonHttpResponseHandler(){

		// Both failure overloads are empty, so a failed request leaves the list and the empty
		// message as they were.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
		}

		@Override
		public void onFailure(Throwable error, String content) {
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				// A count of zero or less hides the list and shows the empty message. A missing
				// count throws into the catch, so no visibility changes.
				if(response.getInt("count")>0){
					  JSONObject month =response.getJSONObject("list");
					  for(int i=1;i<13;i++){
						  String currentMonth;
						  if(i>9){
								currentMonth=String.valueOf(i);
							}else{
								currentMonth="0"+String.valueOf(i);
							}
						  if(month.has(currentMonth)){
							  // A fresh list for each month keeps the map entries from sharing one
							  // list.
							  caselist=new ArrayList<CaseRec>();
							  JSONArray monthArray=month.getJSONArray(currentMonth);
							  for(int y=0;y<monthArray.length();y++){
									JSONObject obj=monthArray.getJSONObject(y);
									CaseRec rec=new CaseRec();
									rec.setId(obj.getString("id"));
									// Every item needs images.url, small.url, inputtime and
									// description. If any is missing, the whole parse stops in the
									// catch: months already stored stay in map_caselist, but
									// initData is never called.
									rec.setImages(obj.getJSONObject("images").getString("url"));
									rec.setThumbImages(obj.getJSONObject("small").getString("url"));
									rec.setInputTime(obj.getString("inputtime"));
									rec.setDescription(obj.getString("description"));
									caselist.add(rec);
								}
								map_caselist.put(currentMonth, caselist);
						  }
					  }
					lv_year.setVisibility(View.VISIBLE);
					mNonePatientCaseText.setVisibility(View.GONE);	
					initData();
				}else{
					lv_year.setVisibility(View.GONE);
					mNonePatientCaseText.setVisibility(View.VISIBLE);
				}					
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}					
	};
	
	public class ExpandAdapter extends BaseExpandableListAdapter{

		private LayoutInflater mInflater;
		private Context ctx;

		public ExpandAdapter(Context context) {
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
		}
		@Override
		public Object getGroup(int groupPosition) {
			return year_list.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return year_list.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.year_item, null);
			}			
			TextView tv_year = (TextView) convertView
					.findViewById(R.id.tv_year_text);
			String text=String.valueOf(year_list.get(groupPosition))+"年";
			tv_year.setText(text);			
			return convertView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns one month's MonthRec by position, although child 0's view lists every month
			// of the year.
			return map_year.get(year_list.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.year_month_item, null);
			}
			MyListView lv_month=(MyListView)convertView.findViewById(R.id.lv_month);
			// A new MonthAdapter is built on every getChildView call, holding the full month list
			// for the group's year; monthAdapter keeps the latest one.
			monthAdapter = new MonthAdapter(map_year.get(year_list.get(groupPosition)), ctx, lv_month);				
			lv_month.setAdapter(monthAdapter);
			return convertView;
		}

		// One child per year: the whole month list is shown in a single nested list
		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			// Ids equal positions, which stay fixed because the data is rebuilt only in initData.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
	class onMyBackButtonClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			UIUtils.closeActivity(PatientCaseActivity.this);
		}
	}
	
}
