/*
 * Turns push SDK broadcasts into log output. The register, unregister, tag set and tag delete
 * results each become a success or failure text that includes the error code, which is logged at
 * debug level and again through show. Text messages also have their custom content parsed as JSON
 * so that a "key" field can be logged. Clicked notifications are only logged, and shown
 * notifications are ignored. Only TAG is shared with XgPushUtils; nothing here reaches its
 * callback.
 */
package com.galnodex.xgnotification.Receiver;

import android.content.Context;
import android.util.Log;

import com.galnodex.xgnotification.XgPushUtils;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tpush消息接收类。
 */

public class MessageReceiver extends XGPushBaseReceiver {

    /**
     * Only logs at info level under the shared TAG, and every handler calls it after its own debug
     * log, so each text appears twice.
     */
    private void show(Context context, String text) {
        Log.i(XgPushUtils.TAG, "show: " + text);
    }

    // 通知展示
    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult notifiShowedRlt) {
    }

    // 注册回调
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        // Returns before logging when either argument is null, because the text is built from
        // message.
        if (context == null || message == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = message + "注册成功";
            // 在这里拿token
            String token = message.getToken();
        } else {
            text = message + "注册失败，错误码：" + errorCode;
        }
        Log.d(XgPushUtils.TAG, text);
        show(context, text);
    }

    // 注销回调
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        Log.d(XgPushUtils.TAG, text);
        show(context, text);
    }

    // 设置标签后返回通知
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        Log.d(XgPushUtils.TAG, text);
        show(context, text);
    }

    //删除标签后返回通知
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        Log.d(XgPushUtils.TAG, text);
        show(context, text);
    }


    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // 获取消息内容
        String text = "收到消息:" + message.toString();
        // 获取自定义key-value
        String customContent = message.getCustomContent();
        // A null or empty custom content skips parsing. Invalid JSON only prints the stack trace,
        // and the message text is still logged below.
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                // 读取自定义的key
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(XgPushUtils.TAG, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(XgPushUtils.TAG, text);
        show(context, text);
    }


    //通知点击回调
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        Log.i(XgPushUtils.TAG, "onNotifactionClickedResult: " + message.toString());
    }
}
