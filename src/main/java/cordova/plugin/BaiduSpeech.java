/*
 * Exposes speech recognition to Cordova JavaScript through the BaiDuSpeeck singleton. Start saves
 * its callback, pid and timeout. It begins recognition if four permissions are held; otherwise it
 * requests them with code 1000, and onRequestPermissionResult starts recognition with the saved
 * values. The listener sends the final result or error to the Start callback, and streams volume
 * and partial data as kept results to the contexts registered by the Volume and GetData actions.
 */
package cordova.plugin;

import android.Manifest;

import com.galnodex.BaiDuSpeech.BaiDuSpeeck;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 百度语音识别cordova插件
 */
public class BaiduSpeech extends CordovaPlugin {
    CallbackContext mStartCallbackContext;
    CallbackContext mVolumeCallbackContext;
    CallbackContext mDataChangeCallbackContext;

    /**
     * Kept in fields so that the start after the permission prompt uses the pid and timeout from
     * the same Start call.
     */
    int miPid = 0;
    int miTimeOut = 0;

    BaiDuSpeeck.BaiDuSpeeckListener mBaiDuSpeeckListener = new BaiDuSpeeck.BaiDuSpeeckListener() {
        @Override
        public void OnBaiDuSpeeckFinish(String strRet) {

            // An empty result counts as an error only when the engine also has error text. An
            // empty result with no error text still succeeds with an empty string.
            if(strRet.length()==0
                    &&BaiDuSpeeck.GetInstance(cordova.getActivity()).GetErrorInfo().length()>0
                    ){
                //出错信息
                mStartCallbackContext.error(BaiDuSpeeck.GetInstance(cordova.getActivity()).GetErrorInfo());
            }else {
                //结果信息
                mStartCallbackContext.success(strRet);
            }
        }

        @Override
        public void OnVolume(String strVolume) {
            if(mVolumeCallbackContext!=null){
                PluginResult result = new PluginResult(PluginResult.Status.OK, strVolume);
                // Keeping the callback lets each volume update reach the same JavaScript callback,
                // not only the first one.
                result.setKeepCallback(true);
                mVolumeCallbackContext.sendPluginResult(result);
            }
        }

        @Override
        public void OnDataChange(String strData) {
            if(mDataChangeCallbackContext!=null){
                PluginResult result = new PluginResult(PluginResult.Status.OK, strData);
                result.setKeepCallback(true);
                mDataChangeCallbackContext.sendPluginResult(result);
            }
        }
    };

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean bRet = true;

        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
        } else if (action.equals("Start")) {
            //开始录音，点击按钮时
            mStartCallbackContext = callbackContext;
            // Both values come from the first argument's object, and a missing pid or timeout
            // throws JSONException out of execute.
            miPid =args.getJSONObject(0).getInt("pid");
            miTimeOut=args.getJSONObject(0).getInt("timeout");

            if(cordova.hasPermission(Manifest.permission.RECORD_AUDIO)
                    &&cordova.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    &&cordova.hasPermission(Manifest.permission.READ_PHONE_STATE)
                    &&cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) {
                BaiDuSpeeck.GetInstance(cordova.getActivity()).Start(miPid,miTimeOut,mBaiDuSpeeckListener);
            }else{
                cordova.requestPermissions(this,1000,new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        } else if (action.equals("Stop")) {
            BaiDuSpeeck.GetInstance(cordova.getActivity()).Stop();
        } else if (action.equals("Cancel")) {
            BaiDuSpeeck.GetInstance(cordova.getActivity()).Cancel();
        } else if (action.equals("Volume")) {
            // Only stores the context, and results arrive later through OnVolume. A newer Volume
            // call replaces the earlier receiver.
            mVolumeCallbackContext = callbackContext;
        } else if (action.equals("GetData")) {
            mDataChangeCallbackContext = callbackContext;
        } else if (action.equals("SupportLanguage")) {
            String strSupportLanguage = BaiDuSpeeck.GetInstance(cordova.getActivity()).GetSupportLanguage();
            System.out.println(strSupportLanguage);
            callbackContext.success(strSupportLanguage);
        }else{
            // Returning false tells Cordova that the action is not recognised.
            bRet=false;

        }

        return bRet;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {

        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    @Override //覆盖onRequestPermissionResult
    public void onRequestPermissionResult(int requestCode,String[] permissions,int[] grantResults) throws JSONException  {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Starts for request code 1000 without looking at grantResults.
        if (requestCode == 1000) {
            System.out.println("onRequestPermissionResult");
            BaiDuSpeeck.GetInstance(cordova.getActivity()).Start(miPid,miTimeOut,mBaiDuSpeeckListener);
        }
    }
}
