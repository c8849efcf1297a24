/*
 * Renders a chat conversation's RongCloud messages as list rows, with received messages in a left
 * layout and sent ones in a right layout. getItemViewType and getViewTypeCount tell the ListView
 * which layout each row uses, and getView fills a row's ViewHolder. The holder shows text, image,
 * voice or rich content, adds the sender's name and avatar, and sets click handlers. Taps are
 * passed to the playVoiceMessageListener given to the constructor, and bitmaps load through
 * DoctorApp.caller. The host should call onPause and onDestroy from its own lifecycle so that
 * loader's cache and tasks are handled.
 */
package com.lanrovex.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Util.Utils;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.activity.GroupMemberDetailsActivity;
import com.lanrovex.doctor.utils.FaceConversionUtil;
import com.model.UserIMInfo;
import com.gartenix.lib.util.ValueStorage;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;

public class ChatMsgListAdapter extends BaseAdapter {
	/** 接口 处理点击语音不同的图标 */
	public interface playVoiceMessageListener {
		/**
		 * Called when a voice row is tapped, with the voice file's URI, that row's icon view and
		 * whether the message was received, so the listener can animate the icon for the correct
		 * side.
		 */
		void playVoice(Uri uri, ImageView view, boolean isComMsg);

		/**
		 * Receives the image message's extra as-is when it starts with "http" or "file", and
		 * otherwise the string "display" followed by the remote URI.
		 */
		void displayImage(String url);

		/**
		 * Called on a long press of a group member's avatar, with "@" plus that member's nickname
		 * and true.
		 */
		void atOtherText(String nickname, boolean isAtOther);

		/**
		 * Receives the rich content message's extra string when its card is tapped.
		 */
		void displayRichView(String data);
	}

	/** 区分不同item的类型 */
	public interface IMsgViewType {
		/**
		 * These values are returned by getItemViewType, so they must stay between 0 and
		 * getViewTypeCount() - 1.
		 */
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	/** 消息实体集合 */
	private ArrayList<Message> coll;
	/** 用于绘制不同的item布局视图 */
	private LayoutInflater mInflater;
	/** 播放语音接口监听实例 */
	public playVoiceMessageListener voiceListener;
	/**
	 * Passed to every loadBitmaps call as the container the target image view sits in.
	 */
	private ListView list;
	/**
	 * This and myUserName are read once, in the constructor, from ValueStorage keys "avatar" and
	 * "real_name" with an empty default, so later changes to those keys show only in a new
	 * adapter.
	 */
	private String myHeadImage;
	private String myUserName;
	private Context mContext;
	/**
	 * Chooses how a received message's sender is found: by target id for PRIVATE and by sender id
	 * for GROUP. Any other type leaves the name, level and avatar as the reused row had them.
	 */
	private Conversation.ConversationType type = null;

	public ChatMsgListAdapter(Context context, ArrayList<Message> coll, ListView list, Conversation.ConversationType type, playVoiceMessageListener voiceListener) {
		this.coll = coll;
		this.mContext = context;
		this.list = list;
		this.type = type;
		// With a null context or list, the constructor returns before setting the inflater,
		// listener and own profile, so those fields stay null.
		if (null == context || null == coll) {
			return;
		}
		mInflater = LayoutInflater.from(context);

		this.voiceListener = voiceListener;
		myHeadImage = ValueStorage.getString("avatar", "");
		myUserName = ValueStorage.getString("real_name", "");
	}

	public int getCount() {
		return coll == null ? 0 : coll.size();
	}

	public Object getItem(int position) {
		return coll == null ? null : coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 得到Item的类型，是对方发过来的消息，还是自己发送出去的
	 */
	public int getItemViewType(int position) {
		// 当前界面分别两种视图,一种是left，一种是right
		Message entity = coll.get(position);
		// RECEIVE goes to the left layout, and any other direction goes to the right one.
		if (entity.getMessageDirection().equals(Message.MessageDirection.RECEIVE)) {
			return ChatMsgListAdapter.IMsgViewType.IMVT_COM_MSG;
		} else {
			return ChatMsgListAdapter.IMsgViewType.IMVT_TO_MSG;
		}

	}

	/**
	 * 返回所有的layout的数量
	 */
	public int getViewTypeCount() {
		// Must equal the number of distinct IMVT values, because the framework keeps a separate
		// recycle pool for each view type.
		return 2;
	}

	@SuppressWarnings("static-access")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Appended to every image tag built in this call, so each bind produces a new tag key even
		// for the same URL.
		long time = System.currentTimeMillis();
		final Message entity = coll.get(position);
		boolean isComMsg = entity.getMessageDirection().equals(Message.MessageDirection.RECEIVE);
		boolean isSendFail = entity.getSentStatus().equals(Message.SentStatus.FAILED);
		final String targetId = entity.getTargetId();
		final String sendId = entity.getSenderUserId();

		String extra = "";
		ViewHolder vh = null;

		// A recycled convertView always comes from the same view type, so a reused view already
		// has the correct left or right layout for isComMsg.
		if (convertView == null) {
			if (isComMsg) {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left,
						null);
			} else {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right,
						null);
			}

			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.iv_userhead);
			vh.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			vh.tvUserName = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tvUserLevel = (TextView) convertView.findViewById(R.id.tv_level);
			vh.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			vh.voiceContent = (ImageView) convertView.findViewById(R.id.voice_content);
			vh.imageContent = (ImageView) convertView.findViewById(R.id.img_content);
			vh.tvProgress = (TextView) convertView.findViewById(R.id.tv_progress);
			vh.failImage = (ImageView) convertView.findViewById(R.id.image_fail);
			vh.llVoiceView = (LinearLayout) convertView.findViewById(R.id.voice_ll);
			vh.tvVoiceTimes = (TextView) convertView.findViewById(R.id.voice_times);
			vh.llRichView = (LinearLayout) convertView.findViewById(R.id.rich_ll);
			vh.richImage = (ImageView) convertView.findViewById(R.id.rich_img);
			vh.richContent = (TextView) convertView.findViewById(R.id.rich_content);
			vh.isComMsg = isComMsg;

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		MessageContent messageContent = entity.getContent();
		// Each content branch shows its own view and hides the other three, because a recycled row
		// may have last shown a different message kind.
		if (messageContent instanceof TextMessage) {
			final TextMessage textMessage = (TextMessage) messageContent;
			extra = textMessage.getExtra();

			vh.imageContent.setVisibility(View.GONE);
			vh.llVoiceView.setVisibility(View.GONE);
			vh.tvContent.setVisibility(View.VISIBLE);
			vh.llRichView.setVisibility(View.GONE);

			// findViewById returns null when the inflated layout has no image_fail view, so every
			// use of failImage is guarded.
			if (vh.failImage != null) {
				vh.failImage.setTag(entity.getMessageId() + "fail");
			}
			if (textMessage.getContent() != null) {
				// Converts emoticon codes in the text into spans before display. Null text leaves
				// the previous row's text in place.
				SpannableString spannableString = FaceConversionUtil
						.getInstace().getExpressionString(mContext, textMessage.getContent());
				vh.tvContent.setText(spannableString);
			}

		} else if (messageContent instanceof ImageMessage) {
			final ImageMessage imageMessage = (ImageMessage) messageContent;
			extra = imageMessage.getExtra();

			vh.imageContent.setVisibility(View.VISIBLE);
			vh.tvContent.setVisibility(View.GONE);
			vh.llVoiceView.setVisibility(View.GONE);
			vh.llRichView.setVisibility(View.GONE);

			if (vh.tvProgress != null) {
				// Tags the progress text with the message id so it can be found for this message.
				vh.tvProgress.setTag(entity.getMessageId());
			}
			if (vh.failImage != null) {
				vh.failImage.setTag(entity.getMessageId() + "fail");
			}

			if (null != imageMessage && imageMessage.getRemoteUri() != null) {
				try {
					int w = 0;
					int h = 0;
					// extra 为 "宽/高"，据此缩放图片显示尺寸
					String size = imageMessage.getExtra();
					if (!size.startsWith("http")) {
						String width = size.substring(0, size.indexOf("/"));
						w = Integer.valueOf(width);
						String height = size.substring(size.indexOf("/") + 1);
						h = Integer.valueOf(height);

						int viewWidth = 0;
						int viewHeight = 0;
						// Example: with extra "800/600" and maxWidth set to 200 px, the view is
						// 200 × 150. A taller "600/800" uses minWidth, so at 100 px it is 100 ×
						// 133. A square picture becomes minWidth × minWidth.
						if (w > h) {
							viewWidth = mContext.getResources().getDimensionPixelSize(R.dimen.maxWidth);
							viewHeight = h * viewWidth / w;
						} else if (w < h) {
							viewWidth = mContext.getResources().getDimensionPixelSize(R.dimen.minWidth);
							viewHeight = h * viewWidth / w;

						} else if (w == h) {
							viewWidth = mContext.getResources().getDimensionPixelSize(R.dimen.minWidth);
							viewHeight = viewWidth;
						}
						ViewGroup.LayoutParams lp = vh.imageContent.getLayoutParams();
						lp.height = viewHeight;
						lp.width = viewWidth;
						vh.imageContent.setLayoutParams(lp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The same url + "/" + time string is set as the tag and passed as the key to
				// loadBitmaps, so the two must be built the same way.
				vh.imageContent.setTag(imageMessage.getRemoteUri().toString() + "/" + time);
				DoctorApp.caller.loadBitmaps(vh.imageContent, imageMessage.getRemoteUri().toString(),
						list, imageMessage.getRemoteUri().toString() + "/" + time, "0", "0", "0");

				vh.imageContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// A URL-like extra is shown directly. Otherwise, for example when extra
						// held a size, the remote URI is passed with the "display" prefix.
						if (imageMessage.getExtra() != null && (imageMessage.getExtra().startsWith("http") || imageMessage.getExtra().startsWith("file"))) {
							voiceListener.displayImage(imageMessage.getExtra());
						} else {
							voiceListener.displayImage("display" + imageMessage.getRemoteUri().toString());
						}
					}
				});
				vh.imageContent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						return false;
					}
				});

			}
		} else if (messageContent instanceof VoiceMessage) {
			final VoiceMessage voiceMessage = (VoiceMessage) messageContent;
			extra = voiceMessage.getExtra();

			vh.llVoiceView.setVisibility(View.VISIBLE);
			vh.imageContent.setVisibility(View.GONE);
			vh.tvContent.setVisibility(View.GONE);
			vh.llRichView.setVisibility(View.GONE);

			if (vh.failImage != null) {
				vh.failImage.setTag(entity.getMessageId() + "fail");
			}

			if (null != voiceMessage && voiceMessage.getUri() != null) {

				// Duration is shown with a '' suffix, so 5 becomes 5''.
				vh.tvVoiceTimes.setText(String.valueOf(voiceMessage
						.getDuration()) + "''");
				// Resets the icon to its idle frame for the message's side, since a recycled row
				// may still show another row's playback frame.
				if (isComMsg) {
					vh.voiceContent
							.setBackgroundResource(R.drawable.audio3_l);
				} else {
					vh.voiceContent
							.setBackgroundResource(R.drawable.audio3_r);
				}
				// Captured into a final local so the click listener can hand this row's icon to
				// playVoice.
				final ImageView clickView = vh.voiceContent;
				vh.llVoiceView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						voiceListener.playVoice(voiceMessage.getUri(), clickView, isComMsg);
					}
				});
				vh.llVoiceView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						return false;
					}
				});

			}

		} else if (messageContent instanceof RichContentMessage) {
			final RichContentMessage richContentMessage = (RichContentMessage) messageContent;
			extra = richContentMessage.getExtra();

			vh.llRichView.setVisibility(View.VISIBLE);
			vh.llVoiceView.setVisibility(View.GONE);
			vh.imageContent.setVisibility(View.GONE);
			vh.tvContent.setVisibility(View.GONE);

			if (null != richContentMessage) {
				vh.richContent.setText(richContentMessage.getContent());
				if (richContentMessage.getImgUrl() != null) {
					// The rich image loads only when an image URL is present. Otherwise richImage
					// keeps whatever it showed before.
					vh.richImage.setTag(richContentMessage.getImgUrl() + "/" + time);
					DoctorApp.caller.loadBitmaps(vh.richImage, richContentMessage.getImgUrl(), list,
							richContentMessage.getImgUrl() + "/" + time, "0", "0", "0");
				}

				vh.llRichView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						voiceListener.displayRichView(
								richContentMessage.getExtra());
					}
				});
				vh.llRichView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						return false;
					}
				});

			}
		}

		if (isComMsg) {
			if (type == Conversation.ConversationType.PRIVATE) {
				UserIMInfo inf = DoctorApp.info.get(targetId);
				String userLevel = "";
				String userName = "";
				String userIcon = "";
				if (inf != null) {
					userLevel = inf.getHeard();
					// A non-empty alias wins over the real name. The same rule is repeated in the
					// GROUP branch below.
					if (inf.getAlias().equals("")) {
						userName = inf.getRealname();
					} else {
						userName = inf.getAlias();
					}
					userIcon = inf.getIcon();

				} else {
					// When the peer is not cached yet, user info is requested and the row is drawn
					// for now with an empty name, no level and an empty icon URL.
					RongCloudEvent.getInstance().getUserInfo(targetId);
				}
				if (userLevel != null && !userLevel.equals("")) {
					vh.tvUserLevel.setText(userLevel);
					vh.tvUserLevel.setVisibility(View.VISIBLE);
				} else {
					vh.tvUserLevel.setVisibility(View.GONE);
				}
				// An extra of exactly "transpond" marks a forwarded message, so "(转发)" is appended
				// to the sender name.
				if (extra != null && extra.equals("transpond")) {
					vh.tvUserName.setText(userName + "(转发)");
				} else {
					vh.tvUserName.setText(userName);
				}
				vh.icon.setTag(userIcon + "/" + time);
				DoctorApp.caller.loadBitmaps(vh.icon, userIcon, list, userIcon + "/" + time, "0", "0", "0");
			} else if (type == Conversation.ConversationType.GROUP) {
				// Group senders are looked up by the sender id. In a group chat the target id is
				// the group, not the person who sent the message.
				UserIMInfo inf = DoctorApp.info.get(sendId);
				if (DoctorApp.info.containsKey(sendId)){
					inf = DoctorApp.info.get(sendId);
				}
				String userLevel = "";
				String userName = "";
				String userIcon = "";
				if (inf != null) {
					userLevel = inf.getHeard();
					if (inf.getAlias().equals("")) {
						userName = inf.getRealname();
					} else {
						userName = inf.getAlias();
					}
					userIcon = inf.getIcon();

				} else {
					RongCloudEvent.getInstance().getUserInfo(sendId);
				}
				if (userLevel != null && !userLevel.equals("")) {
					vh.tvUserLevel.setText(userLevel);
					vh.tvUserLevel.setVisibility(View.VISIBLE);
				} else {
					vh.tvUserLevel.setVisibility(View.GONE);
				}
				if (extra != null && extra.equals("transpond")) {
					vh.tvUserName.setText(userName + "(转发)");
				} else {
					vh.tvUserName.setText(userName);
				}
				vh.icon.setTag(userIcon + "/" + time);
				DoctorApp.caller.loadBitmaps(vh.icon, userIcon, list, userIcon + "/" + time, "0", "0", "0");
			}
		} else {
			// Own messages never show a level and use the name and avatar cached in the
			// constructor.
			vh.tvUserLevel.setVisibility(View.GONE);
			vh.tvUserName.setText(myUserName);
			vh.icon.setTag(myHeadImage + "/" + time);
			DoctorApp.caller.loadBitmaps(vh.icon, myHeadImage, list, myHeadImage + "/" + time, "0", "0", "0");
		}
		// Visibility is set on both paths, so a recycled row does not keep a fail marker from
		// another message.
		if (isSendFail && vh.failImage != null) {
			vh.failImage.setVisibility(View.VISIBLE);
		} else if (vh.failImage != null) {
			vh.failImage.setVisibility(View.GONE);
		}

		// 点击头像查看详情，长按头像@别人，群组才有
		if (entity.getConversationType().equals(Conversation.ConversationType.GROUP)) {
			vh.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A member not cached yet (one's own id included) is asked for first.
					if (!DoctorApp.info.containsKey(sendId)) {
						RongCloudEvent.getInstance().getUserInfo(sendId);
						return;
					}
					Intent intent = new Intent();
					intent.setClass(mContext, GroupMemberDetailsActivity.class);
					intent.putExtra("details", DoctorApp.info.get(sendId));
					mContext.startActivity(intent);
				}
			});

			vh.icon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// An uncached member gets a user info request instead of an @ mention. The
					// press is still consumed by returning true.
					UserIMInfo userIMInfo = DoctorApp.info.get(sendId);
					if (userIMInfo == null) {
						RongCloudEvent.getInstance().getUserInfo(sendId);
						return true;
					}
					voiceListener.atOtherText("@" + userIMInfo.getNickname(), true);
					return true;
				}
			});
		}
		// Sent time is formatted with Utils.getFormatTimeWithYear on every bind.
		vh.tvSendTime.setText(Utils.getFormatTimeWithYear(entity.getSentTime()));
		return convertView;
	}

	static class ViewHolder {
		public ImageView icon;
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvUserLevel;
		public TextView tvContent;
		public ImageView voiceContent;
		public ImageView imageContent;
		public TextView tvProgress;
		public ImageView failImage;
		public LinearLayout llVoiceView;
		public TextView tvVoiceTimes;
		public LinearLayout llRichView;
		public ImageView richImage;
		public TextView richContent;
		public boolean isComMsg = true;
	}

	public void onPause() {
		// Forwards to DoctorApp.caller.fluchCache.
		DoctorApp.caller.fluchCache();
	}

	public void onDestroy() {
		// Forwards to DoctorApp.caller.cancelAllTasks.
		DoctorApp.caller.cancelAllTasks();
	}
}
