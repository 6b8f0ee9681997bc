// Stand-in for the speech-synthesis SDK's engine mode (com.baidu.tts.client), which no registry serves.
// Instead: only names the mode; SpeechSynthesizer always synthesizes locally with espeak-ng.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}
