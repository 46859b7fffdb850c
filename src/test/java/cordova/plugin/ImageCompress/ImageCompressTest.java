/*
 * Tests the image compression plugin on two real JPEGs: one written as a file to the cache
 * directory and one passed as base64. GraphicsMode NATIVE makes Bitmap encode and decode real
 * pixels, so the sizes and byte lengths measured here are real. compress() runs an action over
 * both inputs in one call and checks the two output paths joined by "&". The other tests cover a
 * missing file, the permission request and Cancel.
 */
package cordova.plugin.ImageCompress;

import static com.dalmevex.mall.employer.TestApp.assertResult;
import static com.dalmevex.mall.employer.TestApp.exec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dalmevex.mall.employer.MainActivity;
import com.dalmevex.mall.employer.TestApp;
import com.dalmevex.mall.employer.TestApp.Callback;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressTest {
    MainActivity main;
    CordovaPlugin plugin;
    String file;
    String base64;

    static byte[] noisyJpeg(int width, int height) {
        int[] pixels = new int[width * height];
        // Seeding with the width makes the image the same on every run; random pixels compress
        // poorly, so changes in quality and weight show in file size. A 128x96 image has 12288
        // pixels.
        Random random = new Random(width);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced to opaque, and nextInt(0x1000000) supplies the 24 colour bits.
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, bos);
        return bos.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        main = TestApp.start().get();
        plugin = TestApp.plugin(main, "ImageCompress");
        file = new File(main.getCacheDir(), "in.jpg").getPath();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(noisyJpeg(128, 96));
        fos.close();
        // The same seed makes the base64 input the same image as the file.
        base64 = Base64.encodeToString(noisyJpeg(128, 96), Base64.NO_WRAP);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs an action on the file input and the base64 input, each with these fields. */
    String[] compress(String action, String fields) throws Exception {
        // The args array holds one object per picture; outputs are named imgcompress0.jpg and
        // imgcompress1.jpg by position, and the message joins their paths with "&".
        PluginResult result = exec(plugin, action, "[{\"file\":\"" + file + "\"," + fields + "},{\"base64\":\"" + base64 + "\"," + fields + "}]").await();
        assertEquals(Status.OK.ordinal(), result.getStatus());
        String[] paths = result.getStrMessage().split("&");
        assertArrayEquals(new String[]{main.getCacheDir() + "/imgcompress0.jpg", main.getCacheDir() + "/imgcompress1.jpg"}, paths);
        return paths;
    }

    static void assertSize(int width, int height, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, so width and height come back without decoding
        // any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }

    @Test
    public void eachActionCompressesFileAndBase64Pictures() throws Exception {
        for (String path : compress("DengBiLi", "\"ratio\":2")) {
            // Ratio 2 halves each side: 128x96 becomes 64x48.
            assertSize(64, 48, path);
        }
        for (String path : compress("FixWh", "\"width\":64,\"height\":48")) {
            assertSize(64, 48, path);
        }
        // The length is read now because the next run overwrites imgcompress0.jpg; the quality-30
        // output must come out smaller while keeping 128x96.
        long best = new File(compress("ZhiLiang", "\"quality\":100")[0]).length();
        String[] low = compress("ZhiLiang", "\"quality\":30");
        assertSize(128, 96, low[1]);
        assertTrue(new File(low[0]).length() < best);
        for (String path : compress("FixWeight", "\"weight\":8")) {
            assertSize(128, 96, path);
            // Weight is in kilobytes: 8 allows at most 8 * 1024 = 8192 bytes, with the pixel size
            // unchanged.
            assertTrue(new File(path).length() <= 8 * 1024);
        }

        // ToBase64 answers with a JSON array holding one {file, data} object per input.
        JSONArray encoded = new JSONArray(exec(plugin, "ToBase64", "[{\"file\":\"" + file + "\"}]").await().getStrMessage());
        assertEquals(file, encoded.getJSONObject(0).getString("file"));
        byte[] jpeg = Base64.decode(encoded.getJSONObject(0).getString("data"), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(128, decoded.getWidth());
        assertEquals(96, decoded.getHeight());
    }

    @Test
    public void missingPicturesFailEachOnItsOwnCall() throws Exception {
        String missing = "[{\"file\":\"/no/such.jpg\",\"ratio\":2}]";
        // Both calls are started before either is awaited; each fails on its own callback with its
        // own message.
        Callback compress = exec(plugin, "DengBiLi", missing);
        Callback encode = exec(plugin, "ToBase64", missing);
        assertResult(Status.ERROR, "图片压缩失败", compress.await());
        assertResult(Status.ERROR, "图片Base64失败", encode.await());
    }

    @Test
    public void withoutThePermissionItRunsOnceAnswered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Callback callback = exec(plugin, "FixWh", "[{\"file\":\"" + file + "\",\"width\":64,\"height\":48}]");
        // With the permission denied, the action waits for the permission answer instead of
        // running.
        assertTrue(callback.results.isEmpty());
        // Two grant values, one for each permission the answer expects the plugin to have
        // requested; once answered, the held-back FixWh runs.
        TestApp.answerPermissions(main, 0, 0);
        assertResult(Status.OK, main.getCacheDir() + "/imgcompress0.jpg", callback.await());
    }

    @Test
    public void cancelStopsARun() throws Exception {
        StringBuilder many = new StringBuilder("[");
        // A hundred inputs at ratio 1 make the run long; waiting for the first output proves the
        // run is under way before Cancel arrives.
        for (int i = 0; i < 100; i++) {
            many.append(i == 0 ? "" : ",").append("{\"file\":\"").append(file).append("\",\"ratio\":1}");
        }
        Callback run = exec(plugin, "DengBiLi", many.append("]").toString());
        while (!new File(main.getCacheDir(), "imgcompress0.jpg").exists()) {
            Thread.sleep(1);
        }
        // Cancel itself answers OK with an empty message, while the running call ends with an
        // error.
        assertResult(Status.OK, "", exec(plugin, "Cancel", "[]").last());
        assertResult(Status.ERROR, "手动取消", run.await());
    }
}
