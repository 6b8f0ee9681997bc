// Stand-in for the speech-synthesis SDK's text batch item (com.baidu.tts.client), which no registry
// serves. Instead: holds a text and its utterance id.
package com.baidu.tts.client;

public class SpeechSynthesizeBag {
    private String text;
    private String utteranceId;

    public void setText(String text) {
        this.text = text;
    }

    public void setUtteranceId(String utteranceId) {
        this.utteranceId = utteranceId;
    }
}
