// Stand-in for the RongCloud IM SDK: a stored message.
package io.rong.imlib.model;

public class Message {
    /**
     * Fewer states than the SDK, whose SentStatus also has READ among others.
     */
    public enum SentStatus { SENDING, FAILED, SENT, RECEIVED }

    public enum MessageDirection { SEND, RECEIVE }

    /**
     * Every field except sentStatus is fixed at construction here, while the SDK's Message also
     * has setters for these fields, such as setContent.
     */
    private final Conversation.ConversationType conversationType;
    private final String targetId, senderUserId;
    private final int messageId;
    private final MessageDirection messageDirection;
    private final long sentTime;
    private final MessageContent content;
    private volatile SentStatus sentStatus;

    public Message(Conversation.ConversationType type, String targetId, int messageId, MessageDirection direction,
            String senderUserId, long sentTime, MessageContent content, SentStatus sentStatus) {
        this.conversationType = type;
        this.targetId = targetId;
        this.messageId = messageId;
        this.messageDirection = direction;
        this.senderUserId = senderUserId;
        this.sentTime = sentTime;
        this.content = content;
        this.sentStatus = sentStatus;
    }

    public Conversation.ConversationType getConversationType() { return conversationType; }

    public String getTargetId() { return targetId; }

    public int getMessageId() { return messageId; }

    public MessageDirection getMessageDirection() { return messageDirection; }

    public String getSenderUserId() { return senderUserId; }

    public long getSentTime() { return sentTime; }

    public MessageContent getContent() { return content; }

    public SentStatus getSentStatus() { return sentStatus; }

    public void setSentStatus(SentStatus sentStatus) { this.sentStatus = sentStatus; }
}
