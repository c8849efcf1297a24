/*
 * Shows the doctor's single bank card and lets them add it or delete it. On create it logs a page
 * visit, fills the bank spinner from a string array, locks the inputs and the button, then asks
 * the server for the card list. mGetHandler then either shows the first card with the button set
 * to "删除", or unlocks the fields with the button set to "添加". The button's text alone decides what
 * a tap does: "添加" validates and posts a new card, and "删除" confirms and then deletes by cardId.
 * The add and delete handlers switch the screen back and forth between these two states.
 */
package com.lanrovex.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Dialog.ConfirmDialog;
import com.Util.Constants;
import com.Util.IDCard;
import com.Util.ReCordUserAction;
import com.Util.ReadPhoneInfo;
import com.Util.UIUtils;
import com.androidquery.AQuery;
import com.lanrovex.doctor.R;
import com.network.EyishengAPI;
import com.network.RecordHandler;
import com.umeng.analytics.MobclickAgent;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加银行卡
 */
public class CreditCardActivity extends Activity {
	/**
	 * Bank names and their spinner positions come from R.array.cardName, loaded in init; mItems index
	 * i is spinner position i.
	 */
	private Context context = this;
	private AQuery aq;
	private EditText mCardNumView;// 银行卡号
	private EditText mUserNumView;// 身份证号
	private TextView mNameView;
	public Spinner mCardSpinner;
	private Button mEditButton;
	private String[] mItems;
	/**
	 * Bank name sent when adding a card; it is set only by the spinner's selection listener, so it
	 * follows whatever the spinner currently shows.
	 */
	private String mCardName;
	/**
	 * Bank name of the card loaded from the server, used to look up the spinner position in map.
	 */
	private String bankName;
	private HashMap<String, Integer> map;// 银行名称到下拉位置
	/**
	 * Stays -1 until a card is loaded or added; mGetHandler and mAddHandler replace it with the
	 * server's "id", and delete sends it as a string.
	 */
	private int cardId = -1;// 银行卡记录ID
	private String mDoctorId;// 医生ID
	private String mDoctorName;// 医生姓名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card);
		// Logs the bank-card page visit; the reply goes to RecordHandler and does not affect this
		// screen.
		EyishengAPI.record(ReadPhoneInfo.getInfo(),
				ReadPhoneInfo.getDeviceInfo(context),
				ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR), 2,
				ValueStorage.getString("user_name"), 2, 1, ReCordUserAction.SITE.SITE_SETTING,
				ReCordUserAction.ACTION_SITE_SETTING.SETTING_MYBANKCARD_PAGE, ReadPhoneInfo.getTimeStemp(), new RecordHandler(
						context));
		init();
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

	/**
	 * Reads the doctor's id and name from ValueStorage, builds the spinner and the button
	 * listener, and starts the card-list request; the inputs stay disabled until mGetHandler
	 * answers.
	 */
	public void init() {
		mDoctorId = ValueStorage.getString("user_id", "");
		mDoctorName = ValueStorage.getString("user_name", "");
		aq = new AQuery(this);
		aq.id(R.id.text_title).text("添加银行卡");
		aq.id(R.id.img_btback).clicked(this, "onMyBackButtonClick");
		map = new HashMap<String, Integer>();
		mCardSpinner = (Spinner) findViewById(R.id.spinner_card);
		mCardNumView = (EditText) findViewById(R.id.card_num);
		mUserNumView = (EditText) findViewById(R.id.user_num);
		mEditButton = (Button) findViewById(R.id.btn_add);
		String name = ValueStorage.getString("nick_name", "");
		mNameView = (TextView) findViewById(R.id.card_name);
		mNameView.setText(name);
		// The index of each name in this array is its spinner position, so map turns a bank name
		// from the server back into a selection. If a name appears twice, the later index wins.
		mItems = getResources().getStringArray(R.array.cardName);
		for (int i = 0; i < mItems.length; i++) {
			map.put(mItems[i], i);
		}
		MyAdapter adapter = new MyAdapter(this);
		mCardSpinner.setAdapter(adapter);
		mEditButton.setOnClickListener(new onEditButtonClick());
		// Locks the fields and disables the button so nothing can be added or deleted before the
		// server says whether a card exists.
		setViewClickable(false);
		mEditButton.setEnabled(false);
		mCardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// The adapter draws mItems in the same order, so the position maps
						// straight to the bank name.
						mCardName = mItems[position];
					}

					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		// mGetHandler decides the initial state of the screen from this reply.
		EyishengAPI.getBankCardList(mDoctorId, mDoctorName, mGetHandler);
	}

	/**
	 * 设置View是否可被点击
	 * 
	 * @param isClickable
	 */
	public void setViewClickable(boolean isClickable) {
		// Only the spinner's clickability is toggled; the two text fields are enabled or disabled
		// instead, so their text stays readable while locked.
		mCardSpinner.setClickable(isClickable);
		mCardNumView.setEnabled(isClickable);
		mUserNumView.setEnabled(isClickable);
	}

	/**
	 * 退出页面
	 * 
	 * @param v
	 */
	public void onMyBackButtonClick(View v) {
		UIUtils.closeActivity(this);
	}

	/**
	 * Spinner adapter over mItems; each row shows one bank name, and the row views are recycled
	 * through ViewHolder tags.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mItems.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a row only when there is no recycled view; otherwise it reuses the holder
		 * stored in the tag and just sets the text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.disease_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.ItemTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(mItems[position]);
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView title;
	}

	/**
	 * 添加或删除银行卡
	 */
	class onEditButtonClick implements View.OnClickListener {

		/**
		 * Compares the button's current label: "添加" runs the add path, "删除" opens the delete
		 * confirmation, and any other label does nothing.
		 */
		public void onClick(View arg0) {
			if (mEditButton.getText().equals("添加")) {
				String cardNum = mCardNumView.getEditableText().toString()
						.trim();
				String userNum = mUserNumView.getEditableText().toString()
						.trim();
				// If validateCard throws, flag stays false and the ID-failure toast is shown, just
				// as for an invalid number.
				boolean flag = false;
				try {
					flag = IDCard.validateCard(userNum);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// An empty card number is reported first, so the ID check result is used only when
				// a card number was entered.
				if (cardNum.equals("")) {
					Toast.makeText(CreditCardActivity.this, "请填写银行卡号",
							Toast.LENGTH_SHORT).show();
				} else if (flag) {// 判断身份证号是否真实
					EyishengAPI.addBankCard(mDoctorId, mDoctorName, mCardName,
							cardNum, userNum, mAddHandler);
					EyishengAPI.record(ReadPhoneInfo.getInfo(),
							ReadPhoneInfo.getDeviceInfo(context),
							ValueStorage.getInt("modelid",
									12), 2, ValueStorage
									.getString("real_name"), 2, 1,
							ReCordUserAction.SITE.SITE_SETTING, ReCordUserAction.ACTION_SITE_SETTING.SETTING_ADD_MYBANKCARD, ReadPhoneInfo.getTimeStemp(),
							new RecordHandler(context));
				} else {
					Toast.makeText(CreditCardActivity.this, "身份证校验失败，请检查后重试！",
							Toast.LENGTH_SHORT).show();
				}
			} else if (mEditButton.getText().equals("删除")) {
				showDeleteCarAlert();
			}
		}

	}

	/**
	 * 显示确认是否删除提示框
	 */
	private void showDeleteCarAlert() {
		ConfirmDialog cd = new ConfirmDialog(this, Gravity.NO_GRAVITY, this
				.getResources().getString(R.string.car_delete_warning),
				onDialogClickListen);
		cd.setCanceledOnTouchOutside(false);
		cd.show();
	}

	/**
	 * 确认删除银行卡
	 */
	ConfirmDialog.OnCustomDialogListener onDialogClickListen = new ConfirmDialog.OnCustomDialogListener() {
		// Deletes by the cardId saved from the last fetch or add, then logs the delete action; the
		// result is handled by mDeleteHandler.
		public void setPositiveButton() {
			EyishengAPI.deleteBankCard(String.valueOf(cardId), mDeleteHandler);
			EyishengAPI.record(ReadPhoneInfo.getInfo(),
					ReadPhoneInfo.getDeviceInfo(context),
					ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR), 2,
					ValueStorage.getString("real_name"), 2, 1, ReCordUserAction.SITE.SITE_SETTING,
					ReCordUserAction.ACTION_SITE_SETTING.SETTING_DELETE_BANKCARD, ReadPhoneInfo.getTimeStemp(), new RecordHandler(
							context));
		}

		@Override
		public void setNegativeButton() {

		}

	};

	/**
	 * 添加银行卡回调接口
	 */
	JsonHttpResponseHandler mAddHandler = new JsonHttpResponseHandler() {
		// On code "0" it locks the fields, switches the button to "删除" and shows the card the
		// server returned. Any other code toasts the "data" string as the message.
		public void onSuccess(JSONObject result) {
			super.onSuccess(result);
			try {
				if (result.getString("code").equals("0")) {
					Toast.makeText(CreditCardActivity.this, "添加银行卡成功！",
							Toast.LENGTH_SHORT).show();
					setViewClickable(false);
					mEditButton.setEnabled(true);
					mEditButton.setText("删除");
					mCardNumView.setText(result.getJSONObject("data")
							.getString("bankCard"));
					if (result.getJSONObject("data").has("idCard")) {
						mUserNumView.setText(result.getJSONObject("data")
								.getString("idCard"));
					}
					// Selects the spinner row for the returned bank name through map, which holds
					// the positions built in init.
					mCardSpinner.setSelection(map.get(result
							.getJSONObject("data").getString("bankName")));
					// This id is what a later delete will send.
					cardId = result.getJSONObject("data").getInt("id");
				} else {
					Toast.makeText(CreditCardActivity.this,
							result.getString("data"), Toast.LENGTH_SHORT)
							.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(CreditCardActivity.this, "添加银行卡失败！",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(CreditCardActivity.this, "添加银行卡失败！",
					Toast.LENGTH_SHORT).show();
		}

	};
	/**
	 * 删除银行卡回调接口
	 */
	JsonHttpResponseHandler mDeleteHandler = new JsonHttpResponseHandler() {
		// On code "0" it returns the screen to the empty add state, with the spinner back at
		// position 0. Other codes leave the screen unchanged.
		public void onSuccess(JSONObject result) {
			super.onSuccess(result);
			try {
				if (result.getString("code").equals("0")) {
					Toast.makeText(CreditCardActivity.this, "删除银行卡成功！",
							Toast.LENGTH_SHORT).show();
					setViewClickable(true);
					mEditButton.setEnabled(true);
					mEditButton.setText("添加");
					mCardNumView.setText("");
					mUserNumView.setText("");
					mCardSpinner.setSelection(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(CreditCardActivity.this, "删除银行卡失败！",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(CreditCardActivity.this, "删除银行卡失败！",
					Toast.LENGTH_SHORT).show();
		}

	};
	/**
	 * 获取银行卡相关信息
	 */
	JsonHttpResponseHandler mGetHandler = new JsonHttpResponseHandler() {
		// Expects "data" to be an array of cards. Only the first entry is shown, for example with
		// two cards only data[0] is used. An empty array unlocks the fields for adding.
		public void onSuccess(JSONObject result) {
			super.onSuccess(result);
			try {
				L.et("bankCard", result.toString());
				JSONArray data = result.getJSONArray("data");
				if (data.length() > 0) {
					setViewClickable(false);
					JSONObject obj = data.getJSONObject(0);
					mCardNumView.setText(obj.getString("bankCard"));
					if (obj.has("idCard")) {
						mUserNumView.setText(obj.getString("idCard"));
					}
					cardId = obj.getInt("id");
					bankName = obj.getString("bankName");
					// A bank name missing from cardName leaves the spinner at its current row
					// instead of selecting one.
					if (map.containsKey(bankName)) {
						mCardSpinner.setSelection(map.get(bankName));
					}
					mEditButton.setEnabled(true);
					mEditButton.setText("删除");
				} else {
					setViewClickable(true);
					mEditButton.setEnabled(true);
					mEditButton.setText("添加");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(CreditCardActivity.this, "获取银行卡信息失败！",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(CreditCardActivity.this, "获取银行卡信息失败！",
					Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * The back key closes the page through UIUtils. The method returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIUtils.closeActivity(this);
		}
		return false;
	}

}
