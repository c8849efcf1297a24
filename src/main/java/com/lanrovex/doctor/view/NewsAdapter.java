/*
 * Builds the rows of a conversation list from instant-messaging conversations. getView first turns
 * a conversation into plain strings: a preview of the latest message chosen by its type, plus
 * name, avatar URL and description from cached user or group info. When that info is absent it
 * requests it. It also reads the send time and unread count. It then binds these to a recycled
 * row, prefixes the unread count, formats the description by user model and loads the avatar
 * through HttpCaller into the CustomListView. Finally it sets a head-click handler that reports
 * the conversation's target id through ConversationListener.
 */
package com.lanrovex.doctor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Util.Constants;
import com.gartenix.lib.ui.view.CustomListView;
import com.lanrovex.doctor.R;
import com.lanrovex.doctor.RongCloudEvent;
import com.network.HttpCaller;
import com.lanrovex.doctor.utils.FaceConversionUtil;
import com.lanrovex.doctor.view.MyCircleImageView;
import com.model.UserIMInfo;
import com.Util.Utils;

import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class NewsAdapter extends BaseAdapter {

    public HttpCaller caller;
    private CustomListView mCustomListView;
    protected static final String TAG = "NewsAdapter";
    private HashMap<String, SoftReference<Bitmap>> hashMaps ;
    private List<RongIMClient.Conversation> lists;
    private Context mContext;
    private int modelid;
    public ConversationListener listener;


    /**
     * Every field except the bitmap map is set only when context is non-null and lists has at
     * least one entry. Otherwise lists stays null, getCount() returns 0 and getView is never
     * reached.
     */
    public NewsAdapter(Context context, List<RongIMClient.Conversation> lists,CustomListView customListView,int modelid,ConversationListener listener) {
        super();
        this.hashMaps = new HashMap<>();
        if (context != null && lists != null && lists.size() >= 1) {
            this.mContext = context;
            this.lists = lists;
            this.listener = listener;
            this.modelid = modelid;
            this.mCustomListView = customListView;
            caller = new HttpCaller(context);
        }
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every string starts empty and count at 0, so a null conversation or missing info binds
        // empty values instead of leaving text from a recycled row.
        String chat = "";
        String name = "";
        String date = "";
        String descrp = "";
        int count = 0;
        String headurl ="";
        String balance ="";
        String doctorname ="";

        if (lists.get(position) != null) {
            RongIMClient.MessageContent messageContent = lists.get(position).getLatestMessage();
            // Only the latest message's type decides the preview: text shows its content, image
            // and voice show fixed labels, and rich content shows its title. Any other type keeps
            // chat empty.
            if (messageContent instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) messageContent;
                if (textMessage != null) {
                    chat = textMessage.getContent();
                }
            } else if (messageContent instanceof ImageMessage) {
                ImageMessage imageMessage = (ImageMessage) messageContent;
                if (imageMessage != null) {
                    chat = "\u56fe\u7247\u6d88\u606f";
                }
            } else if (messageContent instanceof VoiceMessage) {
                VoiceMessage voiceMessage = (VoiceMessage) messageContent;
                // A voice message without a URI keeps the preview empty.
                if (voiceMessage != null && voiceMessage.getUri() != null) {
                    chat = "\u8bed\u97f3\u6d88\u606f";
                }
            } else if (messageContent instanceof RichContentMessage) {
                RichContentMessage richContentMessage = (RichContentMessage) messageContent;
                // This fixed label is replaced by the title in the check below.
                chat = "\u56fe\u6587\u6d88\u606f";
                if (richContentMessage != null) {
                    chat = richContentMessage.getTitle();
                }
            }
            // Group rows take name and icon from cached info and describe the group by member
            // count; e.g. 12 members gives "12人".
            if (lists.get(position).getConversationType() == RongIMClient.ConversationType.GROUP) {
                //获取组信息
                UserIMInfo inf = null;
                try {
                    inf = RongCloudEvent.getInstance().getIMUserInfo(lists.get(position).getTargetId());
                }catch (Exception e){
                    e.printStackTrace();
                }

                if(inf!=null){
                    name = inf.getName();
                    headurl = inf.getIcon();
                    descrp = inf.getNum()+"人";
                }else {
                    // When no cached info is found, a fetch by target id is requested, and the row
                    // keeps its empty name, icon and description for this bind.
                    RongCloudEvent.getInstance().getGroupInfo(lists.get(position).getTargetId());
                }
            } else if (lists.get(position).getConversationType() == RongIMClient.ConversationType.PRIVATE) {


                UserIMInfo inf = null;
                try {
                    inf = RongCloudEvent.getInstance().getIMUserInfo(lists.get(position).getTargetId());
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Private rows also take balance and doctor name, which are used below for the
                // description prefix and the avatar load flag.
                if(inf!=null){
                    name = inf.getRealname();
                    headurl = inf.getIcon();
                    descrp = inf.getRemark();
                    balance = inf.getBalance();
                    doctorname = inf.getDoctorname();
                }else {
                    RongCloudEvent.getInstance().getDesUserInfo(lists.get(position).getTargetId());
                }
            }

            // A failure while formatting the time leaves date empty and count 0. A failure while
            // reading the unread count keeps the date but leaves count 0.
            try {
                date = Utils.getFormatTime(lists.get(position).getSentTime());
                count = lists.get(position).getUnreadMessageCount();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.fragment_news_item, null);
            holder = new Holder();
            holder.tv_content = (TextView) convertView.findViewById(R.id.user_content);
            holder.tv_name = (TextView) convertView.findViewById(R.id.user_name);
            holder.tv_type = (TextView) convertView.findViewById(R.id.user_type);
            holder.tv_date = (TextView) convertView.findViewById(R.id.user_date);
            holder.img = (MyCircleImageView) convertView.findViewById(R.id.msg_head);
            holder.unread = (ImageView) convertView.findViewById(R.id.img_unread);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }



        // The preview is passed through FaceConversionUtil for expression text. With 3 unread
        // messages it reads "[3条]" followed by the preview and the unread marker is shown; with
        // none the marker is hidden.
        if(chat != null){
            SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext, chat);
            if(count > 0) {

                holder.unread.setVisibility(View.VISIBLE);
                holder.tv_content.setText("["+count+"条]"+ spannableString);
            } else {
                holder.unread.setVisibility(View.GONE);
                holder.tv_content.setText(spannableString);

            }

        }

        holder.tv_name.setText(name);
        // In MASTER mode a non-empty doctor name is placed before the description; e.g. doctor "A"
        // and description "B" give "(A的B)". Other modes, and a null or empty doctor name, show
        // "(B)".
        if(modelid==Constants.USER_MODEL.MASTER) {
            if(doctorname!=null&&!doctorname.equals("")) {
                holder.tv_type.setText("(" + doctorname + "的" + descrp + ")");
            }else {
                holder.tv_type.setText("(" + descrp + ")");
            }
        }
        else {
            holder.tv_type.setText("(" + descrp + ")");
        }
        holder.tv_date.setText(date);

        // The avatar URL plus the current time is both the image's tag and the key passed to
        // loadBitmaps, so the same string identifies this load.
        long time = System.currentTimeMillis();

        holder.img.setTag(headurl+"/"+time);

        // For "患者" rows the last loadBitmaps argument is "1" when balance is null, empty or parses
        // to zero or less, and "0" otherwise; e.g. "0" gives "1" and "5" gives "0". A non-empty
        // balance must be an integer string, or parseInt throws. All other rows pass "0".
        if(descrp.equals("患者")){
            if(balance==null||balance.equals("")||Integer.parseInt(balance)<=0){
                caller.loadBitmaps(holder.img, headurl,mCustomListView,headurl+"/"+time,"1");
            }else {
                caller.loadBitmaps(holder.img, headurl,mCustomListView,headurl+"/"+time,"0");
            }
        }else {
            caller.loadBitmaps(holder.img, headurl,mCustomListView,headurl+"/"+time,"0");
        }

        // Rows that are not "患者" still get an empty listener, which replaces any head-click
        // handler left on a recycled view by an earlier row.
        if(descrp.equals("患者")) {
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        listener.onHeadClick(lists.get(position).getTargetId());
                }
            });
        }else {
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        return convertView;
    }


    class Holder {

        private TextView tv_name;
        private TextView tv_type;
        private TextView tv_date;
        private TextView tv_content;
        private MyCircleImageView img;
        private ImageView unread;

    }

    /**
     * Implemented by the host to receive the target id of a tapped "患者" avatar.
     */
    public interface ConversationListener {
        void onHeadClick(String targetId);
    }
}
