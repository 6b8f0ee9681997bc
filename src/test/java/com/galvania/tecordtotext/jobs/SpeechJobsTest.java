/*
 * Tests the speech screens: live transcription in ToTextActivity, interpretation in
 * ToTextActivity2, VoiceTranslationActivity, TextTranslationActivity and their language dialogs.
 * It reuses RecordJobsTest's real-time helpers and adds idle(), which moves only the main looper's
 * clock, so timer-driven rules such as the free minute can be tested quickly. Recognition output
 * is matched as "语音N（x.x秒）" segments, and translations as the source text with a tag such as "[en]
 * " in front. saved() checks what every successful save has in common. The VIP JSON, written to
 * the userbean preference during a test, switches the screens to their VIP behaviour.
 */
package com.galvania.tecordtotext.jobs;

import static com.galvania.tecordtotext.jobs.RecordJobsTest.click;
import static com.galvania.tecordtotext.jobs.RecordJobsTest.run;
import static com.galvania.tecordtotext.jobs.RecordJobsTest.shown;
import static com.galvania.tecordtotext.jobs.RecordJobsTest.speech;
import static com.galvania.tecordtotext.jobs.RecordJobsTest.text;
import static com.galvania.tecordtotext.jobs.RecordJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.bean.TextBean;
import com.galvania.tecordtotext.db.DaoUtilsStore;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.ui.activity.*;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8 live transcription, J23 simultaneous interpretation, J22 voice translation, J21 text translation, and the language dialogs (issue 5). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class SpeechJobsTest {
    /**
     * User JSON with a vip field. Writing it under "userbean" makes the screens hide their VIP
     * prompts, as the tests below check.
     */
    static final String VIP = "{\"msg\":\"OK\",\"data\":{\"id\":7,\"vip\":12,\"vipexpiretime\":\"2099-12-31 10:00:00\"}}";

    @Before
    public void setUp() {
        TestDevice.setUp();
        ShadowChoreographer.setPaused(true);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> c) {
        // The intent names the activity class explicitly. After setup, 100 ms of looper time lets
        // the screen's posted startup work run.
        ActivityController<T> a = Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup();
        idle(100);
        return a;
    }

    /** Lets ms pass on the main looper's clock only, a tenth of a second at a time. */
    static void idle(long ms) {
        // Never moves more than 100 ms at a time: idle(250) moves 100, 100, then 50 ms.
        for (long t = 0; t < ms; t += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
    }

    static void started(Activity a, Class<?> c) {
        // getNextStartedActivity removes the intent it returns. A screen that started nothing
        // gives null, which fails the comparison with the expected class name.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i == null ? null : i.getComponent().getClassName());
    }

    /**
     * Waits in real time for the screen to finish. It then checks the toast, the result code 14586
     * and the newest database row, which is the last one returned by queryAll.
     */
    static FileBean saved(Activity a) throws InterruptedException {
        until(a::isFinishing);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertEquals(14586, shadowOf(a).getResultCode());
        List<FileBean> rows = DaoUtilsStore.getInstance().getFileDaoUtils().queryAll();
        FileBean row = rows.get(rows.size() - 1);
        // The name must be "转文字" followed by exactly 14 digits and ".mp3", and the file at the
        // row's path must exist.
        assertTrue(row.getFile_name(), row.getFile_name().matches("转文字\\d{14}\\.mp3"));
        assertEquals(2, row.getOrigin());
        assertTrue(new File(row.getFile_path()).isFile());
        return row;
    }

    @Test
    public void liveTranscriptionBuildsTimedSegmentsAndSavesOneMp3() throws Exception {
        TestDevice.mic(speech());
        ToTextActivity a = open(ToTextActivity.class).get();
        // The guide dialog appears on the first open, and the "toText" flag is then stored as
        // false, so it is not shown again.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertFalse(SPUtil.getInstance().getBoolean("toText", true));
        guide.dismiss();
        click(a, R.id.recordBtn);
        // Waits until the second spoken phrase has been recognised as its own segment.
        until(() -> text(a, R.id.text).contains("语音2"));
        assertTrue(shown(a, R.id.showRootView) && !shown(a, R.id.before));
        // Pauses for 500 ms and resumes, then runs another 1.5 s, so the save happens after a
        // pause and resume.
        click(a, R.id.btn);
        assertTrue(shown(a, R.id.stopBtn));
        run(500);
        click(a, R.id.btn);
        run(1500);
        String shownText = text(a, R.id.text);
        click(a, R.id.save);

        FileBean row = saved(a);
        TextBean bean = GsonUtils.parseObject(row.getData_text(), TextBean.class);
        assertEquals(shownText, bean.getText());
        // The count label is the character count of the shown text followed by "字".
        assertEquals(shownText.length() + "字", text(a, R.id.textCount));
        List<TextBean.TextList> parts = bean.getTextLists();
        // Two segments: the first starts at 0 ms, and the second starts exactly where the first
        // ends, so the times have no gaps.
        assertEquals(2, parts.size());
        assertTrue(parts.get(0).getRes().matches("语音\\d+（\\d\\.\\d秒）"));
        assertEquals(0, parts.get(0).getBeginTime());
        assertEquals(parts.get(0).getEndTime(), parts.get(1).getBeginTime());
        assertTrue(parts.get(1).getEndTime() > parts.get(0).getEndTime());
        long ms = TestDevice.duration(new File(row.getFile_path()));
        // The mp3 must hold both segments, which is more than 5 s of audio, and the row's duration
        // must match it within 100 ms.
        assertTrue("both segments, " + ms + " ms", ms > 5000);
        assertEquals(ms, row.getDuration(), 100);
    }

    @Test
    public void freeMinuteStopsNonVipAndOpensVipScreen() throws Exception {
        ActivityController<ToTextActivity> c = open(ToTextActivity.class);
        ToTextActivity a = c.get();
        click(a, R.id.recordBtn);
        until(() -> shown(a, R.id.showRootView));
        // A user who is not VIP sees the buy-VIP tip as soon as recording starts.
        assertTrue(shown(a, R.id.buyVipTip));
        idle(30_000);
        // Halfway through the free minute, the tip shows the 30 s that remain.
        assertEquals("30s", text(a, R.id.free_time_tip));
        idle(30_000);
        // At 60 s the VIP screen opens and recording stops, with the clock held at 00:01:00 even
        // after 3 s more.
        started(a, VipActivity.class);
        assertEquals("00:01:00", text(a, R.id.time));
        assertTrue(shown(a, R.id.buyVipTipTitle1) && a.findViewById(R.id.buyVipTipTitle2).getVisibility() == View.GONE);
        assertTrue(shown(a, R.id.stopBtn));
        idle(3000);
        assertEquals("00:01:00", text(a, R.id.time));
        // While the free minute is used up, both resuming and tapping the tip open the VIP screen
        // again.
        click(a, R.id.btn);
        started(a, VipActivity.class);
        click(a, R.id.buyVipTip);
        started(a, VipActivity.class);

        SPUtil.getInstance().putString("userbean", VIP);
        // Losing and regaining window focus makes the screen read the VIP state again, and the tip
        // is hidden.
        c.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(View.GONE, a.findViewById(R.id.buyVipTip).getVisibility());
        click(a, R.id.btn);
        until(() -> shown(a, R.id.startBtn));
        idle(3000);
        // Once the user is VIP, resuming counts on from 00:01:00, so 3 s later the clock shows
        // 00:01:03 and no VIP screen is started.
        assertEquals("00:01:03", text(a, R.id.time));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void interpretationTranslatesEachSentenceAndSavesBothTexts() throws Exception {
        ToTextActivity2 a = open(ToTextActivity2.class).get();
        // This screen shows no guide dialog on opening.
        assertNull(ShadowDialog.getLatestDialog());
        click(a, R.id.swopLanguage1);
        assertEquals("英文", text(a, R.id.currentFromCountryLabel1));
        assertEquals("中文", text(a, R.id.currentToCountryLabel1));
        TestDevice.mic(speech());
        click(a, R.id.recordBtn);
        until(() -> text(a, R.id.text_translation).contains("[zh] 语音2"));
        // The second pane's target label reads "中文" after the swap.
        assertEquals("中文", text(a, R.id.currentToCountryLabel2));
        String source = text(a, R.id.text), translated = text(a, R.id.text_translation);
        // Each segment appears in the translation with "[zh] " in front and a blank line after it.
        // For example, "语音1（1.2秒）" becomes "[zh] 语音1（1.2秒）\n\n".
        assertEquals(source.replaceAll("(语音\\d+（\\d\\.\\d秒）)", "[zh] $1\n\n"), translated);
        click(a, R.id.save);

        FileBean row = saved(a);
        assertEquals(source, GsonUtils.parseObject(row.getData_text(), TextBean.class).getText());
        assertEquals(2, GsonUtils.parseObject(row.getData_text(), TextBean.class).getTextLists().size());
        assertEquals(translated, row.getData_text_translation());
        // Saving from this screen stores the translation as well, with translation_state 1.
        assertEquals(1, row.getTranslation_state());
    }

    /** Re-records: what comes next starts from 0 with none of the old text or translation. */
    static void reRecord(Activity a, int shownText) throws Exception {
        click(a, R.id.re_recording);
        until(() -> shown(a, R.id.before));
        assertEquals("", text(a, shownText));
        TestDevice.mic(new File(speech().getParentFile(), "a.wav"));
        click(a, R.id.recordBtn);
    }

    @Test
    public void reRecordingStartsTheTimesAfreshAndDropsTheOldTranslation() throws Exception {
        // Makes sure the recordings folder exists before anything is saved.
        RecordJobsTest.LIB.mkdirs();
        TestDevice.mic(speech());
        ToTextActivity a = open(ToTextActivity.class).get();
        click(a, R.id.recordBtn);
        until(() -> text(a, R.id.text).contains("语音2"));
        reRecord(a, R.id.text);
        until(() -> text(a, R.id.text).contains("语音1"));
        click(a, R.id.save);
        TextBean.TextList part = GsonUtils.parseObject(saved(a).getData_text(), TextBean.class).getTextLists().get(0);
        // The new take's first segment starts at 0, not at the time where the discarded take
        // stopped.
        assertEquals(0, part.getBeginTime());

        TestDevice.mic(speech());
        ToTextActivity2 b = open(ToTextActivity2.class).get();
        click(b, R.id.recordBtn);
        // The default target language on this screen gives "[en] " translations.
        until(() -> text(b, R.id.text_translation).contains("[en] 语音2"));
        reRecord(b, R.id.text_translation);
        // Re-recording clears both the source text and its translation.
        assertEquals("", text(b, R.id.text));
        until(() -> text(b, R.id.text_translation).contains("[en] 语音1"));
        String translated = text(b, R.id.text_translation);
        click(b, R.id.save);
        FileBean row = saved(b);
        assertEquals(translated, row.getData_text_translation());
        assertEquals(0, GsonUtils.parseObject(row.getData_text(), TextBean.class).getTextLists().get(0).getBeginTime());
    }

    @Test
    public void saveFailingOnASegmentCanBeTriedAgain() throws Exception {
        RecordJobsTest.LIB.mkdirs();
        TestDevice.mic(speech());
        ToTextActivity a = open(ToTextActivity.class).get();
        click(a, R.id.recordBtn);
        until(() -> text(a, R.id.text).contains("语音1"));
        // A 300 ms pause between the two phrases makes the screen keep two PCM segment files,
        // listed in getFilePathList().
        click(a, R.id.btn);
        run(300);
        click(a, R.id.btn);
        until(() -> text(a, R.id.text).contains("语音2"));
        File pcm1 = new File(a.getFilePathList().get(0).getFile_path()), pcm2 = new File(a.getFilePathList().get(1).getFile_path());
        // A folder holds the second segment's .mp3 name, so the first save fails on it.
        File blocked = new File(pcm2.getPath().replace(".pcm", ".mp3"));
        assertTrue(blocked.mkdir());
        click(a, R.id.save);
        // Saving fails and shows a toast when it reaches the blocked second segment.
        until(() -> "保存出错".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(blocked.delete());
        // After the folder is removed, the same screen can save again without recording anything
        // new.
        click(a, R.id.save);
        FileBean row = saved(a);
        // Dividing PCM bytes by 32 gives milliseconds, which is two bytes per sample at 16 kHz
        // mono: 64,000 bytes is 2000 ms. The mp3 must hold both segments within 300 ms.
        assertEquals((pcm1.length() + pcm2.length()) / 32, TestDevice.duration(new File(row.getFile_path())), 300);
    }

    @Test
    public void voiceTranslationGivesABubblePerTurnAndSpeaksIt() throws Exception {
        // Counts finished utterances, so the test can wait for each bubble's translation to be
        // spoken.
        AtomicInteger spoken = new AtomicInteger();
        SpeechSynthesizer.getInstance().setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
            public void onSynthesizeStart(String id) {}
            public void onSynthesizeDataArrived(String id, byte[] audio, int progress, int engineType) {}
            public void onSynthesizeFinish(String id) {}
            public void onSpeechStart(String id) {}
            public void onSpeechProgressChanged(String id, int progress) {}
            public void onSpeechFinish(String id) {
                spoken.incrementAndGet();
            }
            public void onError(String id, SpeechError error) {}
        });
        VoiceTranslationActivity a = open(VoiceTranslationActivity.class).get();
        RecyclerView list = a.findViewById(R.id.voiceRecyclerView);
        TestDevice.mic(speech());
        click(a, R.id.leftVoice);
        // While listening, the record view replaces the start view.
        assertTrue(shown(a, R.id.record_view) && !shown(a, R.id.start_view));
        // Waits until a closing bracket is directly followed by "语音", which means the two segments
        // have been joined.
        until(() -> a.getRecognizedText().toString().contains("）语音"));
        click(a, R.id.confirm_btn);
        assertTrue(shown(a, R.id.start_view));
        until(() -> list.getAdapter().getItemCount() == 1 && spoken.get() == 1);
        // Gives the list 100 ms of looper time to lay out the new bubble before its child views
        // are read.
        idle(100);
        View bubble = list.getChildAt(0);
        String heard = ((TextView) bubble.findViewById(R.id.speakVoice)).getText().toString();
        // The bubble shows both segments joined without a separator.
        assertTrue(heard, heard.matches("语音\\d+（\\d\\.\\d秒）语音\\d+（\\d\\.\\d秒）"));
        assertEquals("[en] " + heard, ((TextView) bubble.findViewById(R.id.translationText)).getText().toString());
        // The left microphone's bubbles use view type 1, and the right microphone's bubbles use
        // type 2, translated into "[zh]".
        assertEquals(1, list.getAdapter().getItemViewType(0));

        TestDevice.mic(new File(speech().getParentFile(), "a.wav"));
        click(a, R.id.rightVoice);
        until(() -> a.getRecognizedText().length() > 0 && !a.getRecognizedText().toString().equals(heard));
        click(a, R.id.confirm_btn);
        until(() -> list.getAdapter().getItemCount() == 2 && spoken.get() == 2);
        idle(100);
        assertEquals(2, list.getAdapter().getItemViewType(1));
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.translationText)).getText().toString().startsWith("[zh] 语音"));
        // Tapping the first bubble's play button speaks its translation again, which raises the
        // count to 3.
        click(bubble.findViewById(R.id.voiceTranslation));
        until(() -> spoken.get() == 3);

        // Swapping languages also swaps the two input labels.
        click(a, R.id.swopLanguage);
        assertEquals("录入英文", text(a, R.id.leftVoiceText));
        assertEquals("录入中文", text(a, R.id.rightVoiceText));
        click(a, R.id.cleanAll);
        assertEquals(0, list.getAdapter().getItemCount());

        // A translation over 60 characters is spoken in two parts, the second being its end.
        a.onEvent("asr.ready", null, null, 0, 0);
        a.onEvent("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":\"one two three four five six seven eight nine ten eleven twelve\"}", null, 0, 0);
        a.onEvent("asr.finish", "{\"error\":0}", null, 0, 0);
        until(() -> list.getAdapter().getItemCount() == 1 && spoken.get() == 5);
    }

    @Test
    public void recognitionErrorsShowTheirMessagesAndCancelDropsTheTurn() throws Exception {
        VoiceTranslationActivity a = open(VoiceTranslationActivity.class).get();
        RecyclerView list = a.findViewById(R.id.voiceRecyclerView);
        // With nothing fed to the microphone, confirming gives the no-result tip.
        click(a, R.id.rightVoice);
        run(1000);
        click(a, R.id.confirm_btn);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("没有识别结果", ((TextView) tip.findViewById(R.id.tipFail)).getText().toString());
        // The tip closes by itself after about 2 s.
        idle(2100);
        assertFalse(tip.isShowing());
        // Error codes 1 to 10 map in order onto this array, and each finish event rewrites the
        // text of the same tip dialog. Code 7 gives the same text as the no-result tip above.
        String[] tips = {"网络超时", "网络连接失败", "音频错误", "协议错误", "客户端调用错误", "超时", "没有识别结果", "引擎忙", "缺少权限", "其它错误"};
        for (int code = 1; code <= 10; code++) {
            a.onEvent("asr.finish", "{\"error\":" + code + "}", null, 0, 0);
            assertEquals(tips[code - 1], ((TextView) tip.findViewById(R.id.tipFail)).getText().toString());
        }

        TestDevice.mic(speech());
        click(a, R.id.leftVoice);
        // Waits for the timer to start, then lets 1.5 s of speech be heard before cancelling.
        until(() -> !"00:00".equals(text(a, R.id.time)));
        run(1500);
        click(a, R.id.cancel_btn);
        // Cancelling resets the timer and shows the start view; a second later there is still no
        // bubble.
        until(() -> "00:00".equals(text(a, R.id.time)));
        assertTrue(shown(a, R.id.start_view));
        run(1000);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void textTranslationChecksVipFirstThenTranslatesSwapsAndCopies() throws Exception {
        ActivityController<TextTranslationActivity> c = open(TextTranslationActivity.class);
        TextTranslationActivity a = c.get();
        // For a user who is not VIP, translate opens the VIP screen and checks nothing else, so no
        // toast appears.
        assertTrue(shown(a, R.id.vip_tag));
        click(a, R.id.translation);
        started(a, VipActivity.class);
        assertNull(ShadowToast.getLatestToast());

        SPUtil.getInstance().putString("userbean", VIP);
        // Pausing and resuming makes the screen read the VIP state again, and the VIP tag is
        // hidden.
        c.pause().resume();
        assertFalse(shown(a, R.id.vip_tag));
        click(a, R.id.translation);
        // With no input, translate and copy each show their own toast.
        assertEquals("请输入需要翻译的内容", ShadowToast.getTextOfLatestToast());
        click(a, R.id.copy);
        assertEquals("翻译内容为空", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.original_body)).setText("你好");
        click(a, R.id.translation);
        until(() -> text(a, R.id.translation_body).equals("[en] 你好"));
        click(a, R.id.copy);
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the translated text, not the original, on the clipboard.
        assertEquals("[en] 你好", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // After a swap, the same input is translated the other way and gets a "[zh] " tag.
        click(a, R.id.swopLanguage);
        assertEquals("英文", text(a, R.id.currentFromCountryLabel));
        assertEquals("中文", text(a, R.id.currentToCountryLabel));
        click(a, R.id.translation);
        until(() -> text(a, R.id.translation_body).equals("[zh] 你好"));
    }

    @Test
    public void languageDialogsHandBackTheLanguageChosen() throws Exception {
        ToTextActivity a = open(ToTextActivity.class).get();
        click(a, R.id.selectLanguage1);
        Dialog d = ShadowDialog.getLatestDialog();
        // Picking the second language and confirming sets the labels of both panes.
        click(d, R.id.ll_language2);
        click(d, R.id.confirm);
        assertEquals("通用模式/英语", text(a, R.id.selectLanguage1));
        assertEquals("通用模式/英语", text(a, R.id.selectLanguage2));
        // Confirming without a new choice keeps the current language.
        click(a, R.id.selectLanguage1);
        click(ShadowDialog.getLatestDialog(), R.id.confirm);
        assertEquals("通用模式/英语", text(a, R.id.selectLanguage1));
        click(a, R.id.selectLanguage1);
        d = ShadowDialog.getLatestDialog();
        // Choosing a scene and a language together gives the label "scene/language".
        click(d, R.id.changjing2);
        click(d, R.id.ll_language1);
        click(d, R.id.confirm);
        assertEquals("远场模式/普通话", text(a, R.id.selectLanguage1));
        click(a, R.id.selectLanguage1);
        d = ShadowDialog.getLatestDialog();
        // When the dialog reopens, it shows the language chosen last.
        assertEquals("普通话", ((TextView) d.findViewById(R.id.language1)).getText().toString());
        click(d, R.id.cancel);
        // Changing the language while recording stops the recording: the stop button shows, and
        // the state is STATE_STOP.
        click(a, R.id.recordBtn);
        until(() -> shown(a, R.id.startBtn));
        click(a, R.id.selectLanguage2);
        d = ShadowDialog.getLatestDialog();
        click(d, R.id.ll_language4);
        click(d, R.id.confirm);
        assertEquals("通用模式/四川话", text(a, R.id.selectLanguage2));
        assertTrue(shown(a, R.id.stopBtn) && !shown(a, R.id.startBtn));
        assertEquals(a.getSTATE_STOP(), a.getVOICE_STATE());

        VoiceTranslationActivity v = open(VoiceTranslationActivity.class).get();
        click(v, R.id.fromLanguage);
        d = ShadowDialog.getLatestDialog();
        // The voice translation's source dialog offers Cantonese.
        assertTrue(d.findViewById(R.id.cantoneseLanguage).getVisibility() == View.VISIBLE);
        click(d, R.id.cantoneseLanguage);
        click(d, R.id.confirm);
        assertEquals("粤语", text(v, R.id.currentFromCountryLabel));
        click(v, R.id.toLanguage);
        d = ShadowDialog.getLatestDialog();
        click(d, R.id.chineseLanguage);
        // Cancelling leaves the target label as it was, even though a choice was tapped.
        click(d, R.id.cancel);
        assertEquals("英文", text(v, R.id.currentToCountryLabel));

        ToTextActivity2 t = open(ToTextActivity2.class).get();
        click(t, R.id.toLanguage1);
        d = ShadowDialog.getLatestDialog();
        // The interpretation screen's target dialog hides Cantonese.
        assertEquals(View.GONE, d.findViewById(R.id.cantoneseLanguage).getVisibility());
        click(d, R.id.chineseLanguage);
        click(d, R.id.confirm);
        assertEquals("中文", text(t, R.id.currentToCountryLabel1));
    }
}
