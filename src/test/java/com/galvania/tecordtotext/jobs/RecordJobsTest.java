/*
 * Tests RecordActivity's record, pause, re-record and save flow with a spoken WAV fed to the
 * microphone. The main looper's clock and wall-clock time are both moved forward. speech() builds
 * that WAV once with external tools and reuses it. run() and until() step both clocks in 20 ms
 * slices, since the recorder works in real time while the screen's clock ticks on the looper. The
 * helpers are static and package-visible, so SpeechJobsTest imports them. The tests check the
 * AudioRecorder status, which buttons are visible, the time label, the saved WAV and its database
 * row, and the naming and leave-unsaved dialogs.
 */
package com.galvania.tecordtotext.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.VoiceConstants;
import com.galvania.tecordtotext.db.DaoUtilsStore;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.db.gen.FileBeanDao;
import com.galvania.tecordtotext.ui.activity.RecordActivity;
import com.galvania.tecordtotext.utils.recorder.AudioRecorder;
import com.galvania.tecordtotext.utils.recorder.RecordFileUtil;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 voice recorder, with the name dialog's rules (issue 5). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class RecordJobsTest {
    /**
     * The folder where saved recordings are expected, built from VoiceConstants' save path plus
     * its child path; SpeechJobsTest also creates it before saving.
     */
    static final File LIB = new File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH);

    @Before
    public void setUp() {
        TestDevice.setUp();
        // With the choreographer paused, frame callbacks run only when the looper clock is moved
        // by run() or idle(), so the time label changes only when a test lets time pass.
        ShadowChoreographer.setPaused(true);
    }

    /** Two spoken phrases with 1 s of silence between them, 16 kHz mono, made with espeak-ng and ffmpeg. */
    static synchronized File speech() throws Exception {
        File f = new File("target/speech-test/two.wav").getAbsoluteFile();
        // Once built, two.wav is reused by every later call and every later run, because it sits
        // under target rather than in a temporary folder.
        if (f.isFile()) return f;
        // d is the output folder. a and b are the two phrases, and t is a work file.
        File d = f.getParentFile(), a = new File(d, "a.wav"), b = new File(d, "b.wav"), t = new File(d, "t.wav");
        d.mkdirs();
        exec("espeak-ng", "-v", "zh", "-w", a.getPath(), "你好朋友");
        exec("espeak-ng", "-v", "zh", "-w", b.getPath(), "我们走吧");
        // Joins three inputs in order: the first phrase, one second of generated mono silence and
        // the second phrase. It then resamples the result to one channel at 16000 Hz.
        exec("ffmpeg", "-v", "error", "-y", "-i", a.getPath(), "-f", "lavfi", "-t", "1", "-i", "anullsrc=r=22050:cl=mono", "-i", b.getPath(),
                "-filter_complex", "[0][1][2]concat=n=3:v=0:a=1", "-ac", "1", "-ar", "16000", t.getPath());
        // The mix is written to t and renamed only after ffmpeg succeeds, so an interrupted build
        // never leaves a partial two.wav for the isFile() check to reuse.
        assertTrue(t.renameTo(f));
        return f;
    }

    static void exec(String... cmd) throws Exception {
        // Fails unless the tool exits with 0, naming the whole command line in the message.
        // inheritIO sends the tool's output to the test log.
        assertEquals(String.join(" ", cmd), 0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** Lets ms pass in real time and on the main looper's clock alike (the microphone and recogniser keep real time). */
    static void run(long ms) throws InterruptedException {
        // Steps in 20 ms slices and rounds up to the next slice: run(2500) makes 125 steps, while
        // run(30) makes 2 steps and so moves 40 ms.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each 20 ms step, and the test fails once 30 s of
        // wall-clock time pass without it becoming true.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); run(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static void click(View v) {
        // performClick returns true only if a click listener handled the click. Idling the main
        // looper afterwards runs whatever the click posted.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(Dialog d, int id) {
        click(d.findViewById(id));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static List<FileBean> rows(String name) {
        // Rows are matched on the full stored name, extension included, such as "会议.wav".
        return DaoUtilsStore.getInstance().getFileDaoUtils().queryByQueryBuilder(FileBeanDao.Properties.File_name.eq(name));
    }

    static AudioRecorder.Status status() {
        return AudioRecorder.getInstance().getStatus();
    }

    @Test
    public void recordsPausesResumesReRecordsAndSavesAWavWithItsRow() throws Exception {
        TestDevice.mic(speech());
        ActivityController<RecordActivity> c = Robolectric.buildActivity(RecordActivity.class, new Intent()).setup();
        // Gives the screen 100 ms to settle before the first click.
        run(100);
        RecordActivity a = c.get();
        // The same button starts, pauses and resumes recording, depending on the current status.
        click(a, R.id.btn);
        assertEquals(AudioRecorder.Status.STATUS_START, status());
        assertTrue(shown(a, R.id.startBtn) && shown(a, R.id.save) && shown(a, R.id.re_recording) && !shown(a, R.id.recordBtn));
        run(2500);
        // The label counts whole seconds, so 2.5 s of recording reads "00:00:02".
        assertEquals("00:00:02", text(a, R.id.time));
        click(a, R.id.btn);
        assertEquals(AudioRecorder.Status.STATUS_PAUSE, status());
        assertTrue(shown(a, R.id.stopBtn) && !shown(a, R.id.startBtn));
        run(1500);
        // The clock does not move while paused; 1.5 s later it still shows the same value.
        assertEquals("00:00:02", text(a, R.id.time));
        click(a, R.id.btn);
        assertEquals(AudioRecorder.Status.STATUS_START, status());

        // Re-recording ends in status NO_READY, with the clock back at zero and the PCM work file
        // deleted.
        click(a, R.id.re_recording);
        until(() -> shown(a, R.id.recordBtn));
        assertEquals(AudioRecorder.Status.STATUS_NO_READY, status());
        assertEquals("00:00:00", text(a, R.id.time));
        assertFalse(new File(RecordFileUtil.INSTANCE.getAUDIO_PCM_PATH()).exists());

        // The microphone is given the speech file again, so the second take hears it from the
        // start.
        TestDevice.mic(speech());
        click(a, R.id.btn);
        run(3000);
        click(a, R.id.save);
        // Pressing save pauses recording before it opens the name dialog.
        assertEquals(AudioRecorder.Status.STATUS_PAUSE, status());
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etFolderName)).setText("会议");
        click(d, R.id.yes);
        until(a::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // A successful save finishes the screen with result code 1005.
        assertEquals(1005, shadowOf(a).getResultCode());

        File wav = new File(LIB, "会议.wav");
        byte[] head = Files.readAllBytes(wav.toPath());
        // A WAV file starts with the ASCII bytes "RIFF".
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        long ms = TestDevice.duration(wav);
        // The second take ran for about 3 s; the range is met only if the first take's 2.5 s or
        // more was not kept.
        assertTrue("only the second take, " + ms + " ms", ms >= 2800 && ms < 6000);
        FileBean row = rows("会议.wav").get(0);
        assertEquals(wav.getPath(), row.getFile_path());
        // Rows saved by the recorder have origin 1, while rows saved from transcription have
        // origin 2.
        assertEquals(1, (int) row.getOrigin());
        // The stored duration must match the file's measured length within 100 ms.
        assertEquals(ms, row.getDuration(), 100);
        c.destroy();
    }

    @Test
    public void nameDialogRefusesEmptyAndTakenNamesAndLeavingUnsavedAsksFirst() throws Exception {
        // A row named "旧录音.wav" is put in first, so that name counts as taken.
        FileBean old = new FileBean();
        old.setFile_name("旧录音.wav");
        old.setFile_path(new File(LIB, "旧录音.wav").getPath());
        DaoUtilsStore.getInstance().getFileDaoUtils().insert(old);
        ActivityController<RecordActivity> c = Robolectric.buildActivity(RecordActivity.class, new Intent()).setup();
        run(100);
        RecordActivity a = c.get();
        // Saving before anything was recorded fails with a toast once the name dialog is
        // confirmed.
        click(a, R.id.save);
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        run(100);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());

        TestDevice.mic(speech());
        click(a, R.id.btn);
        run(2000);
        click(a, R.id.save);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView name = d.findViewById(R.id.etFolderName);
        // The dialog offers a default name.
        assertFalse(name.getText().toString().isEmpty());
        // A name of only spaces is refused with a toast, and the dialog stays open for another
        // try.
        name.setText("  ");
        click(d, R.id.yes);
        assertEquals("名称不可为空", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // A name typed without ".wav" is still checked against the stored "旧录音.wav", so it is
        // refused and no second row is added.
        name.setText("旧录音");
        click(d, R.id.yes);
        assertEquals("该文件已存在", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(1, rows("旧录音.wav").size());
        click(d, R.id.no);
        assertFalse(d.isShowing());

        // Leaving with an unsaved recording asks first; cancelling keeps the screen open.
        a.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("录音未保存，您确定要退出吗？", ((TextView) ask.findViewById(R.id.title_text)).getText().toString());
        click(ask, R.id.cancel);
        assertFalse(a.isFinishing());
        // The title bar's back button asks the same question, and confirming finishes the screen.
        click(a, R.id.barBack);
        click(ShadowDialog.getLatestDialog(), R.id.confirm);
        assertTrue(a.isFinishing());
        // Destroying the screen resets the recorder to NO_READY and removes the PCM work file.
        c.pause().stop().destroy();
        assertEquals(AudioRecorder.Status.STATUS_NO_READY, status());
        assertFalse(new File(RecordFileUtil.INSTANCE.getAUDIO_PCM_PATH()).exists());

        // A screen with nothing recorded finishes from the back button without asking.
        RecordActivity fresh = Robolectric.buildActivity(RecordActivity.class, new Intent()).setup().get();
        run(100);
        click(fresh, R.id.barBack);
        assertTrue(fresh.isFinishing());

        ActivityController<RecordActivity> gone = Robolectric.buildActivity(RecordActivity.class, new Intent()).setup();
        run(100);
        click(gone.get(), R.id.btn);
        run(1500);
        // The label read just after destroy must be the same 1 s later, so the clock stops with
        // the screen.
        gone.pause().stop().destroy();
        String at = text(gone.get(), R.id.time);
        run(1000);
        assertEquals("the clock stops with the screen", at, text(gone.get(), R.id.time));
    }
}
