/*
 * Checks whether this app may post notifications and opens the system screen where the user can
 * change that, through stateless static methods that accept any Context.
 */
package com.galnodex.xgnotification.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

/**
 * 通知权限工具类
 */
public class NotificationsUtils {

    // 本应用的通知是否开启
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // 打开本应用的通知设置界面，Application Context 也可调用
    public static void toNotificationSetting(Context context) {
        Intent intent;
        // From API 26 the app's own notification settings page is opened by package name; older
        // releases have no such page, so the app details screen is opened by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // A Context that is not an Activity can only start an activity in a new task, which is why
        // an Application Context works here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
