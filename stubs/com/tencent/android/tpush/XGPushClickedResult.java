// Stand-in for the XG push SDK (not served by any registry): a tapped notification.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    final String title;
    final String content;
    final String customContent;

    XGPushClickedResult(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
    }
}
