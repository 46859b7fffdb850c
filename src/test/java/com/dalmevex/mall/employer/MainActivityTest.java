package com.dalmevex.mall.employer;

import static com.dalmevex.mall.employer.TestApp.assertResult;
import static com.dalmevex.mall.employer.TestApp.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndLoadsEveryPluginOfConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebViewEngine.EngineView view = (CordovaWebViewEngine.EngineView) activity.findViewById(100);
        PluginManager plugins = view.getCordovaWebView().getPluginManager();
        assertEquals("cordova.plugin.XgPush.XgPush", plugins.getPlugin("XgPush").getClass().getName());
        assertEquals("cordova.plugin.BaiduSpeech", plugins.getPlugin("BaiduSpeech").getClass().getName());
        assertEquals("cordova.plugin.ZhiMaRenZheng", plugins.getPlugin("ZhiMaRenZheng").getClass().getName());
        assertEquals("cordova.plugin.ImageCompress.ImageCompress", plugins.getPlugin("ImageCompress").getClass().getName());
        assertEquals("cordova.plugin.paizhao.PaiZhao", plugins.getPlugin("PaiZhao").getClass().getName());
        assertNotNull(plugins.getPlugin("Wechat"));
    }

    @Test
    public void coolMethodEchoesANonEmptyStringInEachPlugin() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = TestApp.start().get();
        for (String service : new String[]{"XgPush", "BaiduSpeech", "ImageCompress", "PaiZhao"}) {
            CordovaPlugin plugin = TestApp.plugin(activity, service);
            assertResult(Status.OK, "hello", exec(plugin, "coolMethod", "[\"hello\"]").await());
            assertResult(Status.ERROR, "Expected one non-empty string argument.", exec(plugin, "coolMethod", "[\"\"]").await());
        }
    }
}
