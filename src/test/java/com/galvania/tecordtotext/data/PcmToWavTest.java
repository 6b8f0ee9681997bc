/*
 * Checks PcmToWav.mergePCMFilesToWAVFile, which joins raw PCM files in list order behind a 44-byte
 * RIFF/WAVE header. The test reads the header fields and data back and also asks ffprobe about the
 * result. The sine and ffprobe helpers are reused by the recorder and copy tests in this package.
 * An empty list or a missing input must return false and create no output file.
 */
package com.galvania.tecordtotext.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvania.tecordtotext.utils.recorder.PcmToWav;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PcmToWavTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 16 kHz mono 16-bit sine of the given length. */
    static byte[] sine(int ms) {
        // 16 samples per ms at 16 kHz, 2 bytes each: 1000 ms is 16 000 samples, or 32 000 bytes.
        int samples = 16 * ms;
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz tone with amplitude 8000, inside the signed 16-bit range, written
            // little-endian.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
        }
        return b.array();
    }

    /**
     * Runs the ffprobe program found on PATH with stderr merged into stdout and returns all of its
     * output, so any ffprobe error simply appears in the text the callers search.
     */
    static String ffprobe(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,sample_rate,channels:format=duration",
                "-of", "default=noprint_wrappers=1", f.getPath()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[4096];
            // Reads until read reports end of stream; the output is drained before waitFor so the
            // process cannot stall on a full pipe.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        p.waitFor();
        return out.toString("UTF-8");
    }

    @Test
    public void mergedPcmBecomesWavOfTheRightLength() throws Exception {
        File a = tmp.newFile("a.pcm");
        File b = tmp.newFile("b.pcm");
        Files.write(a.toPath(), sine(1000));
        Files.write(b.toPath(), sine(500));
        // The out subfolder does not exist yet, so the merge must create the parent folders.
        File wav = new File(tmp.getRoot(), "out/merged.wav");

        assertTrue(PcmToWav.mergePCMFilesToWAVFile(Arrays.asList(a.getPath(), b.getPath()), wav.getPath()));

        byte[] bytes = Files.readAllBytes(wav.toPath());
        // 1000 ms + 500 ms gives 32 000 + 16 000 = 48 000 data bytes after the 44-byte header.
        assertEquals(44 + 48000, bytes.length);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
        ByteBuffer h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 is the file length minus 8, which is 36 + 48 000. Offset 24
        // holds the sample rate, offset 28 the byte rate of 16 000 × 2 = 32 000, and offset 40 the
        // data length.
        assertEquals(36 + 48000, h.getInt(4));
        assertEquals(16000, h.getInt(24));
        assertEquals(32000, h.getInt(28));
        assertEquals(48000, h.getInt(40));
        byte[] data = Arrays.copyOfRange(bytes, 44, bytes.length);
        byte[] expected = new byte[48000];
        System.arraycopy(sine(1000), 0, expected, 0, 32000);
        System.arraycopy(sine(500), 0, expected, 32000, 16000);
        // The data is the first file's bytes followed by the second's, unchanged.
        assertArrayEquals(expected, data);

        String probe = ffprobe(wav);
        assertTrue(probe, probe.contains("codec_name=pcm_s16le"));
        assertTrue(probe, probe.contains("sample_rate=16000"));
        assertTrue(probe, probe.contains("channels=1"));
        assertTrue(probe, probe.contains("duration=1.500000"));
    }

    @Test
    public void missingOrNoPcmGivesFalse() throws Exception {
        File wav = new File(tmp.getRoot(), "none.wav");
        // Both an empty list and a list naming a missing file return false, and the existence
        // check below shows that neither writes the output.
        assertFalse(PcmToWav.mergePCMFilesToWAVFile(Collections.emptyList(), wav.getPath()));
        assertFalse(PcmToWav.mergePCMFilesToWAVFile(Collections.singletonList(new File(tmp.getRoot(), "missing.pcm").getPath()), wav.getPath()));
        assertFalse(wav.exists());
    }
}
