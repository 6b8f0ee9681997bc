/*
 * Starts the app through the launcher intent that the package manager resolves, as a phone does,
 * and checks the launcher's routing, the guide pages, home's setup, sale popup and import, its
 * recent list, the tool tiles and the user tab. phone() runs before each test: it resets the
 * device, pauses the Choreographer, empties the library folder and clears the move and delete
 * lists that FilesFragment keeps in static state. home() marks the app as already started, follows
 * the launcher to home, stores home's controller in hc and waits for the sample row. fragment()
 * and tab() read hc, so they work only after home().
 */
package com.galvania.tecordtotext.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.galvania.tecordtotext.ui.fragment.MainFragment.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.*;
import com.galvania.tecordtotext.db.*;
import com.galvania.tecordtotext.ui.activity.*;
import com.galvania.tecordtotext.ui.fragment.*;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.time.Duration;
import java.util.List;
import java.util.function.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


/** Start, guide and home (J2–J6, J38, J39), through the launcher as the phone starts the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class HomeJobsTest {
    /**
     * The same library folder that detail screen tests write into.
     */
    static final File LIB = new File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH);
    /**
     * Set by home() and read by fragment() and tab(); not destroyed after each test.
     */
    static ActivityController<HomeActivity> hc;

    @Before
    public void setUp() {
        phone();
    }

    /** The phone with an empty library and nothing chosen for a move or delete. */
    static void phone() {
        TestDevice.setUp();
        // With the Choreographer paused, frames run only as the looper clock moves, one every 100
        // ms, so idle()'s 200 ms covers two frames.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        // Deletes the entries in the folder itself; listFiles returns null when the folder is
        // missing, which the loop condition allows for.
        File[] old = LIB.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        // These lists are static and would otherwise carry over between tests in the same JVM.
        FilesFragment.Companion.getMoveList().clear();
        FilesFragment.Companion.getDeleteList().clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Each round checks the condition, asserts the 20 s limit, advances the looper 20 ms and
        // sleeps 10 ms of real time; the final idle lets the UI settle after the condition holds.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        idle();
    }

    static List<FileBean> rows() {
        return DaoUtilsStore.getInstance().getFileDaoUtils().queryAll();
    }

    static void click(View v) {
        // performClick returns true only when a click listener is attached, so tapping a view with
        // no listener fails here.
        assertTrue(v.performClick());
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The activity the app asked for last, by class. */
    static Intent started(Activity from, Class<?> expected) {
        // Consumes the intent, so each call checks the next activity started after the previous
        // check.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** What the phone does on a tap of the app's icon: starts the launcher activity; returns it. */
    static Activity launch() throws Exception {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Builds whatever activity the manifest names as launcher, so the test follows the app's
        // real entry point.
        Activity splash = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        idle();
        return splash;
    }

    /** A later start: the launcher hands over to home, which has copied its sample row. */
    static HomeActivity home() throws Exception {
        // With notFirst set, the launcher's first started activity must be HomeActivity.
        SPUtil.getInstance().putBoolean("notFirst", true);
        Intent i = started(launch(), HomeActivity.class);
        hc = Robolectric.buildActivity(HomeActivity.class, i).setup();
        // Home copies its sample into the library in the background; tests start only after that
        // row exists.
        until(() -> rows().size() > 0);
        return hc.get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Class<T> c) {
        // Returns the first attached fragment of the class, or fails naming the class.
        for (Fragment f : hc.get().getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return (T) f;
        throw new AssertionError(c.getSimpleName());
    }

    static void tab(int i) {
        // Clicks the tab's own view, as a touch would, rather than selecting the tab in code.
        click(((TabLayout) hc.get().findViewById(R.id.tabLayout)).getTabAt(i).view);
    }

    /** The row of a list showing this name (files and folders alike). */
    static View row(RecyclerView list, String name) {
        // Idles first so the adapter has bound its rows; only attached children are searched, so
        // the row must be on screen.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (name.equals(text(r, R.id.fileName))) return r;
        }
        throw new AssertionError("no row " + name);
    }

    /** The screen's own list player. */
    static MediaPlayer player(Object screen) throws Exception {
        return player(screen, "player");
    }

    /** The screen's player kept in the named field. */
    static MediaPlayer player(Object screen, String field) throws Exception {
        // getDeclaredField searches only the screen's own class, not its superclasses.
        Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (MediaPlayer) f.get(screen);
    }

    @Test
    public void launcherRoutesFirstStartToGuideAndLaterStartsHome() throws Exception {
        Activity splash = launch();
        Intent guide = started(splash, FirstGuideActivity.class);
        assertTrue(splash.isFinishing());
        // Running the guide sets notFirst, which is why the second launch goes to home.
        Robolectric.buildActivity(FirstGuideActivity.class, guide).setup();
        Activity again = launch();
        started(again, HomeActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void guidePagesLeadHomeAndBackIsIgnored() throws Exception {
        FirstGuideActivity g = Robolectric.buildActivity(FirstGuideActivity.class, started(launch(), FirstGuideActivity.class)).setup().get();
        assertTrue(SPUtil.getInstance().getBoolean("notFirst"));
        assertEquals("录音实时转写", text(g.getWindow().getDecorView(), R.id.text1));
        // Each btn click advances one page; the fourth click, after back was ignored, leaves for
        // home.
        for (String title : new String[] {"导入外部音频", "语音翻译", "文字转语音"}) {
            click(g.findViewById(R.id.btn));
            assertEquals(title, text(g.getWindow().getDecorView(), R.id.text1));
        }
        g.onBackPressed();
        assertFalse(g.isFinishing());
        click(g.findViewById(R.id.btn));
        started(g, HomeActivity.class);
        assertTrue(g.isFinishing());

        // Started with no intent, the guide's skip also goes straight to home.
        FirstGuideActivity g2 = Robolectric.buildActivity(FirstGuideActivity.class).setup().get();
        click(g2.findViewById(R.id.skip));
        started(g2, HomeActivity.class);
        assertTrue(g2.isFinishing());
    }

    @Test
    public void homeMakesFoldersCopiesSampleOnceAndOffersSale() throws Exception {
        HomeActivity h = home();
        assertTrue(new File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH2).isDirectory());
        assertTrue(new File(VoiceConstants.CACHE_PATH + VoiceConstants.TO_TEXT_PATH).isDirectory());
        FileBean sample = rows().get(0);
        assertEquals("示例音频.wav", sample.getFile_name());
        assertTrue(new File(LIB, "示例音频.wav").length() > 0);
        assertEquals(0, sample.getOrigin());
        assertTrue(sample.getData_text().contains("\"textLists\""));
        TabLayout tabs = h.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("我的", text(tabs.getTabAt(3).getCustomView(), R.id.tab_text));

        Dialog sale = ShadowDialog.getLatestDialog();
        assertTrue(sale.isShowing());
        View v = sale.getWindow().getDecorView();
        Supplier<String> clock = () -> text(v, R.id.hours) + ":" + text(v, R.id.minute) + ":" + text(v, R.id.second);
        String shown = clock.get();
        // The countdown starts just under two hours and is already moving 3 s later.
        assertTrue(shown, shown.startsWith("01:59:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(shown, clock.get());
        // Opening VIP dismisses the popup and halts its clock.
        click(v.findViewById(R.id.to_open_vip));
        started(h, VipActivity.class);
        assertFalse(sale.isShowing());
        String left = clock.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("a dismissed countdown stops", left, clock.get());

        // A second home start must neither copy the sample again nor show a new dialog, so the
        // latest dialog is still the earlier sale popup.
        hc.pause().stop().destroy();
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        assertEquals(1, rows().size());
        assertEquals(sale, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharedAudioIsImportedIntoTheLibrary() throws Exception {
        home();
        File shared = new File(TestDevice.STORAGE, "Download/会议录音.wav");
        shared.getParentFile().mkdirs();
        Files.copy(new File(LIB, "示例音频.wav").toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Delivers an ACTION_SEND intent with the file URI in EXTRA_STREAM to the running home, as
        // another app's share would.
        hc.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        until(() -> rows().size() == 2);
        assertEquals("会议录音.wav", rows().get(1).getFile_name());
        // Imported under its own name with the same byte count as the shared file.
        assertEquals(shared.length(), new File(LIB, "会议录音.wav").length());
    }

    @Test
    public void homeTabListsRecentFilesAndExtractsVideoAudio() throws Exception {
        HomeActivity h = home();
        MainFragment main = fragment(MainFragment.class);
        RecyclerView recent = main.requireView().findViewById(R.id.recyclerView);
        View sample = row(recent, "示例音频.wav");
        // Tapping the icon plays the row in the fragment's player, and tapping it again stops it.
        click(sample.findViewById(R.id.icon));
        assertTrue(player(main).isPlaying());
        click(row(recent, "示例音频.wav").findViewById(R.id.icon));
        assertFalse(player(main).isPlaying());
        click(sample);
        Intent open = shadowOf(h).getNextStartedActivityForResult().intent;
        assertEquals(rows().get(0).getFile_id(), (Long) open.getLongExtra(AudioToTextActivity.File_ID, 0));
        // The dot stays visible until the row has a lately time; after the stamp and a reload it
        // is gone.
        assertEquals(View.VISIBLE, sample.findViewById(R.id.dot).getVisibility());
        FileBean opened = rows().get(0);
        opened.setLately(System.currentTimeMillis()); // as the detail screen stamps it
        DaoUtilsStore.getInstance().getFileDaoUtils().update(opened);
        main.getDbData();
        assertEquals(View.GONE, row(recent, "示例音频.wav").findViewById(R.id.dot).getVisibility());
        // The all button switches the pager to page 1.
        click(main.requireView().findViewById(R.id.all));
        assertEquals(1, ((ViewPager) h.findViewById(R.id.viewpager)).getCurrentItem());

        File video = new File(TestDevice.STORAGE, "DCIM/clip.mp4");
        video.getParentFile().mkdirs();
        // Builds a 1 s MP4 with a sine audio track and a 32×32 colour video track for the
        // extraction.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", "-f", "lavfi", "-i",
                "color=s=32x32:d=1", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", video.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        tab(0);
        // Extraction adds a .aac row with origin 5, reports success, leaves the pager on page 1
        // and opens the new row's detail screen.
        main.toAudio(video.getPath());
        until(() -> rows().size() == 2);
        FileBean out = rows().get(1);
        assertEquals(5, out.getOrigin());
        assertTrue(out.getFile_name().startsWith("提取视频") && out.getFile_name().endsWith(".aac"));
        assertEquals("提取成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewPager) h.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(out.getFile_id(), (Long) started(h, AudioToTextActivity.class).getLongExtra("file_id", 0));
    }

    @Test
    public void eachToolTileOpensItsScreen() throws Exception {
        HomeActivity h = home();
        tab(2);
        RecyclerView grid = fragment(ToolsFragment.class).requireView().findViewById(R.id.recycler);
        // Each entry holds a tile title, the expected activity or null for the third-party picker,
        // and the expected request code.
        Object[][] tiles = {{"实时录音转写", ToTextActivity.class, TO_TEXT}, {"视频文件转写", null, 188}, {"图片提取文字", CropActivity.class, -1},
            {"文字转语音", TextToVoiceActivity.class, TEXT_AUDIO}, {"视频转文字", null, 188}, {"语音翻译", VoiceTranslationActivity.class, -1},
            {"同声传译", ToTextActivity2.class, TO_TEXT}, {"视频转音频", null, 188}, {"音频格式转换", AudioSelectActivity.class, TO_GS},
            {"音频裁剪", AudioSelectActivity.class, TO_CJ}, {"音频合并", MergeSelectActivity.class, TO_HB_SELECT},
            {"音频分割", AudioSelectActivity.class, TO_FG}, {"录音笔", RecordActivity.class, TO_RECODE},
            {"文字翻译", TextTranslationActivity.class, -1}, {"音频导入", ImportAudioActivity.class, TO_IMPORT}};
        for (Object[] t : tiles) {
            int pos = 0;
            while (!ListData.INSTANCE.getToolsFunction().get(pos).getSecond().equals(t[0])) pos++;
            // Scrolls first because the layout manager returns views only for positions that are
            // laid out.
            grid.scrollToPosition(pos);
            idle();
            View tile = grid.getLayoutManager().findViewByPosition(pos);
            if (t[1] == null) Thread.sleep(850); // the picker ignores a second open within 800 ms
            click(tile);
            IntentForResult s = shadowOf(h).getNextStartedActivityForResult();
            String cls = s.intent.getComponent().getClassName();
            // Picker tiles are checked only by package prefix; the others by exact class.
            assertTrue(t[0] + " " + cls, t[1] == null ? cls.startsWith("com.luck.picture.lib.") : cls.equals(((Class<?>) t[1]).getName()));
            assertEquals(t[0].toString(), t[2], s.requestCode);
        }
    }

    @Test
    public void userTabShowsVipLoggedInAndLoggedOutStates() throws Exception {
        String user = "{\"msg\":\"OK\",\"data\":{\"id\":7,\"vip\":12,\"vipexpiretime\":\"2099-12-31 10:00:00\"}}";
        SPUtil.getInstance().putBoolean("islogin", true).putString("userbean", user);
        HomeActivity h = home();
        // A logged-in VIP gets no sale popup.
        assertEquals(null, ShadowDialog.getLatestDialog());
        tab(3);
        // The tests call onWindowFocusChanged after each preference change so that the tab shows
        // the new user state.
        h.onWindowFocusChanged(true);
        View u = fragment(UserFragment.class).requireView();
        assertEquals("用户7", text(u, R.id.tv_user_name));
        assertEquals("VIP到期时间：2099-12-31", text(u, R.id.vip_info));
        assertEquals("已开通", text(u, R.id.vip_btn));
        click(u.findViewById(R.id.vipRootView));
        // A VIP whose membership has not expired can tap the VIP panel without anything being
        // started.
        assertEquals(null, shadowOf(h).getNextStartedActivity());

        // Moving the expiry year back to 2000 turns the user into an expired member.
        SPUtil.getInstance().putString("userbean", user.replace("2099", "2000"));
        h.onWindowFocusChanged(true);
        assertEquals("开通VIP后享受更多服务", text(u, R.id.tv_me_tip));
        assertEquals("去开通", text(u, R.id.vip_btn));

        SPUtil.getInstance().putBoolean("islogin", false);
        h.onWindowFocusChanged(true);
        assertEquals("立即登录", text(u, R.id.tv_user_name));
        assertEquals("登录后享受更多服务", text(u, R.id.tv_me_tip));
        // Logged out, the logout button only shows a toast, while the user info and VIP panel open
        // login and VIP.
        click(u.findViewById(R.id.logout));
        assertEquals("未检测到登录的账号", ShadowToast.getTextOfLatestToast());
        click(u.findViewById(R.id.userInfo));
        started(h, LoginActivity.class);
        click(u.findViewById(R.id.vipRootView));
        started(h, VipActivity.class);
    }
}
