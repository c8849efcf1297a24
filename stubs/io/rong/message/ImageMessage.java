// Stand-in for the RongCloud IM SDK: image message (JSON: imageUri, thumbUri, extra); local files go out as the URLs
// they are uploaded to.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BiFunction;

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

    /** Hands each local file (picture and thumbnail) with its name to store and keeps the URL it answers instead. */
    public void upload(BiFunction<String, byte[], String> store) {
        for (String key : new String[] {"imageUri", "thumbUri"}) {
            Uri u = str(key) == null ? null : Uri.parse(str(key));
            if (u == null || !"file".equals(u.getScheme())) continue;
            try {
                put(key, store.apply(u.getLastPathSegment(), Files.readAllBytes(new File(u.getPath()).toPath())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public Uri getRemoteUri() {
        String s = str("imageUri");
        return s == null ? null : Uri.parse(s);
    }
}
