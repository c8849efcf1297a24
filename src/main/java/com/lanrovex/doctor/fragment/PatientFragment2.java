/*
 * Shows a patient screen whose content depends on the stored modelid. A doctor sees their own
 * patients split into attentioned, unattentioned and nomoney tabs. A master account sees a list of
 * doctors with their patient counts. In doctor mode, paged replies go through
 * mGetPatientListHandler into three cached lists; flag, set by the tab buttons, then decides which
 * list the adapter, the item clicks, the name filter and the disease filter read. In master mode,
 * doctorInfos holds the plain doctor list and mFindPatientHandler fills doctor_patient, with
 * is_find telling the item click which of the two is on screen. Both modes share one
 * CustomListView, one loading view and one empty-state image, whose visibility each handler sets.
 */
package com.lanrovex.doctor.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.ChatMessageActivity;
import com.lanrovex.doctor.activity.PersonMasterPatientActivity;
import com.lanrovex.doctor.activity.WebViewActivity;
import com.lanrovex.doctor.bean.DoctorInfo;
import com.lanrovex.doctor.view.MyCircleImageView;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.ui.view.CustomListView;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three tab buttons, the search-type label and each label in
 * the disease popup. It is also the query listener for the doctor-mode SearchView.
 */
public class PatientFragment2 extends Fragment implements View.OnClickListener,
		SearchView.OnQueryTextListener {
	private View mBaseView;
	private PopupWindow window = null;
	/**
	 * Each parsed row goes into at most one of these three lists, picked by its is_attention
	 * value. After that, only the star handlers move a patient between them, and a first page
	 * clears all three.
	 */
	private ArrayList<UserIMInfo> attentioned_patient = new ArrayList<UserIMInfo>(); // 仅显示已关注的病人列表
	private ArrayList<UserIMInfo> unattentioned_patient = new ArrayList<UserIMInfo>(); // 仅显示未关注的病人列表
	private ArrayList<UserIMInfo> nomoney_patient = new ArrayList<UserIMInfo>(); // 仅显示免费问诊过的病人列表
	/**
	 * Result buffer shared by both filters. searchItemByName replaces it with a new list on every
	 * call, while searchItem clears and refills the current one in place.
	 */
	private ArrayList<UserIMInfo> find_patient;
	/**
	 * Master-mode doctor list. mGetDoctorHandler appends to it and never clears it, so each caller
	 * that reloads clears it first; otherwise rows would appear twice.
	 */
	private ArrayList<DoctorInfo> doctorInfos = new ArrayList<DoctorInfo>();
	/**
	 * Master-mode search results, one DoctorInfo per matching doctor. The item click reads it
	 * while is_find is 0.
	 */
	private ArrayList<DoctorInfo> doctor_patient;
	/**
	 * Set to null whenever the shown list or star mode must change, so the next updateLayout or
	 * list reply builds a new adapter instead of reusing the old one.
	 */
	private PatientAdapter patientAdapter = null;
	private DoctorAdapter doctorAdapter = null;
	/**
	 * The disease labels are assigned only in popChooseWindow. The popup cases of onClick read
	 * their text, and those cases are reached only by taps inside that popup.
	 */
	private TextView tv_all, tv_hbv, tv_hav, tv_fattyliver, tv_cirrhotic,
			tv_other, tv_search_type;
	private Button btn_attentioned, btn_unattentioned, btn_nomoney;
	private CustomListView listView;
	private EditText edt_search;
	private LinearLayout ll_loading,search;
	private SearchView searchView;
	private ImageView img_nocontent,img_back;
	/**
	 * Request code for the chat screen opened by the first item click listener; onActivityResult
	 * copies the returned alias only for this code.
	 */
	private final int USER_NAME_CHANGE = 110;
	private TextView tv_title;
	/**
	 * These equal the values flag takes for each tab, which lets updateLayout pass flag straight
	 * to PatientAdapter as its star mode.
	 */
	private int FLAG_ATTENTIONED = 0, FLAG_UNATTENTIONED = 1, FLAG_NOMONEY = 2;
	/**
	 * Passed to searchPatient as the source of a disease filter; searchItem itself filters by flag
	 * and condition alone.
	 */
	private int SEARCH_BY_POPUPWINDOW = 0, SEARCH_BY_SEARCHVIEW = 1;
	/**
	 * flag is the shown doctor-mode tab: 0 attentioned (the default), 1 unattentioned, 2 nomoney.
	 * is_find is -1 while the master list shows doctorInfos and 0 while it shows doctor_patient
	 * search results.
	 */
	private int flag = 0, is_find = -1;
	/**
	 * page starts at 1 and grows with each page loaded; a pull to refresh starts it at 1 again.
	 * limit is sent as the page size, and the load-more checks compare against the same 10.
	 */
	private int page = 1, limit = 10;
	private boolean isLogin;
	/**
	 * Read once in onCreateView and sent with each record call; the layout and branch choices read
	 * modelid from storage again instead.
	 */
	private int model_id;
	/**
	 * 2 when the stored isLogin is true, otherwise 1; it is passed to EyishengAPI.record.
	 */
	private int flag_islogin;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Storage is read before inflating so that the record calls in init get the model and
		// login state.
		model_id=ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);
		isLogin=ValueStorage.getBoolean("isLogin", false);
		if (isLogin) {
			flag_islogin=2;//已登录
		}else {
			flag_islogin=1;//未登录
		}
		// An absent modelid counts as DOCTOR here, so it inflates the doctor patient layout.
		if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.DOCTOR) {
			mBaseView = inflater.inflate(R.layout.fragment_patient, null);
		} else{
			mBaseView = inflater.inflate(R.layout.fragment_personal_master, null);
		}
		// init finds every view inside mBaseView, so it must run after the inflate above.
		init();
		return mBaseView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void init() {
		img_back=(ImageView) mBaseView.findViewById(R.id.img_btback);
		// The back arrow in the shared title bar stays hidden in both modes.
		img_back.setVisibility(View.GONE);
		tv_title = (TextView) mBaseView.findViewById(R.id.text_title);
		if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.DOCTOR) {
			tv_title.setText("患者列表");
			// Logs the visit to the patient list page with the device info, model, stored user
			// name, login state and timestamp. The reply goes to RecordHandler, not to any handler
			// of this fragment.
			EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(getActivity()), model_id, 2, ValueStorage.getString("user_name"), flag_islogin, 1, ReCordUserAction.SITE.SITE_PATIENT, ReCordUserAction.ACTION_SITE_SETTING.PATIENT_LIST_PAGE, ReadPhoneInfo.getTimeStemp(), new RecordHandler(getActivity()));
			listView = (CustomListView) mBaseView
					.findViewById(R.id.lv_doctors_patient);
			img_nocontent = (ImageView) mBaseView.findViewById(R.id.img_nocontent);
			ll_loading = (LinearLayout) mBaseView.findViewById(R.id.ll_loading);
			// 显示loading
			ll_loading.setVisibility(View.VISIBLE);

			// First page, sent with page still 1. mGetPatientListHandler therefore clears the
			// cached lists and builds the adapter for the default tab 0, and its success path
			// hides the loading view shown just before.
			EyishengAPI.getPatientList(String.valueOf(page),
					String.valueOf(limit), "", ValueStorage.getString("auth"),
					mGetPatientListHandler);
			btn_attentioned = (Button) mBaseView
					.findViewById(R.id.btn_patient_attentioned);
			btn_attentioned.setOnClickListener(this);
			btn_unattentioned = (Button) mBaseView
					.findViewById(R.id.btn_patient_unattentioned);
			btn_unattentioned.setOnClickListener(this);
			btn_nomoney = (Button) mBaseView
					.findViewById(R.id.btn_patient_nomoney);
			btn_nomoney.setOnClickListener(this);
			tv_search_type = (TextView) mBaseView
					.findViewById(R.id.tv_search_type);
			tv_search_type.setOnClickListener(this);
			searchView = (SearchView) mBaseView.findViewById(R.id.sv);
			// Reaches the SearchView's private mSearchPlate field through reflection to clear its
			// background. If the field is missing on this platform version, the exception is
			// caught and printed, and the default background stays.
			try {
				Field ownField = searchView.getClass().getDeclaredField(
						"mSearchPlate");
				ownField.setAccessible(true);
				android.view.View searchPlate = (android.view.View) ownField
						.get(searchView);
				searchPlate.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Looks up the platform's inner query text field by its resource name and sets its
			// text size to 15.
			int id = searchView.getContext().getResources()
					.getIdentifier("android:id/search_src_text", null, null);
			TextView textView = (TextView) searchView.findViewById(id);
			textView.setTextSize(15);

			// Each change of the typed text reaches onQueryTextChange. The submit button is off,
			// and the field is shown expanded rather than as an icon.
			searchView.setOnQueryTextListener(this);
			searchView.setSubmitButtonEnabled(false);
			searchView.setIconifiedByDefault(false);

			// Load-more starts off; mGetPatientListHandler turns it on only after a page returns
			// 10 or more rows.
			listView.setCanLoadMore(false);
			listView.setCanRefresh(true);
			listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					L.e("list_onrefresh");
					// Resetting page makes the handler treat the reply as a first page and replace
					// all three cached lists.
					page = 1;
					EyishengAPI.getPatientList(String.valueOf(page),
							String.valueOf(limit), "",
							ValueStorage.getString("auth"),
							mGetPatientListHandler);
				}
			});
			listView.setOnLoadListener(new CustomListView.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {
					L.e("load more");
					// Counts the rows of all three tabs, not just the shown one. With 10 cached
					// patients the next page is requested even if the current tab shows only 2 of
					// them.
					if (attentioned_patient.size()
							+ unattentioned_patient.size()
							+ nomoney_patient.size() >= 10) {
						L.e("load more");
						EyishengAPI.getPatientList(String.valueOf(page),
								String.valueOf(limit), "",
								ValueStorage.getString("auth"),
								mGetPatientListHandler);
					}
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(android.widget.AdapterView<?> parent,
						View view, int position, long id) {
					UserIMInfo patient = null;
					// Item positions run one ahead of the list index, so position 1 opens element
					// 0. The index is also sent as _position so that onActivityResult can find the
					// same row.
					int _truePosition = position - 1;
					Bundle bundle = new Bundle();
					// The row comes from the full list of the current tab. Once updateLayout runs,
					// this listener is replaced by one that reads the adapter's own list.
					if (flag == 0) {
						patient = attentioned_patient.get(_truePosition);
						bundle.putSerializable("info", patient);
						bundle.putInt("_position", _truePosition);
						bundle.putBoolean("is_irrelevant", false);
					} else if (flag == 1) {
						patient = unattentioned_patient.get(_truePosition);
						bundle.putSerializable("info", patient);
						bundle.putInt("_position", _truePosition);
						bundle.putBoolean("is_irrelevant", false);
					} else if (flag == 2) {
						patient = nomoney_patient.get(_truePosition);
						bundle.putSerializable("info", patient);
						bundle.putInt("_position", _truePosition);
						bundle.putBoolean("is_irrelevant", false);
					}
					Intent intent = new Intent(getActivity(),
							ChatMessageActivity.class);
					intent.putExtras(bundle);
					// Opened for a result so that an alias edited in the chat screen comes back to
					// onActivityResult under USER_NAME_CHANGE.
					startActivityForResult(intent, USER_NAME_CHANGE);
					L.et("patient", "alias===" + patient.getAlias()
							+ "===Userid===" + patient.getUserid() + "==type===="
							+ patient.getType() + "=====modelid=="
							+ patient.getModelid() + "===realname=="
							+ patient.getRealname() + "===doctorname==="
							+ patient.getDoctorName() + "==mark=="
							+ patient.getRemark());
				}
			});
		} else if (ValueStorage.getInt("modelid", Constants.USER_MODEL.MASTER) == Constants.USER_MODEL.MASTER) {
			// Master mode lists doctors, each with a patient count, instead of patients. It wires
			// no tab buttons or SearchView; name search uses edt_search and the search row
			// instead.
			tv_title.setText("患者");
			EyishengAPI.record(ReadPhoneInfo.getInfo(), ReadPhoneInfo.getDeviceInfo(getActivity()), model_id, 2, ValueStorage.getString("user_name"), flag_islogin, 1, ReCordUserAction.SITE.SITE_PATIENT, ReCordUserAction.ACTION_SITE_SETTING.SETTING_DOCTOR_LIST_CLICK_PAITENT, ReadPhoneInfo.getTimeStemp(), new RecordHandler(getActivity()));
			img_nocontent = (ImageView) mBaseView.findViewById(R.id.img_nocontent);
			ll_loading = (LinearLayout) mBaseView.findViewById(R.id.ll_loading);
			// 显示loading
			ll_loading.setVisibility(View.VISIBLE);
			// Fills doctorInfos through mGetDoctorHandler. doctorInfos starts empty here, so no
			// clear is needed before this first call.
			EyishengAPI.mAidGetDocotorList(ValueStorage.getString("auth"),
					mGetDoctorHandler);
			tv_search_type = (TextView) mBaseView
					.findViewById(R.id.tv_search_type);
			tv_search_type.setOnClickListener(this);
			edt_search = (EditText)mBaseView.findViewById(R.id.edt_search);
			search = (LinearLayout) mBaseView.findViewById(R.id.search);
			search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty field does nothing. Otherwise is_find becomes 0 before the request,
					// so a tap on a result row reads doctor_patient. The list stays hidden and
					// loading stays shown until mFindPatientHandler answers.
					if (!TextUtils.isEmpty(edt_search.getText().toString())) {
						if (ValueStorage.getInt("modelid", Constants.USER_MODEL.MASTER) == Constants.USER_MODEL.MASTER) {
							is_find=0;
							ll_loading.setVisibility(View.VISIBLE);
							img_nocontent.setVisibility(View.GONE);
							listView.setVisibility(View.GONE);
							EyishengAPI.mFindPatientByName(edt_search.getText().toString(),
									ValueStorage.getString("auth"), mFindPatientHandler);
						}else{
							Toast.makeText(DoctorApp.context,"请输入姓名", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			// The search click listener reads listView only when tapped, so assigning it after
			// that listener is set still works.
			listView = (CustomListView) mBaseView
					.findViewById(R.id.lv_doctors_patient);
			listView.setCanLoadMore(false);
			listView.setCanRefresh(true);
			listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					L.e("list_onrefresh");
					// The plain list comes back, so a tap reads doctorInfos again.
					is_find = -1;
					// Cleared before the request because mGetDoctorHandler appends.
					if (doctorInfos.size() > 0) {
						doctorInfos.clear();
					}
					EyishengAPI.mAidGetDocotorList(
							ValueStorage.getString("auth"), mGetDoctorHandler);
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(android.widget.AdapterView<?> parent,
						View view, int position, long id) {
					L.et("item_click", "is find ==" + is_find
							+ "====click position is ====" + position);
					// With is_find 0 the rows are search results: the tapped doctor's id and the
					// patients' JSON text kept from the search reply go to
					// PersonMasterPatientActivity. Otherwise only the doctor id from doctorInfos
					// is sent. Both branches read position - 1, as the positions run one ahead of
					// the data.
					if (is_find==0){
						L.et("is_find","" + doctor_patient.get(position-1).getPatient_num());
						String doctorid=doctor_patient.get(position-1).getUserid();
						String patient_info=doctor_patient.get(position-1).getPatient_info();
						Bundle bundle=new Bundle();
						bundle.putString("doctorid", doctorid);
						bundle.putInt("is_find",0);
						bundle.putString("patient_info",patient_info);
						UIUtils.startActivity(getActivity(), PersonMasterPatientActivity.class,bundle);
					}else{
						String doctorid=doctorInfos.get(position-1).getUserid();
						Bundle bundle=new Bundle();
						bundle.putString("doctorid", doctorid);
						UIUtils.startActivity(getActivity(), PersonMasterPatientActivity.class,bundle);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the chat screen opened under USER_NAME_CHANGE is handled.
		// Its extras carry the row index that was sent out and the patient, whose alias may have
		// been changed.
		if (requestCode == USER_NAME_CHANGE && resultCode == Activity.RESULT_OK) {
			Bundle _bundle = data.getExtras();
			int _position = _bundle.getInt("_position");
			UserIMInfo _info = (UserIMInfo) _bundle.get("info");
			// The index is applied to the list of the tab shown now. Each case checks the size
			// first, so an index past the end changes nothing.
			switch (flag) {
			case 0:
				if (attentioned_patient != null
						&& attentioned_patient.size() > _position) {
					attentioned_patient.get(_position).setAlias(_info.getAlias());
				}
				break;
			case 1:
				if (unattentioned_patient != null
						&& unattentioned_patient.size() > _position) {
					unattentioned_patient.get(_position).setAlias(_info.getAlias());
				}
				break;
			case 2:
				if (nomoney_patient != null && nomoney_patient.size() > _position) {
					nomoney_patient.get(_position).setAlias(_info.getAlias());
				}
				break;
			}
			// Redraws the shown adapter so the new alias appears as the row name.
			patientAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// Each of the three tab buttons marks itself, sets flag and builds a fresh PatientAdapter
		// over its own list, so the star mode matches the tab. The popup labels either ask the
		// server (master mode) or filter locally (doctor mode).
		switch (v.getId()) {
		case R.id.btn_patient_attentioned:// 已关注
			// The search-type label goes back to 全部, since switching tabs shows the whole tab
			// unfiltered.
			tv_search_type.setText("全部");
			click_attentioned();
			tv_search_type.setText("全部");
			flag = 0;
			// 每次点击上层btn的时候listview都更新
			if (patientAdapter != null) {
				// Dropping the adapter makes the star mode follow the new tab. An empty tab leaves
				// it null, so a later updateLayout builds one with the new flag.
				patientAdapter = null;
			}
			if (attentioned_patient.size() > 0) {
				img_nocontent.setVisibility(View.GONE);
				ll_loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				patientAdapter = new PatientAdapter(getActivity(),
						FLAG_ATTENTIONED, attentioned_patient, listView);
				listView.setAdapter(patientAdapter);
			} else {
				listView.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
			}
			// Asks the runtime for a collection after the old adapter is released; the runtime may
			// ignore the request.
			System.gc();
			break;
		case R.id.btn_patient_unattentioned:// 未关注
			tv_search_type.setText("全部");
			click_unattentioned();
			tv_search_type.setText("全部");
			flag = 1;
			if (patientAdapter != null) {
				patientAdapter = null;
			}
			if (unattentioned_patient.size() > 0) {
				img_nocontent.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
				patientAdapter = new PatientAdapter(getActivity(),
						FLAG_UNATTENTIONED, unattentioned_patient, listView);
				listView.setAdapter(patientAdapter);
			} else {
				listView.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
			}
			System.gc();
			break;
		case R.id.btn_patient_nomoney:// 未付费
			tv_search_type.setText("全部");
			click_nomoney();
			tv_search_type.setText("全部");
			flag = 2;
			if (patientAdapter != null) {
				patientAdapter = null;
			}
			if (nomoney_patient.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				img_nocontent.setVisibility(View.GONE);
				ll_loading.setVisibility(View.GONE);
				patientAdapter = new PatientAdapter(getActivity(), FLAG_NOMONEY,
						nomoney_patient, listView);
				listView.setAdapter(patientAdapter);
			} else {
				listView.setVisibility(View.GONE);
				img_nocontent.setVisibility(View.VISIBLE);
				ll_loading.setVisibility(View.GONE);
			}
			System.gc();
			break;
		case R.id.tv_search_type:// 搜索类型
			// Opens the disease popup below this label; taps on its labels come back into this
			// method.
			popChooseWindow();
			break;

		case R.id.pop_disease_all:// 显示全部
			// 全部 removes the filter. In master mode, is_find ends at -1 and the doctor list is
			// fetched again, with doctorInfos cleared first because the handler appends.
			tv_search_type.setText(tv_all.getText().toString());
			if (window != null) {
				window.dismiss();
			}
			// In these popup cases an absent modelid counts as DOCTOR, so only a stored MASTER
			// takes the server path.
			if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.MASTER) {
				is_find=0;
				if (window != null) {
					window.dismiss();
				}
				is_find=-1;
				if (doctorInfos.size() != 0) {
					doctorInfos.clear();
				}
				EyishengAPI.mAidGetDocotorList(ValueStorage.getString("auth"),
						mGetDoctorHandler);
			} else {
				// Doctor mode shows the full current tab through updateLayout, which reuses any
				// existing adapter and only swaps its list.
				if(flag == 0 && attentioned_patient.size()>0){
					listView.setVisibility(View.VISIBLE);
					img_nocontent.setVisibility(View.GONE);
					ll_loading.setVisibility(View.GONE);
					updateLayout(attentioned_patient);
				}else if(flag == 1 && unattentioned_patient.size()>0){
					listView.setVisibility(View.VISIBLE);
					img_nocontent.setVisibility(View.GONE);
					ll_loading.setVisibility(View.GONE);
					updateLayout(unattentioned_patient);
				}else if(flag == 2 && nomoney_patient.size()>0){
					listView.setVisibility(View.VISIBLE);
					img_nocontent.setVisibility(View.GONE);
					ll_loading.setVisibility(View.GONE);
					updateLayout(nomoney_patient);
				}else{
					listView.setVisibility(View.GONE);
					img_nocontent.setVisibility(View.VISIBLE);
					ll_loading.setVisibility(View.GONE);
				}
			}
			break;
		// A disease label filters by its own text. Master mode sends that text to the server and
		// shows the results through mFindPatientHandler with is_find 0. Doctor mode keeps the rows
		// of the current tab whose disease contains the text. The disease cases below follow the
		// same steps.
		case R.id.pop_disease_hbv:// 显示乙肝
			tv_search_type.setText(tv_hbv.getText().toString());
			if (window != null) {
				window.dismiss();
			}
			if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.MASTER) {
				is_find=0;
				ll_loading.setVisibility(View.VISIBLE);
				img_nocontent.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				EyishengAPI.mFindPatientByDisease(tv_search_type.getText()
						.toString(), ValueStorage.getString("auth"),
						mFindPatientHandler);
			} else {
				searchPatient(tv_search_type.getText().toString(),
						SEARCH_BY_POPUPWINDOW);
			}
			break;
		case R.id.pop_disease_hav:// 显示甲肝
			tv_search_type.setText(tv_hav.getText().toString());
			if (window != null) {
				window.dismiss();
			}
			if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.MASTER) {
				is_find=0;
				ll_loading.setVisibility(View.VISIBLE);
				img_nocontent.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				EyishengAPI.mFindPatientByDisease(tv_search_type.getText()
						.toString(), ValueStorage.getString("auth"),
						mFindPatientHandler);
			} else {
				searchPatient(tv_search_type.getText().toString(),
						SEARCH_BY_POPUPWINDOW);
			}
			break;
		case R.id.pop_disease_fattyliver:// 显示脂肪肝
			tv_search_type.setText(tv_fattyliver.getText().toString());
			if (window != null) {
				window.dismiss();
			}
			if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.MASTER) {
				is_find=0;
				ll_loading.setVisibility(View.VISIBLE);
				img_nocontent.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				EyishengAPI.mFindPatientByDisease(tv_search_type.getText()
						.toString(), ValueStorage.getString("auth"),
						mFindPatientHandler);
			} else {
				searchPatient(tv_search_type.getText().toString(),
						SEARCH_BY_POPUPWINDOW);
			}
			break;
		case R.id.pop_disease_cirrhotic:// 显示肝硬化
			tv_search_type.setText(tv_cirrhotic.getText().toString());
			if (window != null) {
				window.dismiss();
			}
			if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.MASTER) {
				is_find=0;
				ll_loading.setVisibility(View.VISIBLE);
				img_nocontent.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				EyishengAPI.mFindPatientByDisease(tv_search_type.getText()
						.toString(), ValueStorage.getString("auth"),
						mFindPatientHandler);
			} else {
				searchPatient(tv_search_type.getText().toString(),
						SEARCH_BY_POPUPWINDOW);
			}
			break;
		// The 其它 label is matched as text too, so in doctor mode only diseases that contain that
		// exact text are kept.
		case R.id.pop_disease_other:// 显示其它
			tv_search_type.setText(tv_other.getText().toString());
			if (window != null) {
				window.dismiss();
			}
			if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.MASTER) {
				is_find=0;
				ll_loading.setVisibility(View.VISIBLE);
				img_nocontent.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				EyishengAPI.mFindPatientByDisease(tv_search_type.getText()
						.toString(), ValueStorage.getString("auth"),
						mFindPatientHandler);
			} else {
				searchPatient(tv_search_type.getText().toString(),
						SEARCH_BY_POPUPWINDOW);
			}
			break;
		}
	}

	/**
	 * Marks the nomoney button as selected: its background takes border_three_choose and its text
	 * turns white, while the other two buttons get the reverse. click_unattentioned and
	 * click_attentioned do the same for their own button.
	 */
	private void click_nomoney() {
		btn_attentioned.setBackgroundColor(getResources().getColor(
				R.color.white));
		btn_attentioned.setTextColor(getResources().getColor(
				R.color.border_three_choose));
		btn_unattentioned.setBackgroundColor(getResources().getColor(
				R.color.white));
		btn_unattentioned.setTextColor(getResources().getColor(
				R.color.border_three_choose));
		btn_nomoney.setBackgroundColor(getResources().getColor(
				R.color.border_three_choose));
		btn_nomoney.setTextColor(getResources().getColor(R.color.white));
	}

	private void click_unattentioned() {
		btn_attentioned.setBackgroundColor(getResources().getColor(
				R.color.white));
		btn_attentioned.setTextColor(getResources().getColor(
				R.color.border_three_choose));
		btn_unattentioned.setBackgroundColor(getResources().getColor(
				R.color.border_three_choose));
		btn_unattentioned
				.setTextColor(getResources().getColor(R.color.white));
		btn_nomoney.setBackgroundColor(getResources()
				.getColor(R.color.white));
		btn_nomoney.setTextColor(getResources().getColor(
				R.color.border_three_choose));
	}

	private void click_attentioned() {
		btn_attentioned.setBackgroundColor(getResources().getColor(
				R.color.border_three_choose));
		btn_attentioned.setTextColor(getResources().getColor(R.color.white));
		btn_unattentioned.setBackgroundColor(getResources().getColor(
				R.color.white));
		btn_unattentioned
				.setTextColor(getResources().getColor(R.color.border_three_choose));
		btn_nomoney.setBackgroundColor(getResources()
				.getColor(R.color.white));
		btn_nomoney.setTextColor(getResources().getColor(
				R.color.border_three_choose));
	}

	/**
	 * Builds a new popup each time it opens and stores it in window, so the popup cases dismiss
	 * the one now shown. The label fields are looked up again in the new view, so they refer to
	 * the popup opened last.
	 */
	private void popChooseWindow() {
		LinearLayout pop_view = (LinearLayout) View.inflate(getActivity(),
				R.layout.pop_choose2, null);
		window = new PopupWindow(pop_view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		// Being focusable, touchable from outside and having a background drawable lets a tap
		// outside the popup close it.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		window.showAsDropDown(tv_search_type);
		tv_all = (TextView) pop_view.findViewById(R.id.pop_disease_all);
		tv_all.setOnClickListener(this);
		tv_hbv = (TextView) pop_view.findViewById(R.id.pop_disease_hbv);
		tv_hbv.setOnClickListener(this);
		tv_hav = (TextView) pop_view.findViewById(R.id.pop_disease_hav);
		tv_hav.setOnClickListener(this);
		tv_fattyliver = (TextView) pop_view
				.findViewById(R.id.pop_disease_fattyliver);
		tv_fattyliver.setOnClickListener(this);
		tv_cirrhotic = (TextView) pop_view
				.findViewById(R.id.pop_disease_cirrhotic);
		tv_cirrhotic.setOnClickListener(this);
		tv_other = (TextView) pop_view.findViewById(R.id.pop_disease_other);
		tv_other.setOnClickListener(this);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (flag == 0) {
			L.et("site", "site === " + flag);
			searchPatientByName(newText, attentioned_patient);
		} else if (flag == 1) {
			L.et("site", "site === " + flag);
			searchPatientByName(newText, unattentioned_patient);
		} else if (flag == 2) {
			L.et("site", "site === " + flag);
			searchPatientByName(newText, nomoney_patient);
		}
		return false;
	}

	/**
	 * While a name filter is shown, refresh and load-more are turned off and any running
	 * indicators are finished. Otherwise a reload would append into the full lists behind the
	 * filtered view. An empty name shows the whole tab and turns them back on, load-more on the
	 * same count of cached patients as onLoadMore asks for.
	 */
	public void searchPatientByName(String name, ArrayList<UserIMInfo> list) {
		ArrayList<UserIMInfo> found = searchItemByName(name, list);
		// With no match, the empty-state image replaces the list, and refresh and load-more keep
		// their earlier settings.
		if (found.size() == 0) {
			img_nocontent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			img_nocontent.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			listView.setCanLoadMore(name.length() == 0 && attentioned_patient.size()
					+ unattentioned_patient.size() + nomoney_patient.size() >= 10);
			listView.setCanRefresh(name.length() == 0);
			listView.onLoadMoreComplete();
			listView.onRefreshComplete();
		}
		// The adapter then shows found, which is a new list, so later changes to the tab lists do
		// not reach it until the next filter runs.
		updateLayout(found);
	}

	/**
	 * Case-sensitive substring match on nickname, kept in list order. For example, nickname anna
	 * with name nn gives indexOf 1, so the row is kept. An empty name gives 0, so every row is
	 * kept.
	 */
	public ArrayList<UserIMInfo> searchItemByName(String name,
			ArrayList<UserIMInfo> list) {
		find_patient = new ArrayList<UserIMInfo>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getNickname().indexOf(name) != -1) {
				find_patient.add(list.get(i));
			}
		}
		return find_patient;
	}

	/**
	 * Uses the same display steps as searchPatientByName but leaves the refresh and load-more
	 * settings as they are; only the load-more indicator is finished.
	 */
	public void searchPatient(String newText, int type) {
		ArrayList<UserIMInfo> found = searchItem(newText, type);
		L.et("size", "" + found.size());
		if (found.size() == 0) {
			img_nocontent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			img_nocontent.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.onLoadMoreComplete();
		}
		updateLayout(found);
	}

	/**
	 * Keeps the rows of the tab chosen by flag whose disease text contains condition; a flag
	 * outside 0 to 2 gives an empty result. For example, disease text AB with condition B gives
	 * index 1, so the row is kept.
	 */
	public ArrayList<UserIMInfo> searchItem(String condition, int type) {
		L.et("condition", condition);
		// Cleared in place, so an adapter still holding this list from an earlier disease filter
		// sees the new result once notified.
		if (find_patient != null) {
			find_patient.clear();
		} else {
			find_patient = new ArrayList<UserIMInfo>();
		}
		if (flag == 0) {
			for (int i = 0; i < attentioned_patient.size(); i++) {
				L.et("disease", attentioned_patient.get(i).getDiesease());
				int index = attentioned_patient.get(i).getDiesease()
						.indexOf(condition);
				if (index != -1) {
					find_patient.add(attentioned_patient.get(i));
				}
			}
		} else if (flag == 1) {
			for (int i = 0; i < unattentioned_patient.size(); i++) {
				L.et("disease", unattentioned_patient.get(i).getDiesease());
				int index = unattentioned_patient.get(i).getDiesease()
						.indexOf(condition);
				if (index != -1) {
					find_patient.add(unattentioned_patient.get(i));
				}
			}
		} else if (flag == 2) {
			for (int i = 0; i < nomoney_patient.size(); i++) {
				L.et("disease", nomoney_patient.get(i).getDiesease());
				int index = nomoney_patient.get(i).getDiesease()
						.indexOf(condition);
				if (index != -1) {
					find_patient.add(nomoney_patient.get(i));
				}
			}
		}
		return find_patient;
	}

	/**
	 * Shows a filtered or full list. An existing adapter is reused and only gets the new list, so
	 * its star mode stays as it was when it was built. The click listener is replaced so positions
	 * index into the list the adapter shows, which the tab buttons may have swapped since.
	 */
	public void updateLayout(final ArrayList<UserIMInfo> patients) {
		// A null adapter, as after a tab switch or a first page, is built with flag as its star
		// mode. This works because the FLAG constants equal the flag values.
		if (patientAdapter == null) {
			patientAdapter = new PatientAdapter(getActivity(), flag, patients,
					listView);
			listView.setAdapter(patientAdapter);
		} else {
			patientAdapter.notifyDataSetChanged(patients);
		}
		L.et("flag", flag + "===");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				UserIMInfo patient = null;
				if (flag == 0) {
					// Reads from the adapter's list rather than a tab list, so a filtered row
					// opens the patient shown. The chat screen is not opened for a result here, so
					// alias edits made there do not come back.
					patient = patientAdapter.mList.get(position - 1);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("info", patient);
					bundle.putBoolean("is_irrelevant", false);
					intent.putExtras(bundle);
					UIUtils.startActivity(getActivity(), ChatMessageActivity.class,bundle);
				} else if (flag == 1) {
					patient = patientAdapter.mList.get(position - 1);
					Bundle bundle = new Bundle();
					bundle.putSerializable("info", patient);
					bundle.putBoolean("is_irrelevant", false);
					UIUtils.startActivity(getActivity(), ChatMessageActivity.class,bundle);
				} else if (flag == 2) {
					patient = patientAdapter.mList.get(position - 1);
					Bundle bundle = new Bundle();
					bundle.putSerializable("info", patient);
					bundle.putBoolean("is_irrelevant", false);
					UIUtils.startActivity(getActivity(), ChatMessageActivity.class,bundle);
				}
				L.et("patient", "alias===" + patient.getAlias()
						+ "===Userid===" + patient.getUserid() + "==type===="
						+ patient.getType() + "=====modelid=="
						+ patient.getModelid() + "===realname=="
						+ patient.getRealname() + "===doctorname==="
						+ patient.getDoctorName() + "==mark=="
						+ patient.getRemark());
			}
		});
	}

	/**
	 * Lists patients with name, nickname, disease and a star whose look and action depend on
	 * mflag. The list it shows can be a full tab list or a filter result.
	 */
	private class PatientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<UserIMInfo> mList;
		private CustomListView mListView;
		/**
		 * Fixed at construction. FLAG_ATTENTIONED shows a filled star that unfollows,
		 * FLAG_UNATTENTIONED shows an empty star that follows, and any other value hides the star.
		 */
		private int mflag;

		public PatientAdapter(Context context, int flag,
				ArrayList<UserIMInfo> list, CustomListView listView) {
			this.mInflater = LayoutInflater.from(context);
			this.mflag = flag;
			this.mList = list;
			this.mListView = listView;
			L.et("adapter_flag", "" + flag);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the patient; the code here reads mList directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Swaps the shown list without building a new adapter, so mflag stays as it was.
		 */
		public void notifyDataSetChanged(ArrayList<UserIMInfo> list) {
			this.mList = list;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			PatientHolder holder = null;
			// One timestamp per bind goes into both the icon tag and the key given to loadBitmaps.
			// The two match for this bind and differ from any earlier bind of the same row.
			long time=System.currentTimeMillis();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_patient, null);
				holder = new PatientHolder();
				holder.icon = (MyCircleImageView) convertView
						.findViewById(R.id.img_item_patient);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_item_patient_name);
				holder.nick_name = (TextView) convertView
						.findViewById(R.id.tv_item_patient_nickname);
				holder.disease = (TextView) convertView
						.findViewById(R.id.tv_item_patient_disease);
				holder.star=(ImageView) convertView.findViewById(R.id.img_star);
				convertView.setTag(holder);
			} else {
				holder = (PatientHolder) convertView.getTag();
			}
			holder.icon.setTag(mList.get(position).getIcon()+"/"+time);

			// An empty alias falls back to the real name; the nickname follows in parentheses.
			if (mList.get(position).getAlias().equals("")) {
				holder.name.setText(mList.get(position).getRealname());
			} else {
				holder.name.setText(mList.get(position).getAlias());
			}
			holder.nick_name.setText("("+mList.get(position).getNickname()+")");
			holder.disease.setText(mList.get(position).getDiesease());
			// mflag is the same for every row of one adapter, so a reused row never needs its star
			// made visible again.
			if (mflag == FLAG_UNATTENTIONED) {
				holder.star.setBackgroundDrawable(getResources().getDrawable(R.drawable.star_noattention));
			}else if(mflag == FLAG_ATTENTIONED) {
				holder.star.setBackgroundDrawable(getResources().getDrawable(R.drawable.star_attentioned));
			}else{
				holder.star.setVisibility(View.GONE);
			}
			// Clicking the star asks the server to follow or unfollow the patient, depending on
			// the tab the adapter was built for. Only code 200 moves the patient between the
			// cached lists. Code 321 shows the server's message and changes nothing. Rows with any
			// other mflag get no request. The patient is taken at the tap, as another reply may
			// shift the rows first.
			holder.star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final UserIMInfo patient = mList.get(position);
					if (mflag == FLAG_ATTENTIONED) {
						L.et("add_rm", "success_attention");
						EyishengAPI.delPatientAttention(patient
								.getUserid(), ValueStorage.getString("auth"),
								new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject response) {
								super.onSuccess(response);
								// Stops when the fragment is no longer added. The reply can arrive
								// after the fragment is detached, when getActivity() would give no
								// activity for the toast.
								if (!isAdded()) return;
								L.et("delete_attention", response.toString());
								try {
									if (response.getInt("code") == 200) {
										// The tapped patient moves from the attentioned list
										// to the unattentioned one.
										patient.setIs_attention("0");
										// remove is given the same object that sits in the list,
										// so it is found whatever equals UserIMInfo uses. If this
										// adapter holds the attentioned list, the row then
										// disappears on redraw.
										unattentioned_patient.add(patient);
										attentioned_patient.remove(patient);
										notifyDataSetChanged();
										// When the tab becomes empty, the empty-state image
										// replaces the list.
										if (attentioned_patient.size() == 0) {
											listView.setVisibility(View.GONE);
											img_nocontent.setVisibility(View.VISIBLE);
											ll_loading.setVisibility(View.GONE);
										}
									} else if (response.getInt("code") == 321) {
										Toast.makeText(getActivity(),
												response.getString("message"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								super.onFailure(error, content);
								if (!isAdded()) return;
								Toast.makeText(getActivity(), content,
										Toast.LENGTH_SHORT).show();
							}

							// This failure overload only calls super, so no message is shown for
							// it.
							@Override
							public void onFailure(Throwable e,
									JSONObject errorResponse) {
								super.onFailure(e, errorResponse);
							}
						});
					} else if (mflag == FLAG_UNATTENTIONED) {
						L.et("add_rm", "success_unattention");
						EyishengAPI.setPatientAttention(patient
								.getUserid(), ValueStorage.getString("auth"),
								new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject response) {
								super.onSuccess(response);
								if (!isAdded()) return;
								L.et("delete_attention", response.toString());
								try {
									if (response.getInt("code") == 200) {
										// As in the unfollow branch, the tapped patient moves
										// from unattentioned_patient to attentioned_patient.
										patient.setIs_attention("1");
										attentioned_patient.add(patient);
										unattentioned_patient.remove(patient);
										notifyDataSetChanged();
										if (unattentioned_patient.size() == 0) {
											listView.setVisibility(View.GONE);
											img_nocontent.setVisibility(View.VISIBLE);
											ll_loading.setVisibility(View.GONE);
										}
									} else if (response.getInt("code") == 321) {
										Toast.makeText(getActivity(),
												response.getString("message"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								super.onFailure(error, content);
								if (!isAdded()) return;
								Toast.makeText(getActivity(), content,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFailure(Throwable e,
									JSONObject errorResponse) {
								super.onFailure(e, errorResponse);
								if (!isAdded()) return;
								Toast.makeText(getActivity(), "出错了，请稍后再试",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
			ImageView imageView = holder.icon;
			// Starts the avatar load for this row with the same key that was set as the icon tag
			// above.
			DoctorApp.caller.loadBitmaps(imageView, mList.get(position)
					.getIcon(), mListView,
					mList.get(position).getIcon()+"/"+time, "0", "1", "0");
			// Tapping the avatar opens WebViewActivity with the patient's user id and the index
			// value 242.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 String id = mList.get(position).getUserid();
					Bundle bundle = new Bundle();
					bundle.putString("patientid", id);
					bundle.putInt("index", 242);
					UIUtils.startActivity(getActivity(), WebViewActivity.class,bundle);
				}
			});
			return convertView;
		}
	}

	/**
	 * Stored as the row view's tag, so a recycled row skips the findViewById calls.
	 */
	public class PatientHolder {
		MyCircleImageView icon;
		TextView name, nick_name, disease;
		ImageView star;
	}

	/**
	 * Lists doctors in master mode. It has no click handling of its own; taps go to the item click
	 * listener set in init.
	 */
	private class DoctorAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<DoctorInfo> mList;
		private Context mContext;
		private CustomListView mListView;
		/**
		 * Set to 1 for the plain list and 0 for search results. Both build the same label,
		 * nickname then 的患者 and the count; for example, nickname A with patient_num 3 gives
		 * A的患者(3人).
		 */
		private int mIs_find;

		public DoctorAdapter(Context context, ArrayList<DoctorInfo> list,
				CustomListView listView, int is_find) {
			this.mInflater = LayoutInflater.from(context);
			this.mContext = context;
			this.mListView = listView;
			mList = list;
			mIs_find = is_find;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			long time=System.currentTimeMillis();
			DoctorHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_doctor_next, null);
				holder = new DoctorHolder();
				holder.icon = (MyCircleImageView) convertView
						.findViewById(R.id.img_item_doctor);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_item_doctor_name);
				holder.star=(ImageView) convertView.findViewById(R.id.img_star);
				convertView.setTag(holder);
			} else {
				holder = (DoctorHolder) convertView.getTag();
			}
			holder.icon.setTag(mList.get(position).getIcon()+"/"+time);
			if (mIs_find==0) {
				holder.name.setText(mList.get(position).getNickname() + "的患者"
						+ "(" + mList.get(position).getPatient_num() + "人)");
			} else {
				holder.name.setText(mList.get(position).getNickname() + "的患者"
						+ "(" + mList.get(position).getPatient_num() + "人)");
			}
			ImageView imageView = holder.icon;
			DoctorApp.caller.loadBitmaps(imageView, mList.get(position)
					.getIcon(), mListView,
					mList.get(position).getIcon()+"/"+time, "0", "1", "0");
			return convertView;
		}
	}

	public class DoctorHolder {
		MyCircleImageView icon;
		TextView name;
		ImageView star;
	}
	/**
	 * Parses one page of patients and appends each row to a list chosen by is_attention: 0 goes to
	 * unattentioned, 1 to attentioned, -1 to nomoney. Any other value is parsed and then dropped.
	 * A first page (the first load or a refresh) replaces what is cached and gets a new adapter.
	 */
	JsonHttpResponseHandler mGetPatientListHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(org.json.JSONObject response) {
			super.onSuccess(response);
			L.jsonT("patient_list", response.toString());
			try {
				JSONArray list = response.getJSONArray("list");
				// A first page, from init or a refresh, discards the three lists and the adapter.
				// The no-adapter branch below then builds a new adapter for the current tab when
				// that tab has rows.
				if (page == 1) {
					attentioned_patient.clear();
					unattentioned_patient.clear();
					nomoney_patient.clear();
					patientAdapter = null;
				}
				if (list.length() > 0) {
					L.jsonT("list", list.toString());
					// 隐藏loading
					ll_loading.setVisibility(View.GONE);
					img_nocontent.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// page advances only when rows came back, so an empty reply asks for the same
					// page next time. For example, page 1 with 10 rows sets page to 2 and turns
					// load-more on; a later page of 4 rows sets page to 3 and turns it off.
					page = page + 1;
					if (list.length() < 10) {
						listView.setCanLoadMore(false);
					} else {
						listView.setCanLoadMore(true);
					}
				} else {
					// An empty first page means there are no patients; an empty later page keeps
					// the rows already shown.
					ll_loading.setVisibility(View.GONE);
					if (page == 1) {
						img_nocontent.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						img_nocontent.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					listView.setCanLoadMore(false);
				}
				for (int i = 0; i < list.length(); i++) {
					JSONObject jsonObject = list.getJSONObject(i);
					UserIMInfo patient = new UserIMInfo();
					// Each row needs every key read below. A missing key throws JSONException,
					// which skips the rest of the reply, including the indicator completion at the
					// end.
					int is_attentioned = jsonObject.getInt("is_attention");
					L.et("is_attentioned", is_attentioned + "");
					patient.setIcon(jsonObject.getString("icon"));
					patient.setRealname(jsonObject.getString("realname"));
					patient.setDoctorName(jsonObject.getString("docname"));
					patient.setBalance(jsonObject.getString("balance"));
					patient.setModelid(jsonObject.getInt("modelid") + "");
					patient.setRemark(jsonObject.getString("remark"));
					patient.setDoctorid(jsonObject.getInt("doctorid") + "");
					patient.setAlias(jsonObject.getString("alias"));
					patient.setNickname(jsonObject.getString("nickname"));
					patient.setUserid(jsonObject.getInt("userid") + "");
					patient.setType(jsonObject.getInt("type") + "");
					patient.setIs_attention(jsonObject.getInt("is_attention")
							+ "");
					patient.setDiesease(jsonObject.getString("disease"));
					if(is_attentioned == 0 ){
						L.et("is_attentioned", is_attentioned + "====index=="+i);
						unattentioned_patient.add(patient);
					}else if(is_attentioned == 1){
						L.et("is_attentioned", is_attentioned + "=====index=="+i);
						attentioned_patient.add(patient);
					}else if(is_attentioned == -1){
						L.et("is_attentioned", is_attentioned + "====index=="+i);
						nomoney_patient.add(patient);
					}
				}
				// With an adapter kept from an earlier page and more than 10 cached rows, the
				// adapter is redrawn in place, since it already holds one of these lists. At 10 or
				// fewer, a new adapter is built for the current tab.
				if (patientAdapter != null) {
					//判断内容是否大于typelist长度
					if (attentioned_patient.size()
							+ unattentioned_patient.size()
							+ nomoney_patient.size() > 10) {
						img_nocontent.setVisibility(View.GONE);
						ll_loading.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						patientAdapter.notifyDataSetChanged();
					} else {
						if(flag == 0 && attentioned_patient.size() == 0){
							ll_loading.setVisibility(View.GONE);
							img_nocontent.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}else if(flag ==0 && attentioned_patient.size()>0){
							ll_loading.setVisibility(View.GONE);
							img_nocontent.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							patientAdapter = new PatientAdapter(DoctorApp.context, FLAG_ATTENTIONED, attentioned_patient, listView);
							listView.setAdapter(patientAdapter);
						}else if(flag == 1 && unattentioned_patient.size()>0){
							ll_loading.setVisibility(View.GONE);
							img_nocontent.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							patientAdapter = new PatientAdapter(DoctorApp.context, FLAG_UNATTENTIONED, unattentioned_patient, listView);
							listView.setAdapter(patientAdapter);
						}else if(flag == 2 && nomoney_patient.size()>0){
							ll_loading.setVisibility(View.GONE);
							img_nocontent.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							patientAdapter = new PatientAdapter(DoctorApp.context, FLAG_NOMONEY, nomoney_patient, listView);
							listView.setAdapter(patientAdapter);
						}else{
							ll_loading.setVisibility(View.GONE);
							img_nocontent.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
					}
				} else {
					// With no adapter yet, one is built over the current tab's list, or the
					// empty-state image is shown if that tab has no rows. For example, flag 0 with
					// 6 attentioned rows builds a FLAG_ATTENTIONED adapter over them.
					if (flag == 0 && attentioned_patient.size() == 0) {
						ll_loading.setVisibility(View.GONE);
						img_nocontent.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						if (flag == 0 && attentioned_patient.size() > 0) {
							ll_loading.setVisibility(View.GONE);
							img_nocontent.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							patientAdapter = new PatientAdapter(
									DoctorApp.context, FLAG_ATTENTIONED,
									attentioned_patient, listView);
							listView.setAdapter(patientAdapter);
						} else if (flag == 1
								&& unattentioned_patient.size() > 0) {
							ll_loading.setVisibility(View.GONE);
							img_nocontent.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							patientAdapter = new PatientAdapter(
									DoctorApp.context, FLAG_UNATTENTIONED,
									unattentioned_patient, listView);
							listView.setAdapter(patientAdapter);
						} else if (flag == 2 && nomoney_patient.size() > 0) {
							ll_loading.setVisibility(View.GONE);
							img_nocontent.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							patientAdapter = new PatientAdapter(
									DoctorApp.context, FLAG_NOMONEY,
									nomoney_patient, listView);
							listView.setAdapter(patientAdapter);
						} else {
							ll_loading.setVisibility(View.GONE);
							img_nocontent.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
					}
				}
				L.et("len", attentioned_patient.size() + "===="
						+ unattentioned_patient.size() + "===="
						+ nomoney_patient.size() + "");
				// Both indicators are finished after any complete parse, whether the request came
				// from init, refresh or load-more.
				listView.onLoadMoreComplete();
				listView.onRefreshComplete();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// On failure, load-more is turned off and both indicators are finished. The loading view
		// and the cached lists are left as they were.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			if (!isAdded()) return;
			Toast.makeText(getActivity(), "加载数据出错，请稍后再试!", Toast.LENGTH_SHORT)
					.show();
			listView.setCanLoadMore(false);
			listView.onLoadMoreComplete();
			listView.onRefreshComplete();
		}
		@Override
		public void onFailure(Throwable e, JSONArray errorResponse) {
			super.onFailure(e, errorResponse);
			if (!isAdded()) return;
			Toast.makeText(getActivity(), "加载数据出错，请稍后再试!", Toast.LENGTH_SHORT)
					.show();
			listView.setCanLoadMore(false);
			listView.onLoadMoreComplete();
			listView.onRefreshComplete();
		}
	};

	/**
	 * Appends the doctors of a code 200 reply to doctorInfos and shows them through a new adapter
	 * built with is_find 1. A reply with another code parses nothing, but any doctors already
	 * cached are still shown.
	 */
	JsonHttpResponseHandler mGetDoctorHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			L.json(response.toString());
			try {
				if (response.getInt("code") == 200) {
					JSONArray jsonArray = response.getJSONArray("list");
					// An empty list shows the empty-state image and returns before the adapter and
					// refresh-completion steps below.
					if (jsonArray.length() == 0) {
						ll_loading.setVisibility(View.GONE);
						img_nocontent.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						return;
					} else {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							DoctorInfo doctorInfo = new DoctorInfo();
							doctorInfo.setIcon(jsonObject.getString("icon"));
							doctorInfo.setNickname(jsonObject
									.getString("nickname"));
							doctorInfo.setUserid(jsonObject.getInt("userid")
									+ "");
							doctorInfo.setPatient_num(jsonObject
									.getString("patient_num"));
							// type is optional in the reply and defaults to 1.
							if (jsonObject.has("type")) {
								doctorInfo.setType(jsonObject
										.getString("type"));
							} else {
								doctorInfo.setType("1");
							}
							doctorInfos.add(doctorInfo);
						}
					}
				}

				if (doctorInfos.size() > 0) {
					// 显示listview结果，隐藏loading
					listView.setVisibility(View.VISIBLE);
					img_nocontent.setVisibility(View.GONE);
					ll_loading.setVisibility(View.GONE);
					if (doctorAdapter != null) {
						doctorAdapter = null;
					}
					// Each time, a new adapter over the same doctorInfos list replaces the old
					// one, with is_find 1 marking the plain list.
					doctorAdapter = new DoctorAdapter(DoctorApp.context,
							doctorInfos, listView, 1);
					doctorAdapter.notifyDataSetChanged();
					listView.setAdapter(doctorAdapter);
					// The refresh indicator is finished only when at least one doctor is shown.
					listView.onRefreshComplete();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			if (!isAdded()) return;
			// INVISIBLE keeps the space of the loading view and the list while the empty-state
			// image and the failure text show.
			ll_loading.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.INVISIBLE);
			img_nocontent.setVisibility(View.VISIBLE);
			Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			if (!isAdded()) return;
			ll_loading.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.INVISIBLE);
			img_nocontent.setVisibility(View.VISIBLE);
			Toast.makeText(getActivity(), "出故障了,请稍后再试", Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Parses master-mode search results: each element is a doctor with a nested list of that
	 * doctor's matching patients.
	 */
	JsonHttpResponseHandler mFindPatientHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				JSONArray jsonArray = response.getJSONArray("list");
				// No match shows the empty-state image and keeps the previous doctor_patient.
				if (jsonArray.length() == 0) {
					ll_loading.setVisibility(View.GONE);
					img_nocontent.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					// A new list is made per non-empty reply, so the item click never reads rows
					// from an older search.
					doctor_patient = new ArrayList<DoctorInfo>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						DoctorInfo doctorInfo_find = new DoctorInfo();
						String userid	= jsonObject.getString("userid");
						String nickname = jsonObject.getString("nickname");
						String icon = jsonObject.getString("icon");

						doctorInfo_find.setUserid(userid);
						doctorInfo_find.setNickname(nickname);
						doctorInfo_find.setIcon(icon);

						// The count shown is the length of the nested list, and its JSON text is
						// stored whole for the item click. For example, a doctor with 2 nested
						// patients gets patient_num 2.
						JSONArray jsonArray_Patient = jsonObject.getJSONArray("list");
						doctorInfo_find.setPatient_num(jsonArray_Patient.length()+"");
						doctorInfo_find.setPatient_info(jsonArray_Patient.toString());
						doctor_patient.add(doctorInfo_find);
					}
					if (doctorInfos.size() > 0) {
						// 显示listview结果，隐藏loading
						listView.setVisibility(View.VISIBLE);
						img_nocontent.setVisibility(View.GONE);
						ll_loading.setVisibility(View.GONE);
						if (doctorAdapter != null) {
							doctorAdapter = null;
						}
						doctorAdapter = new DoctorAdapter(DoctorApp.context,
								doctor_patient, listView, 0);
						listView.setAdapter(doctorAdapter);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				L.et("exception", e.toString());
			}
		}
		// Finishes the indicators and hides loading. The empty-state image appears only when no
		// earlier search result exists.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			super.onFailure(e, errorResponse);
			if (!isAdded()) return;
			ll_loading.setVisibility(View.INVISIBLE);
			listView.setCanLoadMore(false);
			listView.onLoadMoreComplete();
			listView.onRefreshComplete();
			if ((doctor_patient == null) || doctor_patient.size() == 0) {
				img_nocontent.setVisibility(View.VISIBLE);
			}
			Toast.makeText(getActivity(), "出故障了,请稍后再试",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			if (!isAdded()) return;
			ll_loading.setVisibility(View.INVISIBLE);
			listView.setCanLoadMore(false);
			listView.onLoadMoreComplete();
			listView.onRefreshComplete();
			if ((doctor_patient == null) || doctor_patient.size() == 0) {
				img_nocontent.setVisibility(View.VISIBLE);
			}
			Toast.makeText(getActivity(), "出故障了,请稍后再试",
					Toast.LENGTH_SHORT).show();
		}
	};

}
