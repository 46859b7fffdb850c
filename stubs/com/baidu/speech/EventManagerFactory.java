// Stand-in for Baidu's speech recogniser (not served by any registry; no microphone or cloud here).
// The "asr" engine keeps its listeners, answers asr.start with asr.ready on the main looper and
// accepts asr.stop and asr.cancel; recognised speech (asr.partial, asr.volume, asr.finish) is what
// whoever plays the recogniser sends to the registered listeners.
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {

    public static EventManager create(Context context, String name) {
        return new EventManager() {
            final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

            public void registerListener(EventListener listener) {
                listeners.add(listener);
            }

            public void unregisterListener(EventListener listener) {
                listeners.remove(listener);
            }

            public void send(String command, String params, byte[] data, int offset, int length) {
                if ("asr.start".equals(command)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            for (EventListener listener : listeners) {
                                listener.onEvent("asr.ready", "{}", null, 0, 0);
                            }
                        }
                    });
                }
            }
        };
    }
}
