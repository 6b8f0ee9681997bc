/*
 * Walks each audio tool from its home tile through the file picker and editor to the new library
 * row, then back. Each test chains captured start-for-result intents: a tile's intent opens a
 * picker, choose yields the editor's intent, and the results are handed back in reverse order with
 * back before homeOpens checks home. Outcomes are read from toasts via say, from the newest
 * library row's name and origin code, and from the written audio checked with media. VIP is
 * granted by writing a userbean preference, so gated actions first land on VipActivity.
 */
package com.galvania.tecordtotext.jobs;

import static com.galvania.tecordtotext.jobs.HomeJobsTest.*;
import static com.galvania.tecordtotext.jobs.ImportJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.ui.activity.*;
import java.io.File;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Convert, trim, split, merge and preview (J33–J37): each from its tool tile to the new library row and back home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class EditToolsJobsTest {
    @Before
    public void setUp() throws Exception {
        prepare();
    }

    @After
    public void tearDown() {
        clean();
    }

    static void vip() {
        // Makes the stored user a VIP with a VIP level and an expiry time; id 7 matches the user
        // the other tests here act as.
        SPUtil.getInstance().putString("userbean", "{\"msg\":\"OK\",\"data\":{\"id\":7,\"vip\":12,\"vipexpiretime\":\"2099-12-31 10:00:00\"}}");
    }

    /** Taps the file in the tool's audio list; returns the editor it starts. */
    static IntentForResult choose(android.app.Activity sel, String name) throws Exception {
        // Waits for the named file to be listed before clicking, then returns the activity that
        // the click started for a result.
        RecyclerView list = page(sel);
        until(() -> has(list, name));
        click(row(list, name));
        return shadowOf(sel).getNextStartedActivityForResult();
    }

    @Test
    public void conversionMakesChosenFormatAndRefusesRatesAndSameFormat() throws Exception {
        HomeActivity h = home();
        IntentForResult s = tile(h, "音频格式转换");
        AudioSelectActivity sel = open(s);
        IntentForResult cs = choose(sel, "toolB.wav");
        ConversionActivity conv = open(cs);
        View root = conv.getWindow().getDecorView();
        // With the format left as the screen opens, 96000 Hz is refused with a message naming MP3,
        // then WMA is refused at the same rate.
        tap(root, "96000");
        click(conv.findViewById(R.id.btn));
        assertEquals("MP3格式暂不支持该采样率", say());
        tap(root, "WMA");
        click(conv.findViewById(R.id.btn));
        assertEquals("wma格式暂不支持该采样率", say());
        // toolB.wav is already WAV, so choosing WAV is refused before any work is done.
        tap(root, "22050");
        tap(root, "WAV");
        click(conv.findViewById(R.id.btn));
        assertEquals("当前已是wav格式，无需进行转换", say());
        // FLAC in mono at 22050 Hz succeeds. The row is named with the conversion prefix and the
        // source's base name, has origin 9, and media reports rate and channel count as 22050,1.
        tap(root, "FLAC");
        tap(root, "单声道");
        click(conv.findViewById(R.id.btn));
        until(conv::isFinishing);
        assertEquals("转换完成", say());
        FileBean b = newest();
        assertEquals("转格式_toolB.flac", b.getFile_name());
        assertEquals(9, b.getOrigin());
        assertEquals("22050,1", media(new File(b.getFile_path()), "flac", 3));
        // Results are handed back to the picker first and then to home, the reverse of the order
        // in which the activities were opened.
        back(sel, cs, conv);
        back(h, s, sel);
        homeOpens(h, b);

        // Without an intent naming a file, the converter shows the load-failure toast and finishes
        // at once.
        ConversionActivity none = Robolectric.buildActivity(ConversionActivity.class).setup().get();
        assertEquals("音频载入失败", say());
        assertTrue(none.isFinishing());
    }

    @Test
    public void trimCutsTheDraggedRangeAndAsksBeforeLeavingIt() throws Exception {
        HomeActivity h = home();
        IntentForResult s = tile(h, "音频裁剪");
        AudioSelectActivity sel = open(s);
        IntentForResult ts = choose(sel, "toolA.mp3");
        TailoringActivity t = open(ts);
        // Confirming before any handle has moved is refused.
        click(t.findViewById(R.id.confirm));
        assertEquals("请选择裁剪范围", say());
        View edit = t.findViewById(R.id.audioEditView);
        // Drags are given in fractions of the edit view. The end handle moves from near the right
        // edge to 0.9 and the start handle from near the left edge to 0.3, which on toolA.mp3
        // shows a start of one second.
        drag(edit, 0.99f, 0.5f, 0.9f, 0.5f);
        drag(edit, 0.02f, 0.5f, 0.3f, 0.5f);
        assertEquals("00:00:01", text(t.getWindow().getDecorView(), R.id.tv_start_time));
        // Backing out with a range set asks first; dismissing the question keeps the editor open.
        t.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("您正在裁剪音频，现在退出编辑吗？", text(ask.getWindow().getDecorView(), R.id.title_text));
        ask.dismiss();
        assertFalse(t.isFinishing());
        click(t.findViewById(R.id.confirm));
        // The trimmed file takes the typed name plus the source's mp3 extension, and origin 7.
        View name = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) name.findViewById(R.id.etFolderName)).setText("片段");
        click(name.findViewById(R.id.yes));
        until(t::isFinishing);
        assertEquals("裁剪成功", say());
        FileBean b = newest();
        assertEquals("片段.mp3", b.getFile_name());
        assertEquals(7, b.getOrigin());
        media(new File(b.getFile_path()), "mp3", 3);
        back(sel, ts, t);
        back(h, s, sel);
        homeOpens(h, b);
    }

    @Test
    public void splitMakesTwoPartsAtTheCursorAndRefusesShortParts() throws Exception {
        HomeActivity h = home();
        IntentForResult s = tile(h, "音频分割");
        AudioSelectActivity sel = open(s);
        IntentForResult ss = choose(sel, "toolA.mp3");
        SegmentationActivity seg = open(ss);
        // Play then playBack use the controls without moving the split cursor, so confirm is still
        // refused.
        click(seg.findViewById(R.id.play));
        click(seg.findViewById(R.id.playBack));
        click(seg.findViewById(R.id.confirm));
        assertEquals("请调整分割位置", say());
        View edit = seg.findViewById(R.id.audioEditView);
        // A cursor at 0.03 of the width would make the first part shorter than one second, which
        // is refused; putting it back in the middle lets the split run.
        drag(edit, 0.5f, 0.5f, 0.03f, 0.5f);
        click(seg.findViewById(R.id.confirm));
        assertEquals("分割后的音频不能小于1秒，请重新调整", say());
        drag(edit, 0.03f, 0.5f, 0.5f, 0.5f);
        click(seg.findViewById(R.id.confirm));
        until(seg::isFinishing);
        // Three rows means the source plus two parts. Rows 1 and 2 carry _1 and _2 suffixes and
        // origin 8, each checked at 2.5, half of toolA.mp3.
        assertEquals(3, rows().size());
        for (int i = 1; i <= 2; i++) {
            FileBean part = rows().get(i);
            assertEquals("toolA_" + i + ".mp3", part.getFile_name());
            assertEquals(8, part.getOrigin());
            media(new File(part.getFile_path()), "mp3", 2.5);
        }
        back(sel, ss, seg);
        back(h, s, sel);
        // With two outputs, home stays on page 1 and no started intent targets
        // AudioToTextActivity.
        assertEquals(1, ((ViewPager) h.findViewById(R.id.viewpager)).getCurrentItem());
        for (Intent n; (n = shadowOf(h).getNextStartedActivity()) != null; ) assertFalse(n.getComponent().getClassName().endsWith("AudioToTextActivity"));
    }

    /** The editor opened on this file, its player prepared. */
    static <T extends android.app.Activity> T editor(Class<T> c, File f) {
        // The path goes in file_path_key; idle lets queued work such as player preparation run
        // before the editor is returned.
        T a = Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra("file_path_key", f.getPath())).setup().get();
        idle();
        return a;
    }

    @Test
    public void editorsMoveThePlayerWithTheShownTimeAndTrimNamesKeepTheSourceFormat() throws Exception {
        File a = new File(IN, "toolA.mp3"), c = new File(IN, "toolC.m4a");
        // this phone takes a second to prepare the player
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 1000));
        SegmentationActivity seg = editor(SegmentationActivity.class, a);
        MediaPlayer p = player(seg, "voicePlayer");
        // Waits for playback to pass 1.5 s; pausing then shows whole seconds, so 00:00:01.
        until(() -> p.getCurrentPosition() >= 1500);
        click(seg.findViewById(R.id.play));
        View root = seg.getWindow().getDecorView();
        assertEquals("00:00:01", text(root, R.id.playTime));
        // playForward jumps to the end, 5000 ms, the registered duration, and playBack goes to 0,
        // with the shown time following the player.
        click(seg.findViewById(R.id.playForward));
        assertEquals("00:00:05", text(root, R.id.playTime));
        assertEquals(5000, p.getCurrentPosition());
        click(seg.findViewById(R.id.playBack));
        assertEquals(0, p.getCurrentPosition());

        // toolC.m4a is generated as a 3-second sine for the trim-name checks.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=3", c.getPath());
        // Trimming the same m4a twice with the same name keeps the m4a extension and numbers the
        // second output (1) instead of overwriting the first.
        for (String made : new String[] {"片段.m4a", "片段(1).m4a"}) {
            TailoringActivity t = editor(TailoringActivity.class, c);
            click(t.findViewById(R.id.play));
            click(t.findViewById(R.id.playForward));
            // playForward puts the position exactly at the duration for this file too.
            assertEquals(player(t, "voicePlayer").getDuration(), player(t, "voicePlayer").getCurrentPosition());
            drag(t.findViewById(R.id.audioEditView), 0.99f, 0.5f, 0.6f, 0.5f);
            click(t.findViewById(R.id.confirm));
            View name = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((TextView) name.findViewById(R.id.etFolderName)).setText("片段");
            click(name.findViewById(R.id.yes));
            until(t::isFinishing);
            assertEquals(made, newest().getFile_name());
        }
    }

    @Test
    public void mergeJoinsChosenFilesInDraggedOrderBehindVip() throws Exception {
        HomeActivity h = home();
        IntentForResult s = tile(h, "音频合并");
        MergeSelectActivity sel = open(s);
        RecyclerView list = page(sel);
        until(() -> has(list, "toolA.mp3"));
        click(row(list, "toolA.mp3"));
        // A single selection is refused. After a second one the picker finishes and hands its
        // result to home, which then starts MergeActivity for a result.
        click(sel.findViewById(R.id.confirm));
        assertEquals("请选择至少两个音频文件", say());
        click(row(list, "toolB.wav"));
        click(sel.findViewById(R.id.confirm));
        until(sel::isFinishing);
        back(h, s, sel);
        IntentForResult ms = shadowOf(h).getNextStartedActivityForResult();
        MergeActivity m = open(ms);
        RecyclerView order = m.findViewById(R.id.recyclerView);
        until(() -> order.getChildCount() == 2);
        assertEquals("toolA.mp3", text(order.getChildAt(0), R.id.fileName));
        // Dragging the second row 1.2 of its height above its own top moves it first; the wav
        // picked earlier is listed as toolB.mp3.
        drag(order.getChildAt(1), 0.5f, 0.5f, 0.5f, -1.2f);
        assertEquals("toolB.mp3", text(order.getChildAt(0), R.id.fileName));
        // Without VIP the merge button opens VipActivity; after vip() the same tap merges.
        click(m.findViewById(R.id.mergeBtn));
        started(m, VipActivity.class);
        vip();
        click(m.findViewById(R.id.mergeBtn));
        until(m::isFinishing);
        assertEquals("成功", say());
        FileBean b = newest();
        assertTrue(b.getFile_name().startsWith("音频合并"));
        assertEquals(6, b.getOrigin());
        // Origin 6 and a length of 8 s, toolA's 5 plus toolB's 3.
        media(new File(b.getFile_path()), "mp3", 8);
        back(h, ms, m);
        homeOpens(h, b);

        // A path list with only one entry is rejected: the activity finishes with the file-fetch
        // error toast.
        Intent one = new Intent(RuntimeEnvironment.getApplication(), MergeActivity.class).putExtra(MergeActivity.PATH_JSON_KEY, "[\"a.mp3\"]");
        assertTrue(Robolectric.buildActivity(MergeActivity.class, one).setup().get().isFinishing());
        assertEquals("获取文件出错", say());
    }

    @Test
    public void mergeKeepsSameNamedAndDotlessFilesApartAndRetriesAfterAFailure() throws Exception {
        // toolA.wav shares toolA.mp3's base name, memo has no extension, and gone.wav loses its
        // file after its row is added.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=2", new File(IN, "toolA.wav").getPath());
        TestDevice.registerMedia();
        home();
        LibraryJobsTest.add("memo", 1000, 0);
        new File(LibraryJobsTest.add("gone.wav", 1000, 0).getFile_path()).delete();
        MergeSelectActivity sel = Robolectric.buildActivity(MergeSelectActivity.class).setup().get();
        RecyclerView list = page(sel);
        ((TextView) sel.findViewById(R.id.et_search)).setText("o");
        until(() -> has(list, "gone.wav"));
        click(row(list, "toolA.mp3"));
        click(row(list, "gone.wav"));
        // With the missing gone.wav chosen, confirm fails on both tries. Resetting toasts between
        // tries makes the second wait see a new failure toast, so a retry after a failure is
        // handled.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            click(sel.findViewById(R.id.confirm));
            until(() -> "合并失败".equals(say()));
        }
        // Clicking gone.wav again deselects it.
        click(row(list, "gone.wav"));
        click(row(list, "toolA.wav"));
        click(row(list, "memo"));
        click(sel.findViewById(R.id.confirm));
        until(sel::isFinishing);
        // The picker returns paths in the order chosen: toolA.mp3 as a 5 s mp3, then toolA.wav as
        // a separate 2 s mp3 so the two toolA files stay apart, then memo with .mp3 appended.
        JSONArray paths = new JSONArray(shadowOf(sel).getResultIntent().getStringExtra("path_json_key"));
        media(new File(paths.getString(0)), "mp3", 5);
        media(new File(paths.getString(1)), "mp3", 2);
        assertTrue(paths.getString(2).endsWith("/memo.mp3"));
    }

    @Test
    public void previewPlaysShowsInfoAndSavesForVipOnly() throws Exception {
        File a = new File(IN, "toolA.mp3");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AudioPreviewActivity.class).putExtra(AudioPreviewActivity.FILE_NAME_KEY, a.getName())
                .putExtra(AudioPreviewActivity.FILE_PATH_KEY, a.getPath()).putExtra(AudioPreviewActivity.REQUEST_CODE_KEY, MergeActivity.TO_PREVIEW);
        AudioPreviewActivity p = Robolectric.buildActivity(AudioPreviewActivity.class, i).setup().get();
        View root = p.getWindow().getDecorView();
        // The preview opens playing: the end time shows the file's five seconds and the button
        // reads the pause label until it is tapped.
        assertEquals("00:00:05", text(root, R.id.endTime));
        assertEquals("暂停", text(root, R.id.tv_player));
        click(p.findViewById(R.id.playerBtn));
        assertEquals("播放", text(root, R.id.tv_player));
        // The info dialog lists the format as mp3.
        click(p.findViewById(R.id.info));
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.info).contains("格式：mp3"));
        // Saving without VIP opens VipActivity. As VIP, saving writes the file into LIB under its
        // own name, records origin 6 and returns SAVE_SUCCESS to the caller that passed
        // TO_PREVIEW.
        click(p.findViewById(R.id.save));
        started(p, VipActivity.class);
        vip();
        click(p.findViewById(R.id.save));
        until(p::isFinishing);
        assertEquals("保存成功", say());
        assertEquals(MergeActivity.SAVE_SUCCESS, shadowOf(p).getResultCode());
        assertEquals(6, newest().getOrigin());
        media(new File(LIB, "toolA.mp3"), "mp3", 5);

        // With no file extras the preview shows its failure toast and finishes.
        assertTrue(Robolectric.buildActivity(AudioPreviewActivity.class).setup().get().isFinishing());
        assertEquals("音频预览失败", say());
    }
}
