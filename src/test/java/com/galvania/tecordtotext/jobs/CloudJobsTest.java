/*
 * Drives the cloud features end to end through HttpUtils. Each test signs in or marks a VIP user
 * and creates library files. It then works the Files tab of the home screen and CloudActivity by
 * clicks, checking toasts, list rows, local database rows and the server's own file list. The
 * static helpers share one pattern: fire an async request or click, then poll with until until a
 * reply or view appears. Local rows are read back through named and cloud rows through cloud, so a
 * test can compare both sides.
 */
package com.galvania.tecordtotext.jobs;

import static com.galvania.tecordtotext.jobs.FileDetailJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.base.bean.UserBean;
import com.elmemex.base.util.*;
import com.galvania.tecordtotext.*;
import com.galvania.tecordtotext.db.*;
import com.galvania.tecordtotext.db.gen.FileBeanDao;
import com.galvania.tecordtotext.https.HttpHelper;
import com.galvania.tecordtotext.standin.ServerStandIn;
import com.galvania.tecordtotext.ui.activity.*;
import com.galvania.tecordtotext.ui.fragment.FilesFragment;
import com.galvania.tecordtotext.utils.*;
import java.io.File;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J30 upload a library file to the cloud; J31 the cloud list: download back, select, delete. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    HomeActivity home;
    FilesFragment files;

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    @After
    public void tearDown() {
        // Reuses FileDetailJobsTest's cleanup through a fresh instance, since its tearDown is an
        // instance method.
        new FileDetailJobsTest().tearDown();
    }

    /** Signs in as a new WeChat user through the app's own session refresh; returns the user id. */
    static int login() throws Exception {
        // Marks the session as a WeChat login with an openid made unique by System.nanoTime, so
        // each call presents a new openid and so a new user.
        SPUtil.getInstance().putBoolean("islogin", true);
        SPUtil.getInstance().putString(VoiceConstants.OPENID, "cloud" + System.nanoTime());
        SPUtil.getInstance().putString(VoiceConstants.LOGIN_TYPE, "wx");
        LoginUtils.INSTANCE.otherLogin();
        // otherLogin completes asynchronously. A non-empty stored userbean string is taken as
        // sign-in being done, and the id is then parsed from that JSON.
        until("signed in", () -> !SPUtil.getInstance().getString("userbean", "").isEmpty());
        return GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean.class).getData().getId();
    }

    void home() {
        home = startHome();
        // Keeps the last FilesFragment found among the home fragments; if none is attached, files
        // stays null and later helpers fail on it.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (f instanceof FilesFragment) files = (FilesFragment) f;
    }

    /** Taps ⋯ on the library row with this name. */
    void more(String name) throws InterruptedException {
        RecyclerView r = files.requireView().findViewById(R.id.recyclerView);
        AtomicReference<View> row = new AtomicReference<>();
        // Only the currently attached rows are searched, so the row must be on screen; if several
        // rows share the name, the last one wins.
        until("library listed", () -> {
            for (int i = 0; i < r.getChildCount(); i++) if (name(r, i).equals(name)) row.set(r.getChildAt(i));
            return row.get() != null;
        });
        row.get().findViewById(R.id.edit).performClick();
    }

    /** Calls the backend through HttpUtils and waits for its reply. */
    static String call(String service, TreeMap<String, String> params, int userId) {
        AtomicReference<String> reply = new AtomicReference<>();
        // Both outcomes fill reply, so the wait below also ends on failure and returns the text
        // failed instead of waiting forever.
        HttpUtils.RequestCallback cb = new HttpUtils.RequestCallback() {
            public void onFailure(String msg, Exception e) {
                reply.set("failed");
            }

            public void onSuccess(String data) {
                reply.set(data);
            }
        };
        // A null params map selects the file-list query for userId; otherwise service names the
        // backend method and userId is not used.
        if (params == null) HttpUtils.queryFile(userId, cb);
        else HttpUtils.getData(params, service, cb);
        try {
            until(service, () -> reply.get() != null);
        } catch (InterruptedException e) {
            // Rethrown unchecked so call and cloud declare no checked exception and can run inside
            // until conditions, as the upload test does.
            throw new IllegalStateException(e);
        }
        return reply.get();
    }

    static String cloud(int userId) {
        return call("passport.queryFile", null, userId);
    }

    /** A cloud record made as toYun makes one: the object stored, then passport.uploadFile. */
    static void upload(int userId, File f) {
        TreeMap<String, String> m = new TreeMap<>();
        m.put("user_id", String.valueOf(userId));
        m.put("file_name", f.getName());
        // The stored object gets a key built from System.nanoTime plus .wav, so two uploads of the
        // same local file land under different keys; the returned address becomes file_address.
        m.put("file_address", HttpHelper.putObjectToBOS(System.nanoTime() + ".wav", f));
        m.put("file_size", String.valueOf(f.length()));
        // The reply must contain the quoted OK marker, otherwise the record was not accepted and
        // the test stops here.
        assertTrue(call("passport.uploadFile", m, userId).contains("\"OK\""));
    }

    static List<FileBean> named(String name) {
        // Returns every library row whose file_name equals name exactly; an empty list means the
        // app wrote none.
        DaoUtilsStore.getInstance().getFileDaoUtils().clean();
        return DaoUtilsStore.getInstance().getFileDaoUtils().queryByQueryBuilder(FileBeanDao.Properties.File_name.eq(name));
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    static String name(RecyclerView r, int i) {
        // i indexes attached child views, not adapter positions, so it follows display order only
        // while the rows fit on screen.
        return ((TextView) r.getChildAt(i).findViewById(R.id.fileName)).getText().toString();
    }

    @Test
    public void j30_uploadToTheCloudForVip_nonVipIsSentToTheVipPage() throws Exception {
        // As a non-VIP user, both the row's upload action and the cloud button must open the VIP
        // page instead of uploading.
        int id = login();
        file("上传.wav", null);
        home();
        more("上传.wav");
        tap(dialog(), R.id.toYun);
        startsVip(home);
        files.requireView().findViewById(R.id.fileYun).performClick();
        startsVip(home);

        // After VIP is granted, the same upload must show up in the server list, and the local
        // row's url must be the http address the server recorded.
        vip(id);
        more("上传.wav");
        tap(dialog(), R.id.toYun);
        until("uploaded", () -> cloud(id).contains("上传.wav"));
        String url = named("上传.wav").get(0).getUrl();
        assertTrue(url.startsWith("http://") && cloud(id).contains(url));
    }

    @Test
    public void j31_cloudListDownloadsBackSelectsAndDeletes() throws Exception {
        int id = login();
        vip(id);
        home();
        // Two records are uploaded, then 云甲 is removed locally, both its row and its file, while
        // 云乙 stays, so the cloud list holds one file to download and one that already exists.
        FileBean a = file("云甲.wav", null);
        upload(id, new File(a.getFile_path()));
        upload(id, new File(file("云乙.wav", null).getFile_path()));
        DaoUtilsStore.getInstance().getFileDaoUtils().delete(a);
        new File(a.getFile_path()).delete();

        files.requireView().findViewById(R.id.fileYun).performClick();
        // The cloud button starts CloudActivity for a result with TO_CLOUD; the test starts that
        // captured intent itself to drive the screen.
        IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FilesFragment.TO_CLOUD, r.requestCode);
        CloudActivity c = start(CloudActivity.class, r.intent);
        until("listed", () -> list(c).getChildCount() == 2);
        assertEquals("云甲.wav", name(list(c), 0));
        // The tip must begin with a four-digit year and a dash and end in a KB size.
        assertTrue(((TextView) list(c).getChildAt(0).findViewById(R.id.tip)).getText().toString().matches("\\d{4}-.*KB"));

        // Tapping 云甲 downloads it back to its old path, adds exactly one library row and sets
        // RESULT_OK; tapping 云乙 only reports that it already exists.
        list(c).getChildAt(0).performClick();
        until("downloaded", () -> toast("下载成功"));
        assertTrue(new File(a.getFile_path()).isFile());
        assertEquals(1, named("云甲.wav").size());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        list(c).getChildAt(1).performClick();
        assertTrue(toast("该文件已存在"));

        // Edit mode turns the button into the finish label. Delete with nothing selected is
        // refused with a prompt, then 云乙 is chosen and removed from both the list and the server.
        tap(c, R.id.edit);
        assertEquals("完成", text(c, R.id.edit));
        tap(c, R.id.delete);
        assertTrue(toast("请选择要删除的文件"));
        list(c).getChildAt(1).performClick();
        tap(c, R.id.delete);
        until("deleted", () -> toast("删除成功") && list(c).getChildCount() == 1);
        assertEquals("云甲.wav", name(list(c), 0));
        assertFalse(cloud(id).contains("云乙.wav"));
        // Deleting the last remaining row must leave the empty-data view shown.
        tap(c, R.id.edit);
        list(c).getChildAt(0).performClick();
        tap(c, R.id.delete);
        until("emptied", () -> shown(c, R.id.noData));
    }

    @Test
    public void j31_aNameWithSpaceAmpersandHashIsStoredWhole_aMissingObjectFailsToDownload() throws Exception {
        int id = login();
        vip(id);
        // The name mixes a space, an ampersand and a hash, and the url names an object never put
        // to storage. So the name must come back whole from the list while the download fails.
        FileBean b = new FileBean();
        b.setFile_name("会议 A&B #1.wav");
        b.setUrl("http://tecordtotext.bj.bcebos.com/none.wav");
        AtomicReference<String> reply = new AtomicReference<>();
        HttpUtils.upFileInfo(id, b, new HttpUtils.RequestCallback() {
            public void onFailure(String msg, Exception e) {
                reply.set("failed");
            }

            public void onSuccess(String data) {
                reply.set(data);
            }
        });
        until("stored", () -> reply.get() != null);
        assertTrue(reply.get(), reply.get().contains("\"OK\""));
        CloudActivity c = start(CloudActivity.class, null);
        until("listed", () -> list(c).getChildCount() == 1);
        assertEquals("会议 A&B #1.wav", name(list(c), 0));
        list(c).getChildAt(0).performClick();
        until("refused", () -> toast("下载失败"));
        // A failed download must leave no library row behind.
        assertTrue(named("会议 A&B #1.wav").isEmpty());
    }

    @Test
    public void j17_aNewFileOfAnEarlierNameSharesALinkOfItsOwn() throws Exception {
        // Runs as VIP user 7 without signing in. Each pass adds a new file with the same name,
        // lists it via getDbData, shares a link and deletes the row, so the second share works on
        // a new row.
        vip(7);
        home();
        List<String> links = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            FileBean b = file("同名.wav", null);
            files.getDbData();
            more("同名.wav");
            tap(dialog(), R.id.export);
            tap(dialog(), R.id.shareLink);
            until("shared", () -> row(b).getUrl() != null);
            links.add(row(b).getUrl());
            DaoUtilsStore.getInstance().getFileDaoUtils().delete(b);
        }
        // Two files that merely share a name must get distinct links.
        assertNotEquals(links.get(0), links.get(1));
    }

    @Test
    public void j31_unknownUserAndNoConnectionShowTheirMessages() throws Exception {
        // User 999999 is taken to be absent on the server, so the list request is refused with the
        // unknown-user toast and the empty view stays.
        vip(999999);
        CloudActivity c = start(CloudActivity.class, null);
        until("refused", () -> toast("用户不存在"));
        assertTrue(shown(c, R.id.noData));
        // Port 1 as the HTTP proxy port makes the following requests fail to connect, which drives
        // the connection-error toast with the list hidden.
        System.setProperty("http.proxyPort", "1");
        try {
            CloudActivity offline = start(CloudActivity.class, null);
            until("offline", () -> toast("连接服务器出错"));
            assertTrue(shown(offline, R.id.noData));
            assertFalse(shown(offline, R.id.recyclerView));
        } finally {
            // Placed in finally so it runs even when the offline checks fail.
            ServerStandIn.start();
        }
    }
}
