/*
 * Keeps the camera refocusing in a loop and maps touch points to camera focus rectangles. Start
 * asks the camera to autofocus with this object as the callback. Each completion schedules an
 * AsyncTask that sleeps AUTO_FOCUS_INTERVAL_MS and then calls Start again, so focus repeats about
 * once a second. The loop ends when Stop sets mbStop, cancels the camera's focus and cancels the
 * pending task. Start, Stop and the scheduling methods are synchronized on the instance, and
 * mbStop is checked at each step so that a late callback does not restart the loop.
 */
package cordova.plugin.paizhao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.util.List;

public class CameraFocusManager implements
        Camera.AutoFocusCallback {

    Camera mCamera;
    /**
     * Delay between one finished autofocus and the next request, in milliseconds.
     */
    static final long AUTO_FOCUS_INTERVAL_MS = 1000L;
    Context mContext;
    /**
     * Once set to true it is never reset, because Start returns before reaching its assignment;
     * restarting focus needs a new instance, as the surface view creates on each camera open.
     */
    boolean mbStop;

    public CameraFocusManager(Context context,Camera camera) {
        mCamera = camera;
        mContext = context;

        // Chooses a focus mode by preference: continuous picture, else continuous video, else
        // auto, printing the choice.
        List<String> focusModes = mCamera.getParameters().getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            System.out.println("continuous-picture");
            mCamera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            System.out.println("continuous-video");
            mCamera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        else
        {
            System.out.println("auto");
            mCamera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // A focus result that arrives after Stop ends the loop here.
        if( mbStop )
            return;
        AutoFocusAgainLater();
    }

    synchronized void Start()
    {
        if( mbStop )
            return;
        mbStop = false;
        mCamera.autoFocus(this);
    }

    synchronized void Stop()
    {
        mbStop = true;
        mCamera.cancelAutoFocus();
        CancelOutstandingTask();
    }

    private synchronized void AutoFocusAgainLater()
    {
        try {
            if (!mbStop) {
                //注意线程池 和硬件资源
                AutoFocusTask newTask = new AutoFocusTask();
                // Kept so that Stop can cancel the task while it is still sleeping.
                mAsyncTask = newTask;
                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private AsyncTask<?,?,?> mAsyncTask;

    private final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... voids) {
            try {
                // Runs on a pool thread; cancel(true) during the sleep interrupts it, and the
                // caught exception skips the Start call.
                Thread.sleep(AUTO_FOCUS_INTERVAL_MS);
                Start();
            } catch (Exception e) {
                //continue
            }
            return null;
        }
    }

    private synchronized void CancelOutstandingTask() {

        if (mAsyncTask != null) {
            // A finished task needs no cancel; the reference is dropped either way.
            if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                mAsyncTask.cancel(true);
            }
            mAsyncTask = null;
        }
    }

    //<editor-fold desc="触摸对焦">

    public static Rect GetFocusRect(Activity activity, float dX, float dY, float dCoefficient) {
        // Converts a touch point to the camera's -1000..1000 area coordinates; screen X feeds the
        // area's Y and screen Y feeds its X, matching a preview rotated 90 degrees. Example on a
        // 1080x1920 display with dCoefficient 1: a touch at (540, 960) gives centre (0, 0) and the
        // rect (-150, -150, 150, 150). A touch at y 1920 gives centre X 1000, so left is clamped
        // from 850 to 700 and the rect spans 700..1000.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dFocusAreaSize = 300;
        int iAreaSize = (int) (dFocusAreaSize * dCoefficient);
        int iCenterY = (int) ((dX / dm.widthPixels) * 2000 - 1000);
        int iCenterX = (int) ((dY / dm.heightPixels) * 2000 - 1000);
        // Left and top are clamped so that the rect keeps its full size within -1000..1000.
        int iLeft = clamp(iCenterX - iAreaSize / 2, -1000, 1000 - iAreaSize);
        int iTop = clamp(iCenterY - iAreaSize / 2, -1000, 1000 - iAreaSize);

        return new Rect(iLeft, iTop, iLeft + iAreaSize, iTop + iAreaSize);
    }

    /**
     * Bounds iValue to iMin..iMax; if iMin is above iMax, the upper bound wins because it is
     * tested first.
     */
    private static int clamp(int iValue, int iMin, int iMax) {
        if (iValue > iMax)
            iValue = iMax;
        else if (iValue < iMin) {
            iValue = iMin;
        }
        return iValue;
    }
    //</editor-fold>

}
