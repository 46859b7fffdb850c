/*
 * Tests the push plugin's register flow, its caching of tapped notifications, its receiver logging
 * and its device queries on a running MainActivity. setUp clears the XgPushUtils singleton so each
 * test gets a fresh helper, then starts the app and looks up the XgPush plugin. Checks read
 * callback results, activities started through the shadow application, or log lines written under
 * XgPushUtils.TAG.
 */
package com.galnodex.xgnotification;

import static com.dalmevex.mall.employer.TestApp.assertResult;
import static com.dalmevex.mall.employer.TestApp.exec;
import static com.dalmevex.mall.employer.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dalmevex.mall.employer.MainActivity;
import com.dalmevex.mall.employer.TestApp;
import com.dalmevex.mall.employer.TestApp.Callback;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XgPushTest {
    ActivityController<MainActivity> app;
    CordovaPlugin push;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        XgPushUtils.mXgPushUtils = null;
        app = TestApp.start();
        push = TestApp.plugin(app.get(), "XgPush");
    }

    void setNotificationsEnabled(boolean enabled) {
        // Changes, through the shadow of the system service, whether the notification manager
        // reports notifications as enabled for this app.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(enabled);
    }

    boolean logged(String text) {
        // Substring match: any line under the tag that contains the text counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(XgPushUtils.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    void broadcast(Intent intent) {
        // Action and package address the broadcast to this app's receivers for the push action;
        // idle runs the main looper so onReceive has finished before the caller checks the log.
        context.sendBroadcast(intent.setAction(XGPushBaseReceiver.ACTION).setPackage(context.getPackageName()));
        idle();
    }

    @Test
    public void registerGivesTheDeviceTokenAndTheReceiverGetsTheResult() throws Exception {
        Callback first = exec(push, "Register", "[]");
        idle();
        // The token is whatever registration produced; the success log line must then contain that
        // same value.
        String token = first.await().getStrMessage();
        assertResult(Status.OK, token, first.last());
        assertTrue(logged("[token=" + token + "]注册成功"));

        Callback second = exec(push, "Register", "[]");
        // A second Register answers with the same token.
        assertResult(Status.OK, token, second.await());
    }

    @Test
    public void registerWithNotificationsOffOpensSettingsThenRetriesOnResume() throws Exception {
        setNotificationsEnabled(false);
        Callback callback = exec(push, "Register", "[]");
        idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With notifications off, Register opens the app notification settings page by package
        // name, following the API 26+ branch of NotificationsUtils.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Nothing is answered while the user is in settings.
        assertTrue(callback.results.isEmpty());

        // A pause and resume stand for coming back from settings; notifications are still off, so
        // the pending Register fails.
        app.pause().resume();
        assertResult(Status.ERROR, "注册失败，权限未开启", callback.last());

        Callback again = exec(push, "Register", "[]");
        setNotificationsEnabled(true);
        app.pause().resume();
        idle();
        assertEquals(Status.OK.ordinal(), again.await().getStatus());
        // The token is checked only for its length: 32 characters.
        assertEquals(32, again.last().getStrMessage().length());
    }

    @Test
    public void tappedNotificationIsCachedUntilGetNotificationOrHandedOnAtOnce() throws Exception {
        Uri uri = Uri.parse("employer://push/notify?param1=a&param2=b");
        Intent tap = new Intent(Intent.ACTION_VIEW, uri);
        assertEquals(NotifyActivity.class.getName(),
                context.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, tap).setup().get();
        // On the first tap, NotifyActivity starts MainActivity and finishes, leaving the URI
        // cached for GetNotification.
        assertEquals(MainActivity.class.getName(), shadowOf(notify).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notify.isFinishing());

        Callback callback = exec(push, "GetNotification", "[]");
        assertResult(Status.OK, uri.toString(), callback.last());

        Uri second = Uri.parse("employer://push/notify?param1=c");
        NotifyActivity direct = Robolectric.buildActivity(NotifyActivity.class, new Intent(Intent.ACTION_VIEW, second)).setup().get();
        // While a GetNotification call is waiting, a tap starts no activity and goes straight to
        // that call. This only shows up because the first result kept the callback; otherwise
        // Callback would have dropped the second result.
        assertNull(shadowOf(direct).getNextStartedActivity());
        assertTrue(direct.isFinishing());
        assertResult(Status.OK, second.toString(), callback.last());
        // The cache was emptied by the first call, so a new GetNotification gets no immediate
        // result.
        assertNull(exec(push, "GetNotification", "[]").last());
    }

    @Test
    public void receiverLogsEachPushEvent() {
        broadcast(new Intent().putExtra("type", "message").putExtra("content", "hi").putExtra("custom_content", "{\"key\":\"v1\"}"));
        assertTrue(logged("get custom value:v1"));
        // JSON that does not parse in custom_content still produces a log line with the content.
        broadcast(new Intent().putExtra("type", "message").putExtra("content", "bad").putExtra("custom_content", "{oops"));
        assertTrue(logged("content=bad"));
        broadcast(new Intent().putExtra("type", "settag").putExtra("tag", "vip"));
        assertTrue(logged("\"vip\"设置成功"));
        broadcast(new Intent().putExtra("type", "deltag").putExtra("tag", "vip").putExtra("errorCode", 3));
        assertTrue(logged("\"vip\"删除失败,错误码：3"));
        broadcast(new Intent().putExtra("type", "unregister"));
        assertTrue(logged("反注册成功"));
        broadcast(new Intent().putExtra("type", "register").putExtra("errorCode", 5).putExtra("token", "t"));
        assertTrue(logged("注册失败，错误码：5"));
        broadcast(new Intent().putExtra("type", "clicked").putExtra("content", "tapped"));
        assertTrue(logged("onNotifactionClickedResult: XGPushClickedResult [content=tapped]"));
    }

    @Test
    public void productAndPhoneNameAreTheDevicesBrandAndModel() throws Exception {
        // Brand and model are set here before the actions run, so Product and PhoneName must
        // return these values.
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("MI 9");
        assertResult(Status.OK, "Xiaomi", exec(push, "Product", "[]").last());
        assertResult(Status.OK, "MI 9", exec(push, "PhoneName", "[]").last());
    }
}
