/*
 * Shows a portrait, full-screen camera preview where the user can take, retake, confirm or close,
 * and reports the outcome to the caller through the activity result. The layout and view IDs are
 * looked up by name at runtime, so this code depends only on resource names. The camera starts
 * only once the camera permission is held, either at once in onCreate or later in
 * onRequestPermissionsResult. A captured frame arrives through the TakePictureListener callback
 * and is stored in mBitmap, and the buttons switch from the shutter to the retake/confirm row.
 */
package cordova.plugin.paizhao;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class PaiZhaoActivity extends Activity implements View.OnClickListener, CustomSurfaceView.TakePictureListener
{
	// UI
	CustomSurfaceView mCustomSurfaceView;
	/**
	 * Resource IDs resolved in onCreate and compared with the clicked view's ID in onClick.
	 */
	int miTvPaiZhaoID;
	int miTvChongPai;
	int miTvQueDing;
	int miTvPaiZhaoGuan;
	int miLlBtn;
	/**
	 * Static, so it outlives this activity instance; nothing here puts the picture into the result
	 * intent.
	 */
	static Bitmap mBitmap;

	// 权限ID
	public static final int PERMISSIONCHECK_CAMERA = 1000;

	// 生命周期方法
	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		// 隐藏标题
		super.onCreate ( savedInstanceState );
		// Must run before setContentView; requesting a window feature after content is set throws.
		requestWindowFeature ( Window.FEATURE_NO_TITLE );

		// 获取布局界面
		setContentView ( getResources ( ).getIdentifier ( "activity_paizhao", "layout", getPackageName ( ) ) );

		// 设置成竖屏
		setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

		// 透明状态栏
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			Window window = getWindow ( );
			window.addFlags ( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
		}

		// On Lollipop and later, the KitKat translucent flag is cleared again and replaced by a
		// transparent, app-drawn status bar with the layout extending beneath it.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			Window window = getWindow ( );
			window.clearFlags ( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
			window.getDecorView ( ).setSystemUiVisibility ( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
			window.addFlags ( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
			window.setStatusBarColor ( Color.TRANSPARENT );
		}

		miTvPaiZhaoID = getResources ( ).getIdentifier ( "tv_paizhao", "id", getPackageName ( ) );
		miTvChongPai = getResources ( ).getIdentifier ( "tv_chongpai", "id", getPackageName ( ) );
		miTvQueDing = getResources ( ).getIdentifier ( "tv_queding", "id", getPackageName ( ) );
		miTvPaiZhaoGuan = getResources ( ).getIdentifier ( "tv_paizhaoguan", "id", getPackageName ( ) );
		miLlBtn = getResources ( ).getIdentifier ( "ll_btn", "id", getPackageName ( ) );
		findViewById ( miTvPaiZhaoID ).setOnClickListener ( this );
		findViewById ( miTvPaiZhaoID ).setVisibility ( View.VISIBLE );
		findViewById ( miTvChongPai ).setOnClickListener ( this );
		findViewById ( miTvQueDing ).setOnClickListener ( this );
		// Start in capture state: the shutter is visible and the retake/confirm row is hidden.
		findViewById ( miLlBtn ).setVisibility ( View.GONE );
		findViewById ( miTvPaiZhaoGuan ).setOnClickListener ( this );

		mCustomSurfaceView = findViewById ( getResources ( ).getIdentifier ( "surface_pic", "id", getPackageName ( ) ) );

		// 打开摄像头
		if ( PermissionCheck.Grant ( this, Manifest.permission.CAMERA, PERMISSIONCHECK_CAMERA ) )
		{
			// Grant returns false when it has just shown the permission dialog; in that case Init
			// runs from onRequestPermissionsResult instead.
			mCustomSurfaceView.Init ( this, this );
		}
	}

	@Override
	public void onClick ( View v )
	{
		int iVid = v.getId ( );
		if ( iVid == miTvPaiZhaoID )// 按钮：拍照
		{
			// False means the camera is not open; on success the picture arrives later through
			// OnTakePicture.
			if ( !mCustomSurfaceView.TakePicture ( ) )
			{
				// The camera is not open.
				setResult ( RESULT_CANCELED, getIntent ( ).putExtra ( "error", "打开摄像头失败" ) );
				finish ( );
			}
		}
		else if ( iVid == miTvChongPai )// 按钮：重拍
		{
			findViewById ( miTvPaiZhaoID ).setVisibility ( View.VISIBLE );
			findViewById ( miLlBtn ).setVisibility ( View.GONE );

			// Retake restores the capture buttons and initialises the preview again.
			mCustomSurfaceView.Init ( this, this );
		}
		else if ( iVid == miTvQueDing )// 按钮：确定
		{
			System.out.println ( "确定" );
			// The launching intent itself is returned as the result data.
			setResult ( RESULT_OK, getIntent ( ) );
			finish ( );
		}
		else if ( iVid == miTvPaiZhaoGuan )// 按钮：关闭
		{
			System.out.println ( "关闭" );
			Intent intent = getIntent ( );
			intent.putExtra ( "error", "取消拍照" );
			setResult ( RESULT_CANCELED, intent );
			finish ( );
		}
	}

	@Override
	public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults )
	{
		if ( requestCode == PERMISSIONCHECK_CAMERA )
		{
			// 打开摄像头
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
			{
				mCustomSurfaceView.Init ( this, this );
			}
		}

		super.onRequestPermissionsResult ( requestCode, permissions, grantResults );
	}

	// 拍照回调，切到主线程处理
	@Override
	public void OnTakePicture ( final Bitmap bitmap )
	{
		// The callback may arrive off the main thread, and views may only be touched on the UI
		// thread.
		runOnUiThread ( new Runnable ( )
		{
			@Override
			public void run ( )
			{
				// 拍照失败
				if ( bitmap == null )
				{
					Intent intent = getIntent ( );
					intent.putExtra ( "error", "打开摄像头失败" );
					setResult ( RESULT_CANCELED, intent );
					finish ( );
				}

				findViewById ( miTvPaiZhaoID ).setVisibility ( View.GONE );
				findViewById ( miLlBtn ).setVisibility ( View.VISIBLE );

				mBitmap = bitmap;
			}
		} );

	}
}
