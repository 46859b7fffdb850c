/*
 * Opens ZhiMaRenZhengActivity for the Cordova action RenZheng, passing name, cardnum and bzurl
 * from the first argument object, and reports the outcome to JavaScript. setActivityResultCallback
 * sends the activity's result to this plugin's onActivityResult, which answers the context saved
 * in execute with the "result" extra.
 */
package cordova.plugin;

import android.app.Activity;
import android.content.Intent;

import cordova.plugin.Activity.ZhiMaRenZhengActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 芝麻认证插件
 */

public class ZhiMaRenZheng extends CordovaPlugin {

    CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Saved for every action, unknown ones included, so each call replaces the context that
        // onActivityResult will answer.
        mCallbackContext = callbackContext;
        boolean bRet = true;
        if(action.equals("RenZheng")){
            System.out.println("RenZheng");
            JSONObject jsonRoot = args.getJSONObject(0);

            cordova.setActivityResultCallback(this);
            Intent intent=new Intent(cordova.getActivity(), ZhiMaRenZhengActivity.class);
            intent.putExtra("name",jsonRoot.getString("name"));
            intent.putExtra("cardnum",jsonRoot.getString("cardnum"));
            intent.putExtra("bzurl",jsonRoot.getString("bzurl"));
            // onActivityResult does not check request code 1, so it reports any result sent to
            // this plugin.
            cordova.getActivity().startActivityForResult(intent,1);

        }else{
            bRet=false;
        }
        return bRet;
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);
        System.out.println("onActivityResult  "+resultCode);
        // Every code other than RESULT_OK, including cancel, goes to error with the same "result"
        // extra; the system back button cancels with no intent.
        if (resultCode == Activity.RESULT_OK) {   // 判断认证结果是否成功
            mCallbackContext.success(intent.getStringExtra("result"));
        }else{
            mCallbackContext.error(intent == null ? "认证失败" : intent.getStringExtra("result"));
        }
    }

}
