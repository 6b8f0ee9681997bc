// Stand-in for the speech-synthesis SDK's error (com.baidu.tts.client), which no registry serves.
// Instead: a code and a description of what went wrong running espeak-ng / ffmpeg.
package com.baidu.tts.client;

public class SpeechError {
    public int code;
    public String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
