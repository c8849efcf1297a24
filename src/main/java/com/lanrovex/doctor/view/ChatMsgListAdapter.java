/*
 * Renders one chat row per message. Received messages use the left layout and sent ones the right
 * layout. Each row shows the content, the sender's name and avatar, a send-failure mark and the
 * time. Images load through DoctorApp.caller, whose callback finds the right ImageView by the tag
 * that load sets. Taps on images, voice and rich rows are handed to the playVoiceMessageListener.
 * onPause and onDestroy pass the screen's life cycle on to the same loader.
 */
package com.lanrovex.doctor.view;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Util.Utils;
import com.gartenix.lib.util.ValueStorage;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.utils.FaceConversionUtil;
import com.model.UserIMInfo;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConversationType;
import io.rong.imlib.RongIMClient.Message;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;

/** Chat rows for RongIMClient messages; the list holds the newest message first and is shown oldest at the top. */
public class ChatMsgListAdapter extends BaseAdapter {

	/**
	 * Callbacks for taps on a row's content. The adapter only forwards the message's voice uri,
	 * image uri or rich extra to them.
	 */
	public interface playVoiceMessageListener {
		void playVoice(Uri uri, ImageView view, boolean isComMsg);

		void displayImage(String photoUri);

		void displayRichView(String uri);
	}

	/**
	 * Shared with the caller, not copied.
	 */
	private ArrayList<Message> coll;
	private Context mContext;
	/**
	 * The list view that image callbacks search for a tagged view after the original view has been
	 * reused.
	 */
	private View list;
	private ConversationType type;
	private playVoiceMessageListener listener;

	public ChatMsgListAdapter(Context context, ArrayList<Message> coll, View list, ConversationType type, playVoiceMessageListener listener) {
		this.mContext = context;
		this.coll = coll;
		this.list = list;
		this.type = type;
		this.listener = listener;
	}

	public int getCount() {
		return coll == null ? 0 : coll.size();
	}

	public Object getItem(int position) {
		// Reverses the index. With 3 messages, position 0 reads coll[2], the oldest, and position
		// 2 reads coll[0], the newest.
		return coll.get(coll.size() - 1 - position);
	}

	public long getItemId(int position) {
		return position;
	}

	private boolean isCom(int position) {
		return ((Message) getItem(position)).getMessageDirection() == RongIMClient.MessageDirection.RECEIVE;
	}

	public int getItemViewType(int position) {
		// Two view types keep a recycled row on the same side: a received row (type 0) is only
		// reused for another received row.
		return isCom(position) ? 0 : 1;
	}

	public int getViewTypeCount() {
		return 2;
	}

	private void load(ImageView view, String url) {
		// The time suffix makes every key unique. When a row's earlier image arrives late, the tag
		// no longer matches and no view carries that key, so the bitmap is not set.
		String key = url + "/" + System.currentTimeMillis();
		view.setTag(key);
		DoctorApp.caller.loadBitmaps(view, url, list, key, "0", "0", "0");
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Message m = (Message) getItem(position);
		final boolean isComMsg = isCom(position);
		if (convertView == null) {
			// A view is inflated only when there is nothing to reuse. Reuse is safe because the
			// view type fixes the layout.
			convertView = LayoutInflater.from(mContext).inflate(isComMsg ? R.layout.chatting_item_msg_text_left : R.layout.chatting_item_msg_text_right, null);
		}
		TextView content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		final ImageView image = (ImageView) convertView.findViewById(R.id.img_content);
		View voice = convertView.findViewById(R.id.voice_ll);
		View rich = convertView.findViewById(R.id.rich_ll);
		final ImageView voiceIcon = (ImageView) convertView.findViewById(R.id.voice_content);
		// All four content areas are hidden first, because a reused row may still show another
		// kind of message.
		content.setVisibility(View.GONE);
		image.setVisibility(View.GONE);
		voice.setVisibility(View.GONE);
		rich.setVisibility(View.GONE);
		RongIMClient.MessageContent c = m.getContent();
		if (c instanceof TextMessage) {
			content.setVisibility(View.VISIBLE);
			content.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, ((TextMessage) c).getContent()));
		} else if (c instanceof ImageMessage && ((ImageMessage) c).getRemoteUri() != null) {
			final String uri = ((ImageMessage) c).getRemoteUri().toString();
			image.setVisibility(View.VISIBLE);
			load(image, uri);
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.displayImage(uri);
				}
			});
		} else if (c instanceof VoiceMessage) {
			final VoiceMessage vm = (VoiceMessage) c;
			voice.setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.voice_times)).setText(vm.getDuration() + "''");
			voiceIcon.setBackgroundResource(isComMsg ? R.drawable.audio3_l : R.drawable.audio3_r);
			voice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.playVoice(vm.getUri(), voiceIcon, isComMsg);
				}
			});
		} else if (c instanceof RichContentMessage) {
			final RichContentMessage rm = (RichContentMessage) c;
			rich.setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.rich_content)).setText(rm.getContent());
			if (rm.getImgUrl() != null) {
				load((ImageView) convertView.findViewById(R.id.rich_img), rm.getImgUrl());
			}
			rich.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.displayRichView(rm.getExtra());
				}
			});
		}
		// Sent rows use the signed-in user's stored name and avatar; received rows replace these
		// values below.
		String name = ValueStorage.getString("real_name", "");
		String icon = ValueStorage.getString("avatar", "");
		if (isComMsg) {
			// In a group the sender is the member who wrote the message; in a one-to-one chat it
			// is the conversation's target.
			String who = type == ConversationType.GROUP ? m.getSenderUserId() : m.getTargetId();
			UserIMInfo inf = RongCloudEvent.getInstance().getIMUserInfo(who);
			// When the user info is not known yet, getDesUserInfo is called for the id, and this
			// pass shows an empty name and icon.
			if (inf == null) {
				RongCloudEvent.getInstance().getDesUserInfo(who);
			}
			name = inf == null ? "" : inf.getRealname();
			icon = inf == null ? "" : inf.getIcon();
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(name);
		convertView.findViewById(R.id.tv_level).setVisibility(View.GONE);
		load((ImageView) convertView.findViewById(R.id.iv_userhead), icon);
		View fail = convertView.findViewById(R.id.image_fail);
		// Only layouts that contain image_fail show it, and only for messages whose send failed.
		if (fail != null) {
			fail.setVisibility(m.getSentStatus() == RongIMClient.SentStatus.FAILED ? View.VISIBLE : View.GONE);
		}
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(Utils.getFormatTimeWithYear(m.getSentTime()));
		return convertView;
	}

	public void onPause() {
		// Flushes the loader's disk cache.
		DoctorApp.caller.fluchCache();
	}

	public void onDestroy() {
		// Cancels queued image loads. Loads that are already running still finish and post their
		// result.
		DoctorApp.caller.cancelAllTasks();
	}
}
