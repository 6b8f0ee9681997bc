// Stand-in for the speech-recognition SDK's recogniser (com.baidu.speech), which no registry serves; no
// served package recognises Mandarin, so this is a plain stand-in. Instead: on "asr.start" (JSON params)
// it records 16 kHz mono 16-bit PCM from android.media.AudioRecord (VOICE_RECOGNITION, else MIC) on a
// worker thread, writes it to params.outfile when given, and reports each stretch of sound (20 ms windows
// whose RMS is above 500, ended by 0.6 s of silence or by stop) as one final result whose text gives the
// stretch's number and length, e.g. 语音1（2.4秒）. "asr.stop" ends the last stretch and sends "asr.finish"
// with error 0, or error 7 when nothing was heard; "asr.cancel" stops without results and sends
// "asr.cancel". Events reach the listeners on the main thread. Reads that give no audio are waited out,
// and reading is held to real time.
package com.baidu.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class AsrEventManager implements EventManager {
    private static final int SAMPLE_RATE = 16000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final int WINDOW = SAMPLE_RATE / 50;
    private static final double SILENCE_RMS = 500;
    private static final int END_SILENCE = SAMPLE_RATE * 6 / 10;

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger stretches = new AtomicInteger();
    private Session session;

    @Override
    public void registerListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void send(String name, String params, byte[] data, int offset, int length) {
        if ("asr.start".equals(name)) {
            Session previous = session;
            if (previous != null) previous.end(false);
            String outfile = null;
            if (params != null && !params.isEmpty()) {
                try {
                    outfile = new JSONObject(params).optString("outfile", "");
                } catch (JSONException e) {
                    post("asr.finish", result(5, "Invalid start parameters"));
                    session = null;
                    return;
                }
            }
            session = new Session(outfile == null || outfile.isEmpty() ? null : outfile, previous);
            session.start();
        } else if ("asr.stop".equals(name) || "asr.cancel".equals(name)) {
            if (session != null) session.end("asr.cancel".equals(name));
            session = null;
        }
    }

    private void post(final String name, final String params) {
        main.post(() -> {
            for (EventListener l : listeners) l.onEvent(name, params, null, 0, 0);
        });
    }

    private static String result(int error, String desc) {
        try {
            JSONObject o = new JSONObject().put("error", error);
            if (desc != null) o.put("desc", desc);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private class Session extends Thread {
        private final String outfile;
        private final Session previous;
        private volatile boolean running = true;
        private volatile boolean cancelled;
        private long samples;
        private double windowSum;
        private int windowCount;
        private boolean inSound;
        private long soundStart;
        private long soundEnd;
        private int heard;

        Session(String outfile, Session previous) {
            super("asr");
            setDaemon(true);
            this.outfile = outfile;
            this.previous = previous;
        }

        void end(boolean cancel) {
            if (cancel) cancelled = true;
            running = false;
        }

        @Override
        public void run() {
            try {
                if (previous != null) previous.join(3000);
            } catch (InterruptedException e) {
                return;
            }
            AudioRecord record;
            try {
                record = open();
            } catch (SecurityException e) {
                post("asr.finish", result(9, "No recorder permission"));
                return;
            }
            if (record == null) {
                post("asr.finish", result(3, "Recorder open failed"));
                return;
            }
            OutputStream out = null;
            try {
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    post("asr.finish", result(3, "Recorder start failed"));
                    return;
                }
                if (outfile != null) {
                    File file = new File(outfile);
                    if (file.getParentFile() != null) file.getParentFile().mkdirs();
                    out = new BufferedOutputStream(new FileOutputStream(file));
                }
                // Only asr.ready is posted when recording starts. The Baidu speech SDK also posts
                // asr.begin and asr.end when it detects speech starting and ending, and this stub
                // sends neither.
                post("asr.ready", null);
                record(record, out);
            } catch (IOException | SecurityException e) {
                post("asr.finish", result(3, "Recorder failed: " + e.getMessage()));
                return;
            } finally {
                try {
                    record.stop();
                } catch (IllegalStateException ignored) {
                }
                record.release();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (cancelled) {
                post("asr.cancel", null);
                return;
            }
            if (inSound) report();
            // The session ends with asr.finish alone. The Baidu speech SDK follows it with
            // asr.exit, which this stub never posts.
            post("asr.finish", heard > 0 ? result(0, null) : result(7, "No recognition result match"));
        }

        private AudioRecord open() {
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), BYTES_PER_SECOND / 5);
            for (int source : new int[]{MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC}) {
                AudioRecord r = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size);
                if (r.getState() == AudioRecord.STATE_INITIALIZED) return r;
                r.release();
            }
            return null;
        }

        private void record(AudioRecord record, OutputStream out) throws IOException {
            byte[] buf = new byte[BYTES_PER_SECOND / 10];
            long startNanos = System.nanoTime();
            long total = 0;
            while (running && !cancelled) {
                Arrays.fill(buf, (byte) 0);
                int n = record.read(buf, 0, buf.length);
                n -= n & 1;
                if (n <= 0) {
                    if (!pause(20)) return;
                    continue;
                }
                if (out != null) out.write(buf, 0, n);
                listen(buf, n);
                total += n;
                long ahead = total * 1000 / BYTES_PER_SECOND - (System.nanoTime() - startNanos) / 1_000_000;
                if (ahead > 0 && !pause(ahead)) return;
            }
        }

        private boolean pause(long millis) {
            try {
                Thread.sleep(millis);
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }

        private void listen(byte[] buf, int n) {
            for (int i = 0; i < n; i += 2) {
                int s = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
                windowSum += (double) s * s;
                samples++;
                if (++windowCount < WINDOW) continue;
                boolean sound = Math.sqrt(windowSum / windowCount) > SILENCE_RMS;
                windowSum = 0;
                windowCount = 0;
                if (sound) {
                    if (!inSound) {
                        inSound = true;
                        soundStart = samples - WINDOW;
                    }
                    soundEnd = samples;
                } else if (inSound && samples - soundEnd >= END_SILENCE) {
                    report();
                }
            }
        }

        private void report() {
            inSound = false;
            heard++;
            String text = "语音" + stretches.incrementAndGet() + "（"
                    + String.format(Locale.US, "%.1f", (soundEnd - soundStart) / (double) SAMPLE_RATE) + "秒）";
            try {
                post("asr.partial", new JSONObject()
                        .put("result_type", "final_result")
                        .put("best_result", text)
                        .put("results_recognition", new JSONArray().put(text))
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
