// Stand-in for the speech-recognition SDK's factory (com.baidu.speech), which no registry serves.
// Instead: gives a new AsrEventManager, the plain recogniser (no served package recognises Mandarin).
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {
    public static EventManager create(Context context, String name) {
        return new AsrEventManager();
    }
}
