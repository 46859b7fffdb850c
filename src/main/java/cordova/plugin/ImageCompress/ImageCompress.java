/*
 * A Cordova plugin that compresses or Base64-encodes a batch of images on a background thread.
 * execute stores the request and either runs it at once or asks for permissions first, and
 * onRequestPermissionResult replays the stored request. DoMethod walks the argument array in
 * order, loads each image from a file path or Base64, and writes results to the cache directory as
 * imgcompress<index>.jpg, stopping at the first failure. Successful paths are joined with "&", and
 * ToBase64 returns a JSON array text instead. The volatile mbCancel flag, set by a separate
 * "Cancel" call, is checked before each image, and DoResult delivers the callback on the UI
 * thread.
 */
package cordova.plugin.ImageCompress;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageCompress extends CordovaPlugin
{

    /**
     * Volatile because "Cancel" writes it on the thread that runs execute while the worker thread
     * reads it.
     */
    volatile boolean mbCancel;

    /**
     * Holds the latest request so that onRequestPermissionResult can replay it. A second call made
     * before permission is granted overwrites the first.
     */
    String			mAction;
    JSONArray 		mJsonArray;
    CallbackContext mCallbackContext;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        // Cancel answers its own callback right away. The running batch sees the flag before its
        // next image and fails with a cancel message.
        if(action.equals("Cancel"))
        {
            mbCancel=true;
            callbackContext.success("");
        }
        else
        {
            mAction=action;
            mJsonArray=args;
            mCallbackContext=callbackContext;

            // Only WRITE_EXTERNAL_STORAGE is checked, although CAMERA is requested together with
            // it below.
            if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            DoMethod(action, args, callbackContext);
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                            callbackContext.error(e.getMessage());
                        }
                    }
                }).start();
            }
            else
            {
                cordova.requestPermissions(this, 1000, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        }

        // DoMethod's return value is not consulted, so every action is reported to Cordova as
        // handled.
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
        // The stored request is run whatever grantResults contain, and whatever the request code
        // is.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    DoMethod(mAction, mJsonArray, mCallbackContext);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    mCallbackContext.error(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Returns false only for an unrecognized action, and in that case no callback is sent. A
     * missing required key makes getJSONObject or getInt throw, and the caller reports that
     * through callbackContext.error.
     */
    boolean DoMethod(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // The flag is cleared at the start of each run, so a Cancel that arrives before this point
        // has no effect.
        mbCancel=false;

        if(action.equals("coolMethod"))
        {
            String message=args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }
        else if(action.equals("DengBiLi"))
        {
            boolean bSuccess=true;
            String strRet="";
            for(int i=0; i < args.length(); i++)
            {
                if(mbCancel)
                {
                    bSuccess=false;
                    break;
                }

                // Each element needs "file" or "base64", and GetBitmap prefers a non-empty "file".
                String strFile="";
                if(args.getJSONObject(i).has("file"))
                {
                    strFile=args.getJSONObject(i).getString("file");
                }
                String strBase64="";
                if(args.getJSONObject(i).has("base64"))
                {
                    strBase64=args.getJSONObject(i).getString("base64");
                }
                int iRatio=args.getJSONObject(i).getInt("ratio");

                Bitmap Bm=GetBitmap(strFile, strBase64);
                // An inSampleSize of 2 halves each dimension.
                Bm=BitmapUtils.SizeCompressBitmap(Bm, iRatio);
                if(Bm != null)
                {
                    String strOutFile=ToFile(Bm, i);
                    if(strOutFile != null)
                    {
                        strRet+=strOutFile;
                        strRet+="&";
                        // Skips the failure lines below. Any null bitmap or failed write falls
                        // through to them and stops the whole batch.
                        continue;
                    }
                }

                bSuccess=false;
                break;
            }

            // Drops the trailing "&". Two images give
            // "<cache>/imgcompress0.jpg&<cache>/imgcompress1.jpg".
            if(strRet.length() > 0)
            {
                strRet=strRet.substring(0, strRet.length() - 1);
            }

            if(bSuccess)
            {
                DoResult(callbackContext, bSuccess, strRet);
            }
            else
            {
                // On failure, the paths already written are discarded and only a failure message
                // is returned.
                DoResult(callbackContext, bSuccess, "图片压缩失败");
            }

            return true;
        }
        else if(action.equals("ZhiLiang"))
        {
            boolean bSuccess=true;
            String strRet="";
            for(int i=0; i < args.length(); i++)
            {
                if(mbCancel)
                {
                    bSuccess=false;
                    break;
                }

                String strFile="";
                if(args.getJSONObject(i).has("file"))
                {
                    strFile=args.getJSONObject(i).getString("file");
                }
                String strBase64="";
                if(args.getJSONObject(i).has("base64"))
                {
                    strBase64=args.getJSONObject(i).getString("base64");
                }
                int iQuality=args.getJSONObject(i).getInt("quality");

                Bitmap Bm=GetBitmap(strFile, strBase64);
                // The quality must be 0 to 100. ToFile then re-encodes the result at quality 100,
                // so file size is not reduced in step with it.
                Bm=BitmapUtils.QualityCompressBitmap(Bm, iQuality);
                if(Bm != null)
                {
                    String strOutFile=ToFile(Bm, i);
                    if(strOutFile != null)
                    {
                        strRet+=strOutFile;
                        strRet+="&";
                        continue;
                    }
                }

                bSuccess=false;
                break;
            }

            if(strRet.length() > 0)
            {
                strRet=strRet.substring(0, strRet.length() - 1);
            }

            if(bSuccess)
            {
                DoResult(callbackContext, bSuccess, strRet);
            }
            else
            {
                DoResult(callbackContext, bSuccess, "图片压缩失败");
            }

            return true;
        }
        else if(action.equals("FixWh"))
        {
            boolean bSuccess=true;
            String strRet="";
            for(int i=0; i < args.length(); i++)
            {
                if(mbCancel)
                {
                    bSuccess=false;
                    break;
                }

                String strFile="";
                if(args.getJSONObject(i).has("file"))
                {
                    strFile=args.getJSONObject(i).getString("file");
                }
                String strBase64="";
                if(args.getJSONObject(i).has("base64"))
                {
                    strBase64=args.getJSONObject(i).getString("base64");
                }
                int iWidth=args.getJSONObject(i).getInt("width");
                int iHeight=args.getJSONObject(i).getInt("height");

                Bitmap Bm=GetBitmap(strFile, strBase64);
                // Width and height are stretched to exactly these values, with no aspect-ratio
                // correction.
                Bm=BitmapUtils.ZoomImage(Bm, iWidth, iHeight);
                if(Bm != null)
                {
                    String strOutFile=ToFile(Bm, i);
                    if(strOutFile != null)
                    {
                        strRet+=strOutFile;
                        strRet+="&";
                        continue;
                    }
                }

                bSuccess=false;
                break;
            }

            if(strRet.length() > 0)
            {
                strRet=strRet.substring(0, strRet.length() - 1);
            }

            if(bSuccess)
            {
                DoResult(callbackContext, bSuccess, strRet);
            }
            else
            {
                DoResult(callbackContext, bSuccess, "图片压缩失败");
            }

            return true;
        }
        else if(action.equals("FixWeight"))
        {
            boolean bSuccess=true;
            String strRet="";
            for(int i=0; i < args.length(); i++)
            {
                if(mbCancel)
                {
                    bSuccess=false;
                    break;
                }

                String strFile="";
                if(args.getJSONObject(i).has("file"))
                {
                    strFile=args.getJSONObject(i).getString("file");
                }
                String strBase64="";
                if(args.getJSONObject(i).has("base64"))
                {
                    strBase64=args.getJSONObject(i).getString("base64");
                }
                int iWeight=args.getJSONObject(i).getInt("weight");

                Bitmap Bm=GetBitmap(strFile, strBase64);
                // "weight" is a size limit in KB, turned into bytes: a weight of 200 becomes
                // 204800.
                ByteArrayOutputStream bos=BitmapUtils.QualityCompressBitmapSize(Bm, iWeight * 0x400);
                if(Bm != null)
                {
                    // The encoded bytes are written as they are, so the size limit holds for the
                    // file.
                    String strOutFile=ToFile(bos, i);
                    if(strOutFile != null)
                    {
                        strRet+=strOutFile;
                        strRet+="&";
                        continue;
                    }
                }

                bSuccess=false;
                break;
            }

            if(strRet.length() > 0)
            {
                strRet=strRet.substring(0, strRet.length() - 1);
            }

            if(bSuccess)
            {
                DoResult(callbackContext, bSuccess, strRet);
            }
            else
            {
                DoResult(callbackContext, bSuccess, "图片压缩失败");
            }

            return true;
        }
        else if(action.equals("ToBase64"))
        {
            boolean bSuccess=true;
            String strRet="";
            for(int i=0; i < args.length(); i++)
            {
                if(mbCancel)
                {
                    bSuccess=false;
                    break;
                }

                // ToBase64 requires "file" on every element and reads only from disk.
                String strFile=args.getJSONObject(i).getString("file");
                String strBase64=null;

                Bitmap Bm=BitmapFactory.decodeFile(strFile);
                if(Bm != null)
                {
                    strBase64=BitmapUtils.BitmapToBase64(Bm);
                }

                if(strBase64 == null)
                {
                    bSuccess=false;
                    break;
                }

                // The path goes through JSONObject.quote for escaping. Base64 text holds no
                // quotes, so the data is inserted raw, e.g. {"file":"/a.jpg","data":"..."},
                strRet+=String.format("{\"file\":%s,\"data\":\"%s\"},", JSONObject.quote(strFile), strBase64);
            }

            if(strRet.length() > 0)
            {
                // Removes the trailing comma and wraps the objects in brackets. An empty argument
                // array leaves strRet as "" rather than "[]".
                strRet=String.format("[%s]", strRet.substring(0, strRet.length() - 1));
            }

            if(bSuccess)
            {
                DoResult(callbackContext, bSuccess, strRet);
            }
            else
            {
                DoResult(callbackContext, bSuccess, "图片Base64失败");
            }

            return true;
        }

        return false;
    }

    /**
     * Callbacks are posted to the UI thread. When the batch failed and mbCancel is set, a cancel
     * message replaces strRet.
     */
    void DoResult(final CallbackContext callbackContext, final boolean bSuccess, final String strRet)
    {
        cordova.getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(bSuccess)
                {
                    callbackContext.success(strRet);
                }
                else
                {
                    if(mbCancel)
                    {
                        callbackContext.error("手动取消");
                    }
                    else
                    {
                        callbackContext.error(strRet);
                    }
                }
            }
        });
    }

    /**
     * Echoes a non-empty message back as success, and errors on null or empty input.
     */
    private void coolMethod(String message, CallbackContext callbackContext)
    {
        if(message != null && message.length() > 0)
        {
            callbackContext.success(message);
        }
        else
        {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * The name depends only on the batch index, so each batch overwrites the files of the previous
     * one at the same positions. The bitmap is encoded as JPEG at quality 100. Any exception
     * yields null.
     */
    String ToFile(Bitmap Bm, int iIndex)
    {
        String strFile=null;
        try
        {
            strFile=String.format("%s/imgcompress%d.jpg", cordova.getActivity().getCacheDir(), iIndex);
            BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(strFile));
            Bm.compress(CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            strFile=null;
        }

        return strFile;
    }

    /**
     * Writes already-encoded bytes without re-encoding. Returns null on failure.
     */
    String ToFile(ByteArrayOutputStream bos, int iIndex)
    {
        String strFile=null;
        try
        {
            strFile=String.format("%s/imgcompress%d.jpg", cordova.getActivity().getCacheDir(), iIndex);
            FileOutputStream fos=new FileOutputStream(strFile);
            fos.write(bos.toByteArray());
            fos.flush();
            fos.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            strFile=null;
        }

        return strFile;
    }

    /**
     * Returns null when both inputs are empty or decoding fails. A non-empty strFile is used even
     * when strBase64 is also given.
     */
    Bitmap GetBitmap(String strFile, String strBase64)
    {
        Bitmap Bm=null;
        if((strFile == null || strFile.length() == 0) && (strBase64 == null || strBase64.length() == 0))
        {
            Bm=null;
        }
        else
        {
            if(strFile.length() > 0)
            {
                Bm=BitmapFactory.decodeFile(strFile);
            }
            else if(strBase64.length() > 0)
            {
                Bm=BitmapUtils.Base64ToBitmap(strBase64);
            }
        }
        return Bm;
    }
}
