package com.galvania.tecordtotext.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.VoiceConstants;
import com.galvania.tecordtotext.db.DaoUtilsStore;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.ui.activity.FirstGuideActivity;
import com.galvania.tecordtotext.ui.activity.HomeActivity;
import com.galvania.tecordtotext.ui.fragment.FilesFragment;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Start, guide and home (J2–J6, J38, J39), through the launcher as the phone starts the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class HomeJobsTest {
    static final File LIB = new File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH);
    static ActivityController<HomeActivity> hc;

    @Before
    public void setUp() {
        TestDevice.setUp();
        File[] old = LIB.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        FilesFragment.Companion.getMoveList().clear();
        FilesFragment.Companion.getDeleteList().clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void until(BooleanSupplier done) throws InterruptedException {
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
        assertTrue(v.performClick());
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The activity the app asked for last, by class. */
    static Intent started(Activity from, Class<?> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** What the phone does on a tap of the app's icon: starts the launcher activity; returns it. */
    static Activity launch() throws Exception {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        idle();
        return splash;
    }

    /** A later start: the launcher hands over to home, which has copied its sample row. */
    static HomeActivity home() throws Exception {
        SPUtil.getInstance().putBoolean("notFirst", true);
        Intent i = started(launch(), HomeActivity.class);
        hc = Robolectric.buildActivity(HomeActivity.class, i).setup();
        until(() -> rows().size() > 0);
        return hc.get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Class<T> c) {
        for (Fragment f : hc.get().getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return (T) f;
        throw new AssertionError(c.getSimpleName());
    }

    static void tab(int i) {
        click(((TabLayout) hc.get().findViewById(R.id.tabLayout)).getTabAt(i).view);
    }

    /** The row of a list showing this name (files and folders alike). */
    static View row(RecyclerView list, String name) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (name.equals(text(r, R.id.fileName))) return r;
        }
        throw new AssertionError("no row " + name);
    }

    static int count(RecyclerView list) {
        idle();
        return list.getAdapter().getItemCount();
    }

    @Test
    public void launcherRoutesFirstStartToGuideAndLaterStartsHome() throws Exception {
        Activity splash = launch();
        Intent guide = started(splash, FirstGuideActivity.class);
        assertTrue(splash.isFinishing());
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
        for (String title : new String[] {"导入外部音频", "语音翻译", "文字转语音"}) {
            click(g.findViewById(R.id.btn));
            assertEquals(title, text(g.getWindow().getDecorView(), R.id.text1));
        }
        g.onBackPressed();
        assertFalse(g.isFinishing());
        click(g.findViewById(R.id.btn));
        started(g, HomeActivity.class);
        assertTrue(g.isFinishing());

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
        String shown = text(v, R.id.hours) + ":" + text(v, R.id.minute) + ":" + text(v, R.id.second);
        System.out.println("SALE " + shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String later = text(v, R.id.hours) + ":" + text(v, R.id.minute) + ":" + text(v, R.id.second);
        System.out.println("SALE " + later);
        assertTrue(shown.startsWith("01:59:"));
        assertNotEquals(shown, later);
        click(v.findViewById(R.id.to_open_vip));
        started(h, com.galvania.tecordtotext.ui.activity.VipActivity.class);
        assertFalse(sale.isShowing());

        hc.pause().stop().destroy();
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        assertEquals(1, rows().size());
        assertEquals(sale, ShadowDialog.getLatestDialog());
    }
}
