/*
 * Lets JavaScript take a photo through a separate activity and returns the path of the saved file.
 * TakePic checks for camera and storage permissions. When both are present it launches
 * PaiZhaoActivity for a result. Otherwise it requests them, and the permission callback calls
 * TakePic again once both flags are set. When the activity returns OK, the bitmap in
 * PaiZhaoActivity.mBitmap is written as a JPEG to the cache directory and the path is sent to the
 * stored callback; any other result sends an error.
 */
package cordova.plugin.paizhao;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PaiZhao extends CordovaPlugin {
    /**
     * Context of the latest TakePic call; every result and error is sent here.
     */
    CallbackContext mCallbackContext;
    /**
     * Set from permission results and kept across calls, so a permission granted in an earlier
     * request still counts.
     */
    boolean mbGrantCamera,mbGrantWriteFile;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }
        else if (action.equals("TakePic")) {
            mCallbackContext = callbackContext;
            TakePic();
            return true;
        }
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    void TakePic()
    {
        if (cordova.hasPermission(Manifest.permission.CAMERA)&&cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mbGrantCamera = true;
            mbGrantWriteFile = true;
            // Routes the activity's result to this plugin's onActivityResult.
            cordova.setActivityResultCallback(this);
            Intent it=new Intent(cordova.getActivity(),PaiZhaoActivity.class);
            // 1000 is the request code; onActivityResult here does not check it.
            cordova.getActivity().startActivityForResult(it, 1000);
        } else {
            // 如果没有权限，则向用户请求该权限
            cordova.requestPermissions( this, 1000, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
         System.out.println("onActivityResult  "+resultCode);
        if( resultCode==Activity.RESULT_OK )
        {
            try {
                // Each successful capture overwrites the same file in the app cache directory.
                String strFile = cordova.getActivity().getCacheDir() + "/takepic.jpg";
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(strFile));
                // Reads the static PaiZhaoActivity.mBitmap; any exception here, including one from
                // a null bitmap, is reported as a write error.
                PaiZhaoActivity.mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
                mCallbackContext.success(strFile);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mCallbackContext.error("写入本地文件异常");
            }
        }
        else
        {
            // The system back button cancels with no intent.
            mCallbackContext.error(intent == null ? "取消拍照" : intent.getStringExtra("error"));
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException

        {
            super.onRequestPermissionResult(requestCode, permissions, grantResults);
            if (requestCode == 1000) {
                // Results are matched to flags by permission name rather than by position, so the
                // order of the two permissions does not matter; fewer than two results leave the
                // flags unchanged.
                if( grantResults.length>1 )
                {
                    boolean bGrant1,bGrant2;
                    bGrant1 = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    bGrant2 = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if( bGrant1 )
                    {
                        if( permissions[0].equals(Manifest.permission.CAMERA) )
                            mbGrantCamera = true;
                        else if( permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) )
                            mbGrantWriteFile = true;
                    }
                    if( bGrant2 )
                    {
                        if( permissions[1].equals(Manifest.permission.CAMERA) )
                            mbGrantCamera = true;
                        else if( permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) )
                            mbGrantWriteFile = true;
                    }
                }
                // If both are granted, TakePic runs again, finds the permissions and launches the
                // activity; otherwise the caller gets an error.
                if( mbGrantCamera&&mbGrantWriteFile )
                    TakePic();
                else
                    mCallbackContext.error("获取权限失败");
            }
    }
}
