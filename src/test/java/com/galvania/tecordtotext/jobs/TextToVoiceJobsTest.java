/*
 * Robolectric tests that drive the text-to-speech screen end to end: typing or importing text,
 * converting it to a WAV, saving it and reopening it from the library, plus the template picker
 * and document importer that feed its body. Static helpers click views, find them by visible text
 * and advance the main looper, while `until` polls a condition as background work runs. Each test
 * starts from empty transfer and output cache folders, which `convert` relies on when it takes the
 * first WAV and counts PCM chunks. The import helpers launch the importer for a result, answer its
 * content request with a temp file and hand its result back to the calling screen.
 */
package com.galvania.tecordtotext.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.TimeUtils;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.VoiceConstants;
import com.galvania.tecordtotext.db.DaoUtilsStore;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.ui.activity.AudioToTextActivity;
import com.galvania.tecordtotext.ui.activity.ImportDocumentActivity;
import com.galvania.tecordtotext.ui.activity.TextTemplateActivity;
import com.galvania.tecordtotext.ui.activity.TextToVoiceActivity;
import com.galvania.tecordtotext.ui.activity.VipActivity;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Text to speech (J18), document import (J10) and templates (J19). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class TextToVoiceJobsTest {
    /** Three 20-character sentences and a 60-character run: 120 characters. */
    static final String TEXT = "今天天气很好我们一起去公园散步吧朋友们。".repeat(3) + "一二三四五六七八九十".repeat(6);
    /**
     * Fresh folder per test for the documents handed to the importer; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestDevice.setUp();
        // Empties the PCM transfer folder and the WAV output folder so that each conversion's
        // files are the only ones present; listFiles returns null for a missing folder, which the
        // loop treats as nothing to delete.
        for (File dir : new File[] {dir(VoiceConstants.ToAudioTransfer_PATH), dir(VoiceConstants.ToAudio_PATH)}) {
            File[] old = dir.listFiles();
            for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        }
    }

    /**
     * Cache subfolder built by plain string concatenation onto VoiceConstants.CACHE_PATH, with no
     * separator added here.
     */
    static File dir(String child) {
        return new File(VoiceConstants.CACHE_PATH + child);
    }

    /**
     * Runs main-looper tasks due within the next 100 ms of simulated time, so work posted after a
     * click has run before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper by 10 ms of simulated time and sleeps 10 ms of real
        // time, so background threads can finish and post back; the test fails once 60 s of wall
        // time pass.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void click(View v) {
        // Fails unless the view had a click listener to run, then lets posted work settle.
        assertTrue(v.performClick());
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row (or view) showing this text, as the user taps it. */
    static void tap(View root, String s) {
        // Finds the first view showing s, then climbs to the nearest ancestor with a click
        // listener, so tapping a label inside a list row clicks the row itself.
        View v = find(root, s);
        assertNotNull(s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    static View find(View v, String s) {
        // Depth-first search in child order that returns the first TextView, buttons included,
        // whose whole text equals s, or null when nothing matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    static void vip() {
        // Stores a logged-in user JSON with a VIP level and a far-future expiry under the
        // preference key read by later screens; it must run before the activity is built.
        SPUtil.getInstance().putString("userbean", "{\"msg\":\"OK\",\"data\":{\"id\":7,\"vip\":13,\"vipexpiretime\":\"2099-12-31 23:59:59\"}}");
    }

    static TextToVoiceActivity open(Intent i) {
        // Takes the screen through create, start and resume with the given intent, then lets its
        // first posted work run.
        TextToVoiceActivity a = Robolectric.buildActivity(TextToVoiceActivity.class, i).setup().get();
        idle();
        return a;
    }

    /** Converts the body; returns the WAV after "转换成功", checking it holds every chunk's PCM. */
    static File convert(TextToVoiceActivity a, int chunks) throws Exception {
        // Starts conversion; a progress dialog must show until the success toast appears and must
        // be gone afterwards.
        click(a.findViewById(R.id.btn));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        until(() -> "转换成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The output folder was emptied in setUp, so its first entry is the WAV from this
        // conversion.
        File wav = dir(VoiceConstants.ToAudio_PATH).listFiles()[0];
        File pcmDir = dir(VoiceConstants.ToAudioTransfer_PATH);
        long pcm = 0;
        // Chunks are named output-0.pcm upward; the WAV must be their total length plus the
        // 44-byte canonical WAV header, e.g. chunks of 1000 and 2000 bytes give a 3044-byte file.
        for (int i = 0; i < chunks; i++) pcm += new File(pcmDir, "output-" + i + ".pcm").length();
        assertEquals(chunks, pcmDir.listFiles().length);
        assertEquals(44 + pcm, wav.length());
        // Once converted, the main button switches to its pause label.
        assertEquals("暂停播放", text(a.getWindow().getDecorView(), R.id.btn));
        return wav;
    }

    @Test
    public void nonVipHearsFirst100CharactersAndSaveAsksForVip() throws Exception {
        // Without a stored VIP user the button offers the 100-character preview; the counter shows
        // all 120 characters, yet conversion yields four PCM chunks.
        TextToVoiceActivity a = open(new Intent());
        assertEquals("试听前100字", text(a.getWindow().getDecorView(), R.id.btn));
        ((TextView) a.findViewById(R.id.body)).setText(TEXT);
        assertEquals("120", text(a.getWindow().getDecorView(), R.id.textNum));
        convert(a, 4);
        // Tapping the button during playback returns it to the preview label.
        click(a.findViewById(R.id.btn));
        assertEquals("试听前100字", text(a.getWindow().getDecorView(), R.id.btn));
        // Saving as a non-VIP opens VipActivity instead of finishing the screen.
        click(a.findViewById(R.id.save));
        assertEquals(VipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.isFinishing());
    }

    @Test
    public void vipPicksVoiceConvertsAllSavesAndTheLibraryPlaysIt() throws Exception {
        vip();
        TextToVoiceActivity a = open(new Intent());
        // With VIP stored before the build, the button offers a full conversion instead of the
        // preview.
        assertEquals("开始转换", text(a.getWindow().getDecorView(), R.id.btn));
        // Picks a voice by its visible name in the anchor dialog and confirms; the chosen name
        // must then show on the screen.
        click(a.findViewById(R.id.toggle_anchor));
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(d, "磁性男声");
        click(d.findViewById(R.id.confirm));
        assertEquals("磁性男声", text(a.getWindow().getDecorView(), R.id.anchor));
        click(a.findViewById(R.id.voice_config));
        d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // One tap raising speed and one lowering pitch, then confirm, are expected to leave speed
        // 6 and pitch 4.
        click(d.findViewById(R.id.iv_speed_add));
        click(d.findViewById(R.id.iv_pitch_subtract));
        click(d.findViewById(R.id.tv_confirm));
        assertEquals(6, a.getSpeed());
        assertEquals(4, a.getPitch());
        ((TextView) a.findViewById(R.id.body)).setText(TEXT);
        // The full 120 characters give five PCM chunks, one more than the non-VIP preview.
        File wav = convert(a, 5);

        // Saving runs in the background; the screen must finish with SAVE_CODE, leaving a file of
        // the same name and length in the save folder.
        click(a.findViewById(R.id.save));
        until(a::isFinishing);
        assertEquals(TextToVoiceActivity.SAVE_CODE, shadowOf(a).getResultCode());
        File saved = new File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + wav.getName());
        assertEquals(wav.length(), saved.length());
        // The newest database row must point at the saved file, with origin 3 and a duration above
        // 1000.
        List<FileBean> rows = DaoUtilsStore.getInstance().getFileDaoUtils().queryAll();
        FileBean row = rows.get(rows.size() - 1);
        assertEquals(saved.getPath(), row.getFile_path());
        assertEquals(3, row.getOrigin());
        assertTrue(row.getDuration() > 1000);

        // Opening the library detail screen with that row's id must not bail out, and its end-time
        // label must equal the row duration formatted by TimeUtils.secondToHHmmss.
        Activity detail = Robolectric.buildActivity(AudioToTextActivity.class,
                new Intent().putExtra(AudioToTextActivity.File_ID, (long) row.getFile_id())).setup().get();
        idle();
        assertFalse(detail.isFinishing());
        assertEquals(TimeUtils.secondToHHmmss(row.getDuration()), text(detail.getWindow().getDecorView(), R.id.endTime));
    }

    @Test
    public void emptyBusyEditedAndUnsavedBodies() throws Exception {
        // PIC_TEXT prefills the body; the counter shows 4 for its four characters.
        TextToVoiceActivity a = open(new Intent().putExtra(TextToVoiceActivity.PIC_TEXT, "第一句。"));
        assertEquals("4", text(a.getWindow().getDecorView(), R.id.textNum));
        // Clearing and then converting an empty body only shows the input prompt toast.
        click(a.findViewById(R.id.clean));
        click(a.findViewById(R.id.btn));
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.body)).setText("你好。");
        click(a.findViewById(R.id.btn));
        // A second tap while the first conversion is still running shows the busy toast instead of
        // starting another.
        click(a.findViewById(R.id.btn));
        assertEquals("正在转换...", ShadowToast.getTextOfLatestToast());
        until(() -> "转换成功".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) a.findViewById(R.id.body)).append("再见。");
        // Editing the body after a conversion must reset the button tag to STATUS_NO_READY.
        assertEquals(TextToVoiceActivity.Status.STATUS_NO_READY, a.findViewById(R.id.btn).getTag());
        // With unsaved audio, back opens a confirm dialog; cancel keeps the screen, while the
        // title-bar back plus confirm finishes it.
        a.onBackPressed();
        Dialog noSave = ShadowDialog.getLatestDialog();
        assertEquals("录音未保存，您确定要退出吗？", text(noSave.getWindow().getDecorView(), R.id.title_text));
        click(noSave.findViewById(R.id.cancel));
        assertFalse(a.isFinishing());
        click(a.findViewById(R.id.barBack));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        assertTrue(a.isFinishing());
    }

    @Test
    public void templateIsAppended() {
        TextToVoiceActivity a = open(new Intent());
        ((TextView) a.findViewById(R.id.body)).setText("开头");
        // The template button starts TextTemplateActivity for a result, and the picker is built
        // from that very request intent.
        click(a.findViewById(R.id.material));
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        TextTemplateActivity t = Robolectric.buildActivity(TextTemplateActivity.class, req).setup().get();
        idle();
        TabLayout tabs = t.findViewById(R.id.tab);
        assertEquals("店铺宣传", tabs.getTabAt(1).getText());
        click(tabs.getTabAt(1).view);
        // Second entry of the shop template array, chosen through the button inside its own row.
        String chosen = t.getResources().getStringArray(R.array.text_template_shop)[1];
        click(((View) find(t.getWindow().getDecorView(), chosen).getParent()).findViewById(R.id.btn));
        assertTrue(t.isFinishing());
        // Separately built activities do not pass results to each other, so the picker's code and
        // data are delivered to the caller by hand; the chosen text must be appended to the
        // existing body.
        shadowOf(a).receiveResult(req, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        assertEquals("开头" + chosen, text(a.getWindow().getDecorView(), R.id.body));
    }

    /** Opens the import screen from the TTS screen, picks the file; returns the import screen. */
    static ImportDocumentActivity pick(TextToVoiceActivity a, File f) {
        // The sample-text button launches the importer for a result; the importer's own button
        // must fire an ACTION_GET_CONTENT request, answered here with a file URI for f.
        click(a.findViewById(R.id.sample_text));
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        ImportDocumentActivity d = Robolectric.buildActivity(ImportDocumentActivity.class, req).setup().get();
        click(d.findViewById(R.id.btn));
        Intent get = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(d).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
        return d;
    }

    static void imports(TextToVoiceActivity a, File f, String expected) throws Exception {
        String before = text(a.getWindow().getDecorView(), R.id.body);
        ImportDocumentActivity d = pick(a, f);
        // The importer reads in the background and must finish with SUCCESS_BACK_CODE; the body
        // must then have grown by exactly expected.
        until(d::isFinishing);
        assertEquals(ImportDocumentActivity.SUCCESS_BACK_CODE, shadowOf(d).getResultCode());
        // A new intent naming the importer is matched to the earlier request, and the importer's
        // result code and data are passed on unchanged.
        shadowOf(a).receiveResult(new Intent(a, ImportDocumentActivity.class), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertEquals(before + expected, text(a.getWindow().getDecorView(), R.id.body));
    }

    @Test
    public void importsTxtDocxPdfAndAppends() throws Exception {
        TextToVoiceActivity a = open(new Intent());
        File txt = tmp.newFile("会议.txt");
        Files.write(txt.toPath(), "明天上午九点开会。".getBytes(StandardCharsets.UTF_8));
        imports(a, txt, "明天上午九点开会。");
        File docx = tmp.newFile("plan.docx");
        // One-paragraph DOCX written with Apache POI.
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText("工作计划第一条");
            doc.write(out);
        }
        imports(a, docx, "工作计划第一条");
        File pdf = tmp.newFile("notes.pdf");
        // One-page PDF holding a single line in a standard Type 1 font, 72 points from the left
        // and 700 from the bottom, written with PDFBox.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Meeting notes");
                cs.endText();
            }
            doc.save(pdf);
        }
        imports(a, pdf, "Meeting notes");
        File longTxt = tmp.newFile("long.txt");
        // 12,000 characters in a text file; with the body emptied first, only the first 10,000
        // must arrive.
        Files.write(longTxt.toPath(), "字".repeat(12_000).getBytes(StandardCharsets.UTF_8));
        ((TextView) a.findViewById(R.id.body)).setText("");
        imports(a, longTxt, "字".repeat(10_000));
    }

    @Test
    public void refusesOtherFormatsOversizeAndEmptyFiles() throws Exception {
        TextToVoiceActivity a = open(new Intent());
        // A CSV and an upper-case .PDF name are both expected to be refused as unsupported,
        // leaving the importer open.
        for (String name : new String[] {"表格.csv", "SCAN.PDF"}) {
            ImportDocumentActivity d = pick(a, tmp.newFile(name));
            assertEquals("暂不支持该格式", ShadowToast.getTextOfLatestToast());
            assertFalse(d.isFinishing());
        }
        File big = tmp.newFile("big.txt");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            // setLength makes a file one byte over 10 MiB, 10,485,761 bytes, without writing its
            // content, to hit the size limit.
            r.setLength(10 * 1024 * 1024 + 1);
        }
        pick(a, big);
        assertEquals("文件大于10Mb,无法导入", ShadowToast.getTextOfLatestToast());
        // An empty text file gets past the format and size checks, then yields the no-text toast
        // after background reading, and the importer stays open.
        ImportDocumentActivity d = pick(a, tmp.newFile("empty.txt"));
        until(() -> "未发现文字".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());
    }
}
