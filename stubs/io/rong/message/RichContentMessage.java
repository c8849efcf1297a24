// Stand-in for the RongCloud IM SDK: rich content message (JSON: title, content, imageUri, extra).
package io.rong.message;

import io.rong.imlib.RongIMClient;

public class RichContentMessage extends RongIMClient.MessageContent {
    public static final String NAME = "RC:ImgTextMsg";

    public RichContentMessage(byte[] data) {
        super(NAME, data);
    }

    public String getTitle() {
        return str("title");
    }

    public String getContent() {
        return str("content");
    }

    public String getImgUrl() {
        return str("imageUri");
    }
}
