// Stand-in for the XG push SDK (not served by any registry): settings, kept as they are given.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    static boolean otherPush;
    static boolean debug;
    static String mzPushAppId;
    static String mzPushAppKey;
    static String miPushAppId;
    static String miPushAppKey;

    public static void enableOtherPush(Context context, boolean enable) {
        otherPush = enable;
    }

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    public static void setMzPushAppId(Context context, String appId) {
        mzPushAppId = appId;
    }

    public static void setMzPushAppKey(Context context, String appKey) {
        mzPushAppKey = appKey;
    }

    public static void setMiPushAppId(Context context, String appId) {
        miPushAppId = appId;
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        miPushAppKey = appKey;
    }
}
