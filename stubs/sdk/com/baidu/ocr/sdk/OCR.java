// Stand-in for the OCR SDK's entry point (com.baidu.ocr.sdk), which no registry serves (it recognises on
// the vendor's servers). Instead: initAccessToken checks that Debian's tesseract is there and answers
// with an empty token; recognizeGeneralBasic runs `tesseract IMAGE stdout -l chi_sim+eng` (with page
// orientation detection, --psm 1, when asked to detect direction) and gives each non-empty line as one
// WordSimple. Both answer through the listener from a worker thread.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OCR {
    private static OCR instance;

    private OCR() {
    }

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) instance = new OCR();
        return instance;
    }

    public void initAccessToken(final OnResultListener<AccessToken> listener, Context context) {
        background(() -> {
            try {
                List<String> out = new ArrayList<>();
                if (run(out, "tesseract", "--list-langs") != 0 || !out.contains("chi_sim") || !out.contains("eng")) {
                    listener.onError(new OCRError(110, "tesseract with chi_sim and eng is not installed"));
                    return;
                }
            } catch (Exception e) {
                listener.onError(new OCRError(110, "tesseract: " + e.getMessage()));
                return;
            }
            listener.onResult(new AccessToken());
        });
    }

    public void recognizeGeneralBasic(final GeneralBasicParams params, final OnResultListener<GeneralResult> listener) {
        background(() -> {
            File image = params.getImageFile();
            if (image == null || !image.isFile()) {
                listener.onError(new OCRError(216201, "image file not found: " + image));
                return;
            }
            List<String> lines = new ArrayList<>();
            int code;
            try {
                code = params.isDetectDirection()
                        ? run(lines, "tesseract", image.getPath(), "stdout", "-l", "chi_sim+eng", "--psm", "1")
                        : run(lines, "tesseract", image.getPath(), "stdout", "-l", "chi_sim+eng");
            } catch (Exception e) {
                listener.onError(new OCRError(282000, "tesseract: " + e.getMessage()));
                return;
            }
            if (code != 0) {
                listener.onError(new OCRError(282000, "tesseract exited with " + code));
                return;
            }
            List<WordSimple> words = new ArrayList<>();
            for (String line : lines) {
                // Unlike the real SDK, this stub changes the recogniser's text before returning
                // it. It removes whitespace only where a Han character stands on both sides, so a
                // line read as "你 好 world" becomes "你好 world". It also drops any line that is
                // empty after trimming, so the result can hold fewer entries than tesseract
                // printed lines.
                String text = line.replaceAll("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})", "").trim();
                if (!text.isEmpty()) words.add(new WordSimple(text));
            }
            listener.onResult(new GeneralResult(words));
        });
    }

    private static int run(List<String> lines, String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(new File("/dev/null")).start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
        }
        return p.waitFor();
    }

    private static void background(Runnable task) {
        Thread t = new Thread(task, "ocr");
        t.setDaemon(true);
        t.start();
    }
}
