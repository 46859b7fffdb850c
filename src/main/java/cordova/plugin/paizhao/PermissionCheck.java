/*
 * Checks a single runtime permission. Grant either reports that the permission is already held or
 * starts the system request, whose answer reaches the activity's onRequestPermissionsResult under
 * the given request ID.
 */
package cordova.plugin.paizhao;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionCheck
{
	public static boolean Grant ( Activity activity, String strPermission, int iRequestID )
	{
		boolean bResult = false;
		if ( ContextCompat.checkSelfPermission ( activity, strPermission ) != PackageManager.PERMISSION_GRANTED )
		{
			// Asynchronous: this returns before the user answers, so Grant reports false.
			ActivityCompat.requestPermissions ( activity, new String[]{ strPermission }, iRequestID );
		}
		else
		{
			bResult = true;
		}

		return bResult;
	}

	public static boolean HasPermission ( Context context, String strPermission )
	{
		return ContextCompat.checkSelfPermission ( context, strPermission ) == PackageManager.PERMISSION_GRANTED;
	}
}
