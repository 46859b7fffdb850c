/*
 * Robolectric tests that start MainActivity with its real config.xml and reach plugins by service
 * name through TestApp's PluginManager lookup. The first test checks that each service resolves to
 * its expected class. The second drives the coolMethod action of four plugins and checks both the
 * echo and the error returned for an empty string.
 */
package com.dalmevex.mall.employer;

import static com.dalmevex.mall.employer.TestApp.assertResult;
import static com.dalmevex.mall.employer.TestApp.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndLoadsEveryPluginOfConfigXml() {
        MainActivity activity = TestApp.start().get();
        assertEquals("cordova.plugin.XgPush.XgPush", TestApp.plugin(activity, "XgPush").getClass().getName());
        assertEquals("cordova.plugin.BaiduSpeech", TestApp.plugin(activity, "BaiduSpeech").getClass().getName());
        assertEquals("cordova.plugin.ZhiMaRenZheng", TestApp.plugin(activity, "ZhiMaRenZheng").getClass().getName());
        assertEquals("cordova.plugin.ImageCompress.ImageCompress", TestApp.plugin(activity, "ImageCompress").getClass().getName());
        assertEquals("cordova.plugin.paizhao.PaiZhao", TestApp.plugin(activity, "PaiZhao").getClass().getName());
        // For Wechat the test only requires that a plugin exists; its class name is not pinned.
        assertNotNull(TestApp.plugin(activity, "Wechat"));
    }

    @Test
    public void coolMethodEchoesANonEmptyStringInEachPlugin() throws Exception {
        // The grant is made before the activity starts, so any storage permission check a plugin
        // makes during the loop succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = TestApp.start().get();
        for (String service : new String[]{"XgPush", "BaiduSpeech", "ImageCompress", "PaiZhao"}) {
            CordovaPlugin plugin = TestApp.plugin(activity, service);
            // await runs the main looper until the first result arrives, so answers sent from a
            // posted task or another thread are still caught; null means nothing came within about
            // ten seconds (1000 tries 10 ms apart), and assertResult then fails with "no result".
            assertResult(Status.OK, "hello", exec(plugin, "coolMethod", "[\"hello\"]").await());
            assertResult(Status.ERROR, "Expected one non-empty string argument.", exec(plugin, "coolMethod", "[\"\"]").await());
        }
    }
}
