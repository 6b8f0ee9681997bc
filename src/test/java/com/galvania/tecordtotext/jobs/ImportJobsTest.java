/*
 * Robolectric tests that drive three flows: importing device audio into the library, turning a
 * picked video into an audio row from the tools tab, and the video list screen. The results are
 * checked against database rows, toasts and the real files, which the ffmpeg and ffprobe
 * command-line tools create and measure, so both tools must be on the path. setUp builds the
 * fixture recordings before each test, and tearDown empties the fixture folders afterwards. The
 * static helpers stand in for the phone and the user. tile and open follow a tap to the screen it
 * started, back hands that screen's result to the caller, and page and has read what a list shows.
 */
package com.galvania.tecordtotext.jobs;

import static com.galvania.tecordtotext.jobs.HomeJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.ui.activity.*;
import com.galvania.tecordtotext.ui.fragment.FilesFragment;
import com.galvania.tecordtotext.ui.fragment.ToolsFragment;
import com.google.android.material.tabs.TabLayout;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Import device audio (J9) and video to audio (J11, J12); the helpers serve EditToolsJobsTest too. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class ImportJobsTest {
    /**
     * IN holds the recordings that prepare generates, and the first test copies a third one into
     * WX. clean empties both folders after every test.
     */
    static final File IN = new File(TestDevice.STORAGE, "jobs"), WX = new File(TestDevice.STORAGE, "tencent/MicroMsg/jobs");

    /** The phone with two fresh recordings in its storage: toolA.mp3 (5 s, 48 kHz stereo) and toolB.wav (3 s). */
    static void prepare() throws Exception {
        phone();
        // The folder has to exist before ffmpeg can write into it.
        IN.mkdirs();
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=5", "-ac", "2", "-ar", "48000", new File(IN, "toolA.mp3").getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:duration=3", new File(IN, "toolB.wav").getPath());
        // Runs only after both files are written, so the registration can see them.
        TestDevice.registerMedia();
    }

    static void clean() {
        // Deletes only the files directly inside each folder, then the folder itself. A missing
        // folder gives listFiles null, so the loop is skipped and delete just returns false.
        for (File d : new File[] {IN, WX}) {
            File[] fs = d.listFiles();
            for (int i = 0; fs != null && i < fs.length; i++) fs[i].delete();
            d.delete();
        }
    }

    static void ffmpeg(String... args) throws Exception {
        // "-v error" keeps ffmpeg quiet unless it fails, and "-y" overwrites any output left by an
        // earlier run instead of stopping at a prompt.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        // inheritIO sends ffmpeg's messages to the test console. Any nonzero exit code fails the
        // test here rather than later with a missing file.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** ffprobe reads the output with this format and duration (to 0.15 s); returns its stream's "rate,channels". */
    static String media(File f, String format, double seconds) throws Exception {
        // With "csv=p=0" each section prints one bare line with no section name. The stream line
        // comes first and the format line comes last, which is how the lines are indexed below.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration:stream=sample_rate,channels", "-of", "csv=p=0",
                f.getPath()).start();
        // readAllBytes blocks until ffprobe closes its output. trim drops the final newline so
        // split leaves no empty last line.
        String[] lines = new String(p.getInputStream().readAllBytes()).trim().split("\n");
        String[] fmt = lines[lines.length - 1].split(",");
        assertEquals(format, fmt[0]);
        // The tolerance is 0.15 s either way: a measured 5.10 passes for 5 seconds, while 5.20
        // fails.
        assertEquals(seconds, Double.parseDouble(fmt[1]), 0.15);
        // For a file with several streams, only the first stream's "rate,channels" comes back.
        return lines[0];
    }

    /** Taps a tile of the tools tab; returns what it started. */
    static IntentForResult tile(HomeActivity h, String name) {
        while (shadowOf(h).getNextStartedActivityForResult() != null) ;
        tab(2);
        RecyclerView grid = fragment(ToolsFragment.class).requireView().findViewById(R.id.recycler);
        // Only rows that are laid out are searched. Every row whose label equals the name is
        // clicked, and if nothing was started the result is null.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = grid.getChildAt(i).findViewById(R.id.text);
            if (t != null && t.getText().toString().equals(name)) click(grid.getChildAt(i));
        }
        return shadowOf(h).getNextStartedActivityForResult();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(IntentForResult s) throws Exception {
        // The activity class comes from the intent's component name, so whatever screen the app
        // targeted is built with the same intent and extras. T must match that class, or the
        // caller gets a ClassCastException.
        T a = (T) Robolectric.buildActivity(Class.forName(s.intent.getComponent().getClassName()).asSubclass(Activity.class), s.intent).setup().get();
        idle();
        return a;
    }

    /** The finished screen's result, handed to the screen that asked for it. */
    static void back(Activity caller, IntentForResult s, Activity done) {
        assertTrue(done.isFinishing());
        // Passes the request code, result code and result intent to the caller, as the system does
        // when a screen it started finishes.
        shadowOf(caller).callOnActivityResult(s.requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** The list of the tab page on show. */
    static RecyclerView page(Activity a) throws Exception {
        ViewPager2 vp = a.findViewById(R.id.viewpager);
        // ViewPager2 keeps its pages in an internal RecyclerView as its first child. The current
        // item's page is one of that view's holders.
        RecyclerView pages = (RecyclerView) vp.getChildAt(0);
        // Pages are bound after layout, so the code waits until the current position has a holder
        // before reading its list.
        until(() -> pages.findViewHolderForAdapterPosition(vp.getCurrentItem()) != null);
        return pages.findViewHolderForAdapterPosition(vp.getCurrentItem()).itemView.findViewById(R.id.recyclerView);
    }

    static boolean has(RecyclerView list, String name) {
        // Idles first so pending list updates are applied. A row that is not laid out counts as
        // absent.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) if (name.equals(text(list.getChildAt(i), R.id.fileName))) return true;
        return false;
    }

    static String tabCount(Activity a, int i) {
        // Reads the count label in tab i's custom view, such as "(3)".
        return text(((TabLayout) a.findViewById(R.id.tab)).getTabAt(i).getCustomView(), R.id.count);
    }

    static FileBean newest() {
        FileBean last = null;
        // Picks the row with the largest file id, which the tests treat as the latest insert. The
        // result is null when there are no rows.
        for (FileBean b : rows()) if (last == null || b.getFile_id() > last.getFile_id()) last = b;
        return last;
    }

    /** Home shows the files tab and opens the newest row (autoIn). */
    static void homeOpens(HomeActivity h, FileBean b) {
        // Item 1 of home's ViewPager is the files tab, the same index the tests pass to tab(1).
        assertEquals(1, ((ViewPager) h.findViewById(R.id.viewpager)).getCurrentItem());
        // The file_id extra defaults to 0 when it is missing, so a missing extra fails against any
        // real id.
        assertEquals(b.getFile_id(), (Long) started(h, AudioToTextActivity.class).getLongExtra("file_id", 0));
    }

    /** The user's finger: down at (x0,y0), held past the long-press time, moved to (x1,y1), up; fractions of the view's size. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        // Fractions become window coordinates: for a view at x 20 that is 300 wide, x0 = 0.5 gives
        // 20 + 150 = 170.
        float ax = at[0] + x0 * v.getWidth(), ay = at[1] + y0 * v.getHeight(), bx = at[0] + x1 * v.getWidth(), by = at[1] + y1 * v.getHeight();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ax, ay, 0));
        // Holding the main looper 100 ms past the long-press timeout lets the long press fire
        // before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int i = 1; i <= 10; i++) {
            // Ten moves in equal steps reach the end point, and all of them share the down time t
            // so they form one gesture.
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, ax + (bx - ax) * i / 10, ay + (by - ay) * i / 10, 0));
            idle();
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, bx, by, 0));
        idle();
    }

    /** Taps the view showing this text (or its nearest clickable parent). */
    static void tap(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case. The
        // first match is used, and none at all throws at get(0).
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        click(v);
    }

    static String say() {
        // Returns null if no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent picked(String path) {
        // Builds a one-item picker result whose path and real path are both the given path.
        LocalMedia m = new LocalMedia();
        m.setPath(path);
        m.setRealPath(path);
        return PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(m)));
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts with freshly encoded recordings.
        prepare();
    }

    @After
    public void tearDown() {
        clean();
    }

    @Test
    public void importListsSearchesPreviewsAndCopiesIntoLibraryOnce() throws Exception {
        // A third matching file in a second folder, which gives the per-tab counts checked below.
        WX.mkdirs();
        java.nio.file.Files.copy(new File(IN, "toolA.mp3").toPath(), new File(WX, "toolC.mp3").toPath());
        HomeActivity h = home();
        tab(1);
        click(fragment(FilesFragment.class).requireView().findViewById(R.id.importFile));
        IntentForResult s = shadowOf(h).getNextStartedActivityForResult();
        ImportAudioActivity imp = open(s);
        RecyclerView list = page(imp);
        until(() -> has(list, "toolB.wav"));
        ((TextView) imp.findViewById(R.id.et_search)).setText("tool");
        // The sample library file dropping out of the list shows that the "tool" filter has been
        // applied.
        until(() -> !has(list, "示例音频.wav"));
        // Under the "tool" filter the expected counts are three in tab 0, one in tab 1 and two in
        // tab 4.
        assertEquals("(3)", tabCount(imp, 0));
        assertEquals("(1)", tabCount(imp, 1));
        assertEquals("(2)", tabCount(imp, 4));
        ((TextView) imp.findViewById(R.id.et_search)).setText("toolA");
        until(() -> !has(list, "toolB.wav"));
        // Tapping the icon toggles preview playback on, and a second tap turns it off.
        click(row(list, "toolA.mp3").findViewById(R.id.icon));
        assertTrue(player(imp).isPlaying());
        click(row(list, "toolA.mp3").findViewById(R.id.icon));
        assertFalse(player(imp).isPlaying());

        // Tapping the row itself imports the file and closes the screen.
        click(row(list, "toolA.mp3"));
        until(imp::isFinishing);
        assertEquals("导入成功", say());
        FileBean b = newest();
        assertEquals("toolA.mp3", b.getFile_name());
        // Imports from this screen are stored with origin 4, and the duration is in milliseconds:
        // 5000 ± 100.
        assertEquals(4, b.getOrigin());
        assertEquals(5000, b.getDuration(), 100);
        media(new File(LIB, "toolA.mp3"), "mp3", 5);
        back(h, s, imp);
        homeOpens(h, b);

        // Opens the screen again and rebuilds it from its saved state, the way a recreation would,
        // before importing the same name a second time.
        ActivityController<ImportAudioActivity> first = Robolectric.buildActivity(ImportAudioActivity.class).setup();
        page(first.get());
        Bundle saved = new Bundle();
        first.saveInstanceState(saved).pause().stop().destroy();
        ImportAudioActivity again = Robolectric.buildActivity(ImportAudioActivity.class).setup(saved).get();
        RecyclerView list2 = page(again);
        until(() -> has(list2, "toolA.mp3"));
        click(row(list2, "toolA.mp3"));
        idle();
        assertEquals("存在同名文件，导入失败", say());
        // The duplicate is refused: there are still only two rows, and the screen stays open.
        assertEquals(2, rows().size());
        assertFalse(again.isFinishing());
    }

    @Test
    public void videoPickedFromToolsBecomesAudioRowAndBadPicksAreRefused() throws Exception {
        File video = new File(IN, "clip.mp4");
        // A 3 s test video with an AAC audio track. "-shortest" stops the file at the shorter
        // input.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=64x48:rate=10", "-f", "lavfi", "-i", "sine=duration=3", "-c:v", "mpeg4", "-c:a", "aac",
                "-shortest", video.getPath());
        HomeActivity h = home();
        Thread.sleep(850); // the picker ignores a second open within 800 ms
        IntentForResult s = tile(h, "视频转音频");
        // Request code 188 is what the tools tile uses for the picker, and every result below is
        // sent under it.
        assertEquals(188, s.requestCode);
        // A file outside the device storage gives the load-failure toast.
        File outside = File.createTempFile("clip", ".mp4");
        outside.deleteOnExit();
        shadowOf(h).callOnActivityResult(188, Activity.RESULT_OK, picked(outside.getPath()));
        assertEquals("载入文件失败，请重新选择", say());
        // An empty path gives the extraction-failure toast instead.
        shadowOf(h).callOnActivityResult(188, Activity.RESULT_OK, picked(""));
        assertEquals("视频提取失败", say());

        shadowOf(h).callOnActivityResult(188, Activity.RESULT_OK, picked(video.getPath()));
        // Extraction runs asynchronously, so the test waits for the new row.
        until(() -> rows().size() == 2);
        FileBean b = newest();
        // Video extractions are stored with origin 5, and their names start with the "提取视频"
        // prefix.
        assertEquals(5, b.getOrigin());
        assertTrue(b.getFile_name().startsWith("提取视频"));
        media(new File(b.getFile_path()), "aac", 3);
        assertEquals("提取成功", say());
        homeOpens(h, b);
    }

    @Test
    public void videoListScreenPicksSelectsAndPlaysButSavesNothing() throws Exception {
        File video = new File(IN, "clip.mp4");
        // This video has no audio track.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=10", "-c:v", "mpeg4", video.getPath());
        TestDevice.registerMedia();
        VideoToAudioActivity v = Robolectric.buildActivity(VideoToAudioActivity.class).setup().get();
        Thread.sleep(850); // the picker ignores a second open within 800 ms
        click(v.findViewById(R.id.btn));
        IntentForResult s = shadowOf(v).getNextStartedActivityForResult();
        // The button opens the picker library's own screen, and its result alone adds no library
        // rows.
        assertTrue(s.intent.getComponent().getClassName().startsWith("com.luck.picture.lib."));
        shadowOf(v).callOnActivityResult(s.requestCode, Activity.RESULT_OK, picked(video.getPath()));
        assertEquals(0, rows().size());

        // Adds an entry directly, as a scan would, to check how the grid shows and handles it.
        FileBean found = new FileBean();
        found.setFile_name("clip.mp4");
        found.setFile_path(video.getPath());
        v.addItemFile(found);
        RecyclerView grid = v.findViewById(R.id.recyclerView);
        idle();
        // The 2 s clip is shown as "00:00:02".
        assertEquals("00:00:02", text(grid.getChildAt(0), R.id.duration));
        click(grid.getChildAt(0));
        // A click marks the item as selected in the screen's shared companion list.
        assertTrue(VideoToAudioActivity.Companion.getMList().get(0).isSelect());
        grid.getChildAt(0).performLongClick();
        // A long click starts the player with the clip's path, and playback begins as soon as the
        // player is set up.
        PlayVideoActivity play = Robolectric.buildActivity(PlayVideoActivity.class, started(v, PlayVideoActivity.class)).setup().get();
        VideoView vv = play.findViewById(R.id.videoView);
        assertEquals(video.getPath(), shadowOf(vv).getVideoPath());
        assertTrue(vv.isPlaying());
    }
}
