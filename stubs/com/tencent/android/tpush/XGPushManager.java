// Stand-in for the XG push SDK and its push server (not served by any registry). Registration gives
// this install a device token, made once and kept in the app's preferences, answers the callback on
// the main thread and broadcasts the result to the app's push receiver (XGPushBaseReceiver.ACTION).
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("tpush", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        final String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onSuccess(deviceToken, 0);
                app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION).setPackage(app.getPackageName())
                        .putExtra("type", "register").putExtra("errorCode", XGPushBaseReceiver.SUCCESS)
                        .putExtra("token", deviceToken));
            }
        });
    }
}
