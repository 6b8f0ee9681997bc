// Stand-in for the speech-recognition SDK's event manager (com.baidu.speech), which no registry serves.
// Instead: the interface AsrEventManager (the plain recogniser) implements.
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
