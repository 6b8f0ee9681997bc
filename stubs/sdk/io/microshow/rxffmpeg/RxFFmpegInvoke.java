// Stand-in for RxFFmpeg's runner (io.microshow.rxffmpeg), which no registry serves (it bundles its own
// native ffmpeg). Instead: runs the same arguments with Debian's ffmpeg in a child process (adding
// -nostdin -hide_banner), reports progress from ffmpeg's "time=" status, then onFinish on exit code 0 or
// onError with the tail of ffmpeg's error output. runCommandAsync runs on a thread of its own and calls
// the listener there; runCommand runs on the caller's thread.
package io.microshow.rxffmpeg;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {

    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    public interface IFFmpegListener {
        void onFinish();

        void onProgress(int progress, long progressTime);

        /**
         * Nothing here ever calls onCancel: the stub has no exit() to stop a running command,
         * whereas RxFFmpeg's exit() ends it and reports onCancel.
         */
        void onCancel();

        void onError(String message);
    }

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void runCommandAsync(final String[] command, final IFFmpegListener listener) {
        Thread t = new Thread(() -> runCommand(command, listener), "ffmpeg");
        t.setDaemon(true);
        t.start();
    }

    public int runCommand(String[] command, IFFmpegListener listener) {
        List<String> args = new ArrayList<>();
        args.add(new File("/usr/bin/ffmpeg").canExecute() ? "/usr/bin/ffmpeg" : "ffmpeg");
        args.add("-nostdin");
        args.add("-hide_banner");
        // Starts at 1 to skip the leading "ffmpeg" of the caller's array, whose place the binary
        // path takes; RxFFmpeg hands the whole array to its bundled ffmpeg.
        for (int i = 1; i < command.length; i++) args.add(command[i]);
        ArrayDeque<String> tail = new ArrayDeque<>();
        int code;
        try {
            Process p = new ProcessBuilder(args).redirectOutput(new File("/dev/null")).start();
            long durationUs = 0;
            StringBuilder line = new StringBuilder();
            try (Reader in = new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8)) {
                int c;
                while ((c = in.read()) != -1) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    if (line.length() == 0) continue;
                    String s = line.toString();
                    line.setLength(0);
                    Matcher m = DURATION.matcher(s);
                    if (durationUs == 0 && m.find()) durationUs = micros(m);
                    m = TIME.matcher(s);
                    if (m.find() && listener != null) {
                        long us = micros(m);
                        int progress = durationUs > 0 ? (int) Math.min(100, us * 100 / durationUs) : 0;
                        listener.onProgress(progress, us);
                    }
                    tail.addLast(s);
                    if (tail.size() > 6) tail.removeFirst();
                }
                if (line.length() > 0) tail.addLast(line.toString());
            }
            code = p.waitFor();
        } catch (Exception e) {
            tail.addLast(e.toString());
            code = -1;
        }
        if (listener != null) {
            if (code == 0) listener.onFinish();
            else listener.onError(String.join("\n", tail));
        }
        return code;
    }

    private static long micros(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1_000_000);
    }
}
