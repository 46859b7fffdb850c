/*
 * Wraps the Baidu "asr" event manager into a start/stop speech recognizer that keeps one shared
 * instance. Start registers a fresh inner event listener and sends the start JSON. Engine events
 * are routed to UpdateResult, which builds the running text from committed and pending pieces, and
 * to the caller's listener. The finish callback fires from Stop, Cancel, or the engine's finish
 * event when a nonzero timeout was given, and each of these unregisters the inner listener.
 */
package com.galnodex.BaiDuSpeech;

import android.app.Activity;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaiDuSpeeck {

    /**
     * Finish and data-change callbacks receive recognized text, while the volume callback receives
     * the engine's raw params string.
     */
    public interface BaiDuSpeeckListener {
        void OnBaiDuSpeeckFinish(String strRet);

        void OnDataChange(String strData);

        void OnVolume(String strVolume);
    }

    /**
     * Passed as "pid" in the start JSON; GetSupportLanguage lists them by language name.
     */
    public static final int PID_PUTONGHUA = 15361;
    public static final int PID_YINGYU = 17372;
    public static final int PID_YUEYU = 16372;
    public static final int PID_SICHUANHUA = 1837;
    Activity mActivity;
    EventManager mEventManager;
    BaiDuSpeeckEventListener mEventListener;
    BaiDuSpeeckListener mBaiDuSpeeckListener;
    /**
     * Committed text; grows only when an nlu_result arrives.
     */
    String mstrResult;
    /**
     * Latest best hypothesis not yet committed; replaced by each partial or final result.
     */
    String mstrTmp;
    String mstrErrorInfo;
    /**
     * Zero disables the automatic finish callback in onEvent, leaving Stop or Cancel to report the
     * result.
     */
    int miTimeOut;

    static BaiDuSpeeck mBaiDuSpeeck;

    /**
     * Lazily creates the one instance; the activity matters only on the first call and is ignored
     * afterwards.
     */
    public static BaiDuSpeeck GetInstance(Activity activity) {
        if (mBaiDuSpeeck == null) {
            mBaiDuSpeeck = new BaiDuSpeeck(activity);
        }
        return mBaiDuSpeeck;
    }

    public BaiDuSpeeck(Activity activity) {
        mActivity = activity;
        mstrResult = "";
        mstrTmp = "";
        mEventManager = EventManagerFactory.create(activity, "asr");
    }

    public void Start(int iPid, int iTimeOutMils, BaiDuSpeeckListener listener) {
        // Drops the listener of any earlier session so its events do not also reach the new
        // listener.
        if (mEventListener != null) {
            mEventManager.unregisterListener(mEventListener);
        }
        mEventListener = new BaiDuSpeeckEventListener();
        mEventManager.registerListener(mEventListener);

        mBaiDuSpeeckListener = listener;
        // -1 selects the 800 ms default; 0 and other values pass through unchanged.
        if (iTimeOutMils == -1) {
            iTimeOutMils = 800;
        }
        miTimeOut = iTimeOutMils;
        mstrResult = "";
        mstrTmp = "";
        mstrErrorInfo = "";
        // For example, pid 15361 with the default timeout produces
        // "pid":15361,"vad.endpoint-timeout":800 at the end of the JSON.
        String json = String.format("{\"accept-audio-data\":false,\"disable-punctuation\":false,\"accept-audio-volume\":true,\"accept-audio-volume\":true,\"pid\":%d,\"vad.endpoint-timeout\":%d}", iPid, iTimeOutMils);
        mEventManager.send("asr.start", json, null, 0, 0);
    }

    public void Stop() {
        // The finish callback is given whatever text exists at this moment, and unregistering
        // right after means later engine events are no longer delivered.
        mEventManager.send("asr.stop", null, null, 0, 0);
        if (mBaiDuSpeeckListener != null) {
            mBaiDuSpeeckListener.OnBaiDuSpeeckFinish(GetResult());
        }
        mEventManager.unregisterListener(mEventListener);//取消事件监听
        mEventListener = null;
    }

    public void Cancel() {
        mEventManager.send("asr.cancel", null, null, 0, 0);
        if (mBaiDuSpeeckListener != null) {
            mBaiDuSpeeckListener.OnBaiDuSpeeckFinish(GetResult());
        }
        mEventManager.unregisterListener(mEventListener);//取消事件监听
        mEventListener = null;
    }

    public class BaiDuSpeeckEventListener implements EventListener {
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if (name.equals("asr.ready")) {
                System.out.println("引擎就绪，可以说话，一般在收到此事件后通过UI通知用户可以说话了");
            } else if (name.equals("asr.finish")) {
                System.out.println("CALLBACK_EVENT_ASR_FINISH:" + params);
                try {
                    JSONObject jsonRoot = new JSONObject(params);
                    int error = jsonRoot.getInt("error");
                    if (error != 0) {
                        // The error description is kept for GetErrorInfo, and the text gathered so
                        // far is still reported below.
                        mstrErrorInfo = jsonRoot.getString("desc");
                    }
                    if (miTimeOut != 0) {
                        mBaiDuSpeeckListener.OnBaiDuSpeeckFinish(GetResult());
                        mEventManager.unregisterListener(mEventListener);//取消事件监听
                        mEventListener = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (name.equals("asr.volume")) {
                System.out.println("CALLBACK_EVENT_ASR_VOLUME:" + params);
                mBaiDuSpeeckListener.OnVolume(params);
            } else if (name.equals("asr.partial")) {
                System.out.println("CALLBACK_EVENT_ASR_PARTIAL:" + params);
                UpdateResult(params);
            }
        }
    }

    /**
     * Builds the text in two parts. Example: a partial with best_result "he" reports "he"; a final
     * with "hello" reports "hello"; an nlu_result moves "hello" into the committed text, clears
     * the pending text and reports "hello"; a later partial "wor" then reports "hellowor".
     */
    void UpdateResult(String strParams) {
        try {
            JSONObject jsonRoot = new JSONObject(strParams);
            String strResultType = jsonRoot.getString("result_type");
            if (strResultType.equals("nlu_result")) {
                mstrResult += mstrTmp;
                mstrTmp = "";
                mBaiDuSpeeckListener.OnDataChange(mstrResult);
            } else {
                if (strResultType != null) {
                    if (strResultType.equals("final_result") || strResultType.equals("partial_result")) {
                        String strBestResult = jsonRoot.getString("best_result");
                        // An empty hypothesis keeps the previous pending text, so the reported
                        // text does not go blank.
                        if (strBestResult != null && strBestResult.length() > 0) {
                            mstrTmp = strBestResult;
                        }
                    }
                }
                mBaiDuSpeeckListener.OnDataChange(mstrResult + mstrTmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a JSON object mapping each language name to its pid; HashMap leaves the key order
     * unspecified.
     */
    public String GetSupportLanguage() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("普通话", PID_PUTONGHUA);
        map.put("英语", PID_YINGYU);
        map.put("粤语", PID_YUEYU);
        map.put("四川", PID_SICHUANHUA);
        JSONObject json = new JSONObject(map);
        return json.toString();
    }

    /**
     * Committed text followed by the pending hypothesis, so it includes results not yet confirmed
     * by an nlu_result.
     */
    public String GetResult() {
        return mstrResult + mstrTmp;
    }

    public String GetErrorInfo() {
        return mstrErrorInfo;
    }
}
