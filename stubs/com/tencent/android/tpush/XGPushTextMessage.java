// Stand-in for the XG push SDK (not served by any registry): a pass-through message.
package com.tencent.android.tpush;

public class XGPushTextMessage {
    final String title;
    final String content;
    final String customContent;

    XGPushTextMessage(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
    }
}
