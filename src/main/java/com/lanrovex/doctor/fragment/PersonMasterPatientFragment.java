/*
 * Shows the master role's patient list from its own layout, with the title text chosen by the
 * stored "modelid" value. Only the master branch wires up the search-type label, the search view
 * and the list. The list uses DoctorAdapter with 50 rows of the same fixed text, and row taps and
 * pull-to-refresh only write log lines. The search-type label opens a dropdown popup whose options
 * call back into onClick and set the label text.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.Util.Constants;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.view.MyCircleImageView;
import com.gartenix.lib.ui.view.CustomListView;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

public class PersonMasterPatientFragment extends Fragment implements
		View.OnClickListener {
	private View mBaseView;
	private SearchView searchView;
	private TextView tv_search_type, tv_disease, tv_name;
	private ImageView img_back;
	private TextView tv_title;
	private PopupWindow window = null;
	private CustomListView listView;
	private String[] type_array = null;
	private String type = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBaseView = inflater.inflate(R.layout.fragment_personal_master_patientlist, null);
		init();
		return mBaseView;
	}

	/**
	 * Must run after mBaseView is inflated. The back image listener is registered in both roles.
	 * The search label and the list are found only when the stored value equals the master model;
	 * with no stored value, the doctor check matches first and only the title is set.
	 */
	private void init() {

		img_back = (ImageView) mBaseView.findViewById(R.id.img_btback);
		img_back.setOnClickListener(this);
		tv_title = (TextView) mBaseView.findViewById(R.id.text_title);
		if (ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR) == Constants.USER_MODEL.DOCTOR) {
			tv_title.setText("患者列表");
		} else if (ValueStorage.getInt("modelid", Constants.USER_MODEL.MASTER) == Constants.USER_MODEL.MASTER) {
			tv_title.setText("患者");
			tv_search_type = (TextView) mBaseView
					.findViewById(R.id.tv_search_type);
			tv_search_type.setOnClickListener(this);
			searchView = (SearchView) mBaseView.findViewById(R.id.sv);
			searchView.setOnClickListener(this);
			listView = (CustomListView) mBaseView
					.findViewById(R.id.lv_doctors_patient_list);
			listView.setCanLoadMore(true);
			listView.setCanRefresh(true);
			// Every row shows the same fixed name text (see DoctorAdapter below).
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
				}
			});
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_search_type:
			popChooseWindow();
			break;
		case R.id.pop_disease_type:
			setDisease();
			break;
		case R.id.pop_name:
			setName();
			break;
		case R.id.img_btback:
			finishFragment();
			break;
		}
	}

	private void finishFragment() {
		getActivity();
	}

	/**
	 * Copies the name option's text onto the search-type label and closes the popup. It relies on
	 * tv_name having been assigned by an earlier popChooseWindow call.
	 */
	private void setName() {
		tv_search_type.setText(tv_name.getText().toString());
		if (window != null) {
			window.dismiss();
		}
	}

	private void setDisease() {
		tv_search_type.setText(tv_disease.getText().toString());
		if (window != null) {
			window.dismiss();
		}
	}

	/**
	 * Each call builds and shows a fresh popup below the search-type label and replaces window, so
	 * only the latest popup can be dismissed by setName or setDisease. Focusable plus
	 * outside-touchable lets a tap elsewhere close it.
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

	private void click_search_ll() {
		searchView.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds a row's child views in the row tag so recycled rows skip findViewById.
	 */
	public class DoctorHolder {
		TextView name;
		MyCircleImageView icon;
		ImageView star;

	}

	/**
	 * Fixed-size adapter: getCount returns 50, and getItem and getItemId return the position
	 * itself; only the name text is filled in.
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
			// A null convertView means a new row is inflated and tagged with a holder; otherwise
			// the tagged holder is reused.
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
			holder.name.setText("李四（小四）");
			return convertView;
		}
	}

}
