/*
 * Shows a camera preview on a SurfaceView and takes still pictures from it. The camera opens only
 * after the surface exists and Init has supplied the activity and listener. InitCamera is
 * therefore called from both places and returns early until every condition holds. Once the camera
 * is open, the preview runs with a CameraFocusManager refocusing in a loop. TakePicture captures a
 * JPEG, releases the camera and hands the listener a bitmap rotated back by 90 degrees. Stop
 * releases the focus manager and the camera, and it also runs when the surface is destroyed or
 * setup fails.
 */
package cordova.plugin.paizhao;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.List;

public class CustomSurfaceView extends SurfaceView {
    final static String TAG = "tag";
    Context mContext;
    /**
     * Set by surfaceCreated; it is one of the conditions InitCamera waits for.
     */
    boolean mbSurfaceCreate = false;
    /**
     * Prevents a second open when Init and surfaceCreated both reach InitCamera.
     */
    boolean mbCameraOpen = false;
    CustomSurfaceCallback mCustomSurfaceCallback;
    Activity mActivity;
    TakePictureListener mTakePictureListener;
    CameraFocusManager mAutoFocusManager;

    public CustomSurfaceView(Context context) {
        super(context);
        mContext = context;
        // All four constructors do the same setup: they keep the screen on while the surface is
        // shown and register the callback that opens and releases the camera.
        SurfaceHolder holder = getHolder();
        holder.setKeepScreenOn(true);
        mCustomSurfaceCallback = new CustomSurfaceCallback();
        holder.addCallback(mCustomSurfaceCallback);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        SurfaceHolder holder = getHolder();
        holder.setKeepScreenOn(true);
        mCustomSurfaceCallback = new CustomSurfaceCallback();
        holder.addCallback(mCustomSurfaceCallback);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        SurfaceHolder holder = getHolder();
        holder.setKeepScreenOn(true);
        mCustomSurfaceCallback = new CustomSurfaceCallback();
        holder.addCallback(mCustomSurfaceCallback);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        SurfaceHolder holder = getHolder();
        holder.setKeepScreenOn(true);
        mCustomSurfaceCallback = new CustomSurfaceCallback();
        holder.addCallback(mCustomSurfaceCallback);
    }

    public void Init(Activity activity, TakePictureListener Listener) {
        mActivity = activity;
        mTakePictureListener = Listener;
        System.out.println(getWidth());
        System.out.println(getHeight());
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        // Has no effect if the surface does not exist yet; surfaceCreated then opens the camera.
        InitCamera(getHolder());

    }

    public void Stop() {
        // Focus stops before the camera is released, so the focus loop no longer calls into it.
        if (mAutoFocusManager != null) {
            mAutoFocusManager.Stop();
            mAutoFocusManager = null;
        }
        if (mCamera != null) {
            // The callback is cleared, the preview is stopped and then the camera is released;
            // mCamera is nulled so that TakePicture and a second Stop see no camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mbCameraOpen = false;
        }
    }


    void InitCamera(SurfaceHolder holder) {
        // Each guard returns silently. Since both Init and surfaceCreated call here, the camera
        // opens on whichever call finds the activity set and the surface created.
        if (!PermissionCheck.HasPermission(mContext, Manifest.permission.CAMERA))
            return;
        if (mActivity == null)
            return;
        if (!mbSurfaceCreate)
            return;
        if (mbCameraOpen)
            return;
        Log.e(TAG, "InitCamera");
        boolean bFind = false;
        try {

            int iCameraCount = Camera.getNumberOfCameras();
            // Every camera index is scanned, so mCamera ends up holding the last front-facing
            // camera in index order.
            for (int i = 0; i < iCameraCount; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    bFind = true;
                }
            }

            if (!bFind) {
                mCamera = Camera.open(0);//没有前置摄像头时打开第一个
            }

            mbCameraOpen = true;

            // Portrait display orientation is used, and the first supported preview size is taken
            // as is.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters param = mCamera.getParameters();
            List<Camera.Size> previewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            param.setPreviewSize(previewSizes.get(0).width, previewSizes.get(0).height);
            List<Camera.Size> picSizes = mCamera.getParameters().getSupportedPictureSizes();
            Camera.Size sz = GetGoodPicSize(picSizes, getHeight(), getWidth());//预览旋转了90度，所以宽高要交换
            param.setPictureSize(sz.width, sz.height);

            mCamera.setParameters(param);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
            mAutoFocusManager = new CameraFocusManager(mContext,mCamera)   ;
            mAutoFocusManager.Start();
        } catch (Exception e1) {
            e1.printStackTrace();
            Stop();
            if( mTakePictureListener!=null)
                mTakePictureListener.OnTakePicture(null);
        }
    }

    /**
     * Both branches return the external storage directory path.
     */
    public static String GetRoot() {
        String root;

        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            root = Environment.getExternalStorageDirectory().toString();
        } else {
            root = Environment.getExternalStorageDirectory().getPath();
        }

        return root;
    }


    /**
     * Writes the bitmap as a JPEG at quality 100 to 1.jpg under GetRoot(), replacing any earlier
     * file; errors are only printed.
     */
    public static void SaveBitmap(Bitmap bmp) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(GetRoot() + "/1.jpg"));
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered on the preview, but it ignores each frame.
     */
    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        }
    };

    /**
     * Receives the rotated picture, or null when camera setup fails.
     */
    public interface TakePictureListener {
        void OnTakePicture(Bitmap bmp);
    }

    //<editor-fold desc="拍照">
    Camera mCamera;

    public boolean TakePicture() {
        // Returns false when no camera is open, for example before setup finished or after a
        // previous picture released it.
        if (mCamera == null)
            return false;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // The camera is released before decoding, so another picture needs a fresh
                        // InitCamera first.
                        Stop();
                        //相机旋转了90度，这里要旋转回来
                        Matrix matrix = new Matrix();
                        matrix.postRotate(-90);
                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);//旋转回来
                        // mTakePictureListener is used without a null check, so Init must have set
                        // it.
                        mTakePictureListener.OnTakePicture(bmp);

                    }
                }
        );
        return true;
    }

    /**
     * Among sizes at least iWidth x iHeight, picks the one whose aspect ratio is closest to the
     * target ratio, and ties go to the later entry. Zero dimensions, or no size covering the
     * request, take the middle list entry as the target. Example: target 1920x1080 (1.78) with
     * 1920x1080 (distance 0) and 2048x1536 (distance 0.44) picks 1920x1080.
     */
    Camera.Size GetGoodPicSize(List<Camera.Size> picSizes, int iWidth, int iHeight) {
        // With no target size, the middle list entry becomes the target; for five sizes that is
        // index 2.
        if (iWidth == 0 || iHeight == 0) {
            iWidth = picSizes.get(picSizes.size() / 2).width;
            iHeight = picSizes.get(picSizes.size() / 2).height;
        }
        float dScale = (iWidth * 1.0f) / (iHeight * 1.0f);
        float dScaleDistance = 0;
        Camera.Size DestSz = null;
        for (int i = 0; i < picSizes.size(); i++) {
            Camera.Size sz = picSizes.get(i);
            if (sz.width >= iWidth && sz.height >= iHeight) {
                float dTmpScale = (sz.width * 1.0f) / (sz.height * 1.0f);
                System.out.println(sz.width + "~~~" + sz.height + "~~~" + dTmpScale);

                if (DestSz == null) {
                    dScaleDistance = Math.abs(dTmpScale - dScale);
                    DestSz = sz;
                } else {
                    if (Math.abs(dTmpScale - dScale) <= dScaleDistance) {
                        dScaleDistance = Math.abs(dTmpScale - dScale);
                        DestSz = sz;
                    }
                }
            }
        }
        if (DestSz == null) {
            // The retry targets the middle entry, which covers itself, so for a non-empty list the
            // second call always finds a size and the recursion stops.
            return GetGoodPicSize(picSizes, 0, 0);
        }
        System.out.println("best:" + DestSz.width + "~~~" + DestSz.height);
        return DestSz;
    }

//</editor-fold>

    private final class CustomSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.e(TAG, "surfaceCreated");
            // The flag is set before InitCamera so that its surface check passes.
            mbSurfaceCreate = true;
            InitCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            Log.e(TAG, "surfaceDestroyed");

            // Releases the camera when the surface goes away.
            Stop();
        }
    }

}
