// Stand-in for the speech-recognition SDK's event listener (com.baidu.speech), which no registry serves.
// Instead: receives the events of the plain recogniser in AsrEventManager, on the main thread.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
