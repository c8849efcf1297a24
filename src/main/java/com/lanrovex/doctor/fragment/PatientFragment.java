/*
 * Shows a patient list screen whose layout and wiring depend on the stored "modelid" value, read
 * through ValueStorage with the doctor model as fallback. In the doctor role, three tab buttons
 * recolor themselves and swap in a fresh PatientAdapter carrying a tab flag, and that flag decides
 * how each row's star icon is drawn. In the master role, the list uses DoctorAdapter and tapping a
 * row opens PersonMasterPatientActivity. Both roles share a search-type label that opens a
 * dropdown popup. The popup's two options call back into onClick, which copies the chosen option's
 * text onto that label.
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
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.Util.Constants;
import com.Util.UIUtils;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.PersonMasterPatientActivity;
import com.lanrovex.doctor.view.MyCircleImageView;
import com.model.UserIMInfo;
import com.gartenix.lib.ui.view.CustomListView;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.util.ArrayList;

public class PatientFragment extends Fragment implements View.OnClickListener {
	private View mBaseView;
	private SearchView searchView;
	private TextView tv_search_type, tv_disease, tv_name;
	private ImageView img_back;
	private TextView tv_title;
	/**
	 * Holds the popup most recently built by popChooseWindow so that setName and setDisease can
	 * dismiss it; it stays null until the first popup is shown.
	 */
	private PopupWindow window = null;

	private Button btn_attentioned, btn_unattentioned, btn_nomoney;
	private PatientAdapter patientAdapter;
	private CustomListView listView;
	private ArrayList<UserIMInfo> attentioned_patient = null;
	private ArrayList<UserIMInfo> unattentioned_patient = null;
	private ArrayList<UserIMInfo> nomoney_patient = null;

	/**
	 * Tab flags passed to PatientAdapter; getView compares the adapter's stored flag against these
	 * values to pick the star drawable or hide the star.
	 */
	private int FLAG_ATTENTIONED = 0;
	private int FLAG_UNATTENTIONED = 1;
	private int FLAG_NOMONEY = 2;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If no "modelid" is stored, the fallback makes this check true and the doctor layout is
		// inflated; any other stored value inflates the master layout.
		if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.DOCTOR) {
			mBaseView = inflater.inflate(R.layout.fragment_patient, null);
		} else {
			mBaseView = inflater.inflate(R.layout.fragment_personal_master,
					null);
		}
		init();
		return mBaseView;
	}

	/**
	 * Looks up views inside mBaseView, so it must run after inflation in onCreateView. The doctor
	 * branch and the master branch find different sets of views. If the stored value is neither
	 * model, only the back image and the title are touched, and the list never gets an adapter.
	 */
	private void init() {
		img_back = (ImageView) mBaseView.findViewById(R.id.img_btback);
		img_back.setVisibility(View.GONE);
		tv_title = (TextView) mBaseView.findViewById(R.id.text_title);
		if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.DOCTOR) {
			tv_title.setText("患者列表");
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
			searchView.setOnClickListener(this);
			listView = (CustomListView) mBaseView
					.findViewById(R.id.lv_doctors_patient);
			listView.setCanLoadMore(true);
			listView.setCanRefresh(true);
			// The attentioned flag is the starting tab, so rows first appear with the attentioned
			// star drawable.
			patientAdapter = new PatientAdapter(getActivity(),
					FLAG_ATTENTIONED);
			listView.setAdapter(patientAdapter);
			listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// Pull-to-refresh only writes a log line; nothing is reloaded.
					L.e("list_onrefresh");
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					L.et("item_click", "click position is ===="
							+ position);
				}
			});
		} else if (ValueStorage.getInt("modelid", Constants.USER_MODEL.MASTER) == Constants.USER_MODEL.MASTER) {
			tv_title.setText("患者");
			tv_search_type = (TextView) mBaseView
					.findViewById(R.id.tv_search_type);
			tv_search_type.setOnClickListener(this);
			searchView = (SearchView) mBaseView.findViewById(R.id.sv);
			searchView.setOnClickListener(this);
			listView = (CustomListView) mBaseView
					.findViewById(R.id.lv_doctors_patient);
			listView.setCanLoadMore(true);
			listView.setCanRefresh(true);
			listView.setAdapter(new DoctorAdapter(getActivity()));
			listView.setOnRefreshListener(new CustomListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					L.e("list_onrefresh");
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					L.et("item_click", "click position is ===="
							+ position);
					// Every row in master mode opens the same activity; the tapped position is
					// logged and not passed on.
					UIUtils.startActivity(getActivity(),
							PersonMasterPatientActivity.class);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab case first recolors the buttons, then installs a new adapter, so getView
		// redraws every row under the new flag.
		case R.id.btn_patient_attentioned:
			click_attentioned();
			if (patientAdapter != null) {
				patientAdapter = null;
			}
			patientAdapter = new PatientAdapter(getActivity(),
					FLAG_ATTENTIONED);
			listView.setAdapter(patientAdapter);
			System.gc();
			break;
		case R.id.btn_patient_unattentioned:
			click_unattentioned();
			if (patientAdapter != null) {
				patientAdapter = null;
			}
			patientAdapter = new PatientAdapter(getActivity(),
					FLAG_UNATTENTIONED);
			listView.setAdapter(patientAdapter);
			System.gc();
			break;
		case R.id.btn_patient_nomoney:
			click_nomoney();
			if (patientAdapter != null) {
				patientAdapter = null;
			}
			patientAdapter = new PatientAdapter(getActivity(), FLAG_NOMONEY);
			listView.setAdapter(patientAdapter);
			System.gc();
			break;
		case R.id.tv_search_type:
			popChooseWindow();
			break;
		case R.id.pop_disease_type:
			setDisease();
			break;
		case R.id.pop_name:
			setName();
			break;
		}
	}

	/**
	 * The three click_ helpers follow one pattern. The chosen button gets a border_three_choose
	 * background with white text, and the other two get a white background with
	 * border_three_choose text, so exactly one tab looks selected.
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
		btn_unattentioned.setTextColor(getResources().getColor(R.color.white));

		btn_nomoney.setBackgroundColor(getResources().getColor(R.color.white));
		btn_nomoney.setTextColor(getResources().getColor(
				R.color.border_three_choose));

	}

	private void click_attentioned() {
		btn_attentioned.setBackgroundColor(getResources().getColor(
				R.color.border_three_choose));
		btn_attentioned.setTextColor(getResources().getColor(R.color.white));

		btn_unattentioned.setBackgroundColor(getResources().getColor(
				R.color.white));
		btn_unattentioned.setTextColor(getResources().getColor(
				R.color.border_three_choose));

		btn_nomoney.setBackgroundColor(getResources().getColor(R.color.white));
		btn_nomoney.setTextColor(getResources().getColor(
				R.color.border_three_choose));

	}

	/**
	 * Copies the popup's name option text onto the search-type label and closes the popup. tv_name
	 * is assigned only in popChooseWindow, so this depends on the popup having been shown first.
	 */
	private void setName() {
		tv_search_type.setText(tv_name.getText().toString());
		if (window != null) {
			window.dismiss();
		}
	}

	/**
	 * Works like setName, but with the disease option's text; tv_disease is likewise assigned only
	 * by popChooseWindow.
	 */
	private void setDisease() {
		tv_search_type.setText(tv_disease.getText().toString());
		if (window != null) {
			window.dismiss();
		}
	}

	/**
	 * Builds a new popup on every call and overwrites window, so setName and setDisease can
	 * dismiss only the latest one. Making it focusable and outside-touchable lets a tap elsewhere
	 * close it. The popup is anchored below the search-type label, and its option views are then
	 * looked up and wired to this fragment's onClick.
	 */
	private void popChooseWindow() {
		LinearLayout pop_view = (LinearLayout) View.inflate(getActivity(),
				R.layout.pop_choose, null);
		window = new PopupWindow(pop_view,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		/**
		 * 如果不加下面这句话 则点击空白处无法挥手pop window
		 */
		window.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		window.showAsDropDown(tv_search_type);
		// 右边的pop里面的点击事件
		tv_disease = (TextView) pop_view.findViewById(R.id.pop_disease_type);
		tv_disease.setOnClickListener(this);
		tv_name = (TextView) pop_view.findViewById(R.id.pop_name);
		tv_name.setOnClickListener(this);
	}

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public class PatientHolder {
		TextView name, nick_name, disease;
		MyCircleImageView icon;
		ImageView star;
	}

	/**
	 * Backs the doctor-mode list with rows of identical fixed text. The only thing that differs
	 * between adapters is mflag, which is set once at construction; this is why a tab switch
	 * builds a new adapter rather than changing this one.
	 */
	private class PatientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private int mflag;

		public PatientAdapter(Context context, int flag) {
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
			mflag = flag;
		}

		@Override
		public int getCount() {
			// The row count is fixed at 50 whatever the data; getItem and getItemId both just
			// return the position.
			return 50;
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
			PatientHolder holder;
			// A null convertView means a brand-new row, so the layout is inflated and a holder is
			// built; otherwise the holder stored in the tag is reused.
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
				holder.star = (ImageView) convertView
						.findViewById(R.id.img_star);
				convertView.setTag(holder);
			} else {
				holder = (PatientHolder) convertView.getTag();
			}
			// 内容来咯
			holder.name.setText("油菜花");
			holder.nick_name.setText("(薄荷草)");
			holder.disease.setText("相思病");
			// Flag 0 sets the attentioned star and flag 1 the unattentioned star. Flag 2 hides the
			// star with GONE, so after the third tab is tapped, no row's star takes up any space.
			if (mflag == FLAG_ATTENTIONED) {
				holder.star.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.star_attentioned));
			} else if (mflag == FLAG_UNATTENTIONED) {
				holder.star.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.star_noattention));
			} else if (mflag == FLAG_NOMONEY) {
				// 第三个界面
				holder.star.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	public class DoctorHolder {
		TextView name;
		MyCircleImageView icon;
		ImageView star;

	}

	/**
	 * Master-mode adapter with 50 rows. Only the name text is set; the icon and star are looked up
	 * but left as inflated.
	 */
	private class DoctorAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public DoctorAdapter(Context context) {
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return 50;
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

			DoctorHolder holder;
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
			// 内容来咯
			holder.name.setText("张三的患者（10人）");
			return convertView;
		}
	}

}
