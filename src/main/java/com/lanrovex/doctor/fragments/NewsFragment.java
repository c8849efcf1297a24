/*
 * Shows the signed-in user's chat conversations under a header of counts, either patient count and
 * income (doctor model) or patient and doctor counts (master model), chosen by the "modelid"
 * stored in the "doctor_user" preferences. onCreateView reads cached counts from those
 * preferences, binds the views, registers a broadcast receiver and starts NewsAsyncTask, which
 * loads conversations into the static DoctorApplication.chats list. That shared list is read by
 * the adapter, by the tap and long-press tasks, and by getIMInfo, and the delete paths remove
 * entries from it. onResume asks the server for user or helper info, whose handler only writes
 * counts back to preferences, so new numbers show the next time the view is built. Tapping a row
 * resolves it into a User and opens the chat screen, and long-pressing asks for a two-step delete
 * unless the conversation is fixed.
 */
package com.lanrovex.doctor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.Constants;
import com.lanrovex.doctor.AsyncTaskBase;
import com.lanrovex.doctor.DoctorApplication;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.activities.ChatMessageActivity;
import com.lanrovex.doctor.activities.PatientCaseActivity;
import com.lanrovex.doctor.activities.WorkBenchActivity;
import com.lanrovex.doctor.data.model.User;
import com.network.EyishengAPI;
import com.lanrovex.doctor.network.HttpRequestAPI;
import com.model.UserIMInfo;
import com.Util.Utils;
import com.Dialog.ConfirmDialog;
import com.gartenix.lib.ui.view.CustomListView;
import com.gartenix.lib.ui.view.CustomListView.OnRefreshListener;
import com.lanrovex.doctor.view.DeleteConfirmDialog;
import com.lanrovex.doctor.view.LoadingView;
import com.lanrovex.doctor.view.NewsAdapter;
import com.lanrovex.doctor.view.NewsAdapter.ConversationListener;
import com.gartenix.lib.http.JsonHttpResponseHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient.Conversation;
import io.rong.imlib.RongIMClient.ConversationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; findView looks up every child view through it.
     */
    private View mBaseView;
    private Context mContext;
    private CustomListView mCustomListView;
    private LoadingView mLoadingView;
    private LinearLayout mDoctorTitleLayout;
    private LinearLayout mHelpTitleLayout;
    private LinearLayout mDesNumberView;
    private LinearLayout mHelpDesNumberView;
    private LinearLayout mHelpDocNumberView;
    private RelativeLayout mDocNumberView;
    private TextView mDoctorPatientNumberView;
    private TextView mDoctorIncomeView;
    private TextView mAssistantPatientNumberView;
    private TextView mAssistantDoctorNumberView;

    /**
     * The "doctor_user" preferences, which hold the user model, ids, auth token and the cached
     * header counts.
     */
    private SharedPreferences sp;
    /**
     * Cached header counts as strings, each defaulting to "0" when not yet stored, shown with a
     * "人" suffix by findView.
     */
    private String mPatientNumber;
    private String mDoctorNumber;
    private String mAssistantPatientNumber;
    /**
     * Filled only by meHandler; a "null" string from the server is turned into "0".
     */
    private String mDoctorIncome;

    /**
     * Broadcast actions MessageReceiver listens for; both lead to the same refresh.
     */
    private String messageAction = "com.lanrovex.doctor.IM.message";
    private String messageUpdateAction = "com.lanrovex.doctor.IM.message.update";
    private MessageReceiver messageReceiver;
    private TextView mTopText;
    private ImageView mTopBack;

    private NewsAdapter adapter;
    private String mDoctorId;
    private String mDoctorName;

    private Handler handler;

    /**
     * Decides which header, which info request and which count key is used; values other than
     * DOCTOR and MASTER get no header change and no info request.
     */
    private int modelid;
    /**
     * Set by getIMInfo when it removes at least one conversation, so the list is redrawn even when
     * no IM messages are requested.
     */
    private boolean isDelete = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for building NewsAdapter later in NewsAsyncTask.onPostExecute.
        mContext = getActivity();
        mBaseView = inflater.inflate(R.layout.fragment_news_father, null);
        sp = getActivity().getSharedPreferences("doctor_user",
                getActivity().MODE_PRIVATE);
        // With no stored model the fragment behaves as the doctor view.
        modelid = sp.getInt("modelid", Constants.USER_MODEL.DOCTOR);
        mDoctorNumber = sp.getString("mDoctorNumber", "0");
        mPatientNumber = sp.getString("mPatientNumber", "0");
        mAssistantPatientNumber = sp.getString("mAssistantPatientNumber", "0");
        // These two values are sent with the income request; onResume reads the user id from the
        // separate "userid" key.
        mDoctorId = sp.getString("user_id", "");
        mDoctorName = sp.getString("mPhoneNum", "");
        handler = new Handler();
        // findView must run before init, because init attaches listeners to the list view that
        // findView looks up.
        findView();
        init();
        return mBaseView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getIMInfo and both row tasks call RongCloudEvent.getInstance(), so the singleton is
        // created here if it is missing.
        if (RongCloudEvent.getInstance() == null)
            RongCloudEvent.init(getActivity());
        // The response goes to mHandler, which stores the counts in preferences; it does not
        // update the visible text.
        if (modelid == Constants.USER_MODEL.DOCTOR)// 医生我的
            HttpRequestAPI.getUserInfo(sp.getString("userid", ""), mHandler,
                    sp.getString("auth", ""));
        else if (modelid == Constants.USER_MODEL.MASTER) // 个管师获取助手我的数据
            HttpRequestAPI.getHelperInfo(sp.getString("userid", ""), mHandler,
                    sp.getString("auth", ""));
        // Rows are redrawn from the shared conversation list on every resume.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void findView() {
        mCustomListView = (CustomListView) mBaseView.findViewById(R.id.lv_news);
        mLoadingView = (LoadingView) mBaseView.findViewById(R.id.loading);
        mDoctorTitleLayout = (LinearLayout) mBaseView
                .findViewById(R.id.doctor_title);
        mHelpTitleLayout = (LinearLayout) mBaseView
                .findViewById(R.id.help_title);
        mDesNumberView = (LinearLayout) mBaseView.findViewById(R.id.des_number);
        mDocNumberView = (RelativeLayout) mBaseView
                .findViewById(R.id.doc_number);
        mHelpDesNumberView = (LinearLayout) mBaseView
                .findViewById(R.id.help_des_number);
        mHelpDocNumberView = (LinearLayout) mBaseView
                .findViewById(R.id.help_doc_number);
        mDoctorPatientNumberView = (TextView) mBaseView
                .findViewById(R.id.doctor_patient_number);
        mDoctorIncomeView = (TextView) mBaseView
                .findViewById(R.id.doctor_income);
        mAssistantPatientNumberView = (TextView) mBaseView
                .findViewById(R.id.assistant_patient_number);
        mAssistantDoctorNumberView = (TextView) mBaseView
                .findViewById(R.id.assistant_doctor_number);

        // Both patient-count views share one listener; every listener casts the host to
        // WorkBenchActivity, so the fragment only works hosted by that activity.
        mDesNumberView.setOnClickListener(new onDesNumberClick());
        mDocNumberView.setOnClickListener(new onMyGoldClick());
        mHelpDesNumberView.setOnClickListener(new onDesNumberClick());
        mHelpDocNumberView.setOnClickListener(new onDoctorNumberClick());

        // Text comes from the preference values read in onCreateView, so counts saved by mHandler
        // appear only after the view is rebuilt.
        mDoctorPatientNumberView.setText(mPatientNumber + "人");
        mAssistantPatientNumberView.setText(mAssistantPatientNumber + "人");
        mAssistantDoctorNumberView.setText(mDoctorNumber + "人");
        if (modelid == Constants.USER_MODEL.DOCTOR) {
            mDoctorTitleLayout.setVisibility(View.VISIBLE);
            mHelpTitleLayout.setVisibility(View.GONE);
            // Income is requested only for the doctor model, with the current time formatted by
            // Utils; meHandler fills the income text when the answer arrives.
            EyishengAPI
                    .getDoctorIncome(
                            mDoctorId,
                            mDoctorName,
                            Utils.getFormatTimeWithoutDay(System
                                    .currentTimeMillis()), meHandler);
        } else if (modelid == Constants.USER_MODEL.MASTER) {
            mDoctorTitleLayout.setVisibility(View.GONE);
            mHelpTitleLayout.setVisibility(View.VISIBLE);
        }

        mTopText = (TextView) mBaseView.findViewById(R.id.text_title);
        mTopBack = (ImageView) mBaseView.findViewById(R.id.img_btback);
        // Fixed title text, and the back button is hidden because this screen has no back action.
        mTopText.setText("爱肝一生");
        mTopBack.setVisibility(View.GONE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(messageAction);
        filter.addAction(messageUpdateAction);
        // Registered each time the view is built, in place of the one from the last view;
        // onDestroy unregisters it.
        if (messageReceiver != null) {
            getActivity().unregisterReceiver(messageReceiver);
        }
        messageReceiver = new MessageReceiver();
        getActivity().registerReceiver(messageReceiver, filter);
    }

    /**
     * 获取好友和群的IM 配置信息
     */
    public void getIMInfo() {
        // Collects IM info entries that have no matching conversation, the candidates for an IM
        // message request.
        HashMap<String, UserIMInfo> infoListRemove = new HashMap<String, UserIMInfo>();
        ArrayList<String> listId = new ArrayList<String>();
        HashMap<String, UserIMInfo> infoList = null;
        ArrayList<String> mRemoveIdList = new ArrayList<String>();
        List<Conversation> chats = new ArrayList<Conversation>();
        // The shared list replaces the new ArrayList, so the removal passes below act on
        // DoctorApplication.chats.
        chats = DoctorApplication.chats;
        try {
            // Any exception leaves infoList null, which skips all pruning and leads straight to
            // the isDelete check at the end.
            infoList = RongCloudEvent.getInstance().getIMUserInfoList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: info keys {A, B, C} and conversation targets {A, D} give D cleared and queued
        // for removal, listId {A}, and infoListRemove {B, C}.
        if (null != infoList && infoList.size() > 0) {
            if (chats != null && chats.size() > 0) {
                for (Conversation mc : chats) {
                    // A conversation whose target has no IM info is wiped from RongIM (messages,
                    // then the conversation itself) and its id is queued for removal from the
                    // shared list.
                    if (!infoList.containsKey(mc.getTargetId())) {
                        isDelete = true;
                        String mId = mc.getTargetId();
                        ConversationType mType = mc.getConversationType();
                        try {
                            mRemoveIdList.add(mId);
                            RongIM.getInstance().clearMessages(getActivity(),
                                    mType, mId);
                            RongIM.getInstance().removeConversation(
                                    getActivity(), mType, mId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A second pass over the same list records targets that do have info, so the next
                // loop can find info entries with no conversation.
                for (Conversation mc : chats) {
                    if (infoList.containsKey(mc.getTargetId())) {
                        listId.add(mc.getTargetId());
                    }
                }
            }
            for (String id : infoList.keySet()) {
                if (!listId.contains(id)) {
                    infoListRemove.put(id, infoList.get(id));
                }
            }
        }

        if (mRemoveIdList != null && mRemoveIdList.size() > 0) {
            // 倒序遍历，删除元素后索引仍然有效
            for (int i = DoctorApplication.chats.size() - 1; i >= 0; i--) {
                if (mRemoveIdList.contains(DoctorApplication.chats.get(i)
                        .getTargetId())) {
                    DoctorApplication.chats.remove(i);
                }
            }
        }

        // Only entries flagged must are sent: type "1" is keyed by user id, type "2" by group id,
        // and any other type is dropped.
        if (infoListRemove.size() > 0) {
            List<Map<String, String>> infos = new ArrayList<Map<String, String>>();
            for (UserIMInfo value : infoListRemove.values()) {
                Map<String, String> list = new HashMap<String, String>();
                if (value.getType().equals("1") && value.isMust()) {
                    list.put("id", value.getUserid());
                    list.put("type", value.getType());
                    infos.add(list);
                } else if (value.getType().equals("2") && value.isMust()) {
                    list.put("id", value.getGid());
                    list.put("type", value.getType());
                    infos.add(list);
                }
            }
            if (infos != null && infos.size() > 0) {
                // meIMMessageHandler refreshes the list when this request succeeds.
                EyishengAPI.getIMMessage(sp.getString("auth", ""), infos,
                        meIMMessageHandler);
            } else {
                // With nothing to request, the list is redrawn only if a conversation was removed
                // above.
                if (isDelete && adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } else {
            if (isDelete && adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void init() {

        // Pull-to-refresh reloads the whole conversation list from RongIM.
        mCustomListView.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                new NewsAsyncTask(mLoadingView).execute(0);
            }
        });

        mCustomListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The list position is passed as is; both row tasks read
                        // chats.get(position - 1), so position 3 maps to the third conversation,
                        // index 2.
                        new AsyncGetUserInfo().execute(position);
                    }
                });

        // 删除好友
        mCustomListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        new AsyncDeleteInfo().execute(position);

                        // Returning true consumes the long press so the item click does not also
                        // fire.
                        return true;
                    }
                });
        // Paging is off; every load fetches the full conversation list at once.
        mCustomListView.setCanLoadMore(false);
        // Initial load, run once per built view.
        new NewsAsyncTask(mLoadingView).execute(0);
    }

    /**
     * 设置删除确认框
     *
     * @param msg
     * @param mType
     * @param mId
     */
    public void showConfirmDialog(String msg,
                                  final ConversationType mType, final String mId) {
        // msg is expected as "name/role", as built by AsyncDeleteInfo; an empty or slash-less msg
        // gets the generic warning.
        String display = "";
        if (msg == null || msg.equals("") || !msg.contains("/")) {
            display = "删除后，您将可能无法主动与其发起聊天，但依然可以接收其消息，确定删除？";
        } else {
            // The text is split at the first "/": "Li/医生" gives name "Li" and role "医生" (doctor);
            // 患者 (patient), 客服 and 个管师 get their own wording, and any other role is treated as a
            // group chat.
            if (msg.substring(msg.indexOf("/") + 1).equals("患者")) {
                display = "删除后，您若想主动与患者("
                        + msg.substring(0, msg.indexOf("/"))
                        + ")进行聊天，请在患者页选择对应的患者，确定删除？";
            } else if (msg.substring(msg.indexOf("/") + 1).equals("客服")
                    || msg.substring(msg.indexOf("/") + 1).equals("个管师")) {
                display = "删除后，您将无法主动与"
                        + msg.substring(msg.indexOf("/") + 1) + "("
                        + msg.substring(0, msg.indexOf("/")) + ")进行聊天，但依然可以接收其消息，确定删除？";
            } else if (msg.substring(msg.indexOf("/") + 1).equals("医生")) {
                display = "删除后，您若想主动与医生("
                        + msg.substring(0, msg.indexOf("/"))
                        + ")进行聊天，请在‘我’标签页的我的医生中选择医生，确定删除？";
            } else {
                display = "删除后，您将无法主动参与" + msg.substring(0, msg.indexOf("/"))
                        + "的群聊天，但依然可以接收其消息，确定删除？";
            }
        }
        ConfirmDialog dialog = new ConfirmDialog(getActivity(),
                R.style.MyDialog, display,
                new ConfirmDialog.OnCustomDialogListener() {

                    @Override
                    public void setPositiveButton() {
                            // On confirm, the conversation's messages and the conversation are
                            // removed from RongIM before the shared list is pruned and redrawn.
                            RongIM.getInstance().clearMessages(
                                    getActivity(),
                                    mType, mId);
                            RongIM.getInstance().removeConversation(
                                    getActivity(),
                                    mType, mId);
                            // Removes entries from the shared list whose target id equals mId.
                            for (int i = 0; i < DoctorApplication.chats.size(); i++) {
                                if (DoctorApplication.chats.get(i)
                                        .getTargetId().equals(mId)) {
                                    DoctorApplication.chats.remove(i);
                                }
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                    }

                    @Override
                    public void setNegativeButton() {
                    }
                });
        dialog.show();
    }

    /**
     * 跳到指定Activity
     *
     * @param result
     */
    public void startActivity(User result) {
        // Wraps the User as the Serializable extra "info" for ChatMessageActivity; this overload
        // takes a User, while the call below is the framework's Intent version.
        Intent intent = new Intent();
        intent.setClass(getActivity(), ChatMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", result);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Forwards the click to the hosting WorkBenchActivity; the other two click classes work the
     * same way with different activity methods.
     */
    class onDesNumberClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            WorkBenchActivity parentActivity = (WorkBenchActivity) getActivity();
            parentActivity.onDesNumberClick();
        }
    }

    class onDoctorNumberClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            WorkBenchActivity parentActivity = (WorkBenchActivity) getActivity();
            parentActivity.onDoctorNumberClick();
        }
    }

    class onMyGoldClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            WorkBenchActivity parentActivity = (WorkBenchActivity) getActivity();
            parentActivity.onMyGoldClick();
        }
    }

    /**
     * Loads the conversation list in the background and then builds a fresh adapter over it.
     */
    private class NewsAsyncTask extends AsyncTaskBase {

        public NewsAsyncTask(LoadingView loadingView) {
            // Passes the loading view and a false flag to AsyncTaskBase, which handles the loading
            // display.
            super(loadingView, false);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // The given number is only passed through to onPostExecute unchanged.
            int result = params[0];
            try {
                // Any failure sets the shared list to null, and the adapter is then built with
                // that null list.
                DoctorApplication.chats = RongIM.getInstance()
                        .getConversationList();
            } catch (Exception e) {
                DoctorApplication.chats = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A new adapter replaces any earlier one on each run; it reads the shared list, so
            // changes made elsewhere show after notifyDataSetChanged.
            adapter = new NewsAdapter(mContext, DoctorApplication.chats,
                    mCustomListView, modelid, new messageListener());
            mCustomListView.setAdapter(adapter);
            // Ends the pull-to-refresh state, whether this run came from a refresh or the first
            // load.
            mCustomListView.onRefreshComplete();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * 获取好友信息
     *
     */
    private class AsyncGetUserInfo extends
            AsyncTask<Integer, Integer, User> {

        /**
         * A new User is built per task run, so each tap opens its own chat extras.
         */
        User info = new User();

        @Override
        protected User doInBackground(Integer... params) {
            // Id, title and type come from the tapped conversation, with the title as the fallback
            // name when no IM info exists.
            String mId = DoctorApplication.chats.get(params[0] - 1)
                    .getTargetId();
            String mName = DoctorApplication.chats.get(params[0] - 1)
                    .getConversationTitle();
            ConversationType type = DoctorApplication.chats.get(params[0] - 1)
                    .getConversationType();
            // Clears the unread count on the shared conversation object before the chat opens.
            DoctorApplication.chats.get(params[0] - 1)
                    .setUnreadMessageCount(0);
            String mRemark = "";
            try {
                // Groups use the IM group name, with the member count plus "人" as remark; private
                // chats use the real name and stored remark.
                if (type == ConversationType.GROUP) {
                    UserIMInfo inf = RongCloudEvent.getInstance()
                            .getIMUserInfo(mId);
                    if (inf != null) {
                        mName = inf.getName();
                        mRemark = inf.getNum() + "人";
                    }
                } else if (type == ConversationType.PRIVATE) {
                    UserIMInfo inf = RongCloudEvent.getInstance()
                            .getIMUserInfo(mId);
                    if (inf != null) {
                        mName = inf.getRealname();
                        mRemark = inf.getRemark();
                        String mDoctorname = inf.getDoctorname();
                        String mUserModelid = inf.getModelid();
                        // When the viewer is a master and the peer's modelid string is "10", the
                        // doctor name is added, e.g. "Wang" becomes "Wang(Zhang的患者)".
                        if (modelid == Constants.USER_MODEL.MASTER && mUserModelid.equals("10")) {
                            mName = mName + "(" + mDoctorname + "的患者)";
                        }
                    }
                }
            } catch (Exception e) {
                // A blank id marks failure, and onPostExecute then shows a toast asking the user
                // to log in again instead of opening the chat.
                mId = "";
            }

            info.setId(mId);
            info.setName(mName);
            info.setType(type);
            info.setRemark(mRemark);
            return info;
        }

        @Override
        protected void onPostExecute(User result) {
            super.onPostExecute(result);
            // Opens the chat only for a non-blank id.
            if (result != null && !result.getId().equals("")) {
                startActivity(result);
            } else {
                Toast.makeText(getActivity(), "获取用户信息失败，请重新登录",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * 删除好友方法
     *
     */
    private class AsyncDeleteInfo extends
            AsyncTask<Integer, Integer, User> {

        /**
         * Holds the id, type, name, "name/role" remark and fixed flag that the delete dialogs
         * need.
         */
        User deleteinfo = new User();

        @Override
        protected User doInBackground(Integer... params) {
            String mId = DoctorApplication.chats.get(params[0] - 1)
                    .getTargetId();
            ConversationType mType = DoctorApplication.chats.get(params[0] - 1)
                    .getConversationType();
            String mName = "";
            String title = "";
            // Defaults to false, so a conversation without IM info can still be deleted.
            boolean fixation = false;
            try {
                if (mType == ConversationType.GROUP) {
                    UserIMInfo inf = RongCloudEvent.getInstance()
                            .getIMUserInfo(mId);
                    if (inf != null) {
                        mName = inf.getName();
                        // The "name/remark" string is what showConfirmDialog splits to choose its
                        // warning text.
                        title = inf.getName() + "/" + inf.getRemark();
                        fixation = inf.isFixation();
                    }
                } else {
                    UserIMInfo inf = RongCloudEvent.getInstance()
                            .getIMUserInfo(mId);
                    if (inf != null) {
                        mName = inf.getRealname();
                        title = inf.getRealname() + "/" + inf.getRemark();
                        fixation = inf.isFixation();
                    }
                }
            } catch (Exception e) {
                // On failure the User is still returned with an empty name and title, so
                // showConfirmDialog falls back to its generic warning.
                e.printStackTrace();
            }
            deleteinfo.setId(mId);
            deleteinfo.setName(mName);
            deleteinfo.setType(mType);
            deleteinfo.setRemark(title);
            deleteinfo.setFixation(fixation);
            return deleteinfo;
        }

        @Override
        protected void onPostExecute(final User result) {
            super.onPostExecute(result);
            // Fixed conversations get no dialog, so a long press on them does nothing visible.
            if (!result.isFixation()) {
                // First step shows the name with a delete button; pressing it opens the second
                // confirmation from showConfirmDialog.
                DeleteConfirmDialog dialog = new DeleteConfirmDialog(
                        getActivity(), R.style.MyDialog, result.getName(),
                        new DeleteConfirmDialog.OnCustomDialogListener() {
                            @Override
                            public void setDeleteButton() {

                                // 删除确认框
                                showConfirmDialog(result.getRemark(),
                                        result.getType(), result.getId());
                            }
                        });
                dialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the adapter's caller flush its cache when the fragment leaves the foreground.
        if (adapter != null && adapter.caller != null) {
            adapter.caller.fluchCache();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in findView, then cancels the adapter caller's pending
        // tasks.
        getActivity().unregisterReceiver(messageReceiver);
        if (adapter != null && adapter.caller != null) {
            adapter.caller.cancelAllTasks();
        }
    }

    /**
     * 广播接受者
     *
     */
    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are handled the same way: redraw the current adapter, or load the list
            // if no adapter exists yet.
            String action = intent.getAction();
            if (action.equals(messageAction)) {
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                } else
                    new NewsAsyncTask(mLoadingView).execute(0);

            } else if (action.equals(messageUpdateAction)) {
                if (null != adapter)
                    adapter.notifyDataSetChanged();
                else
                    new NewsAsyncTask(mLoadingView).execute(0);

            }
        }
    }


    class messageListener implements ConversationListener {

        @Override
        public void onHeadClick(String id) {
            // Tapping a row's avatar opens PatientCaseActivity with the given id as "patientid".
            Intent intent = new Intent();
            intent.setClass(getActivity(), PatientCaseActivity.class);
            intent.putExtra("patientid", id);
            startActivity(intent);
        }

    }

    /**
     * Failures are ignored; success just redraws the list after the IM message request from
     * getIMInfo.
     */
    JsonHttpResponseHandler meIMMessageHandler = new JsonHttpResponseHandler() {
        @Override
        public void onFailure(Throwable error, String content) {
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            if (null != adapter)
                adapter.notifyDataSetChanged();

        }
    };

    /**
     * @Description: 获取用户信息，保存医生和患者人数
     */
    JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler() {

        // Failures are ignored, so the cached counts stay as they were.
        @Override
        public void onFailure(Throwable error, String content) {
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            if (response != null) {
                try {
                    // Code 200 with a data object holding "userid" saves the counts; 202 shows a
                    // toast and logs the user out.
                    if (response.getInt("code") == 200) {
                        JSONObject object = response.getJSONObject("data");
                        if (object.has("userid")) {
                            // The doctor count is saved for any model, but the patient count goes
                            // to a key chosen by model, so it fills the matching header field on
                            // the next view build.
                            if (object.has("doctor_nums"))
                                sp.edit()
                                        .putString("mDoctorNumber",
                                                object.getString("doctor_nums"))
                                        .commit();
                            if (object.has("patient_nums")) {
                                if (modelid == Constants.USER_MODEL.DOCTOR)
                                    sp.edit()
                                            .putString(
                                                    "mPatientNumber",
                                                    object.getString("patient_nums"))
                                            .commit();
                                else if (modelid == Constants.USER_MODEL.MASTER)
                                    sp.edit()
                                            .putString(
                                                    "mAssistantPatientNumber",
                                                    object.getString("patient_nums"))
                                            .commit();
                            }
                        }
                    } else if (response.getInt("code") == 202) {
                        Toast.makeText(getActivity(), "用户验证失败,请重新登陆",
                                Toast.LENGTH_SHORT).show();
                        // Ends the session through DoctorApplication after a failed auth check.
                        DoctorApplication.exitLogin(getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * @Description: 获取医生收入
     */
    JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            try {
                // Here the code is read as a string and "0" means success, unlike mHandler's
                // numeric 200.
                if (response.getString("code").equals("0")) {
                    mDoctorIncome = response.getString("data");
                    // A JSON null read with getString arrives as the text "null", so it is shown
                    // as "0元" instead of "null元".
                    if (mDoctorIncome.equals("null"))
                        mDoctorIncome = "0";

                    mDoctorIncomeView.setText(mDoctorIncome + "元");
                }
            } catch (JSONException e) {
                // Missing "code" or "data" keys land here, and the income text is left unchanged.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
        }

        @Override
        public void onFailure(Throwable error, String content) {
        }
    };

}
