/*
 * Checks that a WeChat response delivered to the entry screens reaches the Cordova callback the
 * Wechat plugin keeps as pending. setUp starts the app, checks that the plugin has saved an app id
 * and built its API object, then plants a recording Callback in the plugin's static
 * currentCallbackContext. Each test builds a response, sends it through the SDK's own message
 * channel, launches the screen the manifest resolves, and reads the callback's last result.
 */
package com.dalmevex.mall.employer.wxapi;

import static com.dalmevex.mall.employer.TestApp.assertResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalmevex.mall.employer.MainActivity;
import com.dalmevex.mall.employer.TestApp;
import com.dalmevex.mall.employer.TestApp.Callback;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    Context context = RuntimeEnvironment.getApplication();
    Callback pending = new Callback();

    @Before
    public void setUp() {
        MainActivity main = TestApp.start().get();
        // Starting MainActivity must already have stored the app id and created the API object;
        // otherwise the test fails here, before any screen runs.
        assertEquals("wx0000000000000000", Wechat.getSavedAppId(main));
        assertNotNull(Wechat.getWxAPI(main));
        // The field is static and set by reflection, so whatever result a screen sends to the
        // plugin's pending call is recorded in pending.
        ReflectionHelpers.setStaticField(Wechat.class, "currentCallbackContext", pending);
    }

    /** WeChat's answer, sent as WeChat sends it, opens the screen; returns whether it finished. */
    boolean answer(Class<? extends Activity> screen, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = screen.getName();
        args.bundle = bundle;
        MMessageActV2.send(context, args);
        // The SDK starts the activity through the application context, so the shadow application
        // records the intent; the token extra is added to that recorded intent before it is
        // replayed.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // Confirms the manifest routes this intent to the requested screen, so the declared entry
        // point is what gets tested.
        assertEquals(screen.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // True means the screen called finish during create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get().isFinishing();
    }

    @Test
    public void loginAnswerReachesThePendingCall() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code1";
        resp.state = "state1";
        assertTrue(answer(WXEntryActivity.class, resp));
        JSONObject result = new JSONObject(pending.last().getMessage());
        assertEquals("code1", result.getString("code"));
        assertEquals("state1", result.getString("state"));
    }

    @Test
    public void paymentAnswersReachThePendingCall() {
        assertTrue(answer(WXPayEntryActivity.class, new PayResp()));
        assertEquals(Status.OK.ordinal(), pending.last().getStatus());
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A new Callback is needed because Callback drops every result after one that does not
        // keep the callback, so a second answer to the old one would not be recorded.
        ReflectionHelpers.setStaticField(Wechat.class, "currentCallbackContext", pending = new Callback());
        assertTrue(answer(WXPayEntryActivity.class, cancelled));
        assertResult(Status.ERROR, "用户点击取消并返回", pending.last());
    }
}
