// Stand-in for the speech-synthesis SDK's engine (com.baidu.tts.client), which no registry serves (it
// synthesizes on the vendor's servers). Instead: hands each text on to Debian's espeak-ng (its Mandarin
// voice zh, called cmn when a variant is added, for text with Chinese characters, English otherwise;
// speaker, speed, pitch and volume 0..15 mapped roughly onto espeak-ng's variants, -s, -p and -a), turns
// the WAV into 16 kHz mono 16-bit PCM with ffmpeg, and delivers it through the listener in 0.1 s chunks
// (onSynthesizeStart, onSynthesizeDataArrived..., onSynthesizeFinish with the caller's utterance id), one
// text after another in the order of the calls, on a worker thread. speak() plays the PCM through an
// AudioTrack between onSpeechStart and onSpeechFinish. stop() and release() drop what is still queued.
package com.baidu.tts.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_PITCH = "pitch";

    private static final SpeechSynthesizer INSTANCE = new SpeechSynthesizer();
    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK = 3200;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tts");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> params = new ConcurrentHashMap<>();
    private final AtomicInteger generation = new AtomicInteger();
    private final AtomicInteger speakCount = new AtomicInteger();
    private volatile SpeechSynthesizerListener listener;
    private volatile Context context;

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * The id is dropped and 0 returned, as are the keys in setApiKey; the SDK keeps them to
     * authorize the engine when initTts runs.
     */
    public int setAppId(String appId) {
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    /**
     * Always 0 whatever the mode; the SDK's initTts authorizes with the app id and keys and
     * returns a nonzero code when that fails, a case callers checking the result never meet here.
     */
    public int initTts(TtsMode mode) {
        return 0;
    }

    public int synthesize(final String text, final String utteranceId) {
        final int gen = generation.get();
        final SpeechSynthesizerListener l = listener;
        worker.execute(() -> {
            if (l == null || gen != generation.get()) return;
            l.onSynthesizeStart(utteranceId);
            byte[] pcm;
            try {
                pcm = toPcm(text);
            } catch (Exception e) {
                if (gen == generation.get()) l.onError(utteranceId, new SpeechError(-1, String.valueOf(e.getMessage())));
                return;
            }
            int chars = text == null ? 0 : text.length();
            for (int off = 0; off < pcm.length; off += CHUNK) {
                if (gen != generation.get()) return;
                int end = Math.min(pcm.length, off + CHUNK);
                l.onSynthesizeDataArrived(utteranceId, Arrays.copyOfRange(pcm, off, end), (int) ((long) chars * end / pcm.length), 0);
            }
            if (gen == generation.get()) l.onSynthesizeFinish(utteranceId);
        });
        return 0;
    }

    public int speak(final String text) {
        final int gen = generation.get();
        final String utteranceId = String.valueOf(speakCount.getAndIncrement());
        worker.execute(() -> {
            if (gen != generation.get()) return;
            SpeechSynthesizerListener l = listener;
            byte[] pcm;
            try {
                pcm = toPcm(text);
            } catch (Exception e) {
                if (l != null) l.onError(utteranceId, new SpeechError(-1, String.valueOf(e.getMessage())));
                return;
            }
            if (gen != generation.get()) return;
            if (l != null) l.onSpeechStart(utteranceId);
            play(pcm, gen, l, utteranceId, text == null ? 0 : text.length());
            if (l != null && gen == generation.get()) l.onSpeechFinish(utteranceId);
        });
        return 0;
    }

    public int stop() {
        generation.incrementAndGet();
        return 0;
    }

    public int release() {
        stop();
        listener = null;
        context = null;
        return 0;
    }

    private void play(byte[] pcm, int gen, SpeechSynthesizerListener l, String utteranceId, int chars) {
        AudioTrack track = null;
        try {
            int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK * 2), AudioTrack.MODE_STREAM);
            track.play();
            for (int off = 0; off < pcm.length; off += CHUNK) {
                if (gen != generation.get()) {
                    track.pause();
                    track.flush();
                    return;
                }
                int end = Math.min(pcm.length, off + CHUNK);
                track.write(pcm, off, end - off);
                if (l != null) l.onSpeechProgressChanged(utteranceId, (int) ((long) chars * end / pcm.length));
            }
            track.stop();
        } catch (Throwable e) {
            if (l != null) l.onError(utteranceId, new SpeechError(-2, "AudioTrack: " + e));
        } finally {
            if (track != null) track.release();
        }
    }

    private byte[] toPcm(String text) throws IOException, InterruptedException {
        if (text == null) text = "";
        boolean chinese = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        String variant;
        int pitchBoost = 0;
        switch (params.getOrDefault(PARAM_SPEAKER, "0")) {
            case "0":
                variant = "f3";
                break;
            case "4":
            case "110":
                variant = "f5";
                pitchBoost = 25;
                break;
            default:
                variant = "m3";
        }
        int speed = number(PARAM_SPEED), pitch = number(PARAM_PITCH), volume = number(PARAM_VOLUME);
        File wav = File.createTempFile("tts", ".wav");
        try {
            Process espeak = new ProcessBuilder("espeak-ng", "-b", "1", "--stdin",
                    "-v", (chinese ? "cmn" : "en") + "+" + variant,
                    "-s", String.valueOf(80 + speed * 19),
                    "-p", String.valueOf(Math.min(99, pitch * 10 + pitchBoost)),
                    "-a", String.valueOf(Math.min(200, volume * 20)),
                    "-w", wav.getPath()).redirectErrorStream(true).start();
            try (OutputStream in = espeak.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            String said = new String(readAll(espeak.getInputStream()), StandardCharsets.UTF_8).trim();
            if (espeak.waitFor() != 0) throw new IOException("espeak-ng: " + said);
            if (wav.length() <= 44) return new byte[0];
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "error",
                    "-i", wav.getPath(), "-f", "s16le", "-acodec", "pcm_s16le", "-ar", String.valueOf(SAMPLE_RATE), "-ac", "1",
                    "pipe:1").start();
            byte[] pcm = readAll(ffmpeg.getInputStream());
            String err = new String(readAll(ffmpeg.getErrorStream()), StandardCharsets.UTF_8).trim();
            if (ffmpeg.waitFor() != 0) throw new IOException("ffmpeg: " + err);
            return pcm;
        } finally {
            wav.delete();
        }
    }

    private int number(String key) {
        try {
            return Math.max(0, Math.min(15, Integer.parseInt(params.getOrDefault(key, "5").trim())));
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
