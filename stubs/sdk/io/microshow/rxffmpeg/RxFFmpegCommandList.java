// Stand-in for RxFFmpeg's command builder (io.microshow.rxffmpeg), which no registry serves.
// Instead: a plain list of arguments that starts with "ffmpeg" "-y", as the callers expect, and that
// RxFFmpegInvoke hands on to Debian's ffmpeg.
package io.microshow.rxffmpeg;

import java.util.ArrayList;

public class RxFFmpegCommandList extends ArrayList<String> {

    public RxFFmpegCommandList() {
        add("ffmpeg");
        add("-y");
    }

    public RxFFmpegCommandList append(String s) {
        add(s);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}
