package com.dalmevex.mall.employer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
