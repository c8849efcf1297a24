/*
 * Connects the RongCloud IM SDK to the app's own contact and conversation caches. One instance is
 * created by init, and setOtherListener registers it for received messages, sent messages and
 * connection changes. An incoming message refreshes DoctorApp.chats and looks up the sender or
 * group in DoctorApp.info. A missing profile is requested through EyishengAPI.getGroupUserInfo,
 * and meHandler stores the reply, saves it to doctor.txt and broadcasts an update. A kick-off by
 * another client is passed through mHandler to handleMessage, which clears the saved contacts and
 * logs out.
 */
package com.lanrovex.doctor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.Util.Constants;
import com.Util.Utils;
import com.lanrovex.doctor.activity.ChatMessageActivity;
import com.model.UserIMInfo;
import com.network.EyishengAPI;
import com.sea_monster.exception.BaseException;
import com.sea_monster.network.AbstractHttpRequest;
import com.sea_monster.network.ApiCallback;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.util.ValueStorage;

import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the SDK receive, send and connection listener and as its own Handler
 * callback; the two ApiCallback methods do nothing.
 */
public final class RongCloudEvent implements RongIMClient.OnReceiveMessageListener,
		RongIM.OnSendMessageListener, RongIMClient.ConnectionStatusListener, ApiCallback, Handler.Callback
		{

	private static final String TAG = RongCloudEvent.class.getSimpleName();

	private static RongCloudEvent mRongCloudInstance;
	private Context mContext;

	/**
	 * Static flag shared by every notification built: it stays true for 1.5 seconds after a
	 * notification that may carry sound, so messages in that window stay silent.
	 */
	private static Boolean isReceive = false;
	
	/**
	 * Shared by getUserInfo and getGroupInfo, so the "type" field of the reply, not the caller,
	 * decides how the profile is parsed and under which key it is stored.
	 */
	JsonHttpResponseHandler meHandler = new JsonHttpResponseHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {

				// If "data" is missing, nothing is stored, but the update broadcast below is still
				// sent.
				if (response.has("data")) {
					JSONObject json = response.getJSONObject("data");
					UserIMInfo info = new UserIMInfo();
					if (json.has("type")) {
						if (json.getString("type").equals("1")) {
							// Each getString or getBoolean throws JSONException when its key is
							// absent, which skips the remaining fields and the put; only "docname"
							// and "show" are optional.
							info.setUserid(json.getString("userid"));
							info.setUsername(json.getString("username"));
							info.setNickname(json.getString("nickname"));
							info.setRealname(json.getString("realname"));
							info.setModelid(json.getString("modelid"));
							info.setBalance(json.getString("balance"));
							info.setType(json.getString("type"));
							info.setIcon(json.getString("icon"));
							info.setRemark(json.getString("remark"));
							info.setHeard(json.getString("header"));
							info.setMust(json.getBoolean("must"));
							info.setFixation(json.getBoolean("fixation"));
							info.setSex(json.getString("sex"));
							if (json.has("docname"))
							{
								info.setDoctorName(json.getString("docname"));
							}
							// Keyed by userid, which is the key onReceived uses for the senderId
							// of private and group messages.
							DoctorApp.info.put(json.getString("userid"), info);
						} else if (json.getString("type").equals("2")) {
							info.setGid(json.getString("gid"));
							info.setUserid(json.getString("userid"));
							info.setName(json.getString("name"));
							info.setMust(json.getBoolean("must"));
							info.setType(json.getString("type"));
							info.setIcon(json.getString("icon"));
							if (json.has("show")) {
								info.setShow(json.getBoolean("show"));
							}
							info.setNum(json.getString("num"));
							info.setFixation(json.getBoolean("fixation"));
							// Keyed by gid, which matches the targetId that onReceived uses for
							// group conversations.
							DoctorApp.info.put(json.getString("gid"), info);
						}
						//将缓存起来的联系人更新
						try {
							// Rewrites the whole map to the file after every single profile
							// update.
							Utils.writeContactInfo(mContext, "doctor.txt",
									DoctorApp.info);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			} catch (JSONException e) {

				e.printStackTrace();

			}

			// Runs after the try block, so listeners are told to refresh even when parsing failed.
			Intent mIntent = new Intent("com.lanrovex.doctor.IM.message.update");
			mContext.sendBroadcast(mIntent);

		}

		@SuppressWarnings("unchecked")
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
		}

		@Override
		public void onFailure(Throwable error, String content) {
		}
	};

	private NotificationManager mManager;
	private Notification mNotification;
	private Handler mHandler;

	private RongCloudEvent(Context context) {
		mContext = context;
		initDefaultListener();
		// Handler(Callback) binds to the looper of the thread that calls init, so init must run on
		// a thread that has one, such as the main thread.
		mHandler = new Handler(this);
	}

	/**
	 * Double-checked creation: only the first call's Context is kept, and later calls with another
	 * Context are ignored.
	 */
	public static void init(Context context) {
		if (mRongCloudInstance == null) {
			synchronized (RongCloudEvent.class) {
				if (mRongCloudInstance == null) {
					mRongCloudInstance = new RongCloudEvent(context);
				}
			}
		}
	}

	private void initDefaultListener() {

	}

	/**
	 * Until this is called, the instance receives no SDK callbacks, because initDefaultListener
	 * registers nothing.
	 */
	public void setOtherListener() {
		RongIM.getInstance().getRongIMClient();
		RongIMClientWrapper.setOnReceiveMessageListener(this);
		// 设置发送消息的监听器.
		RongIM.getInstance().setSendMessageListener(this);
		RongIM.getInstance().getRongIMClient();
		RongIMClientWrapper.setConnectionStatusListener(this);

	}

	public static RongCloudEvent getInstance() {
		// Returns null until init has run.
		return mRongCloudInstance;
	}

	/**
	 * 收到消息的处理。
	 * 
	 * @param message
	 *            收到的消息实体。
	 * @param left
	 *            剩余未拉取消息数目。
	 * @return 始终返回 false。
	 */
	@Override
	public boolean onReceived(Message message, int left) {

		MessageContent messageContent = message.getContent();
		String content = "";
		String senderId = message.getSenderUserId();
		String targetId = message.getTargetId();
		UserIMInfo info = new UserIMInfo();// 发送者
		Conversation.ConversationType type = message.getConversationType();
		boolean isContain = false;
		// Every entry with the same targetId is replaced by a fresh Conversation from the SDK,
		// because the loop does not stop at the first match. An unseen target is inserted at index
		// 0, and the list is created if it is still null.
		if (DoctorApp.chats != null) {
			for (int i = 0; i < DoctorApp.chats.size(); i++) {
				if (DoctorApp.chats.get(i).getTargetId().equals(targetId)) {
					DoctorApp.chats.set(i, RongIM.getInstance().getRongIMClient().getConversation(type, targetId));
					isContain = true;
				}
			}

			if (!isContain) {
				DoctorApp.chats.add(0, RongIM.getInstance().getRongIMClient().getConversation(type, targetId));
			}
		} else {
			DoctorApp.chats = new ArrayList<Conversation>();
			DoctorApp.chats.add(0, RongIM.getInstance().getRongIMClient().getConversation(type, targetId));
		}

		// Sets the conversation to DO_NOT_DISTURB each time a message arrives; both result
		// callbacks are empty, so the outcome is not checked.
		setNotifyQuite(type, targetId);
		if (message.getConversationType() == Conversation.ConversationType.GROUP) {
			// The fetch is asynchronous, so for a group that is not yet cached, info stays null
			// for this message, the broadcast carries null and showNotification returns early.
			info = DoctorApp.info.get(targetId);// 群组的信息

			if (info == null)// 如果本地库没有当前接收消息的群组的信息,就去服务器获取这个群的信息
			{
				getGroupInfo(targetId);
			}
			UserIMInfo infSender = DoctorApp.info.get(senderId);
			if (infSender == null)// 如果本地库没有当前接受消息的发送人的信息,就要去服务器获取发送人的信息
			{
				getUserInfo(senderId);
			}
		} else if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
			// For conversation types other than group and private, info stays the blank UserIMInfo
			// created above and is not looked up.
			info = DoctorApp.info.get(senderId);// 用户的信息

			if (info == null)// 如果本地库没有当前接受消息的发送人的信息,就要去服务器获取发送人的信息
			{
				getUserInfo(senderId);
			}
		}
		// Chooses the notification text: text messages show their body and rich messages their
		// title, image and voice get fixed phrases, and any other type leaves an empty string.
		if (messageContent instanceof TextMessage) {
			// 消息的类型予以说明.
			TextMessage textMessage = (TextMessage) messageContent;
			content = "收到一条文本消息";
			if (textMessage != null) {
				content = textMessage.getContent();
			}
		} else if (messageContent instanceof ImageMessage) {
			ImageMessage imageMessage = (ImageMessage) messageContent;
			content = "收到一张图片";
		} else if (messageContent instanceof VoiceMessage) {
			VoiceMessage voiceMessage = (VoiceMessage) messageContent;
			content = "收到一条语音";
		} else if (messageContent instanceof RichContentMessage) {
			RichContentMessage richContentMessage = (RichContentMessage) messageContent;
			content = "收到一条图文信息";
			if (richContentMessage != null) {
				content = richContentMessage.getTitle();
			}
		} else {
			Log.d(TAG, "onReceived-其他消息，自己来判断处理");
		}

		// 发送广播,更新聊天界面
		Intent mIntent = new Intent("com.lanrovex.doctor.IM.message");
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", info);
		mIntent.putExtras(bundle);
		mContext.sendBroadcast(mIntent);

		// Sound defaults to on ("1"). A modelid other than DOCTOR or MASTER leaves the preference
		// empty, so that notification gets no sound.
		int modelid = ValueStorage.getInt("modelid", Constants.USER_MODEL.DOCTOR);
		String isNotifiSound = "";
		if (modelid == Constants.USER_MODEL.DOCTOR)// 医生端
		{
			isNotifiSound = ValueStorage.getString("is_notifi_sound_doc", "1");
		} else if (modelid == Constants.USER_MODEL.MASTER)// 助手端
		{
			isNotifiSound = ValueStorage.getString("is_notifi_sound_ass", "1");
		}

		// Must come before showNotification, which uses the mManager and mNotification created
		// here.
		initNotifiManager(isNotifiSound);

		// 弹出聊天信息
		showNotification(content, info, type);

		return false;
	}

	private void initNotifiManager(String isnotifi) {
		mManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		// A new Notification is built for each message, so settings never carry over from one
		// message to the next.
		mNotification = new Notification();
		mNotification.icon = icon;
		mNotification.tickerText = "您有一条新消息！";
		// 1.5 秒内只对第一条消息设置默认声音
		if (!isReceive) {
			isReceive = true;
			if (isnotifi.equals("1")) {
				mNotification.defaults |= Notification.DEFAULT_SOUND;
			}
			final Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isReceive = false;
					// Cancelling inside the task ends the Timer's thread once the flag is reset.
					tExit.cancel();
				}
			}, 1500);

		}
		// Plain assignment, so FLAG_AUTO_CANCEL is the only flag; the notification is dismissed
		// when tapped.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	// 显示消息通知
	private void showNotification(String cont, UserIMInfo info,
			Conversation.ConversationType type) {
		// 本地尚无该联系人或群组的信息时不弹出通知
		if (info == null) {
			return;
		}
		mNotification.when = System.currentTimeMillis();// 当前时间
		Intent i = new Intent(mContext, ChatMessageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", info);
		i.putExtras(bundle);
		// Request code 0 with FLAG_CANCEL_CURRENT drops the previous pending intent, so the tap
		// opens the chat of the newest message with its info extra.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// The title is the real name for a user profile (type "1") and the group name otherwise.
		mNotification.setLatestEventInfo(mContext,
				info.getType().equals("1") ? info.getRealname() : info.getName(),
						cont, pendingIntent);
		// A fixed id of 0 means each new message replaces the previous notification rather than
		// adding one.
		mManager.notify(0, mNotification);
	}

	public void setNotifyQuite(Conversation.ConversationType type, String id) {
		RongIM.getInstance()
				.getRongIMClient()
				.setConversationNotificationStatus(
						type,
						id,
						Conversation.ConversationNotificationStatus.DO_NOT_DISTURB,
						new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
							@Override
							public void onSuccess(
									Conversation.ConversationNotificationStatus conversationNotificationStatus) {

							}

							@Override
							public void onError(
									RongIMClient.ErrorCode errorCode) {

							}
						});
	}

	/**
	 * 获取用户信息
	 * 
	 * @param userid
	 */
	public void getUserInfo(String userid) {
		try {
			String mAuth = ValueStorage.getString("auth", "");
			String mType = "";
			String mId = "";

			// Type "1" tells the server to return a user profile; getGroupInfo sends "2" for a
			// group.
			mType = "1";
			mId = userid;

			EyishengAPI.getGroupUserInfo(mId, mType, mAuth, meHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public UserIMInfo getIMUserInfo(String id) {
		// Returns null when the id has not been cached or fetched yet.
		return DoctorApp.info.get(id);
	}

	public HashMap<String, UserIMInfo> getIMUserInfoList() {
		// Returns the shared map itself, so changes the caller makes alter the app-wide cache.
		return DoctorApp.info;
	}

	public void getDesUserInfo(String userid) {
		getUserInfo(userid);
	}

	/** Asks the server for every conversation partner not yet in DoctorApp.info. */
	public void getServerUserInfo() {
		// Group conversations are fetched by gid; every other conversation type is requested as a
		// user.
		for (RongIMClient.Conversation c : RongIM.getInstance().getConversationList()) {
			if (!DoctorApp.info.containsKey(c.getTargetId())) {
				if (c.getConversationType() == RongIMClient.ConversationType.GROUP) {
					getGroupInfo(c.getTargetId());
				} else {
					getUserInfo(c.getTargetId());
				}
			}
		}
	}

	/**
	 * 获取群组信息
	 * 
	 * @param gid
	 */
	public void getGroupInfo(String gid) {
		try {
			String mAuth = ValueStorage.getString("auth", "");
			String mType = "";
			String mId = "";

			mType = "2";
			mId = gid;

			EyishengAPI.getGroupUserInfo(mId, mType, mAuth, meHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 当发送消息前，可以通过这个方法让开发者根据自己的需要更改 Message 的内容。
	 * 
	 * @param message
	 *            发送消息实体。
	 * @return 返回给 SDK 的消息实体。
	 */
	@Override
	public Message onSend(Message message) {
		return message;
	}

	/**
	 * 消息发送后返回调用。
	 * 
	 * @param message
	 *            发送的消息实体。
	 * @param sentMessageErrorCode
	 *            消息发送失败的错误码。
	 * @return 始终返回 false。
	 */
	@Override
	public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {

		if (message.getSentStatus() == Message.SentStatus.FAILED) {

			// The failure branches are empty, so a failed send is only logged like a successful
			// one.
			if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_CHATROOM) {
				// 不在聊天室
			} else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_DISCUSSION) {
				// 不在讨论组
			} else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_GROUP) {
				// 不在群组
			} else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.REJECTED_BY_BLACKLIST) {
				// 你在他的黑名单中
			}
		}

		MessageContent messageContent = message.getContent();

		if (messageContent instanceof TextMessage) {// 文本消息
			TextMessage textMessage = (TextMessage) messageContent;

			Log.d(TAG, "onSent-TextMessage:" + textMessage.getContent());
		} else if (messageContent instanceof ImageMessage) {// 图片消息
			ImageMessage imageMessage = (ImageMessage) messageContent;

			Log.d(TAG, "onSent-ImageMessage:" + imageMessage.getRemoteUri());
		} else if (messageContent instanceof VoiceMessage) {// 语音消息
			VoiceMessage voiceMessage = (VoiceMessage) messageContent;

			Log.d(TAG, "onSent-voiceMessage:" + voiceMessage.getUri().toString());
		} else if (messageContent instanceof RichContentMessage) {// 图文消息
			RichContentMessage richContentMessage = (RichContentMessage) messageContent;

			Log.d(TAG, "onSent-RichContentMessage:" + richContentMessage.getContent());
		} else {
			Log.d(TAG, "onSent-其他消息，自己来判断处理");
		}

		return false;
	}

	/**
	 * 当 IMClient 的链接状态发生变化时，会执行此方法。
	 * 
	 * @param connectionStatus
	 *            链接状态
	 */
	@Override
	public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
		if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
			Log.e("IMClient", "---连接成功");
		} else if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING) {
			Log.e("IMClient", "---连接中");
		} else if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED) {
			Log.e("IMClient", "---断开连接");
		} else if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
			Log.e("IMClient", "---网络不可用");
		} else if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
			Log.e("IMClient", "---其他设备登陆");
			// The kick-off is handed to mHandler so handleMessage runs on the Handler's looper
			// thread, where a Toast can be shown.
			mHandler.sendEmptyMessage(5);
		}
	}

	@Override
	public void onComplete(AbstractHttpRequest abstractHttpRequest, Object obj) {

	}

	@Override
	public void onFailure(AbstractHttpRequest abstractHttpRequest, BaseException e) {

	}

	// 被其他设备挤下线：清空缓存的联系人并退出登录
	@Override
	public boolean handleMessage(android.os.Message message) {

		// handleMessage does not check message.what, so any message posted to mHandler clears the
		// contacts and logs out.
		try {
			// The last Activity in DoctorApp.list is used as the Context, or the init Context when
			// the list is empty.
			Context context = DoctorApp.list.isEmpty() ? mContext : DoctorApp.list.get(DoctorApp.list.size() - 1);
			Toast.makeText(context, "其他设备登录", Toast.LENGTH_SHORT).show();
			try {
				// Only the saved file is emptied; the in-memory DoctorApp.info map is not cleared
				// here.
				Utils.writeContactInfo(mContext, "doctor.txt", new HashMap<String, UserIMInfo>());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Uses the same chosen Context as the Toast: the last Activity in the list, or the
			// init Context.
			DoctorApp.exitLogin(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
