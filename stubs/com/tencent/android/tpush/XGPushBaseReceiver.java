// Stand-in for the XG push SDK (not served by any registry): the app's push receiver. The push
// service's broadcast carries ACTION with the extras "type" (register, unregister, settag, deltag,
// message, clicked, showed), "errorCode", "token", "tag", "title", "content" and "custom_content".
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.tencent.android.tpush.action.STANDIN";
    public static final int SUCCESS = 0;

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        int errorCode = intent.getIntExtra("errorCode", SUCCESS);
        String tag = intent.getStringExtra("tag");
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String custom = intent.getStringExtra("custom_content");
        if ("register".equals(type)) {
            onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra("token")));
        } else if ("unregister".equals(type)) {
            onUnregisterResult(context, errorCode);
        } else if ("settag".equals(type)) {
            onSetTagResult(context, errorCode, tag);
        } else if ("deltag".equals(type)) {
            onDeleteTagResult(context, errorCode, tag);
        } else if ("message".equals(type)) {
            onTextMessage(context, new XGPushTextMessage(title, content, custom));
        } else if ("clicked".equals(type)) {
            onNotifactionClickedResult(context, new XGPushClickedResult(content));
        } else if ("showed".equals(type)) {
            onNotifactionShowedResult(context, new XGPushShowedResult());
        }
    }
}
