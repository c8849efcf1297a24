/*
 * Shows a doctor's appointment reminders in two tabs, waiting for confirmation and confirmed.
 * onCreate reads the login state and model id from ValueStorage and takes the doctor id from the
 * launching intent. It then requests the booking list, records the visit, and calls init to look
 * up the views. The response handler sorts each entry by its status into one of two lists, which
 * only that handler fills, and opens the waiting tab. The two tab buttons rebuild PatientAdapter
 * over the chosen list, and PatientAdapter renders each row with a state badge, names, disease,
 * visit time and an icon loaded through DoctorApp.caller.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Util.Constants;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.bean.BookPatient;
import com.lanrovex.doctor.view.MyCircleImageView;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.ui.view.CustomListView;
import com.gartenix.lib.ui.view.CustomListView.OnRefreshListener;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约提醒界面
 */
public class BookingMasterActivity extends Activity implements
		OnClickListener {
	private ImageView img_back,img_nocontent;
	private TextView tv_title;
	private Button btn_waiting_sure, btn_sured;
	private CustomListView listView;
	private PatientAdapter patientAdapter;
	private ArrayList<BookPatient> attentioned_patient = new ArrayList<BookPatient>();// 已经确认的预约
	private ArrayList<BookPatient> unattentioned_patient = new ArrayList<BookPatient>();// 等待确认的预约
	/**
	 * Both flags are compared with PatientAdapter.mflag to pick the badge style; any value other
	 * than FLAG_WAITING_SURE gets the confirmed style.
	 */
	private int FLAG_WAITING_SURE = 0;// 代表等待确认的按钮
	private int FLAG_SURE = 1;// 代表确认过的按钮
	private String doctorid;
    private LinearLayout ll_loading;
    private int page = 1;
    private int limit = 10;
    private boolean isLogin;//记录是否登陆
    private int flag_islogin;//登录状态标记：已登录为2，未登录为1
    private int model_id;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_booking);
		// Defaults to the doctor model when nothing is stored; the value is sent with the record
		// call below.
		model_id = ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);
		isLogin = ValueStorage.getBoolean("isLogin", false);
		if (isLogin) {
			flag_islogin = 2;
		}else {
			flag_islogin = 1;
		}
		// May be null if the launcher put no extra; it is passed as is to the booking list
		// request.
		doctorid =  getIntent().getStringExtra("doctorid");
		L.et("doctorid", doctorid);
		// The reply is handled later by mGetBookListHandler, which touches img_nocontent,
		// ll_loading and listView; those fields are only set by init, called at the end of this
		// method.
		EyishengAPI.getBookingList(doctorid, ValueStorage.getString("auth"), mGetBookListHandler);
		// Records that the booking list screen was opened, with the device info, stored user name
		// and the login flag computed above.
		EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(this), model_id, 2, ValueStorage.getString("user_name"), flag_islogin, 1, ReCordUserAction.SITE.SITE_BOOKING, ReCordUserAction.ACTION_SITE_SETTING.SETTING_BOOKING_LIST_MASTER,ReadPhoneInfo.getTimeStemp(), new RecordHandler(this));
		init();
	}

	/**
	 * 初始化布局和参数
	 */
	private void init() {
		img_back = (ImageView) findViewById(R.id.img_btback);
		img_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.text_title);
		tv_title.setText("预约提醒");
		img_nocontent = (ImageView) findViewById(R.id.img_nocontent);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		// The loading view stays up until the booking list reply or a tab click hides it.
		ll_loading.setVisibility(View.VISIBLE);
		
		btn_waiting_sure = (Button) findViewById(R.id.btn_waiting_sure);
		btn_waiting_sure.setOnClickListener(this);
		btn_sured = (Button) findViewById(R.id.btn_sured);
		btn_sured.setOnClickListener(this);
		listView = (CustomListView) findViewById(R.id.lv_doctors_patient);
		listView.setCanLoadMore(false);//不加载更多
		listView.setCanRefresh(false);//下拉不刷新
		// patientAdapter is still null here; a PatientAdapter is only set once the reply arrives
		// or a tab is clicked.
		listView.setAdapter(patientAdapter);
		
		// Pull-to-refresh is disabled above, so this listener only ends a refresh after 1000 ms
		// and reloads no data.
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				L.e("list_onrefresh");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
				}, 1000);
			}
		});
		// Item clicks only log the position; tapping a row opens nothing.
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				L.et("item_click", "click position is ===="+position);
			}
		});
	}
 
	// 列表子项的控件holder
	public class PatientHolder {
		MyCircleImageView icon;
		TextView name;
		TextView nick_name;
		TextView disease;
		TextView verifyTime;
		TextView value;

	}

	/**
	 * 适配器的数据
	 */
	private class PatientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mflag;// 标志等待确认还是已经确认的按钮
		private ArrayList<BookPatient> mList;
		private CustomListView mListView;

		public PatientAdapter(Context context, int flag,
				ArrayList<BookPatient> list, CustomListView listView) {
			mInflater = LayoutInflater.from(context);
			mflag = flag;
			mList = list;
			mListView = listView;
		}

		// 每个list控件有多少个数据
		@Override
		public int getCount() {
			return mList.size();

		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the BookPatient; the data itself is read from mList
			// by index.
			return position;

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 生成每一个list子项的视图
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Time of this bind, appended to the icon URL to form the image key; e.g. icon "a.jpg"
			// bound at time 5000 gives "a.jpg/5000".
			long time = System.currentTimeMillis();
			PatientHolder holder;
			// A null convertView means a fresh row: inflate it and cache its views in a new
			// holder; otherwise reuse the holder stored in the tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_booking_master,
						null);
				holder = new PatientHolder();
				holder.icon = (MyCircleImageView) convertView
						.findViewById(R.id.img_item_booking);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_item_patient_name);
				holder.nick_name = (TextView) convertView
						.findViewById(R.id.tv_item_patient_nickname);
				holder.disease = (TextView) convertView
						.findViewById(R.id.tv_item_patient_disease);
				holder.verifyTime = (TextView) convertView
						.findViewById(R.id.tv_booking_verifytime);
				holder.value = (TextView) convertView
						.findViewById(R.id.tv_booking_value);
				convertView.setTag(holder);
			} else {
				holder = (PatientHolder) convertView.getTag();
			}

			// The badge depends only on which tab built this adapter, so every row of one adapter
			// shows the same state.
			if (mflag == FLAG_WAITING_SURE) {//等待确认的预约
				holder.value.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.booking_cancle_shape));
				holder.value.setTextColor(getResources().getColor(
						R.color.booking_cancle));
				holder.value.setText("等待确认");

			} else {//已经确认的预约

				holder.value.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.booking_sure_shape));
				holder.value.setTextColor(getResources().getColor(
						R.color.booking_sure));
				holder.value.setText("已确认");
			}

			// The tag and the key argument passed to loadBitmaps below are the same string built
			// from the icon and this bind's time.
			holder.icon.setTag(mList.get(position).getIcon() + "/" + time);

			// An empty alias falls back to the nickname, so the name line and the bracketed
			// nickname then show the same text.
			if (mList.get(position).getAlias().equals("")) {
				holder.name.setText(mList.get(position).getPatientNickName());

			} else {
				holder.name.setText(mList.get(position).getAlias());

			}
			holder.nick_name.setText("("+mList.get(position).getPatientNickName()+")");
			holder.disease.setText(mList.get(position).getDisease());
			String amOrpm;
			// amOrPm "0" means morning (上午); any other value shows afternoon (下午). E.g.
			// subscribeTime "T", week "W" and amOrPm "1" give "T(W 下午)".
			if (mList.get(position).getAmOrPm().equals("0")) {
				amOrpm = "上午";
			}else {
				amOrpm = "下午";
			}
			holder.verifyTime.setText(mList.get(position).getSubscribeTime() + "("+ mList.get(position).getWeek() + " "
					+amOrpm+ ")");
			ImageView imageView = holder.icon;
			// Passes the list view and the key built above to the loader; the three trailing
			// strings are the same for every row.
			DoctorApp.caller.loadBitmaps(imageView,  mList.get(position).getIcon(), mListView,
					mList.get(position).getIcon() + "/" + time,  "0","1", "0");
			

			return convertView;
		}
	}

	/**
	 * 处理点击事件
	 */
	@Override
	public void onClick(View v) {
		// Each tab click restyles the buttons, drops the current adapter and, if the chosen list
		// has entries, binds a new adapter to it. An empty list hides the list view and shows the
		// no-content image. Before the reply arrives both lists are empty, so a tab click then
		// also hides the loading view early.
		switch (v.getId()) {
		case R.id.btn_waiting_sure:
			click_waiting_sure();
			if (patientAdapter != null) {
				patientAdapter = null;
			}
			
			if (unattentioned_patient.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.GONE);
				patientAdapter = new PatientAdapter(BookingMasterActivity.this, FLAG_WAITING_SURE, unattentioned_patient,listView);
				listView.setAdapter(patientAdapter);
			}else {
				listView.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
			}
			// System.gc is only a request to the runtime, which may ignore it.
			System.gc();
			break;
		case R.id.btn_sured:
			click_sured();
			if (patientAdapter != null) {
				patientAdapter = null;
			}
			if (attentioned_patient.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.GONE);
				patientAdapter = new PatientAdapter(BookingMasterActivity.this, FLAG_SURE, attentioned_patient,listView);
				listView.setAdapter(patientAdapter);
			}else {
				listView.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
			}
			System.gc();
			break;
		case R.id.img_btback:
			UIUtils.closeActivity(this);
			break;
		}

	}

	/**
	 * 点击已经确认按钮的处理
	 */
	private void click_sured() {
		// The selected tab gets the border_three_choose fill with white text; click_waiting_sure
		// swaps the two looks.
		btn_waiting_sure.setBackgroundColor(getResources().getColor(
				R.color.white));
		btn_waiting_sure.setTextColor(getResources().getColor(
				R.color.border_three_choose));
		btn_sured.setBackgroundColor(getResources().getColor(
				R.color.border_three_choose));
		btn_sured.setTextColor(getResources().getColor(R.color.white));

	}

	/**
	 * 点击等待确认按钮的处理
	 */
	private void click_waiting_sure() {
		btn_waiting_sure.setBackgroundColor(getResources().getColor(
				R.color.border_three_choose));
		btn_waiting_sure.setTextColor(getResources()
				.getColor(R.color.white));
		btn_sured.setBackgroundColor(getResources().getColor(R.color.white));
		btn_sured.setTextColor(getResources().getColor(
				R.color.border_three_choose));

	}

	/**
	 * The two lists only grow: entries are appended and never cleared, and onCreate sends the
	 * request once.
	 */
	JsonHttpResponseHandler mGetBookListHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			L.et("book_list", response.toString());
			JSONArray jsonArray;
			try {
				// A missing key or wrong type throws and stops the loop. Entries added before it
				// stay, and the no-content image replaces the loading view.
				jsonArray = response.getJSONArray("list");
				L.et("list", jsonArray.toString());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					BookPatient bookPatient = new BookPatient();
					bookPatient.setIcon(jsonObject.getString("icon")); 
					bookPatient.setAlias(jsonObject.getString("alias"));
					bookPatient.setDisease(jsonObject.getString("disease"));
					bookPatient.setPatientNickName(jsonObject.getString("patientNickName"));
					bookPatient.setSubscribeTime(jsonObject.getString("subscribeTime"));
					bookPatient.setWeek(jsonObject.getString("week"));
					bookPatient.setAmOrPm(jsonObject.getString("amOrPm"));
					// id is read as a number and stored as its decimal string, e.g. 42 becomes
					// "42".
					bookPatient.setId(""+jsonObject.getInt("id"));
					// Status "00" goes to the waiting list and "01" to the confirmed list; an
					// entry with any other status is dropped and never shown.
					if (jsonObject.getString("status").equals("00")) {//待确认的预约
						unattentioned_patient.add(bookPatient);
					}else if (jsonObject.getString("status").equals("01")) {//已确认的预约
						attentioned_patient.add(bookPatient);
					}
				}
				L.et("list_size", unattentioned_patient.size()+"=======sure==="+attentioned_patient.size());
				// The screen opens on the waiting tab; if that list is empty the no-content image
				// shows even when confirmed bookings exist.
				if (unattentioned_patient.size() == 0) {
					img_nocontent.setVisibility(View.VISIBLE);
					ll_loading.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
				}else {
					ll_loading.setVisibility(View.GONE);
					img_nocontent.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					patientAdapter = new PatientAdapter(BookingMasterActivity.this, FLAG_WAITING_SURE, unattentioned_patient,listView);
					listView.setAdapter(patientAdapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ll_loading.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
			}
			

		};

		// Failures hide the loading view and show the no-content image.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			ll_loading.setVisibility(View.GONE);
			img_nocontent.setVisibility(View.VISIBLE);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			ll_loading.setVisibility(View.GONE);
			img_nocontent.setVisibility(View.VISIBLE);
		}
	};
}
