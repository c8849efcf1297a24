/*
 * Shows the home tab: a conversation list from the RongIM client, plus a header of patient and
 * doctor counts or monthly income chosen by the stored user role. onCreateView reads stored user
 * values, findView binds views, picks the header, may request income and registers the broadcast
 * receiver, then init fills the counts and starts NewsAsyncTask. That task rebuilds the shared
 * DoctorApp.chats and chats_id, merges required default conversations into them and rebinds a
 * NewsAdapter over DoctorApp.chats. Taps and long presses run tasks that read DoctorApp.chats by
 * list position, so the list must be loaded before rows are acted on.
 */
package com.lanrovex.doctor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.UIUtils;
import com.Util.Utils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.activity.ChatMessageActivity;
import com.lanrovex.doctor.activity.WebViewActivity;
import com.lanrovex.doctor.activity.WorkBenchActivity;
import com.lanrovex.doctor.adapter.NewsAdapter;
import com.lanrovex.doctor.adapter.NewsAdapter.ConversationListener;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.Dialog.ConfirmDialog;
import com.gartenix.lib.ui.view.CustomListView;
import com.gartenix.lib.ui.view.CustomListView.OnRefreshListener;
import com.lanrovex.doctor.view.DeleteConfirmDialog;
import com.gartenix.lib.util.ValueStorage;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

	public static android.os.Handler hand;
	
	private View mBaseView;
	private CustomListView mCustomListView; // 消息列表
	private NewsAdapter adapter; // 消息适配器
	private ImageView img_nocontent; // 无消息提示
	private LinearLayout mDoctorTitleLayout; //标题展示模块
	private LinearLayout mTitle;//标题布局
	private TextView mDoctorIncomeView; //医生收入
	private int model_id; // 模块id
	/**
	 * Read from "hide_income"; for a DOCTOR model a true value hides the whole header, so no
	 * income request is made.
	 */
	private boolean isHideIncome; // 是否隐藏自己收入：true-隐藏 false-不隐藏
	private String mUserid; //userid
	private String mUsername; //username
	private String mDoctorNumber; // 医生数量
	private String mPatientNumber; // 患者数量
	private String mAssistantPatientNumber; //助手相关患者数量
	private RelativeLayout mDocNumberView; // 医生数量控件
	private LinearLayout mDesNumberView; // 患者数量控件
	private TextView mAssistantDoctorNumberView; //我的医生
	private TextView mAssistantPatientNumberView; //我的患者
	private TextView mDoctorPatientNumberView; //我的患者
	private LinearLayout mHelpTitleLayout; // 助手标题展示模块
	private LinearLayout mHelpDesNumberView; //助手---我的患者
	private LinearLayout mHelpDocNumberView; //助手---我的医生
	
	private TextView mTopText;
	private ImageView mTopBack;
	/**
	 * Both actions get the same handling in MessageReceiver.
	 */
	private static final String messageAction = "com.lanrovex.doctor.IM.message";//新消息
	private static final String messageUpdateAction = "com.lanrovex.doctor.IM.message.update"; //更新
	private MessageReceiver messageReceiver; //消息广播
	private boolean isIrrelevant = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBaseView = inflater.inflate(R.layout.fragment_home, null);
		// Without a stored "modelid" the user is treated as DOCTOR, which decides both the header
		// and the adapter's mode.
		model_id = ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);
		mUserid = ValueStorage.getString("user_id");
		mUsername = ValueStorage.getString("user_name");
		isHideIncome = ValueStorage.getBoolean("hide_income");
		// findView must run first because init writes into the text views it binds.
		findView();
		init();
		return mBaseView;

	}

	private void findView() {
		
		img_nocontent = (ImageView) mBaseView.findViewById(R.id.img_nocontent);
		mTopText = (TextView) mBaseView.findViewById(R.id.text_title);
		mTopBack = (ImageView) mBaseView.findViewById(R.id.img_btback);
		mCustomListView = (CustomListView) mBaseView.findViewById(R.id.lv_news);
		mDoctorTitleLayout = (LinearLayout) mBaseView.findViewById(R.id.doctor_title);
		mTitle = (LinearLayout) mBaseView.findViewById(R.id.title);
		mHelpTitleLayout = (LinearLayout) mBaseView.findViewById(R.id.help_title);
		mDesNumberView = (LinearLayout) mBaseView.findViewById(R.id.des_number);
		mDocNumberView = (RelativeLayout) mBaseView.findViewById(R.id.doc_number);
		mHelpDesNumberView = (LinearLayout) mBaseView.findViewById(R.id.help_des_number);
		mHelpDocNumberView = (LinearLayout) mBaseView.findViewById(R.id.help_doc_number);
		mDoctorPatientNumberView = (TextView) mBaseView.findViewById(R.id.doctor_patient_number);
		mDoctorIncomeView = (TextView) mBaseView.findViewById(R.id.doctor_income);
		mAssistantPatientNumberView = (TextView) mBaseView.findViewById(R.id.assistant_patient_number);
		mAssistantDoctorNumberView = (TextView) mBaseView.findViewById(R.id.assistant_doctor_number);
		mDesNumberView.setOnClickListener(new onDesNumberClick());
		mDocNumberView.setOnClickListener(new onMyGoldClick());
		mHelpDesNumberView.setOnClickListener(new onDesNumberClick());
		mHelpDocNumberView.setOnClickListener(new onDoctorNumberClick());
		// Three outcomes: usernames containing the marker, or doctors hiding income, get no
		// header; doctors showing income get the doctor header and an income request; MASTER gets
		// the assistant header. Any other model keeps the visibilities set in the layout.
		if(mUsername.contains("agysks") || (model_id == Constants.USER_MODEL.DOCTOR && isHideIncome)){
			mTitle.setVisibility(View.GONE);
			mDoctorTitleLayout.setVisibility(View.GONE);
			mHelpTitleLayout.setVisibility(View.GONE);
		}else{
			if(model_id == Constants.USER_MODEL.DOCTOR && !isHideIncome){
				mTitle.setVisibility(View.VISIBLE);
				mDoctorTitleLayout.setVisibility(View.VISIBLE);
				mHelpTitleLayout.setVisibility(View.GONE);
				// The reply goes to meHandler, a field initializer, so it already exists when
				// onCreateView runs.
				EyishengAPI.getDoctorIncome(mUserid, mUsername, Utils
						.getFormatTimeWithoutDay(System.currentTimeMillis()), meHandler);
			}else if(model_id == Constants.USER_MODEL.MASTER){
				mTitle.setVisibility(View.VISIBLE);
				mDoctorTitleLayout.setVisibility(View.GONE);
				mHelpTitleLayout.setVisibility(View.VISIBLE);
			}
		}
		mTopText = (TextView) mBaseView.findViewById(R.id.text_title);
		mTopBack = (ImageView) mBaseView.findViewById(R.id.img_btback);
		IntentFilter filter = new IntentFilter();
		filter.addAction(messageAction);
		filter.addAction(messageUpdateAction);
		if (messageReceiver != null) {
			getActivity().unregisterReceiver(messageReceiver);
		}
		messageReceiver = new MessageReceiver();
		// Registered here and unregistered in onDestroy, or above when a later view of this fragment
		// registers its own; they must stay paired or a receiver leaks or unregistering throws.
		getActivity().registerReceiver(messageReceiver, filter);
		// Home is a top-level tab, so the back arrow is hidden.
		mTopText.setText("爱肝一生");
		mTopBack.setVisibility(View.GONE);
	}

	private void init() {
		model_id = ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);
		// "patient_nums" is read twice, so the doctor and assistant patient counts always show the
		// same stored value; with nothing stored, each view shows "0人".
		mDoctorNumber = ValueStorage.getString("doctor_nums", "0");
		mPatientNumber = ValueStorage.getString("patient_nums", "0");
		mAssistantPatientNumber = ValueStorage.getString("patient_nums", "0");
		// These reads overwrite the values from onCreateView, here with "" as the default when
		// nothing is stored.
		mUserid = ValueStorage.getString("user_id", "");
		mUsername = ValueStorage.getString("user_name", "");
		mDoctorPatientNumberView.setText(mPatientNumber + "人");
		mAssistantPatientNumberView.setText(mAssistantPatientNumber + "人");
		mAssistantDoctorNumberView.setText(mDoctorNumber + "人");
		
		mCustomListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The 0 is only passed through and returned by NewsAsyncTask; it selects nothing.
				new NewsAsyncTask().execute(0);
			}
		});
		mCustomListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tasks read DoctorApp.chats at position minus one, so row position 1 maps to
				// chats.get(0).
				new AsyncGetUserInfo().execute(position);
			}
		});
		mCustomListView.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true marks the long press as consumed, so the item click listener does
				// not also open the chat.
				new AsyncDeleteInfo().execute(position);
				return true;
			}
			
		});
		// All conversations come from one fetch, so paging is switched off.
		mCustomListView.setCanLoadMore(false);
		new NewsAsyncTask().execute(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before reloading, so each time it is set it causes one reload.
		if(DoctorApp.isCleanMessage){
			DoctorApp.isCleanMessage = false;
			new NewsAsyncTask().execute(0);
		}
		// Redraws rows from DoctorApp.chats, picking up in-place changes such as unread counts
		// cleared by AsyncGetUserInfo while this fragment was paused.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	 
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in findView.
		getActivity().unregisterReceiver(messageReceiver);
	}
	
	@SuppressWarnings("deprecation")
	public void showConfirmDialog(final UserIMInfo info){
		String display = "确定删除？";
		ConfirmDialog dialog = new ConfirmDialog(getActivity(),
				R.style.MyDialog, display,
				new ConfirmDialog.OnCustomDialogListener() {
					
					@Override
					public void setPositiveButton() {
						String id = "";
						// Type "1" is a private chat keyed by user id and type "2" a group keyed
						// by gid; any other type leaves id empty, so nothing is cleared in RongIM.
						if(info.getType().equals("1")){
							id = info.getUserid();
							RongIM.getInstance().getRongIMClient().clearMessages(ConversationType.PRIVATE, info.getUserid());//清空消息记录
							RongIM.getInstance().getRongIMClient().removeConversation(ConversationType.PRIVATE, info.getUserid());//删除会话
						}else if(info.getType().equals("2")){
							id = info.getGid();
							RongIM.getInstance().getRongIMClient().clearMessages(ConversationType.GROUP, info.getGid());//清空消息记录
							RongIM.getInstance().getRongIMClient().removeConversation(ConversationType.GROUP, info.getGid());//删除会话
						}
						// Drops matching entries from the shared list the adapter draws from, then
						// redraws.
						for(int i = 0 ; i < DoctorApp.chats.size(); i++){
							if(DoctorApp.chats.get(i).getTargetId().equals(id)){
								DoctorApp.chats.remove(i);
							}
						}
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
					
					@Override
					public void setNegativeButton() {
					}
				});
		dialog.show();
	}
	
	/*
	 * 进入会话
	 */
	public void startActivity(UserIMInfo result){
		// The user info and the fragment's current isIrrelevant value travel to
		// ChatMessageActivity under the keys "info" and "is_irrelevant".
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", result);
		bundle.putBoolean("is_irrelevant", isIrrelevant);
		UIUtils.startActivity(getActivity(),ChatMessageActivity.class, bundle);
	}
	
	
	/*
	 * 异步获取数据,开启会话
	 */
	private class AsyncGetUserInfo extends AsyncTask<Integer, Integer, UserIMInfo> {
		// Each task keeps its own flag, so another task's background step cannot change it.
		private boolean isIrrelevant;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected UserIMInfo doInBackground(Integer... params) {
			// Unread count is zeroed on the shared Conversation before opening; a target with no
			// entry in DoctorApp.info yields null, and the post step then opens nothing.
			DoctorApp.chats.get(params[0] - 1).setUnreadMessageCount(0);
			if(DoctorApp.unuse_info.containsKey(DoctorApp.chats.get(params[0] - 1).getTargetId())){
			   // isIrrelevant is this task's field, set on the worker thread and handed to the
			   // fragment's field that startActivity reads in the post step.
			   isIrrelevant = true;
		    }else{
			   isIrrelevant = false;
		    }
			return  DoctorApp.info.get(DoctorApp.chats.get(params[0] - 1).getTargetId());
		}

		@Override
		protected void onPostExecute(final UserIMInfo result) {
			super.onPostExecute(result);
			// The chat opens only while the static WorkBenchActivity.isHomeView flag is true, so a
			// result that finishes after that flag is cleared is dropped.
			if(WorkBenchActivity.isHomeView){
				if(result != null){
					HomeFragment.this.isIrrelevant = isIrrelevant;
					startActivity(result);
				}
			}
		}
	}
	
	private class AsyncDeleteInfo extends AsyncTask<Integer, Integer, UserIMInfo> {
		/**
		 * Per-task flag, filled in the background step and read in the post step.
		 */
		private boolean isIrrelevant;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected UserIMInfo doInBackground(Integer... params) {
			// Same position-minus-one lookup as AsyncGetUserInfo, but the unread count is left
			// alone.
			if(DoctorApp.unuse_info.containsKey(DoctorApp.chats.get(params[0] - 1).getTargetId())){
			    isIrrelevant = true;
		    }else{
			   isIrrelevant = false;
		    }
			return  DoctorApp.info.get(DoctorApp.chats.get(params[0] - 1).getTargetId());
		}

		@Override
		protected void onPostExecute(final UserIMInfo result) {
			super.onPostExecute(result);
			if(result != null){
				// Deletion is offered when the info is not fixed or its target is in unuse_info;
				// otherwise the long press does nothing. The dialog is titled with the group name
				// for type "2", else the real name, and its delete button leads to a second
				// confirmation.
				if(!result.isFixation() || isIrrelevant){
					final DeleteConfirmDialog dialog = new DeleteConfirmDialog(getActivity(),
							R.style.MyDialog, result.getType().equals("2")?result.getName():result.getRealname(),
							new DeleteConfirmDialog.OnCustomDialogListener() {

								@Override
								public void setDeleteButton() {
									showConfirmDialog(result);
								}
							});
					dialog.show();
				}
			}
		}
	}
	
	class messageListener implements ConversationListener {
		
		@Override
		public void onHeadClick(String patientid) {
			// Only targets listed in default_info open the web page; others get a toast.
			if(!DoctorApp.default_info.containsKey(patientid)){
				Toast.makeText(getActivity(), "不能查看当前用户方案！", Toast.LENGTH_SHORT).show();
			}else{
				Bundle bundle = new Bundle();
				bundle.putInt("index", 242);
				bundle.putString("patientid", patientid);
				UIUtils.startActivity(getActivity(), WebViewActivity.class, bundle);
			}
		}
	}
	
	/*
	 * 异步获取全部会话列表
	 */
	@SuppressWarnings("deprecation")
	private class NewsAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Integer... params) {

			int result = params[0];
			try{
				// Any exception during the fetch leaves chats null, which the else branch below
				// replaces with an empty list, so later steps always get a list.
				DoctorApp.chats = RongIM.getInstance().getRongIMClient().getConversationList();
			}catch(Exception e){
				DoctorApp.chats = null;
			}
            // chats_id is rebuilt to mirror the target ids of the fetched conversations, skipping
            // null ids.
            DoctorApp.chats_id.clear();
			if(DoctorApp.chats != null && DoctorApp.chats.size() > 0){
				for(Conversation info : DoctorApp.chats){
					if(info.getTargetId() != null){
						DoctorApp.chats_id.add(info.getTargetId());
					}
				}
			}else{
				DoctorApp.chats = new ArrayList<Conversation>();
			}
			
			// One placeholder conversation is built for each info marked isMust, of type "1" or
			// "2", stamped with the current time; other types are skipped.
			DoctorApp.default_chats.clear();
			for(UserIMInfo info : DoctorApp.info.values()){
				if(info.isMust()){
					if(info.getType().equals("1")){
						Conversation conversation = new Conversation();
						conversation.setTargetId(info.getUserid());
						conversation.setConversationType(ConversationType.PRIVATE);
						conversation.setSentTime(System.currentTimeMillis());
						DoctorApp.default_chats.add(conversation);
					}else if(info.getType().equals("2")){
						Conversation conversation = new Conversation();
						conversation.setTargetId(info.getGid());
						conversation.setConversationType(ConversationType.GROUP);
						conversation.setSentTime(System.currentTimeMillis());
						DoctorApp.default_chats.add(conversation);
					}
				}
			}
			return result;
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			/*
			 * 此处是为了完善配置中心必须显示的默示列表,会话ID
			 */
			super.onPostExecute(result);
			// On the UI thread each default conversation is appended only if its id is new and
			// present in default_info, and chats_id grows with it. Example: chats_id empty and
			// defaults A, B, A all in default_info: A is added by the else branch, B by the first
			// branch, and the second A is skipped as already present.
			if(DoctorApp.default_chats != null){
				for(Conversation info : DoctorApp.default_chats){
					if(DoctorApp.chats_id != null && DoctorApp.chats_id.size() != 0){
						if(!DoctorApp.chats_id.contains(info.getTargetId())){
							if(DoctorApp.default_info.containsKey(info.getTargetId())){
								DoctorApp.chats.add(info);
								DoctorApp.chats_id.add(info.getTargetId());
							}
						}
					}else{
						if(DoctorApp.default_info.containsKey(info.getTargetId())){
							DoctorApp.chats.add(info);
							DoctorApp.chats_id.add(info.getTargetId());
						}
					}
				}
			}
			// The adapter is rebuilt when at least one conversation exists, or over an empty result
			// once rows were shown, so the rows are the DoctorApp.chats that a tap reads. The
			// no-content image is left as it was.
			if (DoctorApp.chats != null && (DoctorApp.chats.size()>0 || adapter != null)) {
				img_nocontent.setVisibility(View.GONE);
				adapter = new NewsAdapter(getActivity(),
						DoctorApp.chats, mCustomListView,model_id,new messageListener());
				mCustomListView.setAdapter(adapter);	
			}
			// Called on every path so the refresh indicator ends even when no adapter is built.
			mCustomListView.onRefreshComplete();
		}

	}
	
	/*
	 * 接收新消息及更新广播
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions behave alike: with an adapter, only the current DoctorApp.chats is
			// redrawn without refetching; without one, a full load runs.
			if (action.equals(messageAction)) {
                if(adapter != null){
                	   adapter.notifyDataSetChanged();
                } else{
                	new NewsAsyncTask().execute(0);
                }
              
			} else if (action.equals(messageUpdateAction)) {
				if(adapter != null){
              	   adapter.notifyDataSetChanged();
             } else{
            	 new NewsAsyncTask().execute(0);
             }
			}
		}
	}
	
	class onDesNumberClick implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			// Each of these three listeners casts the host to WorkBenchActivity and forwards the
			// click; any other host would throw ClassCastException.
			WorkBenchActivity parentActivity =  (WorkBenchActivity)getActivity();
			parentActivity.onDesNumberClick();

		}
	}
	
	class onDoctorNumberClick implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			WorkBenchActivity parentActivity =  (WorkBenchActivity)getActivity();
			parentActivity.onDoctorNumberClick();
		}
	}
	
	class onMyGoldClick implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			WorkBenchActivity parentActivity =  (WorkBenchActivity)getActivity();
			parentActivity.onMyGoldClick();
		}

	}

	JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {
		// Failures are ignored, so the income view keeps its layout text.
		@Override
		public void onFailure(Throwable arg0, JSONObject arg1) {
		}

		@Override
		public void onFailure(Throwable arg0, String arg1) {
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				// Only code "0" updates the view. A JSON null in data reads as the string "null",
				// so {"code":"0","data":null} shows "0元", while "data":"1200" shows "1200元"; a
				// missing key throws JSONException, which is printed and leaves the view
				// unchanged.
				if (response.getString("code").equals("0")) {
					String income = response.getString("data");
					if (income.equals("null")) {
						income = "0";
					}
					mDoctorIncomeView.setText(income + "元");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

}
