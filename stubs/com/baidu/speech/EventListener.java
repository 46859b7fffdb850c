// Stand-in for Baidu's speech recogniser (not served by any registry): receives the engine's events.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
