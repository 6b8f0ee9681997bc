/*
 * Runs HttpHelper end to end against the server that setUp starts. A generated WAV is uploaded
 * with putObjectToBOS and read back from the returned URL. A transcription task is then created
 * for a FileBean row and polled with queryAudioToTextTask until it finishes. HttpHelper reports
 * progress as EventBus events, which the registered Events subscriber queues and next() takes one
 * at a time, and the test then reads what the task stored in the row. The failure case starts a
 * task on an object that was never uploaded and expects the row to keep no task id or text.
 */
package com.galvania.tecordtotext.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmemex.base.BaseApplication;
import com.elmemex.base.util.GsonUtils;
import com.galvania.tecordtotext.bean.TextBean;
import com.galvania.tecordtotext.bean.event.Complete;
import com.galvania.tecordtotext.bean.event.Transfer;
import com.galvania.tecordtotext.bean.event.TransferFailure;
import com.galvania.tecordtotext.db.DaoUtilsStore;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.https.HttpHelper;
import com.galvania.tecordtotext.standin.ServerStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** HttpHelper uploads audio to the object store and runs a transcription task against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    public static class Events {
        final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Subscribe
        public void on(Transfer e) {
            queue.add(e);
        }

        @Subscribe
        public void on(Complete e) {
            queue.add(e);
        }

        @Subscribe
        public void on(TransferFailure e) {
            queue.add(e);
        }
    }

    private final Events events = new Events();

    @Before
    public void setUp() {
        ServerStandIn.start();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is process-wide, so a subscriber left registered would keep
        // collecting events in later tests.
        EventBus.getDefault().unregister(events);
    }

    /** 16 kHz mono WAV: 0.5 s silence, 1.0 s tone, 1.0 s silence, 1.5 s tone, 0.5 s silence */
    private static File wav() throws Exception {
        // Each pair is {seconds, amplitude}. Amplitude 0 gives silence and 8000 gives a 440 Hz
        // sine, so the two tones span 0.5–1.5 s and 2.5–4.0 s of the 4.5 s file.
        double[][] parts = {{0.5, 0}, {1.0, 8000}, {1.0, 0}, {1.5, 8000}, {0.5, 0}};
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (double[] part : parts) {
            // 0.5 s at 16000 Hz gives 8000 samples; the whole file has 72000 samples, or 144000
            // bytes.
            for (int i = 0; i < (int) (part[0] * 16000); i++) {
                short s = (short) (part[1] * Math.sin(2 * Math.PI * 440 * i / 16000.0));
                // Samples are written low byte first, as 16-bit PCM in WAV is little-endian.
                pcm.write(s & 0xff);
                pcm.write((s >> 8) & 0xff);
            }
        }
        byte[] data = pcm.toByteArray();
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data length. The fmt chunk is 16 bytes: format 1 (PCM), 1
        // channel, 16000 Hz, 32000 bytes per second (16000 × 2), block align 2 and 16 bits per
        // sample.
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data.length);
        File f = new File(BaseApplication.application.getCacheDir(), "两段声音.wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(h.array());
            out.write(data);
        }
        return f;
    }

    private Object next() throws InterruptedException {
        // Waits up to 30 s, so a missing event fails with "no event" rather than hanging the run.
        Object e = events.queue.poll(30, TimeUnit.SECONDS);
        assertNotNull("no event", e);
        return e;
    }

    /**
     * Inserts the row that the task later updates; the test reads it back by getFile_id().
     */
    private static FileBean row(File f) {
        FileBean bean = new FileBean();
        bean.setFile_name(f.getName());
        bean.setFile_path(f.getPath());
        bean.setFile_size(f.length());
        bean.setSave_time(System.currentTimeMillis());
        DaoUtilsStore.getInstance().getFileDaoUtils().insert(bean);
        return bean;
    }

    @Test
    public void uploadAndTranscribe() throws Exception {
        File f = wav();
        // The time prefix keeps each run's object key distinct. The key also holds a space and
        // Chinese characters, and the download below must still find the object.
        String url = HttpHelper.putObjectToBOS(System.currentTimeMillis() + "_两段 声音.wav", f);
        assertNotNull(url);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), response.body().bytes());
        }

        FileBean bean = row(f);
        HttpHelper.createAudioToTextTask(bean.getFile_id(), url, "wav", "80001", "16000");
        // The first event must be an unfinished Transfer, and its task id is what the row has to
        // hold.
        Transfer created = (Transfer) next();
        assertFalse(created.isOver());
        DaoUtilsStore.getInstance().getFileDaoUtils().clean();
        assertEquals(created.getTaskId(), DaoUtilsStore.getInstance().getFileDaoUtils().queryById(bean.getFile_id()).getTask_id());

        Object e;
        // Each query yields one event. Unfinished Transfers repeat the query at once; the loop
        // stops on a finished Transfer or any other event.
        do {
            HttpHelper.queryAudioToTextTask(created.getTaskId());
            e = next();
        } while (e instanceof Transfer && !((Transfer) e).isOver());
        // The finished result arrives as Complete first, followed by a Transfer marked over.
        assertTrue(e instanceof Complete);
        assertTrue(((Transfer) next()).isOver());

        DaoUtilsStore.getInstance().getFileDaoUtils().clean();
        String dataText = DaoUtilsStore.getInstance().getFileDaoUtils().queryById(bean.getFile_id()).getData_text();
        assertNotNull(dataText);
        // data_text holds the transcript as TextBean JSON.
        TextBean text = GsonUtils.parseObject(dataText, TextBean.class);
        // The full text joins the two per-stretch results; the lengths, 1.0 s and 1.5 s, are those
        // of the two tones.
        assertEquals("语音1（1.0秒）语音2（1.5秒）", text.getText());
        List<TextBean.TextList> lists = text.getTextLists();
        assertEquals(2, lists.size());
        // The first tone starts after 0.5 s of silence and lasts 1.0 s, giving 500–1500 ms. The
        // second starts at 0.5 + 1.0 + 1.0 = 2.5 s and ends 1.5 s later, at 4000 ms.
        assertEquals(500, lists.get(0).getBeginTime());
        assertEquals(1500, lists.get(0).getEndTime());
        assertEquals(2500, lists.get(1).getBeginTime());
        assertEquals(4000, lists.get(1).getEndTime());
        assertEquals("语音2（1.5秒）", lists.get(1).getRes());
    }

    @Test
    public void taskOnAMissingObjectFails() throws Exception {
        FileBean bean = row(wav());
        // Points the task at an object this test never uploads.
        HttpHelper.createAudioToTextTask(bean.getFile_id(), "http://tecordtotext.bj.bcebos.com/none.mp3", "mp3", "80001", "16000");
        Transfer created = (Transfer) next();
        Object e;
        do {
            HttpHelper.queryAudioToTextTask(created.getTaskId());
            // Unlike the success loop, this one keeps querying on any Transfer, finished or not,
            // so it stops only on another event type.
            e = next();
        } while (e instanceof Transfer);
        assertTrue(e instanceof TransferFailure);
        DaoUtilsStore.getInstance().getFileDaoUtils().clean();
        FileBean after = DaoUtilsStore.getInstance().getFileDaoUtils().queryById(bean.getFile_id());
        // After the failure the row holds neither the task id nor any text.
        assertNull(after.getTask_id());
        assertNull(after.getData_text());
    }
}
