package com.galnodex.BaiDuSpeech.Util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

/**
 * 权限检测类
 * 用于检测是否包含指定权限，否则弹出权限提醒框
 * 采用支持库结构 android.support.v4.app.ActivityCompat，兼容所有android设备
 * Android M(6.0)以上会有权限管理的系统，需要提示弹窗
 * 其他低版本不需要
 */
public class PermissionCheck {
    /**
     * 检测单个权限
     * @param activity 权限申请所在activity
     * @param strPermission 申请的权限
     * @param iRequestID 申请权限的唯一码
     * @return 权限是否被赋予，true 被赋予，否则为false
     */
    public static boolean Grant(Activity activity,String strPermission,int iRequestID){
        // Stays false both when the permission is missing and while its request is pending; the
        // user's choice arrives later through the activity's permission callback with iRequestID.
        boolean retval=false;
        if (ContextCompat.checkSelfPermission(activity, strPermission) != PackageManager.PERMISSION_GRANTED) {
            // 未具备该权限，弹出申请对话框，结果通过回调返回
            ActivityCompat.requestPermissions(activity, new String[]{strPermission}, iRequestID);
        }else{
            //已经具备该权限
            retval=true;
        }
        return  retval;
    }

    /**
     * 检查一组权限
     * @param activity  权限申请的activity
     * @param strPermissions 权限组
     * @param iRequestID 申请权限对应的唯一代码
     * @return 权限组里面已经被同意的权限，如果未被同意，则权限申请对话框会自动弹出，用户选择后会回调
     */
    public static List<String> Grant(Activity activity,String []strPermissions,int iRequestID){
        List<String> retList=new LinkedList<String>();
        // Each missing permission gets its own request, and all of them share iRequestID. The list
        // holds only permissions already granted, so an empty array gives an empty list.
        for(int i=0;i<strPermissions.length;i++){
            // Permissions granted by the user later never appear in the returned list; only the
            // callback reports them.
            if (ContextCompat.checkSelfPermission(activity, strPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                // 未具备该权限，逐个申请
                ActivityCompat.requestPermissions(activity, new String[]{strPermissions[i]}, iRequestID);
            }else{
                //已经具备该权限
                retList.add(strPermissions[i]);
            }
        }
        return retList;
    }

    /**
     * 检查单个权限
     * @param context 检查申请的上下文
     * @param strPermission 申请的权限
     * @return 如果具备则返回true，否则返回false
     */
    public static boolean HasPermission(Context context, String strPermission){
        // Only checks and never shows a dialog, so a plain Context is enough here.
        boolean retval=false;
        if(ContextCompat.checkSelfPermission(context, strPermission) == PackageManager.PERMISSION_GRANTED){
            retval=true;
        }
        return retval;
    }

}
