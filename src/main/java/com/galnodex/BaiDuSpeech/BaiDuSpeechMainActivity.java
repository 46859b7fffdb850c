/*
 * Demo screen that toggles speech recognition from a single button and shows the recognized text
 * in a toast. A click switches the button label and either starts or stops the shared BaiDuSpeeck
 * instance. Starting needs the record-audio permission, so recognition starts either straight from
 * the click or later from the permission result callback under request code 1000. The listener
 * field receives the engine callbacks, but only the finish callback is acted on.
 */
package com.galnodex.BaiDuSpeech;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galnodex.BaiDuSpeech.Util.PermissionCheck;

public class BaiDuSpeechMainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baiduspeechmain);
        Button btn = findViewById(R.id.btn_record);
        btn.setOnClickListener(this);
    }

    BaiDuSpeeck.BaiDuSpeeckListener mBaiDuSpeeckListener = new BaiDuSpeeck.BaiDuSpeeckListener() {
        @Override
        public void OnBaiDuSpeeckFinish(String strRet) {
            Toast.makeText(BaiDuSpeechMainActivity.this, strRet, Toast.LENGTH_LONG).show();
        }

        @Override
        public void OnDataChange(String strData) {

        }

        @Override
        public void OnVolume(String strVolume) {

        }
    };

    @Override
    public void onClick(View v) {
        // The button's own label is the on/off state: the start label means idle, so a click on it
        // begins a session and any other label means recording.
        if (((Button) v).getText().equals("开启录音")) {
            ((Button) v).setText("停止录音");
            // Only the Start call depends on Grant; when it returns false, Start is left to
            // onRequestPermissionsResult, which uses the same request code 1000.
            if(PermissionCheck.Grant(this, "android.permission.RECORD_AUDIO", 1000 ))
            BaiDuSpeeck.GetInstance(this).Start(BaiDuSpeeck.PID_PUTONGHUA, 0, mBaiDuSpeeckListener);
        } else {
            ((Button) v).setText("开启录音");
            BaiDuSpeeck.GetInstance(this).Stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since a single permission was requested; an empty
        // array (an interrupted request) does nothing.
        if (requestCode == 1000) {
            if (grantResults.length > 0) {
                boolean bGrant = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (bGrant) {
                    BaiDuSpeeck.GetInstance(this).Start(BaiDuSpeeck.PID_PUTONGHUA, 0, mBaiDuSpeeckListener);
                } else {
                    Toast.makeText(this, "Permission  Denied", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
