// Stand-in for the RongCloud IM SDK: message content kept as its JSON form.
package io.rong.imlib.model;

import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent {
    protected JSONObject json = new JSONObject();
    private final String objectName;

    protected MessageContent(String objectName, byte[] data) {
        this.objectName = objectName;
        try {
            if (data != null) json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getObjectName() {
        return objectName;
    }

    /**
     * Writes out whatever JSON is stored, for every type alike; in the SDK, encode is abstract and
     * each message type builds its own JSON.
     */
    public byte[] encode() {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getExtra() {
        return str("extra");
    }

    public void setExtra(String extra) {
        put("extra", extra);
    }

    protected String str(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    protected void put(String key, Object value) {
        try {
            json.put(key, value == null ? null : value instanceof Number ? value : value.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static MessageContent decode(String objectName, String content) {
        byte[] d = content.getBytes(StandardCharsets.UTF_8);
        switch (objectName) {
            case TextMessage.NAME: return new TextMessage(d);
            case ImageMessage.NAME: return new ImageMessage(d);
            case VoiceMessage.NAME: return new VoiceMessage(d);
            case RichContentMessage.NAME: return new RichContentMessage(d);
            default: return null;
        }
    }
}
