/*
 * Tests the certification flow. The plugin's RenZheng starts ZhiMaRenZhengActivity for a result;
 * the screen asks a local HTTP server for a business number, then either hands off to Alipay or
 * offers to install it, and its result reaches the JavaScript callback. setUp starts a ZhiMaServer
 * on a free port and builds its /bzno address; tearDown stops it. Each test drives the screen by
 * hand and hands its result back to MainActivity through TestApp.returnResult.
 */
package cordova.plugin;

import static com.dalmevex.mall.employer.TestApp.assertResult;
import static com.dalmevex.mall.employer.TestApp.exec;
import static com.dalmevex.mall.employer.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalmevex.mall.employer.MainActivity;
import com.dalmevex.mall.employer.TestApp;
import com.dalmevex.mall.employer.TestApp.Callback;
import com.sun.net.httpserver.HttpServer;

import cordova.plugin.Activity.ZhiMaRenZhengActivity;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.URLDecoder;

import server.ZhiMaServer;

@RunWith(RobolectricTestRunner.class)
public class ZhiMaRenZhengTest {
    HttpServer server;
    String bzurl;
    MainActivity main;
    Callback callback;
    IntentForResult request;
    ActivityController<ZhiMaRenZhengActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        server = ZhiMaServer.start(0);
        bzurl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/bzno";
        main = TestApp.start().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void installAlipay() {
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "Alipay";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://")), alipay);
    }

    /** RenZheng from the plugin; the screen it starts runs until it has asked the server. */
    void renZheng(String url) throws Exception {
        callback = exec(TestApp.plugin(main, "ZhiMaRenZheng"), "RenZheng",
                "[{\"name\":\"张三\",\"cardnum\":\"11010119900101123X\",\"bzurl\":\"" + url + "\"}]");
        request = shadowOf(main).getNextStartedActivityForResult();
        // The plugin starts the screen with request code 1.
        assertEquals(1, request.requestCode);
        screen = Robolectric.buildActivity(ZhiMaRenZhengActivity.class, request.intent).setup();
        // Polls up to 500 times, 10 ms apart (about five seconds), running the main looper each
        // time, until the screen finishes, starts another activity or shows a dialog: the outcomes
        // that follow the server call.
        for (int i = 0; i < 500 && !screen.get().isFinishing() && shadowOf(screen.get()).peekNextStartedActivity() == null
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The screen's result handed back to MainActivity, as Android does once it finishes. */
    void screenReturns() {
        TestApp.returnResult(main, request.intent, screen.get());
    }

    @Test
    public void alipayCertifiesWithTheServersAddressAndReturnsItsVerdict() throws Exception {
        installAlipay();
        renZheng(bzurl);
        Uri alipay = shadowOf(screen.get()).getNextStartedActivity().getData();
        assertTrue(alipay.toString().startsWith("alipays://platformapi/startapp?appId=20000067&url="));
        // The url parameter carries the certification address; its return_url is the app's
        // callback address, and its biz_no is reused in the answer below.
        Uri certify = Uri.parse(alipay.getQueryParameter("url"));
        assertEquals("employer://zhima/callback", certify.getQueryParameter("return_url"));
        String bizNo = certify.getQueryParameter("biz_no");

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("employer://zhima/callback?biz_content="
                + Uri.encode(new JSONObject().put("biz_no", bizNo).put("passed", "true").toString())));
        // Confirms the manifest routes the callback address to the certification screen.
        assertEquals(ZhiMaRenZhengActivity.class.getName(),
                main.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // Delivered as a new intent to the running screen, as happens when Alipay hands back.
        screen.newIntent(back);
        screenReturns();
        assertResult(Status.OK, "授权认证成功", callback.last());

        renZheng(bzurl);
        // An answer with passed false must end the call with an error.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("employer://zhima/callback?biz_content="
                + Uri.encode("{\"biz_no\":\"1\",\"passed\":\"false\",\"failed_reason\":\"x\"}"))));
        screenReturns();
        assertResult(Status.ERROR, "授权认证失败", callback.last());
    }

    @Test
    public void unreachableServerGivesTheBzNoError() throws Exception {
        // With the server stopped before the call, the bzno request fails and the screen finishes
        // with that error.
        server.stop(0);
        renZheng(bzurl);
        screenReturns();
        assertResult(Status.ERROR, "获取BZNO错误,检查URL地址", callback.last());
    }

    @Test
    public void withoutAlipayTheScreenOffersToInstallIt() throws Exception {
        renZheng(bzurl);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否下载并安装支付宝完成认证?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the download page and leaves the screen open; only the
        // negative button ends the call.
        assertEquals("https://m.alipay.com", shadowOf(screen.get()).getNextStartedActivity().getDataString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        screenReturns();
        assertResult(Status.ERROR, "未安装支付宝客户端", callback.last());
    }

    @Test
    public void comingBackWithoutAlipaysAnswerOrLeavingWithBackFails() throws Exception {
        installAlipay();
        renZheng(bzurl);
        // A full stop and restart with no callback intent stands for coming back from Alipay
        // without an answer.
        screen.pause().stop().restart().start().resume();
        screenReturns();
        assertResult(Status.ERROR, "认证失败", callback.last());

        renZheng(bzurl);
        screen.get().onBackPressed();
        screenReturns();
        assertResult(Status.ERROR, "认证失败", callback.last());
    }
}
