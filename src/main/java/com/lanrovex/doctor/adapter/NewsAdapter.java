/*
 * Builds each conversation row from the IM SDK's Conversation plus profile data cached in
 * DoctorApp.info, keyed by target id. getView takes the preview text from the latest message's
 * type and fills name, type label and avatar from the cache. On a cache miss it asks
 * RongCloudEvent to fetch group or user info and leaves those fields blank for now. Avatars load
 * through DoctorApp.caller with a per-row tag, and a tap on a patient's avatar is passed to the
 * ConversationListener.
 */
package com.lanrovex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Util.Constants;
import com.Util.Utils;
import com.gartenix.lib.ui.view.CustomListView;
import com.lanrovex.doctor.DoctorApp;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.lanrovex.doctor.utils.FaceConversionUtil;
import com.model.UserIMInfo;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.List;

/** Conversation list rows: preview, unread count, name, type label, time and avatar. */
public class NewsAdapter extends BaseAdapter {
	private Context mContext;
	private List<Conversation> lists;
	private CustomListView mCustomListView;
	/**
	 * Compared with Constants.USER_MODEL.MASTER to decide whether a doctor name prefixes the type
	 * label.
	 */
	private int modelid;
	private ConversationListener listener;

	public NewsAdapter(Context context, List<Conversation> lists, CustomListView customListView, int modelid, ConversationListener listener) {
		this.mContext = context;
		this.lists = lists;
		this.mCustomListView = customListView;
		this.modelid = modelid;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		return lists != null ? lists.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Conversation c = lists.get(position);
		// Blank defaults keep every field showable when the message type or cached profile is
		// unknown.
		String chat = "", name = "", descrp = "", headurl = "", balance = "", doctorname = "";
		MessageContent content = c.getLatestMessage();
		// Other message types leave the preview empty; TextMessage or RichContentMessage may yield
		// null, which is handled before display.
		if (content instanceof TextMessage) chat = ((TextMessage) content).getContent();
		else if (content instanceof ImageMessage) chat = "图片消息";
		else if (content instanceof VoiceMessage) chat = "语音消息";
		else if (content instanceof RichContentMessage) chat = ((RichContentMessage) content).getTitle();
		UserIMInfo inf = DoctorApp.info.get(c.getTargetId());
		// Groups show the group name, icon and a member count such as 5人; private chats show the
		// person's real name, remark, balance and doctor name.
		if (c.getConversationType() == Conversation.ConversationType.GROUP) {
			if (inf != null) {
				name = inf.getName();
				headurl = inf.getIcon();
				descrp = inf.getNum() + "人";
			} else RongCloudEvent.getInstance().getGroupInfo(c.getTargetId());
		} else if (inf != null) {
			name = inf.getRealname();
			headurl = inf.getIcon();
			descrp = inf.getRemark();
			balance = inf.getBalance();
			doctorname = inf.getDoctorName();
		} else RongCloudEvent.getInstance().getUserInfo(c.getTargetId());

		// A row view is inflated only when none is recycled, but each child is looked up again on
		// every call.
		if (convertView == null) convertView = View.inflate(mContext, R.layout.fragment_news_item, null);
		TextView tvContent = (TextView) convertView.findViewById(R.id.user_content);
		ImageView unread = (ImageView) convertView.findViewById(R.id.img_unread);
		ImageView img = (ImageView) convertView.findViewById(R.id.msg_head);
		int count = c.getUnreadMessageCount();
		// Emoji codes in the text become images; an unread count of 3 gives a preview of [3条]
		// followed by that text.
		CharSequence text = chat == null ? "" : FaceConversionUtil.getInstace().getExpressionString(mContext, chat);
		unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		tvContent.setText(count > 0 ? "[" + count + "条]" + text : text);
		((TextView) convertView.findViewById(R.id.user_name)).setText(name);
		// Only in the MASTER model with a non-empty doctor name does the label read
		// (doctorname的descrp); otherwise it reads (descrp).
		boolean withDoctor = modelid == Constants.USER_MODEL.MASTER && doctorname != null && !doctorname.equals("");
		((TextView) convertView.findViewById(R.id.user_type)).setText("(" + (withDoctor ? doctorname + "的" : "") + descrp + ")");
		((TextView) convertView.findViewById(R.id.user_date)).setText(Utils.getFormatTime(c.getSentTime()));

		// The current time makes the tag differ on every bind, so a recycled ImageView gets a new
		// tag each time getView runs.
		String key = headurl + "/" + System.currentTimeMillis();
		img.setTag(key);
		final boolean patient = descrp.equals("患者");
		// A patient with a missing, empty or non-positive balance gets the gray flag "1": balance
		// "0" or "-5" is gray, "12" is not; a non-numeric balance throws NumberFormatException
		// here.
		boolean gray = patient && (balance == null || balance.equals("") || Integer.parseInt(balance) <= 0);
		DoctorApp.caller.loadBitmaps(img, headurl, mCustomListView, key, gray ? "1" : "0", "0", "0");
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only rows labelled 患者 react to avatar taps; on any other row the tap does
				// nothing.
				if (patient) listener.onHeadClick(c.getTargetId());
			}
		});
		return convertView;
	}

	/**
	 * Implemented by the owner of the list to handle avatar taps on patient rows, receiving the
	 * conversation's target id.
	 */
	public interface ConversationListener {
		void onHeadClick(String targetId);
	}
}
