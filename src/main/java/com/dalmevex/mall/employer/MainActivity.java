package com.dalmevex.mall.employer;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Launcher activity: Cordova reads res/xml/config.xml, loads its plugins and opens the start page.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
