/*
 * Keeps one lazily created shared instance that connects the push SDK to an app-supplied
 * XgPushCallBack. Register returns false and opens the settings page when notifications are
 * disabled. Otherwise it stores the callback, configures vendor channels from manifest meta-data
 * and registers, and mXGIOperateCallback forwards the SDK's success or failure. A notification Uri
 * that arrives before any callback exists waits in mUri until SetCallBack delivers it.
 */
package com.galnodex.xgnotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.galnodex.xgnotification.Util.NotificationsUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

/**
 * 信鸽推送工具类
 */

public class XgPushUtils {
    public static final String TAG = "TPush";
    static XgPushUtils mXgPushUtils = null;
    /**
     * Read directly by NotifyActivity to decide whether to deliver a Uri now or cache it.
     */
    XgPushCallBack mXgPushCallBack = null;
    /**
     * Holds at most one pending Uri, so a newer SetUri overwrites one that was not yet delivered.
     */
    Uri mUri;

    /**
     * Not synchronized: the first caller creates the instance, and later calls return that same
     * one.
     */
    public static XgPushUtils GetInstance() {
        if (mXgPushUtils == null) {
            mXgPushUtils = new XgPushUtils();
        }
        return mXgPushUtils;
    }

    //注册推送
    public boolean Register(Context context, XgPushCallBack xgPushCallBack) {
        boolean bResult = true;
        if (!NotificationsUtils.isNotificationEnabled(context)) {
            NotificationsUtils.toNotificationSetting(context);
            bResult = false;
        } else {
            mXgPushCallBack = xgPushCallBack;
            XGPushConfig.enableOtherPush(context, true);
            // 配置魅族推送
            if (GetApplicationMetaString(context, "MEIZU_APPID").length() > 0) {
                XGPushConfig.setMzPushAppId(context, GetApplicationMetaString(context, "MEIZU_APPID"));
                XGPushConfig.setMzPushAppKey(context, GetApplicationMetaString(context, "MEIZU_APPKEY"));
            }
            // 配置小米推送
            if (GetApplicationMetaString(context, "XIAOMIPUSH_APPID").length() > 0) {
                XGPushConfig.setMiPushAppId(context, GetApplicationMetaString(context, "XIAOMIPUSH_APPID"));
                XGPushConfig.setMiPushAppKey(context, GetApplicationMetaString(context, "XIAOMIPUSH_APPKEY"));
            }
            XGPushConfig.enableOtherPush(context.getApplicationContext(), true);
            // 开启log
            XGPushConfig.enableDebug(context, true);
            XGPushManager.registerPush(context, mXGIOperateCallback);
        }
        return bResult;
    }

    //初始化Uri缓存
    public void SetUri(Uri uri) {
        mUri = uri;
    }

    //通知初始化调回
    public void SetCallBack(XgPushCallBack xgPushCallBack) {
        mXgPushCallBack = xgPushCallBack;
        // Clearing after delivery hands a cached Uri over exactly once.
        if (mUri != null) {
            mXgPushCallBack.OnNotification(mUri);
            mUri = null;
        }
    }

    // 回调接口
    public interface XgPushCallBack {
        public void OnNotification(Uri uri);

        public void OnSuccess(Object object, int i);

        public void OnFail(Object object, int i, String string);

    }

    // 设置回调
    XGIOperateCallback mXGIOperateCallback = new XGIOperateCallback() {
        @Override
        public void onSuccess(Object data, int flag) {
            mXgPushCallBack.OnSuccess(data, flag);
        }

        @Override
        public void onFail(Object data, int errCode, String msg) {
            mXgPushCallBack.OnFail(data, errCode, msg);
        }
    };

    // 读取Manifest中meta-data配置的String，去掉首字符
    static String GetApplicationMetaString(Context context, String key) {
        // Any failure, including a missing key or missing metaData, leaves the empty string, which
        // Register treats as not configured. For example, a value "a123" returns "123".
        String strResult = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            strResult = appInfo.metaData.getString(key).substring(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }
}
