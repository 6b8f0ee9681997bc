/*
 * Checks, under Robolectric, that Android10Util.copyFile copies a shared file's bytes into a
 * destination folder and records a FileBean row for each copy, and that
 * FileTextUtils.uriToFileApiQ turns a file URI back into its local path. Rows are awaited by
 * polling the DAO rather than read once right after the call. The second copy in the first test
 * depends on the first copy's file and row already existing, so that the name clash is seen.
 */
package com.galvania.tecordtotext.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.galvania.tecordtotext.db.DaoUtilsStore;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.utils.Android10Util;
import com.galvania.tecordtotext.utils.FileTextUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Android10UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls queryAll every 20 ms until at least n rows exist or 10 s pass, then returns the last
     * list it read. On timeout the list is shorter, and the caller's size assertion fails.
     */
    private static List<FileBean> waitForRows(int n) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        List<FileBean> rows = DaoUtilsStore.getInstance().getFileDaoUtils().queryAll();
        while (rows.size() < n && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            rows = DaoUtilsStore.getInstance().getFileDaoUtils().queryAll();
        }
        return rows;
    }

    @Test
    public void sharedFileIsCopiedIntoTheLibraryWithItsRow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File shared = tmp.newFile("shared.wav");
        byte[] pcm = PcmToWavTest.sine(200);
        Files.write(shared.toPath(), pcm);
        File dest = tmp.newFolder("lib");

        // An empty name with true as the last argument gives a file named after the source and a
        // row with origin 4, as the assertions below expect.
        Android10Util.INSTANCE.copyFile(activity, Uri.fromFile(shared), "", dest.getPath(), true);
        List<FileBean> rows = waitForRows(1);
        assertEquals(1, rows.size());
        assertEquals("shared.wav", rows.get(0).getFile_name());
        assertEquals(4, rows.get(0).getOrigin());
        assertArrayEquals(pcm, Files.readAllBytes(new File(dest, "shared.wav").toPath()));

        // a second copy of the same name gets a free name
        Android10Util.INSTANCE.copyFile(activity, Uri.fromFile(shared), "shared.wav", dest.getPath(), false);
        rows = waitForRows(2);
        assertEquals(2, rows.size());
        // Reading index 1 as the newer row assumes queryAll returns rows in insertion order.
        assertEquals("shared(1).wav", rows.get(1).getFile_name());
        assertTrue(new File(dest, "shared(1).wav").exists());
    }

    @Test
    public void pickedDocumentGetsALocalPath() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File doc = tmp.newFile("notes.txt");
        Files.write(doc.toPath(), "文字".getBytes("UTF-8"));
        // For a file URI the expected result is exactly the original path string.
        assertEquals(doc.getPath(), FileTextUtils.INSTANCE.uriToFileApiQ(activity, Uri.fromFile(doc)));
    }
}
