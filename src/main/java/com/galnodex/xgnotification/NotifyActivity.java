/*
 * Handles a launch that carries a notification Uri. If no XgPushUtils callback is registered yet,
 * it caches the Uri in the shared instance and starts this package's launcher activity, so that
 * the Uri can later reach the callback through SetCallBack. Otherwise it hands the Uri straight to
 * the callback. The activity finishes only when a Uri is present.
 */
package com.galnodex.xgnotification;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public class NotifyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            if(XgPushUtils.GetInstance().mXgPushCallBack==null){
                //回调未设置，缓存Uri并启动程序
                XgPushUtils.GetInstance().SetUri(uri);
                try{
                    Intent i=new Intent(this, Class.forName(GetMainActivityName()));
                    startActivity(i);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                XgPushUtils.GetInstance().mXgPushCallBack.OnNotification(uri);
            }

              finish();
        }
    }


    /**
     * Queries every MAIN/LAUNCHER activity and returns the first one whose package matches this
     * app. If none match it returns an empty string, so Class.forName throws and onCreate's catch
     * only prints the trace.
     */
    String GetMainActivityName(){
        //先得到所有带LAUNCHER属性的MainActivity
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> mlistAppInfo = getPackageManager().queryIntentActivities(intent, 0);
        //循环判断谁是程序主MainActivity
        for (int i = 0; i < mlistAppInfo.size(); i++) {
            ResolveInfo app = mlistAppInfo.get(i);
            String name = app.activityInfo.name;
            String strPackageName = app.activityInfo.packageName;
            //如果包名一样那就是要启动的MainActivity
            if (strPackageName.equals(getPackageName())) {
                return name;
            }
        }
        return  "";
    }
}
