/*
 * Part of the server stand-in: the OAuth token endpoint and the file-transcription task service (aasr create/query) at
 * aip.baidubce.com. No served package recognises Mandarin, so this is a plain stand-in: it takes speech_url from the
 * stand-in's own object store, decodes it with Debian's ffmpeg to 16 kHz mono PCM and returns one segment per stretch
 * of sound (RMS energy above silence, ended by at least 0.6 s of silence), with text "语音N（X.X秒）".
 * A task answers Running on its first query and its result after.
 */
package com.galvania.tecordtotext.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class Transcriber {
    private static final int RATE = 16000, FRAME = 320, SILENCE_END_MS = 600, MIN_SOUND_MS = 60;
    private static final Map<String, Long> tokens = new HashMap<>();
    private static final Map<String, Task> tasks = new HashMap<>();

    private static final class Task {
        String id;
        int queries;
        JsonObject result;
        String error;
    }

    private Transcriber() {
    }

    static synchronized String token(Map<String, String> p) {
        if (!"client_credentials".equals(p.get("grant_type"))) {
            return "{\"error\":\"unsupported_grant_type\",\"error_description\":\"unsupported grant type\"}";
        }
        if (p.getOrDefault("client_id", "").isEmpty() || p.getOrDefault("client_secret", "").isEmpty()) {
            return "{\"error\":\"invalid_client\",\"error_description\":\"unknown client id\"}";
        }
        String token = "24." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + 2592000L * 1000);
        return "{\"access_token\":\"" + token + "\",\"expires_in\":2592000,\"scope\":\"brain_all_scope\"}";
    }

    static String task(String op, String accessToken, String body) {
        synchronized (Transcriber.class) {
            Long until = accessToken == null ? null : tokens.get(accessToken);
            if (until == null || until < System.currentTimeMillis()) {
                return error(110, "Access token invalid or no longer valid");
            }
        }
        JsonObject req = ServerStandIn.parseJson(body);
        if (req == null) return error(336001, "Invalid Argument");
        if (op.equals("create")) return create(req);
        if (op.equals("query")) return query(req);
        return error(336002, "Unsupported method");
    }

    private static String create(JsonObject req) {
        for (String k : new String[]{"speech_url", "format", "pid", "rate"}) {
            if (!req.has(k) || req.get(k).isJsonNull()) return error(336003, "missing param: " + k);
        }
        String format = req.get("format").getAsString();
        if (!Arrays.asList("mp3", "wav", "pcm", "m4a", "amr").contains(format)) return error(336003, "format is invalid");
        Task t = new Task();
        t.id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        byte[] audio = ServerStandIn.object(req.get("speech_url").getAsString());
        if (audio == null) {
            t.error = "audio file download fail";
        } else {
            try {
                // Decoding and segmentation run inside the create call, so create does not answer
                // until ffmpeg has finished (up to 120 s), unlike the real service, which returns
                // the task id at once and transcribes in the background.
                t.result = transcribe(audio, format);
            } catch (Exception e) {
                t.error = "audio file decode fail";
            }
        }
        synchronized (Transcriber.class) {
            tasks.put(t.id, t);
        }
        JsonObject o = new JsonObject();
        o.addProperty("log_id", System.nanoTime());
        o.addProperty("task_status", "Created");
        o.addProperty("task_id", t.id);
        return o.toString();
    }

    private static synchronized String query(JsonObject req) {
        if (!req.has("task_ids") || !req.get("task_ids").isJsonArray()) return error(336003, "missing param: task_ids");
        JsonArray info = new JsonArray(), errors = new JsonArray();
        for (JsonElement e : req.getAsJsonArray("task_ids")) {
            Task t = tasks.get(e.getAsString());
            if (t == null) {
                errors.add(e.getAsString());
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("task_id", t.id);
            if (t.queries++ == 0) {
                o.addProperty("task_status", "Running");
            } else if (t.error != null) {
                o.addProperty("task_status", "Failure");
                JsonObject r = new JsonObject();
                r.addProperty("err_no", 3102);
                r.addProperty("err_msg", t.error);
                o.add("task_result", r);
            } else {
                o.addProperty("task_status", "Success");
                o.add("task_result", t.result);
            }
            info.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("log_id", System.nanoTime());
        o.add("tasks_info", info);
        if (errors.size() > 0) o.add("error_info", errors);
        return o.toString();
    }

    private static JsonObject transcribe(byte[] audio, String format) throws Exception {
        File in = File.createTempFile("standin-", "." + format), out = File.createTempFile("standin-", ".pcm");
        try {
            Files.write(in.toPath(), audio);
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
            if (format.equals("pcm")) cmd.addAll(Arrays.asList("-f", "s16le", "-ar", "16000", "-ac", "1"));
            cmd.addAll(Arrays.asList("-i", in.getPath(), "-f", "s16le", "-acodec", "pcm_s16le", "-ac", "1", "-ar", "16000", out.getPath()));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IllegalStateException("ffmpeg failed");
            byte[] pcm = Files.readAllBytes(out.toPath());
            return result(pcm);
        } finally {
            in.delete();
            out.delete();
        }
    }

    private static JsonObject result(byte[] pcm) {
        int frames = pcm.length / 2 / FRAME;
        double[] rms = new double[frames];
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = 0; i < FRAME; i++) {
                int o = (f * FRAME + i) * 2;
                short s = (short) ((pcm[o] & 0xff) | (pcm[o + 1] << 8));
                sum += (double) s * s;
            }
            rms[f] = Math.sqrt(sum / FRAME);
        }
        double[] sorted = rms.clone();
        Arrays.sort(sorted);
        double floor = frames == 0 ? 0 : sorted[frames / 10];
        double threshold = Math.max(300, floor * 3);
        int frameMs = FRAME * 1000 / RATE;
        List<int[]> segments = new ArrayList<>();
        int start = -1, last = -1;
        for (int f = 0; f < frames; f++) {
            if (rms[f] > threshold) {
                if (start < 0) start = f;
                last = f;
            } else if (start >= 0 && (f - last) * frameMs >= SILENCE_END_MS) {
                segments.add(new int[]{start, last});
                start = -1;
            }
        }
        if (start >= 0) segments.add(new int[]{start, last});
        JsonArray detailed = new JsonArray();
        StringBuilder all = new StringBuilder();
        int n = 0;
        for (int[] s : segments) {
            int begin = s[0] * frameMs, end = (s[1] + 1) * frameMs;
            if (end - begin < MIN_SOUND_MS) continue;
            String text = String.format(Locale.ROOT, "语音%d（%.1f秒）", ++n, (end - begin) / 1000.0);
            all.append(text);
            JsonObject d = new JsonObject();
            JsonArray res = new JsonArray();
            res.add(text);
            d.add("res", res);
            d.addProperty("begin_time", begin);
            d.addProperty("end_time", end);
            d.add("words_info", new JsonArray());
            d.addProperty("sn", UUID.randomUUID().toString());
            d.addProperty("corpus_no", String.valueOf(System.nanoTime()));
            detailed.add(d);
        }
        JsonObject r = new JsonObject();
        JsonArray result = new JsonArray();
        result.add(all.toString());
        r.add("result", result);
        r.addProperty("audio_duration", (long) pcm.length / 2 * 1000 / RATE);
        r.add("detailed_result", detailed);
        r.addProperty("corpus_no", String.valueOf(System.nanoTime()));
        return r;
    }

    private static String error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("log_id", System.nanoTime());
        o.addProperty("error_code", code);
        o.addProperty("error_msg", msg);
        return o.toString();
    }
}
