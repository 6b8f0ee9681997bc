/*
 * Records through the AudioRecorder singleton, with Robolectric's AudioRecord shadow reading from
 * FedMic, so the captured PCM is a known byte sequence. Each start/pause pair leaves one PCM chunk
 * in the recorder's PCM folder. stopRecord merges the chunks into a WAV under the save path,
 * removes the chunks and inserts a FileBean row, reporting through a callback that the test awaits
 * with a latch. canel drops the chunks and inserts nothing. Both tests expect the singleton to be
 * in STATUS_NO_READY before they start and after they finish.
 */
package com.galvania.tecordtotext.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.VoiceConstants;
import com.galvania.tecordtotext.db.DaoUtilsStore;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.db.gen.FileBeanDao;
import com.galvania.tecordtotext.utils.recorder.AudioRecorder;
import com.galvania.tecordtotext.utils.recorder.RecordFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    /** A microphone that gives the queued bytes once, then nothing. */
    static class FedMic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The queued bytes; feed replaces them rather than appending.
         */
        private byte[] data = new byte[0];
        /**
         * Read offset into data; the mic counts as drained once it reaches data.length.
         */
        private int pos;

        /**
         * All three methods synchronize on the mic, so feed and drained see the same data and pos
         * that readInByteArray advances, whichever thread reads.
         */
        synchronized void feed(byte[] bytes) {
            data = bytes;
            pos = 0;
        }

        synchronized boolean drained() {
            return pos >= data.length;
        }

        @Override
        public synchronized int readInByteArray(byte[] b, int off, int n, boolean blocking) {
            int k = Math.min(n, data.length - pos);
            System.arraycopy(data, pos, b, off, k);
            pos += k;
            return k;
        }
    }

    private final FedMic mic = new FedMic();

    @Before
    public void setUp() {
        TestDevice.STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(TestDevice.STORAGE.toPath());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(mic);
    }

    /**
     * Feeds pcm, starts a chunk and waits up to 10 s for the mic to be read out, then pauses to
     * close the chunk. On timeout the pause still runs, and the later byte comparison is what
     * fails.
     */
    private void recordUntilDrained(AudioRecorder recorder, byte[] pcm) throws InterruptedException {
        mic.feed(pcm);
        recorder.startRecord(null);
        assertEquals(AudioRecorder.Status.STATUS_START, recorder.getStatus());
        long until = System.currentTimeMillis() + 10_000;
        while (!mic.drained() && System.currentTimeMillis() < until) Thread.sleep(20);
        recorder.pauseRecord();
        assertEquals(AudioRecorder.Status.STATUS_PAUSE, recorder.getStatus());
    }

    @Test
    public void recordsWhatTheMicGivesAndSavesWavWithRow() throws Exception {
        byte[] first = PcmToWavTest.sine(800);
        byte[] second = PcmToWavTest.sine(400);
        AudioRecorder recorder = AudioRecorder.getInstance();
        assertEquals(AudioRecorder.Status.STATUS_NO_READY, recorder.getStatus());
        // Both tests call createDefaultAudio before the first startRecord.
        recorder.createDefaultAudio("20240101120000");
        recordUntilDrained(recorder, first);
        // resuming writes a second chunk
        recordUntilDrained(recorder, second);
        // Two start/pause cycles leave exactly two files in the PCM folder.
        assertEquals(2, new File(RecordFileUtil.INSTANCE.getAUDIO_PCM_PATH()).list().length);

        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean();
        // The name given here becomes the WAV file name, SAVE_PATH + SAVE_CHILD_PATH + name +
        // ".wav", and the row's file_name.
        recorder.stopRecord("会议录音", new AudioRecorder.RecordCallback() {
            @Override
            public void error() {
                done.countDown();
            }

            @Override
            public void success() {
                ok.set(true);
                done.countDown();
            }
        });
        // Both error() and success() release the latch, so a failure ends the wait early and is
        // caught by the ok flag.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(ok.get());
        assertEquals(AudioRecorder.Status.STATUS_NO_READY, recorder.getStatus());

        File wav = new File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + "会议录音.wav");
        assertTrue(wav.getPath().contains("storage/emulated/0"));
        byte[] bytes = Files.readAllBytes(wav.toPath());
        byte[] expected = new byte[first.length + second.length];
        System.arraycopy(first, 0, expected, 0, first.length);
        System.arraycopy(second, 0, expected, first.length, second.length);
        // After the 44-byte header, the body must be the two chunks in recording order: 800 ms is
        // 25 600 bytes, then 400 ms is 12 800 bytes.
        assertArrayEquals(expected, Arrays.copyOfRange(bytes, 44, bytes.length));
        // 38 400 bytes at 16 kHz mono 16-bit, which is 32 000 bytes/s, lasts 1.2 s. This matches
        // the 1200 ms duration checked on the row below.
        assertTrue(PcmToWavTest.ffprobe(wav).contains("duration=1.200000"));
        // A successful stop leaves the PCM folder empty.
        assertEquals(0, new File(RecordFileUtil.INSTANCE.getAUDIO_PCM_PATH()).list().length);

        List<FileBean> rows = DaoUtilsStore.getInstance().getFileDaoUtils()
                .queryByQueryBuilder(FileBeanDao.Properties.File_name.eq("会议录音.wav"));
        assertEquals(1, rows.size());
        FileBean row = rows.get(0);
        assertEquals(1, row.getOrigin());
        assertEquals(wav.getPath(), row.getFile_path());
        assertEquals(wav.length(), row.getFile_size());
        assertEquals(1200, row.getDuration());
        // The row lands in folder 0, the root level that the folder queries in DaoUtilsStoreTest
        // use.
        assertEquals(0L, row.getFolder_id());
        wav.delete();
    }

    @Test
    public void cancelDropsTheRecording() throws Exception {
        AudioRecorder recorder = AudioRecorder.getInstance();
        recorder.createDefaultAudio("20240101120001");
        recordUntilDrained(recorder, PcmToWavTest.sine(300));
        // After canel, the PCM folder is empty and no row was written, so a cancelled recording
        // leaves no trace in the database.
        recorder.canel();
        assertEquals(AudioRecorder.Status.STATUS_NO_READY, recorder.getStatus());
        assertEquals(0, new File(RecordFileUtil.INSTANCE.getAUDIO_PCM_PATH()).list().length);
        assertTrue(DaoUtilsStore.getInstance().getFileDaoUtils().queryAll().isEmpty());
    }
}
