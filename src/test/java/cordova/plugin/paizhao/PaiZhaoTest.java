package cordova.plugin.paizhao;

import static com.dalmevex.mall.employer.TestApp.assertResult;
import static com.dalmevex.mall.employer.TestApp.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import com.dalmevex.mall.employer.MainActivity;
import com.dalmevex.mall.employer.TestApp;
import com.dalmevex.mall.employer.TestApp.Callback;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PaiZhaoTest.CameraDevice.class)
public class PaiZhaoTest {

    /** The camera device: Robolectric's camera, whose picture is a real JPEG, and whose preview can fail. */
    @Implements(Camera.class)
    public static class CameraDevice extends ShadowCamera {
        static byte[] jpeg;
        static boolean broken;
        static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            return opened = ShadowCamera.open(id);
        }

        @Implementation
        protected void startPreview() {
            if (broken) {
                throw new RuntimeException("startPreview failed");
            }
            super.startPreview();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    MainActivity main;
    CordovaPlugin plugin;
    Callback callback;
    IntentForResult request;
    PaiZhaoActivity screen;

    @Before
    public void setUp() {
        CameraDevice.broken = false;
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 60; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        CameraDevice.jpeg = bos.toByteArray();
        ShadowCamera.clearCameraInfo();
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        main = TestApp.start().get();
        plugin = TestApp.plugin(main, "PaiZhao");
    }

    void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The screen TakePic started, up, with its preview surface created. */
    void openScreen() {
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PaiZhaoActivity.class.getName(), request.intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(PaiZhaoActivity.class, request.intent).setup().get();
        SurfaceHolder holder = screen.mCustomSurfaceView.getHolder();
        for (SurfaceHolder.Callback surfaceCallback : shadowOf(screen.mCustomSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            surfaceCallback.surfaceCreated(holder);
        }
    }

    void tap(String id) {
        view(id).performClick();
    }

    View view(String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    void screenReturns() {
        TestApp.returnResult(main, request.intent, screen);
    }

    void assertPreviewing() {
        ShadowCamera camera = shadowOf(screen.mCustomSurfaceView.mCamera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, camera.getDisplayOrientation());
        assertTrue(camera.isPreviewing());
        assertTrue(camera.hasRequestedAutoFocus());
    }

    @Test
    public void takePicReturnsThePicturesPath() throws Exception {
        grant();
        callback = exec(plugin, "TakePic", "[]");
        openScreen();
        assertPreviewing();
        assertEquals(View.GONE, view("ll_btn").getVisibility());

        tap("tv_paizhao");
        assertEquals(View.GONE, view("tv_paizhao").getVisibility());
        assertEquals(View.VISIBLE, view("ll_btn").getVisibility());
        tap("tv_queding");
        screenReturns();
        assertResult(Status.OK, main.getCacheDir() + "/takepic.jpg", callback.last());
        Bitmap saved = BitmapFactory.decodeFile(callback.last().getStrMessage());
        assertEquals(60, saved.getWidth());
        assertEquals(80, saved.getHeight());
        assertTrue(Color.blue(saved.getPixel(30, 10)) > 200);
        assertTrue(Color.red(saved.getPixel(30, 70)) > 200);
    }

    @Test
    public void retakeReopensTheCameraAndCloseOrBackCancels() throws Exception {
        grant();
        callback = exec(plugin, "TakePic", "[]");
        openScreen();
        tap("tv_paizhao");
        assertNull(screen.mCustomSurfaceView.mCamera);
        tap("tv_chongpai");
        assertEquals(View.VISIBLE, view("tv_paizhao").getVisibility());
        assertEquals(View.GONE, view("ll_btn").getVisibility());
        assertPreviewing();

        tap("tv_paizhaoguan");
        screenReturns();
        assertResult(Status.ERROR, "取消拍照", callback.last());

        callback = exec(plugin, "TakePic", "[]");
        openScreen();
        screen.onBackPressed();
        screenReturns();
        assertResult(Status.ERROR, "取消拍照", callback.last());
    }

    @Test
    public void takePicAsksForCameraAndStorage() throws Exception {
        callback = exec(plugin, "TakePic", "[]");
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA + "," + Manifest.permission.WRITE_EXTERNAL_STORAGE, String.join(",", asked));
        TestApp.answerPermissions(main, -1, -1);
        assertResult(Status.ERROR, "获取权限失败", callback.last());

        callback = exec(plugin, "TakePic", "[]");
        grant();
        shadowOf(main).clearNextStartedActivities();
        TestApp.answerPermissions(main, 0, 0);
        openScreen();
        assertPreviewing();
    }

    @Test
    public void aCameraThatFailsEndsTheScreenAndIsReleased() throws Exception {
        grant();
        CameraDevice.broken = true;
        callback = exec(plugin, "TakePic", "[]");
        openScreen();
        screenReturns();
        assertResult(Status.ERROR, "打开摄像头失败", callback.last());
        assertTrue(shadowOf(CameraDevice.opened).isReleased());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aViewLargerThanEveryPictureSizeStillPreviews() throws Exception {
        grant();
        callback = exec(plugin, "TakePic", "[]");
        openScreen();
        assertPreviewing();
        assertEquals(800, screen.mCustomSurfaceView.mCamera.getParameters().getPictureSize().width);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void focusRectMapsATouchPointToCameraArea() {
        Rect rect = CameraFocusManager.GetFocusRect(main, 540, 480, 1);
        assertEquals(new Rect(-650, -150, -350, 150), rect);
        assertEquals(new Rect(-1000, 700, -700, 1000), CameraFocusManager.GetFocusRect(main, 1080, 0, 1));
    }
}
