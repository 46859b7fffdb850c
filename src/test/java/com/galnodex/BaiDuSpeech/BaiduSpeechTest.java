/*
 * Tests the speech plugin and the standalone record screen against the real engine wrapped in a
 * recording proxy. engineFor resets the shared BaiDuSpeeck instance, builds it for the given
 * activity and swaps its EventManager for a proxy that logs each send as "name params" in sent
 * before forwarding it. recognise and partial then act as the recogniser by calling the wrapper's
 * listener directly. The tests read started() for the parameters of each asr.start, and the
 * Callback results for what reached JavaScript.
 */
package com.galnodex.BaiDuSpeech;

import static com.dalmevex.mall.employer.TestApp.assertResult;
import static com.dalmevex.mall.employer.TestApp.exec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.baidu.speech.EventManager;
import com.dalmevex.mall.employer.MainActivity;
import com.dalmevex.mall.employer.TestApp;
import com.dalmevex.mall.employer.TestApp.Callback;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaiduSpeechTest {
    /**
     * These are the permissions Start is expected to request, in the same order the request lists
     * them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** What the engine was sent, as "name params". */
    final List<String> sent = new ArrayList<String>();
    BaiDuSpeeck speeck;

    /** The shared engine wrapper, made for this activity, whose engine records what it is sent. */
    void engineFor(Activity activity) {
        // Clearing the static instance makes GetInstance build a new wrapper bound to this
        // activity, not one left behind by an earlier test or screen.
        BaiDuSpeeck.mBaiDuSpeeck = null;
        sent.clear();
        speeck = BaiDuSpeeck.GetInstance(activity);
        // The real engine is captured before the field is replaced, so the proxy can forward every
        // call to it.
        final EventManager engine = speeck.mEventManager;
        speeck.mEventManager = (EventManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EventManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("send")) {
                            // Only send is logged. args[1] is the params string, which
                            // concatenates as "null" when absent; that is why a stop is recorded
                            // as "asr.stop null".
                            sent.add(args[0] + " " + args[1]);
                        }
                        return method.invoke(engine, args);
                    }
                });
    }

    /** Plays the recogniser: an event to the listener the engine holds. */
    void recognise(String name, String params) {
        // The engine is bypassed: the event goes straight to the wrapper's mEventListener field,
        // as if the recogniser had produced it.
        speeck.mEventListener.onEvent(name, params, null, 0, 0);
    }

    void partial(String type, String best) {
        // For example, partial("final_result", "你好世界") sends
        // {"result_type":"final_result","best_result":"你好世界"}.
        recognise("asr.partial", "{\"result_type\":\"" + type + "\",\"best_result\":\"" + best + "\"}");
    }

    MainActivity main;
    CordovaPlugin plugin;

    @Before
    public void setUp() {
        main = TestApp.start().get();
        plugin = TestApp.plugin(main, "BaiduSpeech");
        engineFor(main);
    }

    @Test
    public void startRecognisesAndStopSendsTheWholeText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // With permissions already granted, Start sends asr.start at once, so it is sent[0]; a
        // timeout of 0 arrives as vad.endpoint-timeout 0.
        Callback start = exec(plugin, "Start", "[{\"pid\":15361,\"timeout\":0}]");
        assertEquals(15361, started(0).getInt("pid"));
        assertEquals(0, started(0).getInt("vad.endpoint-timeout"));

        Callback data = exec(plugin, "GetData", "[]");
        Callback volume = exec(plugin, "Volume", "[]");
        recognise("asr.volume", "{\"volume-percent\":40}");
        recognise("asr.volume", "{\"volume-percent\":60}");
        // Volume keeps its callback: after two events, its last result is the latest payload
        // passed through unchanged.
        assertResult(Status.OK, "{\"volume-percent\":60}", volume.last());
        partial("partial_result", "你好");
        assertResult(Status.OK, "你好", data.last());
        partial("final_result", "你好世界");
        recognise("asr.partial", "{\"result_type\":\"nlu_result\"}");
        partial("partial_result", "再见");
        // A final_result commits "你好世界", the nlu_result adds nothing, and the following partial is
        // appended, so GetData reports "你好世界再见".
        assertResult(Status.OK, "你好世界再见", data.last());
        recognise("asr.finish", "{\"error\":0}");
        // A finish with error 0 does not answer Start; that call stays open until Stop.
        assertTrue(start.results.isEmpty());

        exec(plugin, "Stop", "[]");
        // sent[0] is the asr.start, so the stop is the second entry.
        assertEquals("asr.stop null", sent.get(1));
        assertResult(Status.OK, "你好世界再见", start.last());
    }

    @Test
    public void startWithoutPermissionsAsksForThemThenStarts() throws Exception {
        exec(plugin, "Start", "[{\"pid\":1837,\"timeout\":0}]");
        // Without permissions nothing reaches the engine; the plugin asks for all four instead.
        assertTrue(sent.isEmpty());
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // Four zeros mean PERMISSION_GRANTED for each of the four permissions; answering through
        // Activity's own dispatch lets the plugin send the Start it held back.
        TestApp.answerPermissions(main, 0, 0, 0, 0);
        assertEquals(1837, started(0).getInt("pid"));
    }

    @Test
    public void finishWithAnErrorReportsItAndCancelReportsTheTextSoFar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Callback start = exec(plugin, "Start", "[{\"pid\":15361,\"timeout\":800}]");
        // A nonzero error ends the Start call with an error whose message is the event's desc.
        recognise("asr.finish", "{\"error\":2,\"desc\":\"网络连接失败\"}");
        assertResult(Status.ERROR, "网络连接失败", start.last());

        Callback again = exec(plugin, "Start", "[{\"pid\":15361,\"timeout\":800}]");
        partial("partial_result", "一二");
        exec(plugin, "Cancel", "[]");
        // Index 2 because both asr.start calls were sent before the cancel.
        assertEquals("asr.cancel null", sent.get(2));
        // Cancel still answers the pending Start with the text recognised so far.
        assertResult(Status.OK, "一二", again.last());
    }

    @Test
    public void supportLanguageListsFourPids() throws Exception {
        JSONObject languages = new JSONObject(exec(plugin, "SupportLanguage", "[]").last().getStrMessage());
        assertEquals(4, languages.length());
        assertEquals(15361, languages.getInt("普通话"));
        assertEquals(17372, languages.getInt("英语"));
        assertEquals(16372, languages.getInt("粤语"));
        assertEquals(1837, languages.getInt("四川"));
    }

    @Test
    public void recordScreenTogglesAndToastsTheText() throws Exception {
        BaiDuSpeechMainActivity screen = Robolectric.buildActivity(BaiDuSpeechMainActivity.class).setup().get();
        // The record screen uses the same shared wrapper, so engineFor is rerun to rebind it to
        // the screen and proxy its engine again.
        engineFor(screen);
        Button record = screen.findViewById(R.id.btn_record);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        record.performClick();
        // Each click toggles the label between its stop and start texts; the second click shows
        // the recognised text as a toast.
        assertEquals("停止录音", record.getText().toString());
        assertEquals(15361, started(0).getInt("pid"));
        partial("partial_result", "打开");
        record.performClick();
        assertEquals("开启录音", record.getText().toString());
        assertEquals("打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordScreenAsksForTheMicrophoneAndStopsWhenDenied() throws Exception {
        // Two passes, each on a fresh screen: the first denies the microphone and clicks again,
        // the second grants it. The toast checked after the loop comes from the denied pass, and
        // started(0) refers to the granted pass because engineFor clears sent each time.
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            BaiDuSpeechMainActivity screen = Robolectric.buildActivity(BaiDuSpeechMainActivity.class).setup().get();
            engineFor(screen);
            screen.findViewById(R.id.btn_record).performClick();
            assertTrue(sent.isEmpty());
            PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(1000, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
            TestApp.answerPermissions(screen, grant);
            if (grant == PackageManager.PERMISSION_DENIED) {
                screen.findViewById(R.id.btn_record).performClick();
            }
        }
        // The expected text is matched exactly, double space included.
        assertEquals("Permission  Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(15361, started(0).getInt("pid"));
    }

    /** The parameters of the asr.start the engine was sent at this index. */
    JSONObject started(int index) throws Exception {
        // The assertion message is the entry itself, so a failure shows what was actually sent.
        assertTrue(sent.get(index), sent.get(index).startsWith("asr.start {"));
        return new JSONObject(sent.get(index).substring("asr.start ".length()));
    }
}
