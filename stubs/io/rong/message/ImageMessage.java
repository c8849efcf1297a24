// Stand-in for the RongCloud IM SDK: image message (JSON: imageUri, thumbUri, extra); a local uri is sent as it is.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.RongIMClient;

public class ImageMessage extends RongIMClient.MessageContent {
    public static final String NAME = "RC:ImgMsg";

    public ImageMessage(byte[] data) {
        super(NAME, data);
    }

    public static ImageMessage obtain(Uri thumb, Uri local) {
        ImageMessage m = new ImageMessage(null);
        m.put("thumbUri", thumb);
        m.put("imageUri", local);
        return m;
    }

    public Uri getRemoteUri() {
        String s = str("imageUri");
        return s == null ? null : Uri.parse(s);
    }
}
