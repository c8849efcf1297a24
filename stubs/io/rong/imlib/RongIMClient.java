// Stand-in for the RongCloud IM SDK: client types of both API generations (the client itself is io.rong.imkit.RongIMClientWrapper).
package io.rong.imlib;

public class RongIMClient {
    /**
     * Only three codes here; the SDK's ErrorCode has many more, each carrying a numeric value.
     */
    public enum ErrorCode { UNKNOWN, RC_NET_UNAVAILABLE, RC_MSG_SEND_FAIL }

    public enum ConversationType { PRIVATE, GROUP, DISCUSSION, SYSTEM }

    public enum MessageDirection { SEND, RECEIVE }

    public enum SentStatus { SENDING, FAILED, SENT, RECEIVED }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback {
        public enum ErrorCode { UNKNOWN, TOKEN_INCORRECT }

        public void onTokenIncorrect() {
        }

        public abstract void onSuccess(String userId);

        public void onError(RongIMClient.ErrorCode errorCode) {
        }

        public void onError(ErrorCode errorCode) {
        }
    }

    public abstract static class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    public abstract static class SendImageMessageCallback {
        public abstract void onAttached(io.rong.imlib.model.Message message);

        public abstract void onError(io.rong.imlib.model.Message message, ErrorCode code);

        public abstract void onSuccess(io.rong.imlib.model.Message message);

        public abstract void onProgress(io.rong.imlib.model.Message message, int progress);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(io.rong.imlib.model.Message message, int left);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus { CONNECTED, CONNECTING, DISCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT }

        void onChanged(ConnectionStatus status);
    }

    public abstract static class MessageContent extends io.rong.imlib.model.MessageContent {
        protected MessageContent(String objectName, byte[] data) {
            super(objectName, data);
        }
    }

    public static class Message {
        private final io.rong.imlib.model.Message m;

        public Message(io.rong.imlib.model.Message m) { this.m = m; }

        public MessageContent getContent() { return (MessageContent) m.getContent(); }

        public MessageDirection getMessageDirection() { return MessageDirection.valueOf(m.getMessageDirection().name()); }

        public SentStatus getSentStatus() { return SentStatus.valueOf(m.getSentStatus().name()); }

        public int getMessageId() { return m.getMessageId(); }

        public String getTargetId() { return m.getTargetId(); }

        public String getSenderUserId() { return m.getSenderUserId(); }

        public long getSentTime() { return m.getSentTime(); }
    }

    public static class Conversation {
        private final io.rong.imlib.model.Conversation c;

        public Conversation(io.rong.imlib.model.Conversation c) { this.c = c; }

        public String getTargetId() { return c.getTargetId(); }

        public ConversationType getConversationType() { return ConversationType.valueOf(c.getConversationType().name()); }

        public String getConversationTitle() { return c.getConversationTitle(); }

        public MessageContent getLatestMessage() { return (MessageContent) c.getLatestMessage(); }

        public long getSentTime() { return c.getSentTime(); }

        public int getUnreadMessageCount() { return c.getUnreadMessageCount(); }

        public void setUnreadMessageCount(int count) { c.setUnreadMessageCount(count); }
    }

    public static class UserInfo {
        private final String name;

        /**
         * Only the name is kept here and userId and portraitUri are ignored, unlike the SDK's
         * UserInfo, which keeps all three and returns them through getters.
         */
        public UserInfo(String userId, String name, String portraitUri) {
            this.name = name;
        }

        public String getName() { return name; }
    }

    /**
     * An empty class here, while the SDK's Group carries an id, a name and a portrait.
     */
    public static class Group {
    }
}
