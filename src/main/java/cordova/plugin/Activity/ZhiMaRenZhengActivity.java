package cordova.plugin.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Every outcome is returned to the caller as a "result" string extra plus RESULT_OK or
 * RESULT_CANCELED, followed by finish().
 */
public class ZhiMaRenZhengActivity extends Activity
{
    /**
     * Set by the first onResume, so it is false only until the activity has been shown once.
     */
    boolean				mbStart=false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout ID is looked up by name in the running package rather than through a
        // generated resource constant.
        setContentView(getResources().getIdentifier("activity_zhimarenzheng", "layout", getPackageName()));

        String  strName=getIntent().getStringExtra("name");
        String  strCardNum=getIntent().getStringExtra("cardnum");
        String  strUrl=getIntent().getStringExtra("bzurl");
        // The callback value comes from application meta-data and is sent to the server as the
        // "callback" query parameter.
        String  strCallBack=GetApplicationMetaString(this, "ZHIMAIDENTIFY");
        // If any of the three extras is missing, no request is made and no result is set here.
        if(strName != null && strCardNum != null && strUrl != null)
        {
            RenZheng(strUrl, strName, strCardNum, strCallBack);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The first resume follows onCreate. A later one means the user came back while the
        // activity was still open, and that is reported as a cancelled check.
        if(mbStart)
        {
            Intent intent=getIntent();
            intent.putExtra("result", "认证失败");
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        mbStart=true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        setVisible(true);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        try
        {
            // Only intents that carry data are handled. Others are ignored and leave the activity
            // open.
            Uri uri = intent.getData();
            if(uri != null)
            {
                System.out.println(uri.toString());

                // A missing "biz_content", invalid JSON or a missing key throws, is caught below,
                // and leaves the activity open with no result set.
                String strRet=uri.getQueryParameter("biz_content");
                JSONObject jsonRoot=new JSONObject(strRet);
                System.out.println("biz_no:" + jsonRoot.getString("biz_no"));
                System.out.println("passed:" + jsonRoot.getString("passed"));
                // Only the exact string "false" counts as a failure. Any other "passed" value,
                // "true" included, is reported as success.
                if("false".equals(jsonRoot.getString("passed")))
                {
                    System.out.println("passed:" + jsonRoot.getString("failed_reason"));

                    // Here the result extra goes on the incoming intent, not on getIntent(), and
                    // that intent is what setResult returns.
                    intent.putExtra("result", "授权认证失败");
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                else
                {
                    intent.putExtra("result", "授权认证成功");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The HTTP call runs off the main thread, where Android forbids network access. Reporting a
     * failure and launching DoVerify are posted back to the UI thread because they start
     * activities, show dialogs and finish.
     */
    void RenZheng(final String strUrl, final String strName, final String strCardNum, final String strCallBack)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                final String strRequestUrl=GetRequestUrl(strUrl, strName, strCardNum, strCallBack);

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // GetRequestUrl signals every failure with an empty string, so an empty
                        // reply is treated like a network error.
                        if(strRequestUrl.length() == 0)
                        {
                            Intent intent=getIntent();
                            intent.putExtra("result", "获取BZNO错误,检查URL地址");
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }
                        else
                        {
                            DoVerify(ZhiMaRenZhengActivity.this, strRequestUrl);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends a GET to strUrl with the three values URL-encoded as query parameters, and returns the
     * whole response body as the request URL. Lines are joined with their line breaks dropped. Any
     * exception, including the one getInputStream throws for an HTTP error status, yields "". For
     * example, a name of "A B" is sent as "A+B".
     */
    String GetRequestUrl(String strUrl, String strName, String strCardNum, String strCallBack)
    {
        try
        {
            // A "?" is appended directly, so strUrl is expected to carry no query string of its
            // own.
            String strParam=String.format("?name=%s&cardnum=%s&callback=%s", URLEncoder.encode(strName, "utf-8"), URLEncoder.encode(strCardNum, "utf-8"), URLEncoder.encode(strCallBack, "utf-8"));
            String strFullUrl=strUrl + strParam;

            URL url=new URL(strFullUrl);
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            // Only the connect timeout is bounded, at 5 seconds. Reading the body has no timeout
            // set.
            connection.setConnectTimeout(5000);
            BufferedReader br=new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

            StringBuilder strDataBuilder=new StringBuilder();
            String strLine;
            while((strLine=br.readLine()) != null)
            {
                strDataBuilder.append(strLine);
            }

            connection.disconnect();

            return strDataBuilder.toString();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Returns true only when the app was launched. If the app is missing, the answer comes later
     * from the dialog's buttons instead.
     */
    boolean DoVerify(final Context context, final String strUrl)
    {
        boolean bStarted=false;

        if(HasApplication(context))
        {
            Intent action=new Intent(Intent.ACTION_VIEW);
            // The whole request URL is encoded and passed as the "url" parameter of the scheme
            // link.
            action.setData(Uri.parse("alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(strUrl)));
            context.startActivity(action);

            bStarted=true;
        }
        else
        {
            // Choosing the positive button opens a web page in a browser and does not finish, so
            // the result is decided on the next onResume. The negative button finishes right away
            // as cancelled.
            new AlertDialog.Builder(context).setMessage("是否下载并安装支付宝完成认证?").setPositiveButton("好的", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent action=new Intent(Intent.ACTION_VIEW);
                    action.setData(Uri.parse("https://m.alipay.com"));

                    context.startActivity(action);
                }
            }).setNegativeButton("算了", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    Intent intent=getIntent();
                    intent.putExtra("result", "未安装支付宝客户端");
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }).show();
        }

        return bStarted;
    }

    static boolean HasApplication(Context context)
    {
        PackageManager manager=context.getPackageManager();

        Intent action=new Intent(Intent.ACTION_VIEW);
        action.setData(Uri.parse("alipays://"));
        List<ResolveInfo> list=manager.queryIntentActivities(action, PackageManager.GET_RESOLVED_FILTER);
        if(list != null && list.size() > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns "" if the lookup throws, for example when the application has no meta-data bundle,
     * and null if the bundle lacks strKey.
     */
    static String GetApplicationMetaString(Context context, String strKey)
    {
        String strValue="";
        try
        {
            ApplicationInfo appinfo=context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            strValue=appinfo.metaData.getString(strKey);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return strValue;
    }
}
