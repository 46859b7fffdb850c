/*
 * Bridges JavaScript calls to the push helper and reports device info. execute dispatches on the
 * action name. Register and GetNotification hand their callback context to the shared
 * XgPushCallBackListener singleton, which later delivers registration results and notifications.
 * Product and PhoneName answer at once with Build.BRAND and Build.MODEL. When Register returns
 * false the plugin sets a flag, and the next onResume retries once, or reports a failure if
 * notifications are disabled for the app.
 */
package cordova.plugin.XgPush;

import android.os.Build;
import android.util.Log;

import com.galnodex.xgnotification.Util.NotificationsUtils;
import com.galnodex.xgnotification.XgPushUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class XgPush extends CordovaPlugin {
    /**
     * Set when Register returns false and cleared by the next onResume, so one failed call leads
     * to at most one retry.
     */
    boolean m_bNeedRegister = false;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Echo action: replies with the first argument, or an error when it is empty;
        // args.getString(0) throws JSONException when no argument was passed.
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if(action.equals("GetNotification"))
        {
            // GetNotification and Register store their context in the same singleton, so whichever
            // was called last receives every later result.
            XgPushCallBackListener.GetInstance().SetCallbackContext(callbackContext);
            XgPushUtils.GetInstance().SetCallBack(  XgPushCallBackListener.GetInstance() );
            return true;
        } else if(action.equals("Register"))
        {
            XgPushCallBackListener.GetInstance().SetCallbackContext(callbackContext);
            if( !XgPushUtils.GetInstance().Register( cordova.getContext(),  XgPushCallBackListener.GetInstance() ) )
            {
                // A false return is not reported as an error; the callback stays pending and
                // registration is retried on resume.
                m_bNeedRegister = true;
            }
            return true;
        }

        else if(action.equals("Product"))
        {
            callbackContext.success(Build.BRAND);
            return true;
        } else if(action.equals("PhoneName"))
        {
            callbackContext.success(Build.MODEL);
            return true;
        }
        // Returning false tells Cordova the action is unknown.
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if( m_bNeedRegister )
        {
            // The flag is cleared first and the retry's result below is not checked, so this path
            // runs at most once per failed Register.
            m_bNeedRegister = false;
            if(!NotificationsUtils.isNotificationEnabled(cordova.getContext())) {
                Log.d(XgPushUtils.TAG, "注册失败，权限未开启");
                // The failure goes through the listener, so JavaScript receives it on the context
                // stored by Register, with -1 as the error code.
                XgPushCallBackListener.GetInstance().OnFail("",-1,"注册失败，权限未开启");
            }
            else
            {
                XgPushUtils.GetInstance().Register( cordova.getContext(),  XgPushCallBackListener.GetInstance() );
            }
        }

    }
}
