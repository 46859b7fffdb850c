/*
 * Receives push events and forwards them to the JavaScript caller through one stored callback
 * context. A lazily created singleton holds that context, and the plugin sets it before
 * registering. Registration success, registration failure and notification events are each turned
 * into a Cordova result on that context.
 */
package cordova.plugin.XgPush;

import android.net.Uri;
import android.util.Log;

import com.galnodex.xgnotification.XgPushUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class XgPushCallBackListener implements XgPushUtils.XgPushCallBack
{
    /**
     * Created on the first GetInstance call and shared by every caller afterwards.
     */
    static  XgPushCallBackListener mXgPushCallBackListener = null;

    /**
     * Replaced on each SetCallbackContext call; it must be set before any callback arrives,
     * because the handlers use it without a null check.
     */
    CallbackContext mCallbackContext = null;

    public static XgPushCallBackListener GetInstance()
    {
        if(mXgPushCallBackListener==null)
            mXgPushCallBackListener = new XgPushCallBackListener();
        return mXgPushCallBackListener;
    }

    public void SetCallbackContext( CallbackContext callbackContext )
    {
        mCallbackContext = callbackContext;
    }

    @Override
    public void OnSuccess(Object data,int flag)
    {

        Log.d(XgPushUtils.TAG,"注册成功，设备token为："+data);
        // data is concatenated into a string, so a null token is sent as "null".
        mCallbackContext.success( "" + data);
    }

    @Override
    public void OnFail(Object data, int errCode, String msg)
    {
        Log.d(XgPushUtils.TAG,"注册失败，错误码："+errCode+",错误信息："+msg);
        // Only the message reaches JavaScript; data and errCode are only logged.
        mCallbackContext.error(msg);
    }

    @Override
    public void OnNotification(Uri uri)
    {
        // param1 and param2 are read only for logging; the caller receives the whole URI string.
        String param1 = uri.getQueryParameter("param1");
        String param2 = uri.getQueryParameter("param2");
        Log.i(XgPushUtils.TAG, "onCreate: " + param1);
        Log.i(XgPushUtils.TAG, "onCreate: " + param2);

        // Kept open, so every later notification reaches the same caller.
        PluginResult result = new PluginResult(PluginResult.Status.OK, uri.toString());
        result.setKeepCallback(true);
        mCallbackContext.sendPluginResult(result);
    }

}
