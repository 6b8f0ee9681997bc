/*
 * Drives the file detail screen end to end under Robolectric. The file() helper generates one 5 s
 * WAV per JVM with ffmpeg, copies it into the library folder and inserts a database row for it.
 * open() launches the detail screen for that row's id, and the tests then tap views, advance the
 * paused main looper and re-read the row. Background work such as uploads, polling, translation
 * and video building is awaited with until(), which mixes real sleeps with looper time. Every
 * activity built by start() is recorded in the shared made list, and tearDown destroys them all.
 */
package com.galvania.tecordtotext.jobs;

import static com.galvania.tecordtotext.ui.activity.AudioToTextActivity.Status.STATUS_PAUSE;
import static com.galvania.tecordtotext.ui.activity.AudioToTextActivity.Status.STATUS_START;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.*;
import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.*;
import com.galvania.tecordtotext.db.*;
import com.galvania.tecordtotext.ui.activity.*;
import com.galvania.tecordtotext.ui.fragment.MainFragment;
import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** J13–J17: the file detail screen (play, transcribe, copy, translate, share; rename, tailor). */
@RunWith(RobolectricTestRunner.class)
public class FileDetailJobsTest {
    /**
     * Stored transcript with a full text field and two segments, 0–2000 ms and 2000–5000 ms; j13
     * checks the highlight at 1.5 s and 2.5 s against these bounds, and copy and share expect
     * exactly the text field.
     */
    static final String TEXT = "{\"text\":\"第一句。\\n\\n第二句。\\n\\n\",\"textLists\":[{\"beginTime\":0,\"endTime\":2000,\"res\":\"第一句。\"},"
            + "{\"beginTime\":2000,\"endTime\":5000,\"res\":\"第二句。\"}]}";
    /**
     * A transcript with empty text and no segments; it drives the empty-content branches of copy
     * and translate.
     */
    static final String EMPTY = "{\"text\":\"\",\"textLists\":[]}";
    /**
     * Expected ARGB values of the ForegroundColorSpan that color() reads back from the transcript
     * view.
     */
    static final int GREEN = 0xFF19AC59, GREY = 0xFF343434;
    /**
     * Static so the static helpers can append to it; a test that destroys one itself must also
     * remove it from this list, or tearDown would destroy it twice.
     */
    static final List<ActivityController<?>> made = new ArrayList<>();
    /**
     * Created lazily by the first file() call and reused by every later one in the same JVM.
     */
    static File tone;
    HomeActivity home;

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    /** Activities left registered on the EventBus would hear the next test's events. */
    @After
    public void tearDown() {
        // Runs pause, stop and destroy in lifecycle order, so the activities' teardown callbacks
        // run as on a device.
        for (ActivityController<?> c : made) c.pause().stop().destroy();
        made.clear();
    }

    /**
     * setup() runs create, start and resume; the 10 ms idle then lets work those callbacks posted
     * run before the caller asserts.
     */
    static <T extends Activity> T start(Class<T> type, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
        made.add(c);
        idle(10);
        return c.get();
    }

    /** Home (library folders, the transcription hub below every screen), its sale popup shown a moment ago. */
    static HomeActivity startHome() {
        SPUtil.getInstance().putLong(VoiceConstants.DOWN_COUNT_START_TIME, System.currentTimeMillis());
        return start(HomeActivity.class, null);
    }

    /** The detail screen for a row, opened as FilesAdapter opens it. */
    static AudioToTextActivity open(FileBean b) {
        return start(AudioToTextActivity.class, new Intent(RuntimeEnvironment.getApplication(), AudioToTextActivity.class)
                .putExtra(AudioToTextActivity.File_ID, b.getFile_id()));
    }

    /**
     * Writes a user record that the app treats as VIP, with an expiry far in the future; userId
     * fills data.id.
     */
    static void vip(int userId) {
        SPUtil.getInstance().putString("userbean", "{\"msg\":\"OK\",\"data\":{\"id\":" + userId + ",\"vip\":13,\"vipexpiretime\":\"2099-12-31 00:00:00\"}}");
    }

    /**
     * Each round checks the condition, then checks the 60 s wall-clock limit, then sleeps 20 ms of
     * real time so background threads can progress, then advances the looper 100 ms so the
     * callbacks they posted run.
     */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); idle(100)) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            Thread.sleep(20);
        }
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock and runs every task that falls due within that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A library row over 5 s of audio: tone at 0.5–1.5 s and 2.5–4 s. */
    static FileBean file(String name, String dataText) throws Exception {
        // The lavfi expression is a 440 Hz sine at half amplitude, gated on only between 0.5–1.5 s
        // and 2.5–4 s, at 16 kHz for 5 s. Asserting exit code 0 makes a missing ffmpeg fail here
        // rather than later.
        if (tone == null) {
            tone = File.createTempFile("tone", ".wav");
            tone.deleteOnExit();
            assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                    "aevalsrc=0.5*sin(2*PI*440*t)*(between(t\\,0.5\\,1.5)+between(t\\,2.5\\,4)):s=16000:d=5", tone.getPath())
                    .inheritIO().start().waitFor());
        }
        // Each row gets its own copy under its name; REPLACE_EXISTING lets a name reused by
        // another test overwrite the earlier copy.
        File f = new File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH, name);
        f.getParentFile().mkdirs();
        Files.copy(tone.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        FileBean b = new FileBean();
        b.setFile_name(name);
        b.setFile_path(f.getPath());
        // The size is read after the copy, so it matches the bytes on disk.
        b.setFile_size(f.length());
        b.setSave_time(System.currentTimeMillis());
        b.setData_text(dataText);
        // insert is expected to fill the row's file_id, which open() and row() then read back from
        // b.
        DaoUtilsStore.getInstance().getFileDaoUtils().insert(b);
        return b;
    }

    static FileBean row(FileBean b) {
        // clean() is called before the lookup so the returned row reflects what the screen stored
        // rather than the test's own b.
        DaoUtilsStore.getInstance().getFileDaoUtils().clean();
        return DaoUtilsStore.getInstance().getFileDaoUtils().queryById(b.getFile_id());
    }

    static void tap(Activity a, int id) {
        // A tap on a disabled control fails the test here instead of silently doing nothing.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
        idle(10);
    }

    /**
     * Dialog taps skip the enabled check.
     */
    static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle(10);
    }

    static Dialog dialog() {
        // Always the most recently shown dialog, so after a confirm that opens a new dialog, the
        // next dialog() call returns the new one.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    static boolean toast(String s) {
        return ShadowToast.showedToast(s);
    }

    static void startsVip(Activity a) {
        // Consumes the next started activity, so a later check sees only what was started after
        // it.
        assertEquals(VipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** What the app handed to the system share sheet. */
    static Intent shared(Activity a) {
        // The started intent wraps the real share intent in EXTRA_INTENT; this unwraps it so type
        // and extras can be checked.
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static int color(Activity a, String part) {
        // Finds the first occurrence of part and returns the colour of the first
        // ForegroundColorSpan covering its first character.
        Spanned s = (Spanned) ((TextView) a.findViewById(R.id.text)).getText();
        int at = s.toString().indexOf(part);
        return s.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    static String clip() {
        // Returns the text of the first item in the primary clip.
        return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void j13_aLibraryFileOpensAndPlaysWithSeekSpeedLoopHighlightAndFullScreen() throws Exception {
        home = startHome();
        MainFragment main = null;
        // Opens the sample the way a user would: through the recent list on home, then starting
        // the intent home passed to startActivityForResult.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (f instanceof MainFragment) main = (MainFragment) f;
        RecyclerView recent = main.requireView().findViewById(R.id.recyclerView);
        until("sample listed", () -> recent.getChildCount() > 0);
        recent.getChildAt(0).performClick();
        AudioToTextActivity sample = start(AudioToTextActivity.class, shadowOf(home).getNextStartedActivityForResult().intent);
        assertEquals("示例音频.wav", text(sample, R.id.barTitle));
        assertEquals("00:00:03", text(sample, R.id.endTime));
        tap(sample, R.id.barBack);
        // The back button finishes with BACK_CODE as the result home receives.
        assertEquals(AudioToTextActivity.BACK_CODE, shadowOf(sample).getResultCode());

        FileBean b = file("播放.wav", TEXT);
        AudioToTextActivity a = open(b);
        // Just opening the screen stamps the row's lately time.
        assertTrue(row(b).getLately() > 0);
        SeekBar seek = a.findViewById(R.id.seekBar);
        tap(a, R.id.play);
        // After 1.5 s the clock reads 00:00:01, and the position lies inside the first segment
        // (0–2000), so only that segment is green; 1 s later, at 2.5 s, the second one is.
        idle(1500);
        assertEquals("00:00:01", text(a, R.id.startTime));
        assertEquals(GREEN, color(a, "第一句"));
        assertEquals(GREY, color(a, "第二句"));
        idle(1000);
        assertEquals(GREY, color(a, "第一句"));
        assertEquals(GREEN, color(a, "第二句"));
        tap(a, R.id.playBack);
        idle(4000);
        assertEquals(4000, seek.getProgress(), 100);
        assertEquals(STATUS_START, a.findViewById(R.id.play).getTag());
        tap(a, R.id.playForward);
        idle(100);
        assertEquals(0, seek.getProgress());
        assertEquals(STATUS_PAUSE, a.findViewById(R.id.play).getTag());

        // Picks cl5 in the speed dialog and turns looping on; at 1.5X, 1 s of looper time moves
        // the bar to about 1500 ms. Another 5 s would carry a non-looping player to 1500 + 7500 =
        // 9000 ms, past the 5000 ms end, so a bar still below 5000 with the player still in
        // STATUS_START shows the loop wrapped around.
        tap(a, R.id.playSpeed);
        Dialog speed = dialog();
        tap(speed, R.id.cl5);
        tap(speed, R.id.loop_switch);
        tap(speed, R.id.confirm);
        assertEquals("1.5X", text(a, R.id.tv_playSpeed));
        idle(1000);
        assertEquals(1500, seek.getProgress(), 150);
        idle(5000);
        assertEquals(STATUS_START, a.findViewById(R.id.play).getTag());
        assertTrue(seek.getProgress() < 5000);

        // Full screen hides the bottom panel and a second tap brings it back.
        tap(a, R.id.fullScreen);
        assertFalse(shown(a, R.id.bottomView));
        tap(a, R.id.fullScreen);
        assertTrue(shown(a, R.id.bottomView));
        tap(a, R.id.tailoring);
        // Tailoring hands the audio path over under the file_path_key extra.
        assertEquals(b.getFile_path(), shadowOf(a).getNextStartedActivity().getStringExtra("file_path_key"));
    }

    @Test
    public void j13_missingUnreadableAndUnpreparedFilesShowTheirMessages() throws Exception {
        FileBean gone = file("不见了.wav", null);
        new File(gone.getFile_path()).delete();
        assertTrue(open(gone).isFinishing());
        assertTrue(toast("未找到该文件"));
        FileBean broken = file("坏文件.mp3", null);
        // Ten zero bytes replace the audio, so the file exists but cannot be loaded.
        Files.write(new File(broken.getFile_path()).toPath(), new byte[10]);
        assertTrue(open(broken).isFinishing());
        assertTrue(toast("加载该文件失败"));

        // Every player now reports a 5000 ms duration and takes 1000 ms to prepare, so the first
        // tap finds it unprepared; after 1 s of looper time the second tap starts playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        AudioToTextActivity a = open(file("慢.wav", TEXT));
        tap(a, R.id.play);
        assertTrue(toast("正在初始化"));
        idle(1000);
        tap(a, R.id.play);
        assertEquals(STATUS_START, a.findViewById(R.id.play).getTag());
    }

    @Test
    public void j14_vipTranscribesThroughUploadTaskAndPollingAndTheTextIsSaved() throws Exception {
        vip(1);
        startHome();
        FileBean b = file("会议 录音.wav", null);
        AudioToTextActivity a = open(b);
        assertTrue(shown(a, R.id.transferBtn));
        assertFalse(shown(a, R.id.vipRootView));
        assertFalse(a.findViewById(R.id.copy).isEnabled());
        tap(a, R.id.transferBtn);
        // Picks a language, confirms, then sends the upload dialog to the background with cancel.
        tap(dialog(), R.id.language1);
        tap(dialog(), R.id.confirm);
        Dialog transfer = dialog();
        assertEquals("上传文件...", ((TextView) transfer.findViewById(R.id.title_text)).getText().toString());
        tap(transfer, R.id.cancel);
        assertTrue(toast("后台转写中，请勿退出APP"));

        until("transcript shown", () -> shown(a, R.id.textRootView));
        // The labels match the tone windows: 0.5–1.5 s gives 1.0 s and 2.5–4 s gives 1.5 s.
        assertTrue(text(a, R.id.text).startsWith("语音1（1.0秒）语音2（1.5秒）"));
        assertNotNull(row(b).getTask_id());
        assertTrue(row(b).getData_text().contains("\"beginTime\":2"));
        // The temporary upload copy is named with the space removed from the file name and is gone
        // once the job finishes.
        assertFalse(new File(VoiceConstants.CACHE_PATH + VoiceConstants.TRANSFER_PATH + "会议录音.mp3").exists());
        assertTrue(a.findViewById(R.id.copy).isEnabled());
    }

    @Test
    public void j14_nonVipSeesTheVipPanel_aStartedTaskResumes_aFailedConversionIsShown() throws Exception {
        FileBean b = file("任务.wav", null);
        AudioToTextActivity a = open(b);
        // A non-VIP sees the VIP panel instead of the transcription controls, and to_text leads to
        // the VIP screen.
        assertTrue(shown(a, R.id.vipRootView));
        assertFalse(shown(a, R.id.transferRootView));
        tap(a, R.id.to_text);
        startsVip(a);

        vip(1);
        startHome();
        a = open(b);
        tap(a, R.id.transferBtn);
        tap(dialog(), R.id.confirm);
        until("task created", () -> row(b).getTask_id() != null);
        // Destroys the detail screen while its task is still running and drops it from made, so
        // tearDown does not destroy it a second time.
        made.get(made.size() - 1).pause().stop().destroy();
        made.remove(made.size() - 1);
        AudioToTextActivity again = open(b);
        // The reopened screen shows the progress tip instead of the start button and finishes the
        // saved task on its own.
        assertTrue(shown(again, R.id.transferTip));
        assertFalse(shown(again, R.id.transferBtn));
        until("resumed task done", () -> shown(again, R.id.textRootView));

        FileBean lost = file("丢失.wav", null);
        AudioToTextActivity c = open(lost);
        // The audio is deleted after the screen opened but before transcription, so the job fails
        // partway through.
        new File(lost.getFile_path()).delete();
        tap(c, R.id.transferBtn);
        tap(dialog(), R.id.confirm);
        until("failure shown", () -> text(c, R.id.transferTip).equals("转写失败"));
        assertTrue(toast("转写失败"));
    }

    @Test
    public void j15_copyPutsTheTranscriptOrTheChosenPartOnTheClipboard() throws Exception {
        FileBean b = file("复制.wav", TEXT);
        AudioToTextActivity a = open(b);
        tap(a, R.id.copy);
        startsVip(a);

        vip(1);
        // Copies the text field exactly as stored, blank lines included.
        tap(open(b), R.id.copy);
        assertEquals("第一句。\n\n第二句。\n\n", clip());
        assertTrue(toast("复制成功"));
        // With a saved translation and state 1, copy opens a chooser fragment; copy2 in it copies
        // the translation.
        b.setData_text_translation("[en] 第一句。");
        b.setTranslation_state(1);
        DaoUtilsStore.getInstance().getFileDaoUtils().update(b);
        a = open(b);
        tap(a, R.id.copy);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) f.requireView().findViewById(R.id.copy2).performClick();
        }
        assertEquals("[en] 第一句。", clip());

        tap(open(file("空.wav", EMPTY)), R.id.copy);
        assertTrue(toast("内容为空，无法复制"));
    }

    @Test
    public void j16_translationIntoEnglishOrChineseIsShownSavedAndClosed() throws Exception {
        FileBean b = file("翻译.wav", TEXT);
        AudioToTextActivity a = open(b);
        tap(a, R.id.translation);
        // The VIP card in the translation dialog is shown to a non-VIP and hidden for a VIP.
        assertTrue(dialog().findViewById(R.id.iv_card_1).isShown());
        tap(dialog(), R.id.to_en);
        startsVip(a);

        vip(1);
        AudioToTextActivity en = open(b);
        tap(en, R.id.translation);
        assertFalse(dialog().findViewById(R.id.iv_card_1).isShown());
        tap(dialog(), R.id.to_en);
        until("translated", () -> shown(en, R.id.translationRootView));
        // Each segment is translated and the results are joined with newlines; the same text is
        // saved to the row with state 1.
        assertEquals("[en] 第一句。\n[en] 第二句。", text(en, R.id.text2));
        assertEquals(text(en, R.id.text2), row(b).getData_text_translation());
        assertEquals(1, (int) row(b).getTranslation_state());

        AudioToTextActivity zh = open(b);
        // A saved translation is shown again when the screen reopens.
        assertTrue(shown(zh, R.id.translationRootView));
        tap(zh, R.id.translation);
        tap(dialog(), R.id.to_ch);
        until("translated", () -> text(zh, R.id.text2).startsWith("[zh] 第一句。"));
        // Closing the translation panel leaves the stored state at 0.
        tap(zh, R.id.close2);
        assertFalse(shown(zh, R.id.translationRootView));
        assertEquals(0, (int) row(b).getTranslation_state());

        tap(open(file("无字.wav", EMPTY)), R.id.translation);
        tap(dialog(), R.id.to_ch);
        assertTrue(toast("未找到文字"));
    }

    @Test
    public void j17_nonVipMayOnlyShareTheVideo_vipSharesALinkTheFileTheText() throws Exception {
        startHome();
        FileBean b = file("分享.wav", TEXT);
        AudioToTextActivity a = open(b);
        tap(a, R.id.share);
        // A non-VIP sharing text is sent to the VIP screen, but sharing the video is allowed.
        tap(dialog(), R.id.shareText);
        startsVip(a);
        tap(a, R.id.share);
        tap(dialog(), R.id.shareVideo);
        until("video made", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("video/*", shared(a).getType());
        // The built video matches the 5 s audio within 100 ms, and its path is saved on the row.
        assertEquals(5000, TestDevice.duration(new File(row(b).getVideoPath())), 100);

        vip(1);
        tap(a, R.id.share);
        tap(dialog(), R.id.shareLink);
        until("uploaded", () -> shadowOf(a).peekNextStartedActivity() != null);
        // Sharing a link uploads the file and shares the URL that was stored on the row.
        assertTrue(row(b).getUrl().startsWith("http://"));
        assertEquals(row(b).getUrl(), shared(a).getStringExtra(Intent.EXTRA_TEXT));
        tap(a, R.id.share);
        tap(dialog(), R.id.shareFile);
        assertEquals("audio/*", shared(a).getType());
        tap(a, R.id.share);
        tap(dialog(), R.id.shareText);
        assertEquals("第一句。\n\n第二句。\n\n", shared(a).getStringExtra(Intent.EXTRA_TEXT));
        tap(a, R.id.share);
        tap(dialog(), R.id.shareWeChat);
        // With no WeChat client on the test device, that option ends in a toast.
        until("WeChat looked for", () -> toast("您的设备未安装微信客户端"));

        FileBean lost = file("无声.wav", TEXT);
        AudioToTextActivity c = open(lost);
        // With the audio deleted, building the video fails and no video path is saved.
        new File(lost.getFile_path()).delete();
        tap(c, R.id.share);
        tap(dialog(), R.id.shareVideo);
        until("failure", () -> toast("生成视频失败"));
        assertNull(row(lost).getVideoPath());
    }

    @Test
    public void renameMovesTheFileAndRefusesEmptyOrTakenNames() throws Exception {
        // Creates a second file whose name the rename will collide with.
        file("已有.wav", TEXT);
        FileBean b = file("旧名.wav", TEXT);
        AudioToTextActivity a = open(b);
        tap(a, R.id.barTitle);
        Dialog d = dialog();
        EditText name = d.findViewById(R.id.etFolderName);
        // The rename field is prefilled with the name without its extension.
        assertEquals("旧名", name.getText().toString());
        name.setText("");
        tap(d, R.id.yes);
        assertTrue(toast("名称不可为空"));
        name.setText("已有");
        tap(d, R.id.yes);
        assertTrue(toast("该文件已存在"));
        name.setText("新名");
        tap(d, R.id.yes);
        assertTrue(toast("修改成功"));
        assertEquals("新名.wav", text(a, R.id.barTitle));
        File moved = new File(row(b).getFile_path());
        // The file was moved on disk, so the new name exists as a file and the old name does not.
        assertTrue(moved.getName().equals("新名.wav") && moved.isFile());
        assertFalse(new File(moved.getParent(), "旧名.wav").exists());
    }
}
