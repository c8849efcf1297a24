// Stand-in for the RongCloud IM SDK: a conversation of the local store.
package io.rong.imlib.model;

public class Conversation {
    /**
     * Four types only; the SDK's enum has more, such as CHATROOM.
     */
    public enum ConversationType { PRIVATE, GROUP, DISCUSSION, SYSTEM }

    /**
     * Only DO_NOT_DISTURB here; the SDK's enum also has NOTIFY.
     */
    public enum ConversationNotificationStatus { DO_NOT_DISTURB }

    private ConversationType conversationType;
    private String targetId, conversationTitle;
    private MessageContent latestMessage;
    private long sentTime;
    private volatile int unreadMessageCount;

    public Conversation() {
    }

    public ConversationType getConversationType() { return conversationType; }

    public void setConversationType(ConversationType conversationType) { this.conversationType = conversationType; }

    public String getTargetId() { return targetId; }

    public void setTargetId(String targetId) { this.targetId = targetId; }

    public String getConversationTitle() { return conversationTitle; }

    public void setConversationTitle(String conversationTitle) { this.conversationTitle = conversationTitle; }

    public MessageContent getLatestMessage() { return latestMessage; }

    public void setLatestMessage(MessageContent latestMessage) { this.latestMessage = latestMessage; }

    public long getSentTime() { return sentTime; }

    public void setSentTime(long sentTime) { this.sentTime = sentTime; }

    public int getUnreadMessageCount() { return unreadMessageCount; }

    public void setUnreadMessageCount(int unreadMessageCount) { this.unreadMessageCount = unreadMessageCount; }
}
