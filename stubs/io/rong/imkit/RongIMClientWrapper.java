// Stand-in for the RongCloud IM SDK: the in-process IM client (local store per user, IM relay and file store of the
// backend stand-in).
package io.rong.imkit;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the RongCloud service with form POSTs to a backend whose address comes from the
 * lanrovex.server system property, localhost:8090 by default: connect trades the token for a user
 * id, a daemon thread then polls /im/fetch about once a second for incoming messages, and send
 * posts to /im/send. Conversations and messages live only in memory, one Store per user id, so
 * they are gone when the process ends, where the SDK keeps them in a local database. Each increase
 * of session retires the running poll thread and any pending connect answer, so a disconnect, a
 * kick or a later successful connect silences older work.
 */
public class RongIMClientWrapper {
    private static class Store {
        final Map<String, Conversation> convs = new HashMap<>();
        final Map<String, List<Message>> msgs = new HashMap<>();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Store> stores = new HashMap<>();
    private volatile String userId;
    private volatile int session;
    private int lastId;
    RongIMClient.OnReceiveMessageListener receiveListener;
    RongIM.OnReceiveMessageListener receiveListener1;
    RongIM.OnSendMessageListener sendListener;
    private RongIMClient.ConnectionStatusListener statusListener;

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        RongIM.getInstance().getRongIMClient().receiveListener = listener;
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        RongIM.getInstance().getRongIMClient().statusListener = listener;
    }

    public static void raiseConnectionStatus(ConnectionStatus status) {
        RongIMClientWrapper c = RongIM.getInstance().getRongIMClient();
        if (status == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) c.session++;
        c.status(status);
    }

    static JSONObject post(String path, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lanrovex.server", "http://localhost:8090") + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Puts a file into the backend's file store, as the IM service keeps a sent picture; gives the URL it is served at. */
    private static String store(String name, byte[] data) {
        try {
            return post("/im/upload", "name", name, "data", Base64.getEncoder().encodeToString(data)).getString("url");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void status(ConnectionStatus s) {
        final RongIMClient.ConnectionStatusListener l = statusListener;
        if (l != null) main.post(() -> l.onChanged(s));
    }

    /** Runs an answer of a connect on the main thread, unless a disconnect or a kick came since the connect. */
    private void answer(int s0, Runnable r) {
        main.post(() -> {
            if (s0 == session) r.run();
        });
    }

    void connect(String token, RongIMClient.ConnectCallback cb) {
        int s0 = session;
        new Thread(() -> {
            try {
                JSONObject r = post("/im/connect", "token", token);
                if (r.optInt("code") == 200) {
                    String uid = r.getString("userId");
                    answer(s0, () -> {
                        start(uid);
                        cb.onSuccess(uid);
                        status(ConnectionStatus.CONNECTED);
                    });
                } else if (r.optInt("code") == 401) {
                    answer(s0, () -> {
                        cb.onTokenIncorrect();
                        cb.onError(RongIMClient.ConnectCallback.ErrorCode.TOKEN_INCORRECT);
                    });
                } else {
                    throw new Exception(r.toString());
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                answer(s0, () -> {
                    cb.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
                    cb.onError(RongIMClient.ConnectCallback.ErrorCode.UNKNOWN);
                });
            }
        }).start();
    }

    private void start(String uid) {
        userId = uid;
        int s = ++session;
        Thread t = new Thread(() -> {
            boolean online = true;
            while (s == session) {
                try {
                    fetch(uid, s);
                    if (!online) status(ConnectionStatus.CONNECTED);
                    online = true;
                } catch (Exception e) {
                    if (online) status(ConnectionStatus.NETWORK_UNAVAILABLE);
                    online = false;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "im-poll");
        t.setDaemon(true);
        t.start();
    }

    private void fetch(String uid, int s) throws Exception {
        JSONArray a = post("/im/fetch", "userId", uid).getJSONArray("messages");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Conversation.ConversationType type = Conversation.ConversationType.valueOf(o.getString("conversationType"));
            boolean toGroup = type == Conversation.ConversationType.GROUP || type == Conversation.ConversationType.DISCUSSION;
            MessageContent content = MessageContent.decode(o.getString("objectName"), o.getString("content"));
            if (content == null) continue;
            Message m;
            synchronized (this) {
                if (s != session) return;
                m = new Message(type, o.getString(toGroup ? "to" : "from"), ++lastId, Message.MessageDirection.RECEIVE,
                        o.getString("from"), o.getLong("sentTime"), content, Message.SentStatus.RECEIVED);
                add(m, true);
            }
            int left = a.length() - 1 - i;
            main.post(() -> {
                if (receiveListener != null) receiveListener.onReceived(m, left);
                if (receiveListener1 != null) receiveListener1.onReceived(new RongIMClient.Message(m), left);
            });
        }
    }

    void disconnect() {
        session++;
        userId = null;
        status(ConnectionStatus.DISCONNECTED);
    }

    private Store store() {
        Store s = stores.get(String.valueOf(userId));
        if (s == null) stores.put(String.valueOf(userId), s = new Store());
        return s;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + "/" + targetId;
    }

    private List<Message> list(String key) {
        List<Message> l = store().msgs.get(key);
        if (l == null) store().msgs.put(key, l = new ArrayList<>());
        return l;
    }

    private void add(Message m, boolean incoming) {
        String k = key(m.getConversationType(), m.getTargetId());
        list(k).add(m);
        Conversation c = store().convs.get(k);
        if (c == null) {
            c = new Conversation();
            c.setConversationType(m.getConversationType());
            c.setTargetId(m.getTargetId());
            RongIMClient.UserInfo u = RongIM.userInfoProvider == null ? null : RongIM.userInfoProvider.getUserInfo(m.getTargetId());
            c.setConversationTitle(u == null ? m.getTargetId() : u.getName());
            store().convs.put(k, c);
        }
        c.setLatestMessage(m.getContent());
        c.setSentTime(m.getSentTime());
        if (incoming) c.setUnreadMessageCount(c.getUnreadMessageCount() + 1);
    }

    private void latest(String k) {
        Conversation c = store().convs.get(k);
        List<Message> l = store().msgs.get(k);
        if (c != null) c.setLatestMessage(l == null || l.isEmpty() ? null : l.get(l.size() - 1).getContent());
    }

    Message send(Conversation.ConversationType type, String targetId, MessageContent content, RongIMClient.SendMessageCallback cb,
            RongIMClient.SendImageMessageCallback icb, Object adapter) {
        Message m0;
        synchronized (this) {
            m0 = new Message(type, targetId, ++lastId, Message.MessageDirection.SEND, userId, System.currentTimeMillis(), content,
                    Message.SentStatus.SENDING);
        }
        RongIM.OnSendMessageListener l = sendListener;
        Message r = l == null ? null : l.onSend(m0);
        Message m = r == null ? m0 : r;
        synchronized (this) {
            add(m, false);
        }
        if (icb != null) main.post(() -> icb.onAttached(m));
        String from = userId;
        new Thread(() -> {
            boolean ok;
            try {
                if (content instanceof ImageMessage) ((ImageMessage) content).upload(RongIMClientWrapper::store);
                ok = from != null && post("/im/send", "from", from, "to", targetId, "conversationType", type.name(), "objectName",
                        content.getObjectName(), "content", new String(content.encode(), StandardCharsets.UTF_8)).optInt("code") == 200;
            } catch (Exception e) {
                ok = false;
            }
            m.setSentStatus(ok ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
            boolean sent = ok;
            main.post(() -> {
                if (icb != null && sent) {
                    // onProgress is called just once, with 100, after the post succeeds, unlike
                    // the SDK, which reports the upload's progress as it goes.
                    icb.onProgress(m, 100);
                    icb.onSuccess(m);
                } else if (icb != null) {
                    icb.onError(m, RongIMClient.ErrorCode.RC_MSG_SEND_FAIL);
                }
                if (cb != null && sent) cb.onSuccess(m.getMessageId());
                else if (cb != null) cb.onError(m.getMessageId(), RongIMClient.ErrorCode.RC_MSG_SEND_FAIL);
                if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
                if (l != null) l.onSent(m, null);
            });
        }).start();
        return m;
    }

    /**
     * pushContent and pushData are ignored, whereas the SDK uses them for the push notification
     * shown to a receiver who is offline.
     */
    public Message sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent,
            String pushData, RongIMClient.SendMessageCallback callback) {
        return send(type, targetId, content, callback, null, null);
    }

    public void sendImageMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent,
            String pushData, RongIMClient.SendImageMessageCallback callback) {
        send(type, targetId, content, null, callback, null);
    }

    public synchronized Conversation getConversation(Conversation.ConversationType type, String targetId) {
        return store().convs.get(key(type, targetId));
    }

    public RongIMClient.Conversation getConversation(RongIMClient.ConversationType type, String targetId) {
        Conversation c = getConversation(Conversation.ConversationType.valueOf(type.name()), targetId);
        return c == null ? null : new RongIMClient.Conversation(c);
    }

    public synchronized List<Conversation> getConversationList() {
        List<Conversation> l = new ArrayList<>(store().convs.values());
        Collections.sort(l, (a, b) -> Long.compare(b.getSentTime(), a.getSentTime()));
        return l;
    }

    /**
     * The status is not stored anywhere: the callback gets success whenever the conversation
     * exists in the current user's store and UNKNOWN otherwise, whereas the SDK saves the setting.
     */
    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
            Conversation.ConversationNotificationStatus status, RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> cb) {
        Conversation c = getConversation(type, targetId);
        main.post(() -> {
            if (c != null) cb.onSuccess(status);
            else cb.onError(RongIMClient.ErrorCode.UNKNOWN);
        });
    }

    public synchronized List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count) {
        List<Message> r = new ArrayList<>();
        for (Message m : list(key(type, targetId)))
            if (oldestMessageId < 0 || m.getMessageId() < oldestMessageId) r.add(m);
        return new ArrayList<>(r.subList(Math.max(0, r.size() - count), r.size()));
    }

    public synchronized boolean deleteMessages(int[] ids) {
        for (Map.Entry<String, List<Message>> e : store().msgs.entrySet()) {
            for (Iterator<Message> it = e.getValue().iterator(); it.hasNext();) {
                int id = it.next().getMessageId();
                for (int d : ids) if (d == id) { it.remove(); break; }
            }
            latest(e.getKey());
        }
        return true;
    }

    public synchronized boolean clearMessages(Conversation.ConversationType type, String targetId) {
        store().msgs.remove(key(type, targetId));
        latest(key(type, targetId));
        return true;
    }

    public synchronized boolean removeConversation(Conversation.ConversationType type, String targetId) {
        return store().convs.remove(key(type, targetId)) != null;
    }
}
