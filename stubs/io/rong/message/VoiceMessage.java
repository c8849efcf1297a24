// Stand-in for the RongCloud IM SDK: voice message (JSON: uri, duration, extra); a local uri is sent as it is.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.RongIMClient;

public class VoiceMessage extends RongIMClient.MessageContent {
    public static final String NAME = "RC:VcMsg";

    public VoiceMessage(byte[] data) {
        super(NAME, data);
    }

    public static VoiceMessage obtain(Uri uri, int duration) {
        VoiceMessage m = new VoiceMessage(null);
        m.put("uri", uri);
        m.put("duration", duration);
        return m;
    }

    public Uri getUri() {
        String s = str("uri");
        return s == null ? null : Uri.parse(s);
    }

    public int getDuration() {
        return json.optInt("duration");
    }
}
