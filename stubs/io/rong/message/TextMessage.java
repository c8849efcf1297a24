// Stand-in for the RongCloud IM SDK: text message (JSON: content, extra).
package io.rong.message;

import io.rong.imlib.RongIMClient;

public class TextMessage extends RongIMClient.MessageContent {
    public static final String NAME = "RC:TxtMsg";

    public TextMessage(byte[] data) {
        super(NAME, data);
    }

    public static TextMessage obtain(String text) {
        TextMessage m = new TextMessage(null);
        m.put("content", text);
        return m;
    }

    public String getContent() {
        return str("content");
    }
}
