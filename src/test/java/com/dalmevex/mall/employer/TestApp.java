package com.dalmevex.mall.employer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** The app as the tests reach it: MainActivity started, plugins from its PluginManager. */
public class TestApp {

    public static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static CordovaPlugin plugin(MainActivity activity, String service) {
        CordovaWebViewEngine.EngineView view = (CordovaWebViewEngine.EngineView) activity.findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin(service);
    }

    /** Calls an action as cordova.exec does and returns the callback that records its results. */
    public static Callback exec(CordovaPlugin plugin, String action, String args) throws Exception {
        Callback callback = new Callback();
        plugin.execute(action, new JSONArray(args), callback);
        return callback;
    }

    public static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        Assert.assertNotNull("no result", result);
        Assert.assertEquals(message, result.getStrMessage());
        Assert.assertEquals(status.ordinal(), result.getStatus());
    }

    /** Answers the activity's last permission request as Android does, through Activity's own dispatch. */
    public static void answerPermissions(Activity activity, int... grants) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    /** A screen that MainActivity started for a result has finished: Android hands its result back. */
    public static void returnResult(MainActivity main, Intent request, Activity screen) {
        Assert.assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A CallbackContext that keeps the results Cordova would deliver: none after one that doesn't keep it. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<PluginResult>();

        public Callback() {
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            if (results.isEmpty() || last().getKeepCallback()) {
                results.add(result);
            }
        }

        /** Waits for the first result, running the main looper meanwhile, and returns it. */
        public PluginResult await() throws InterruptedException {
            for (int i = 0; i < 1000 && results.isEmpty(); i++) {
                idle();
                Thread.sleep(10);
            }
            return results.isEmpty() ? null : results.get(0);
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }
}
