// Stand-in for the XG push SDK (not served by any registry): a tapped notification.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    final String content;

    XGPushClickedResult(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [content=" + content + "]";
    }
}
