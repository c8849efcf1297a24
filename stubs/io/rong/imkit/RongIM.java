// Stand-in for the RongCloud IM SDK: the IM kit entry point (both API generations over one client).
package io.rong.imkit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends every call of both API styles to the one RongIMClientWrapper owned by the instance that
 * init creates, so getInstance and the static connect need init to have run first.
 */
public class RongIM {
    public enum SentMessageErrorCode { NOT_IN_CHATROOM, NOT_IN_DISCUSSION, NOT_IN_GROUP, REJECTED_BY_BLACKLIST }

    public interface OnSendMessageListener {
        Message onSend(Message message);

        boolean onSent(Message message, SentMessageErrorCode code);
    }

    public interface OnReceiveMessageListener {
        void onReceived(RongIMClient.Message message, int left);
    }

    public interface GetFriendsProvider {
        List<RongIMClient.UserInfo> getFriends();
    }

    public interface GetUserInfoProvider {
        RongIMClient.UserInfo getUserInfo(String userId);
    }

    private static RongIM instance;
    static GetUserInfoProvider userInfoProvider;
    private final RongIMClientWrapper client = new RongIMClientWrapper();

    public static void init(Context context) {
        if (instance != null) instance.client.disconnect();
        instance = new RongIM();
    }

    public static RongIM getInstance() {
        return instance;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        instance.client.connect(token, callback);
    }

    /**
     * The provider is ignored here, whereas RongIM keeps it to list friends in its own screens.
     */
    public static void setGetFriendsProvider(GetFriendsProvider provider) {
    }

    /**
     * The cache flag is ignored, whereas RongIM uses it to decide whether to cache the user info
     * the provider returns.
     */
    public static void setGetUserInfoProvider(GetUserInfoProvider provider, boolean cache) {
        userInfoProvider = provider;
    }

    /**
     * receivePush is ignored here, whereas RongIM uses it to keep or stop push delivery after
     * disconnecting.
     */
    public void disconnect(boolean receivePush) {
        client.disconnect();
    }

    public RongIMClientWrapper getRongIMClient() {
        return client;
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        client.sendListener = listener;
    }

    public void setReceiveMessageListener(OnReceiveMessageListener listener) {
        client.receiveListener1 = listener;
    }

    private static Conversation.ConversationType type(RongIMClient.ConversationType type) {
        return Conversation.ConversationType.valueOf(type.name());
    }

    public void sendTextMessage(RongIMClient.ConversationType type, String targetId, String text, Object adapter) {
        client.send(type(type), targetId, TextMessage.obtain(text), null, null, adapter);
    }

    public void sendVoiceMessage(RongIMClient.ConversationType type, String targetId, String path, int seconds, Object adapter) {
        client.send(type(type), targetId, VoiceMessage.obtain(Uri.fromFile(new File(path)), seconds), null, null, adapter);
    }

    public void sendImageMessage(RongIMClient.ConversationType type, String targetId, String path, Object adapter) {
        Uri uri = Uri.fromFile(new File(path));
        client.send(type(type), targetId, ImageMessage.obtain(uri, uri), null, null, adapter);
    }

    public List<RongIMClient.Message> getHistoryMessages(RongIMClient.ConversationType type, String targetId, int oldestMessageId, int count) {
        List<RongIMClient.Message> r = new ArrayList<>();
        for (Message m : client.getHistoryMessages(type(type), targetId, oldestMessageId, count)) r.add(0, new RongIMClient.Message(m));
        return r;
    }

    public List<RongIMClient.Conversation> getConversationList() {
        List<RongIMClient.Conversation> r = new ArrayList<>();
        for (Conversation c : client.getConversationList()) r.add(new RongIMClient.Conversation(c));
        return r;
    }

    public boolean clearMessages(Context context, RongIMClient.ConversationType type, String targetId) {
        return client.clearMessages(type(type), targetId);
    }

    public boolean removeConversation(Context context, RongIMClient.ConversationType type, String targetId) {
        return client.removeConversation(type(type), targetId);
    }

    public void startConversationList(Context context) {
        start(context, "conversationlist");
    }

    public void startPrivateChat(Context context, String targetId, String title) {
        start(context, "conversation/private?targetId=" + Uri.encode(targetId) + "&title=" + Uri.encode(title));
    }

    private static void start(Context context, String path) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://" + context.getPackageName() + "/" + path)));
        } catch (ActivityNotFoundException e) {
            Log.w("RongIM", e.toString());
        }
    }
}
