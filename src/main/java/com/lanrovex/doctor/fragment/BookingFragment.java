/*
 * Shows a booking screen whose content depends on the stored user model. For the doctor model it
 * loads the user's bookings and splits them by status into a waiting list and a confirmed list.
 * Two buttons switch between those lists, and waiting rows can be confirmed or cancelled. For the
 * master model it loads a list of doctors and opens BookingMasterActivity for the tapped one.
 * onCreateView reads stored values and picks the layout, init binds the views and starts one
 * request, and the response handlers fill the shared lists and toggle a loading panel, a
 * no-content image and the list view.
 */
package com.lanrovex.doctor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.BookingMasterActivity;
import com.lanrovex.doctor.bean.BookPatient;
import com.lanrovex.doctor.bean.DoctorInfo;
import com.lanrovex.doctor.view.MyCircleImageView;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.ui.view.CustomListView;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for the two tab buttons. The lists, adapters and view fields
 * below are shared by those clicks, the adapters and the asynchronous response handlers, and every
 * handler returns early unless isAdded is true.
 */
public class BookingFragment extends Fragment implements
		View.OnClickListener {

	private ImageView img_back;
	private TextView tv_title;
	private CustomListView listView;
	private View mBaseView;
	private Button btn_waiting_sure;
	private Button btn_sured;
	/**
	 * Bookings with status "00". mGetBookListHandler fills this list, and it shrinks when a
	 * booking is cancelled or confirmed. The waiting adapter holds this same list, so changes
	 * appear after notifyDataSetChanged.
	 */
	private ArrayList<BookPatient> wait_sure_list = new ArrayList<BookPatient>();
	/**
	 * Bookings with status "01". A booking confirmed on this screen is appended here, so the
	 * confirmed tab shows it without a reload.
	 */
	private ArrayList<BookPatient> sure_list = new ArrayList<BookPatient>();
	/**
	 * Doctors shown for the master model. The item click in init maps a list position to this
	 * list's index minus one.
	 */
	private ArrayList<DoctorInfo> doctorInfos = new ArrayList<DoctorInfo>();
	private PatientAdapter patientAdapter = null;
	private DoctorAdapter doctorAdapter = null;
	/**
	 * Passed to PatientAdapter to pick the row layout. 0 inflates item_booking with cancel and
	 * confirm wired; 1 inflates item_booking_sure with neither.
	 */
	private int FLAG_WAITING_SURE = 0;
	private int FLAG_SURE = 1;
	private LinearLayout ll_loading;
	private ImageView img_nocontent;
	/**
	 * Stored user model, read once in onCreateView and sent with every record call in this class.
	 */
	private int model_id;
	private boolean isLogin;
	/**
	 * Sent to record as 2 when the stored isLogin flag is true and as 1 otherwise.
	 */
	private int flag_islogin;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The default DOCTOR means a missing key is treated as the doctor model, here and in the
		// layout choice below.
		model_id = ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);
		isLogin = ValueStorage.getBoolean("isLogin", false);
		if (isLogin) {
			flag_islogin = 2;
		} else {
			flag_islogin = 1;
		}
		if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.DOCTOR) {
			mBaseView = inflater.inflate(R.layout.fragment_booking, null);
		} else {
			mBaseView = inflater.inflate(
					R.layout.fragment_personal_master_booking, null);
		}
		// init must run after mBaseView is inflated, because every findViewById in it runs on that
		// view.
		init();
		return mBaseView;
	}

	/**
	 * The two branches test the same key with different defaults. A missing key matches the first
	 * test through its DOCTOR default, and a stored MASTER value reaches the else-if. Each branch
	 * hides the back button, sets the title, reports the view, shows the loading panel and fires a
	 * request whose handler later hides that panel.
	 */
	private void init() {
		img_back = (ImageView) mBaseView.findViewById(R.id.img_btback);
		img_back.setVisibility(View.GONE);
		tv_title = (TextView) mBaseView.findViewById(R.id.text_title);
		if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.DOCTOR) {
			tv_title.setText("我的预约");
			// The record calls in this class pass the same leading arguments and differ only in
			// the site and action constants.
			EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(getActivity()), model_id, 2, ValueStorage.getString("user_name"), flag_islogin, 1, ReCordUserAction.SITE.SITE_BOOKING, ReCordUserAction.ACTION_SITE_SETTING.SETTING_BOOKING_LIST, ReadPhoneInfo.getTimeStemp(), new RecordHandler(getActivity()));
			img_nocontent = (ImageView) mBaseView
					.findViewById(R.id.img_nocontent);
			ll_loading = (LinearLayout) mBaseView
					.findViewById(R.id.ll_loading);
			ll_loading.setVisibility(View.VISIBLE);
			// Sends an empty first argument and the stored auth token. mGetBookListHandler
			// receives the reply, fills both lists and shows the waiting tab.
			EyishengAPI.getBookingList("", ValueStorage.getString("auth"),
					mGetBookListHandler);

			// The tab buttons are looked up and wired only in the doctor branch, so onClick is
			// reached only for the doctor model.
			btn_waiting_sure = (Button) mBaseView
					.findViewById(R.id.btn_waiting_sure);
			btn_waiting_sure.setOnClickListener(this);
			btn_sured = (Button) mBaseView.findViewById(R.id.btn_sured);
			btn_sured.setOnClickListener(this);
			listView = (CustomListView) mBaseView
					.findViewById(R.id.lv_doctors_patient);
			// Load-more and pull-to-refresh are off, so the list only shows what one response
			// delivered.
			listView.setCanLoadMore(false);
			listView.setCanRefresh(false);
		} else if (ValueStorage.getInt("modelid", Constants.USER_MODEL.MASTER) == Constants.USER_MODEL.MASTER) {
			tv_title.setText("预约");
			EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(getActivity()), model_id, 2, ValueStorage.getString("user_name"), flag_islogin, 1, ReCordUserAction.SITE.SITE_SETTING, ReCordUserAction.ACTION_SITE_SETTING.SETTING_DOCTOR_LIST_CLICK_BOOKING, ReadPhoneInfo.getTimeStemp(), new RecordHandler(getActivity()));

			img_nocontent = (ImageView) mBaseView
					.findViewById(R.id.img_nocontent);
			ll_loading = (LinearLayout) mBaseView
					.findViewById(R.id.ll_loading);
			ll_loading.setVisibility(View.VISIBLE);
			// mGetDoctorHandler receives the reply, fills doctorInfos and attaches a
			// DoctorAdapter.
			EyishengAPI.mAidGetDocotorList(ValueStorage.getString("auth"),
					mGetDoctorHandler);
			listView = (CustomListView) mBaseView
					.findViewById(R.id.lv_doctors_patient);
			listView.setCanLoadMore(false);
			listView.setCanRefresh(false);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					L.et("item_click",
							"click position is ====" + position);
					// the list's header takes position 0
					String doctorid = doctorInfos.get(position - 1).getUserid();
					// The tapped doctor's userid goes to BookingMasterActivity under the key
					// "doctorid". For example, a tap at position 3 reads doctorInfos index 2.
					Bundle bundle = new Bundle();
					bundle.putString("doctorid", doctorid);
					UIUtils.startActivity(getActivity(),
							BookingMasterActivity.class, bundle);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Both tabs recolour the buttons, then build a fresh PatientAdapter over a list that is
		// already loaded; no request is sent. Before the first load returns, both lists are empty,
		// so either tab shows the no-content image until mGetBookListHandler replaces it with the
		// waiting list.
		switch (v.getId()) {
		case R.id.btn_waiting_sure:
			click_waiting_sure();
			if (patientAdapter != null) {
				patientAdapter = null;
			}
			if (wait_sure_list.size() > 0) {
				// The loading panel is hidden in both outcomes because a tab switch waits for
				// nothing.
				ll_loading.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				patientAdapter = new PatientAdapter(DoctorApp.context,
						FLAG_WAITING_SURE, wait_sure_list, listView);
				listView.setAdapter(patientAdapter);
			} else {
				ll_loading.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			System.gc();
			break;
		case R.id.btn_sured:
			click_sured();
			if (patientAdapter != null) {
				patientAdapter = null;
			}
			if (sure_list.size() > 0) {
				ll_loading.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				patientAdapter = new PatientAdapter(DoctorApp.context, FLAG_SURE,
						sure_list, listView);
				listView.setAdapter(patientAdapter);
			} else {
				ll_loading.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			System.gc();
			break;
		}
	}

	/**
	 * The selected button gets the border_three_choose background with white text, and the other
	 * button gets the reverse. click_waiting_sure below is the mirror image.
	 */
	private void click_sured() {
		btn_waiting_sure.setBackgroundColor(getResources().getColor(
				R.color.white));
		btn_waiting_sure.setTextColor(getResources().getColor(
				R.color.border_three_choose));
		btn_sured.setBackgroundColor(getResources().getColor(
				R.color.border_three_choose));
		btn_sured.setTextColor(getResources().getColor(R.color.white));
	}

	private void click_waiting_sure() {
		btn_waiting_sure.setBackgroundColor(getResources().getColor(
				R.color.border_three_choose));
		btn_waiting_sure.setTextColor(getResources().getColor(R.color.white));
		btn_sured.setBackgroundColor(getResources()
				.getColor(R.color.white));
		btn_sured.setTextColor(getResources().getColor(
				R.color.border_three_choose));
	}

	/**
	 * cancle and sure are only found in the waiting layout. Confirmed rows leave them null, which
	 * is why getView wires them only under FLAG_WAITING_SURE.
	 */
	public class PatientHolder {
		MyCircleImageView icon;
		TextView name;
		TextView nick_name;
		TextView disease;
		TextView verifyTime;
		TextView cancle;
		TextView sure;
	}

	/**
	 * Holds one of the two booking lists by reference, so edits made by the response handlers
	 * appear after notifyDataSetChanged. mflag is fixed at construction, so every row of one
	 * adapter uses one layout, and each tab switch builds a new adapter.
	 */
	private class PatientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mflag;

		private CustomListView mListView;
		private ArrayList<BookPatient> mList;

		public PatientAdapter(Context context, int flag,
				ArrayList<BookPatient> list, CustomListView listView) {
			this.mInflater = LayoutInflater.from(context);
			this.mflag = flag;
			this.mList = list;
			this.mListView = listView;
		}

		@Override
		public int getCount() {
			// The count is read live from the shared list, so a removal followed by
			// notifyDataSetChanged drops exactly one row.
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index itself, not the booking. The row handlers read mList directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			PatientHolder holder = null;
			// A timestamp taken for each bind. Appended to the icon URL, it forms a string unique
			// to this bind, which is set as the icon's tag and passed to the image loader.
			long time = System.currentTimeMillis();
			// A recycled row already carries its holder in its tag. Within one adapter every row
			// has the same flag, so the recycled layout matches.
			if (convertView == null) {
				L.dt("flag", mflag + "");
				if (mflag == FLAG_WAITING_SURE) {
					convertView = mInflater.inflate(R.layout.item_booking, null);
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
					holder.cancle = (TextView) convertView
							.findViewById(R.id.tv_cancle);
					holder.sure = (TextView) convertView
							.findViewById(R.id.tv_sure);
					convertView.setTag(holder);
				} else if (mflag == FLAG_SURE) {
					convertView = mInflater.inflate(R.layout.item_booking_sure,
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
					convertView.setTag(holder);
				}
			} else {
				holder = (PatientHolder) convertView.getTag();
			}
			// Listeners are set again on every bind, replacing those of whatever booking the
			// recycled row showed before. Each listener captures this bind's position.
			if (mflag == FLAG_WAITING_SURE) {
				holder.cancle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cancel tap is reported before the cancel request is sent.
						EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(getActivity()), model_id, 2, ValueStorage.getString("user_name"), flag_islogin, 1, ReCordUserAction.SITE.SITE_BOOKING, ReCordUserAction.ACTION_SITE_SETTING.SETTING_BOOKING_CANCLE, ReadPhoneInfo.getTimeStemp(), new RecordHandler(getActivity()));
						// The booking is taken at the tap: another reply may shift the rows before this one.
						final BookPatient booking = mList.get(position);
						// Only a reply whose "code" is "0" changes the list. Any other code leaves
						// the booking in place and shows nothing.
						EyishengAPI.cancleBooking(
								booking.getId() + "",
								new JsonHttpResponseHandler() {
									@Override
									public void onSuccess(JSONObject response) {
										super.onSuccess(response);
										if (!isAdded()) return;
										L.et("cancle_booking",
												response.toString());
										try {
											if (response.getString("code")
													.equals("0")) {
												Toast.makeText(getActivity(),
														response.getString("data"),
														Toast.LENGTH_SHORT).show();
												// wait_sure_list is this adapter's mList, so
												// notifyDataSetChanged below redraws from the
												// shortened list. When the last booking goes, the
												// size check swaps in the no-content image.
												wait_sure_list
														.remove(booking);
												if (wait_sure_list.size() == 0) {
													listView.setVisibility(View.GONE);
													img_nocontent
															.setVisibility(View.VISIBLE);
													ll_loading
															.setVisibility(View.GONE);
												} else {
													listView.setVisibility(View.VISIBLE);
													img_nocontent
															.setVisibility(View.GONE);
													ll_loading
															.setVisibility(View.GONE);
												}
												notifyDataSetChanged();
											}
										} catch (JSONException e) {
											// A reply without "code" or "data" is only logged, and
											// the list stays unchanged.
											e.printStackTrace();
										}
									}

									@Override
									public void onFailure(Throwable e,
											JSONObject errorResponse) {
										super.onFailure(e, errorResponse);
										if (!isAdded()) return;
										// Both failure overloads show the same "cancel failed,
										// please retry" toast and leave the list as it is.
										Toast.makeText(getActivity(),
												"取消预约失败，请重试", Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onFailure(Throwable error,
											String content) {
										super.onFailure(error, content);
										if (!isAdded()) return;
										Toast.makeText(getActivity(),
												"取消预约失败，请重试", Toast.LENGTH_SHORT).show();
									}
								});
					}
				});

				// Confirm follows the same flow as cancel. On success the booking moves to
				// sure_list, and a code other than "0" shows the server's "data" text.
				holder.sure.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						L.et("sure", "sure====" + position);
						EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(getActivity()), model_id, 2, ValueStorage.getString("user_name"), flag_islogin, 1, ReCordUserAction.SITE.SITE_BOOKING, ReCordUserAction.ACTION_SITE_SETTING.SETTING_BOOKING_SURE, ReadPhoneInfo.getTimeStemp(), new RecordHandler(getActivity()));
						final BookPatient booking = mList.get(position);
						EyishengAPI.sureBooking(
								booking.getId() + "",
								new JsonHttpResponseHandler() {
									@Override
									public void onSuccess(JSONObject response) {
										super.onSuccess(response);
										if (!isAdded()) return;
										L.et("sure_booking", response.toString());
										try {
											if (response.getString("code")
													.equals("0")) {
												Toast.makeText(getActivity(),
														response.getString("data"),
														Toast.LENGTH_SHORT).show();
												// The booking taken at the tap moves from
												// wait_sure_list to sure_list, whatever rows other
												// replies removed meanwhile.
												sure_list.add(booking);
												wait_sure_list
														.remove(booking);
												// Example: with one waiting booking, a successful
												// confirm leaves wait_sure_list at size 0, so the
												// list hides and the no-content image shows while
												// sure_list gains that booking.
												if (wait_sure_list.size() == 0) {
													listView.setVisibility(View.GONE);
													img_nocontent
															.setVisibility(View.VISIBLE);
													ll_loading
															.setVisibility(View.GONE);
												} else {
													listView.setVisibility(View.VISIBLE);
													img_nocontent
															.setVisibility(View.GONE);
													ll_loading
															.setVisibility(View.GONE);
												}
												notifyDataSetChanged();
											} else {
												Toast.makeText(getActivity(),
														response.getString("data"),
														Toast.LENGTH_SHORT).show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									// Both failure overloads log, then show a "confirm failed,
									// please retry" toast; neither list changes.
									@Override
									public void onFailure(Throwable e,
											JSONObject errorResponse) {
										super.onFailure(e, errorResponse);
										if (!isAdded()) return;
										L.e("failure");
										Toast.makeText(getActivity(),
												"确认预约失败,请重试", Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onFailure(Throwable error,
											String content) {
										super.onFailure(error, content);
										if (!isAdded()) return;
										L.e(error.toString());
										Toast.makeText(getActivity(),
												"确认预约失败,请重试", Toast.LENGTH_SHORT).show();
									}
								});
					}
				});
			}
			// The tag is set before loadBitmaps, and the same string is passed to it as the fourth
			// argument, so the two match for this bind.
			holder.icon.setTag(mList.get(position).getIcon() + "/" + time);
			// An empty alias makes the name line show the patient nickname. For example, alias ""
			// with nickname "N" shows "N" above "(N)".
			if (mList.get(position).getAlias().equals("")) {
				holder.name.setText(mList.get(position).getPatientNickName());
			} else {
				holder.name.setText(mList.get(position).getAlias());
			}
			holder.nick_name.setText("("
					+ mList.get(position).getPatientNickName() + ")");
			holder.disease.setText(mList.get(position).getDisease());
			String amOrpm;
			// amOrPm "0" gives 上午 (morning); any other value gives 下午 (afternoon).
			if (mList.get(position).getAmOrPm().equals("0")) {
				amOrpm = "上午";
			} else {
				amOrpm = "下午";
			}
			L.dt("virifyTime", mList.get(position).getSubscribeTime() + "("
					+ mList.get(position).getWeek() + " " + amOrpm + ")");
			// Format is subscribeTime followed by the week and half-day in parentheses. For
			// example, week "W" with amOrPm "1" gives subscribeTime + "(W 下午)".
			holder.verifyTime.setText(mList.get(position).getSubscribeTime()
					+ "(" + mList.get(position).getWeek() + " " + amOrpm
					+ ")");
			ImageView imageView = holder.icon;
			DoctorApp.caller.loadBitmaps(imageView,
					mList.get(position).getIcon(), mListView,
					mList.get(position).getIcon() + "/" + time, "0", "1", "0");
			return convertView;
		}

	}

	/**
	 * Fills wait_sure_list and sure_list from "list", in place of what an earlier load put there.
	 * A missing "list" key lands in the catch and shows the error state. A reply that arrives after
	 * the fragment was detached is dropped.
	 */
	JsonHttpResponseHandler mGetBookListHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			if (!isAdded()) return;
			L.jsonT("book_list", response.toString());
			try {
				// "list" is read before the lists are cleared, so a reply without it keeps the
				// previous lists while the catch shows the error state.
				JSONArray jsonArray = response.getJSONArray("list");
				wait_sure_list.clear();
				sure_list.clear();
				L.jsonT("list", jsonArray.toString());
				// An empty array leaves both lists empty and shows the no-content image; no
				// adapter is attached.
				if (jsonArray.length() == 0) {
					ll_loading.setVisibility(View.GONE);
					img_nocontent.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject itemObject = jsonArray.getJSONObject(i);
						BookPatient patient = new BookPatient();
						// status only decides which list gets the item. Only "00" and "01" are
						// kept; for example, an item with "02" is parsed but added to neither
						// list.
						String status = itemObject.getString("status");
						patient.setIcon(itemObject.getString("icon"));
						patient.setAlias(itemObject.getString("alias"));
						patient.setDisease(itemObject.getString("disease"));
						patient.setPatientNickName(itemObject
								.getString("patientNickName"));
						patient.setSubscribeTime(itemObject
								.getString("subscribeTime"));
						patient.setWeek(itemObject.getString("week"));
						patient.setAmOrPm(itemObject.getString("amOrPm"));
						// id is read as an int and stored as text. A non-numeric id throws into
						// the catch, leaving the lists cleared and only partly filled.
						patient.setId(itemObject.getInt("id") + "");
						patient.setStatus(itemObject.getString("status"));
						if (status.equals("00")) {
							wait_sure_list.add(patient);
						} else if (status.equals("01")) {
							sure_list.add(patient);
						}
					}
					L.dt("list_size", wait_sure_list.size() + "=======sure==="
							+ sure_list.size());
					// A load always ends on the waiting list, and the button colours are not
					// changed here.
					if (wait_sure_list.size() == 0) {
						img_nocontent.setVisibility(View.VISIBLE);
						ll_loading.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
					} else {
						ll_loading.setVisibility(View.GONE);
						img_nocontent.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						patientAdapter = new PatientAdapter(DoctorApp.context,
								FLAG_WAITING_SURE, wait_sure_list, listView);
						listView.setAdapter(patientAdapter);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Any parse error shows an "error loading data, try later" toast and the
				// no-content image in place of the list.
				Toast.makeText(getActivity(), "加载数据出错，请稍后再试", Toast.LENGTH_SHORT).show();
				ll_loading.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}

		}

		// Both failure overloads show the same error toast and the no-content image, and they
		// leave the lists untouched.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			if (!isAdded()) return;
			Toast.makeText(getActivity(), "加载数据出错，请稍后再试", Toast.LENGTH_SHORT).show();
			ll_loading.setVisibility(View.GONE);
			img_nocontent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			if (!isAdded()) return;
			Toast.makeText(getActivity(), "加载数据出错，请稍后再试", Toast.LENGTH_SHORT).show();
			ll_loading.setVisibility(View.GONE);
			img_nocontent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	};

	/**
	 * Holds the views of one doctor row. star is looked up, but getView sets nothing on it.
	 */
	public class DoctorHolder {
		MyCircleImageView icon;
		TextView name;
		ImageView star;
	}

	/**
	 * Holds doctorInfos by reference and uses one row layout. Taps are handled by the item
	 * listener set in init, not here.
	 */
	private class DoctorAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private CustomListView mListView;
		private ArrayList<DoctorInfo> mList;

		public DoctorAdapter(Context context, ArrayList<DoctorInfo> list,
				CustomListView listView) {
			this.mInflater = LayoutInflater.from(context);
			this.mContext = context;
			this.mListView = listView;
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			DoctorHolder holder = null;
			// As in PatientAdapter, a timestamp taken for each bind makes the icon tag and the
			// loader key a string unique to this bind.
			long time = System.currentTimeMillis();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_doctor_next, null);
				holder = new DoctorHolder();
				holder.icon = (MyCircleImageView) convertView
						.findViewById(R.id.img_item_doctor);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_item_doctor_name);
				holder.star = (ImageView) convertView
						.findViewById(R.id.img_star);
				convertView.setTag(holder);
			} else {
				holder = (DoctorHolder) convertView.getTag();
			}

			holder.icon.setTag(mList.get(position).getIcon() + "/" + time);
			// The row text is nickname + "的患者(" + patient_num + "人)". For example, nickname "D"
			// with patient_num "5" gives "D的患者(5人)".
			holder.name.setText(mList.get(position).getNickname() + "的患者("
					+ mList.get(position).getPatient_num() + "人)");
			ImageView imageView = holder.icon;
			DoctorApp.caller.loadBitmaps(imageView,
					mList.get(position).getIcon(), mListView,
					mList.get(position).getIcon() + "/" + time, "0", "1", "0");
			return convertView;
		}
	}

	JsonHttpResponseHandler mGetDoctorHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			if (!isAdded()) return;
			L.jsonT("doctor_list", response.toString());
			try {
				// Only code 200 parses and clears. Any other code skips to the check below, which
				// shows whatever doctorInfos still holds from an earlier load, or the no-content
				// image if it is empty.
				if (response.getInt("code") == 200) {
					JSONArray jsonArray = response.getJSONArray("list");
					doctorInfos.clear();
					// An empty array returns right after clearing, so no new adapter is attached
					// and the list view is simply hidden.
					if (jsonArray.length() == 0) {
						ll_loading.setVisibility(View.GONE);
						img_nocontent.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						return;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject itemObject = jsonArray.getJSONObject(i);
						DoctorInfo doctorInfo = new DoctorInfo();
						doctorInfo.setIcon(itemObject.getString("icon"));
						doctorInfo.setNickname(itemObject.getString("nickname"));
						// userid is read as an int and stored as text. The item click later hands
						// it to BookingMasterActivity.
						doctorInfo.setUserid(itemObject.getInt("userid") + "");
						doctorInfo.setPatient_num(itemObject
								.getString("patient_num"));
						// A missing "type" key defaults the type to "1".
						if (itemObject.has("type")) {
							doctorInfo.setType(itemObject.getString("type")
									+ "");
						} else {
							doctorInfo.setType("1");
						}

						doctorInfos.add(doctorInfo);
					}
				}
				// Reached after parsing, or directly for a code other than 200. A non-empty
				// doctorInfos gets a new DoctorAdapter each time.
				if (doctorInfos.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					img_nocontent.setVisibility(View.GONE);
					ll_loading.setVisibility(View.GONE);
					doctorAdapter = new DoctorAdapter(DoctorApp.context,
							doctorInfos, listView);
					listView.setAdapter(doctorAdapter);
				} else {
					listView.setVisibility(View.GONE);
					img_nocontent.setVisibility(View.VISIBLE);
					ll_loading.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse error, such as a missing "list" or a non-numeric userid, shows the error
				// toast and the no-content image. Rows parsed before the error stay in
				// doctorInfos.
				Toast.makeText(getActivity(), "加载数据出错，请稍后再试", Toast.LENGTH_SHORT).show();
				ll_loading.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}

		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// Both failure overloads show the same error toast and the no-content image, and they
			// leave doctorInfos unchanged.
			if (!isAdded()) return;
			Toast.makeText(getActivity(), "加载数据出错，请稍后再试", Toast.LENGTH_SHORT).show();
			ll_loading.setVisibility(View.GONE);
			img_nocontent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			if (!isAdded()) return;
			Toast.makeText(getActivity(), "加载数据出错，请稍后再试", Toast.LENGTH_SHORT).show();
			ll_loading.setVisibility(View.GONE);
			img_nocontent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	};
}
