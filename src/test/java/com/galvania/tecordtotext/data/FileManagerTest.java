/*
 * Scans a folder on Robolectric's mounted external storage with FileManager for video files and
 * checks what the callback receives, then checks FileUriUtils' conversions between storage paths
 * and tree URIs. scanFile is expected to have called complete() by the time it returns, since
 * nothing waits in between. The upper-case .MP4 file must be found and the .txt file must not.
 */
package com.galvania.tecordtotext.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.db.FileManager;
import com.galvania.tecordtotext.db.FileUriUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void scanFindsFilesOfTheTypeInStorage() throws Exception {
        File storage = TestDevice.STORAGE;
        File dir = new File(storage, "FileManagerTest/Movies");
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File video = new File(dir, "clip.MP4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "notes.txt").toPath(), new byte[]{1});

        // The synchronized list and the one-slot array let the callback record results;
        // complete[0] is read right after scanFile with no wait.
        List<FileBean> found = Collections.synchronizedList(new ArrayList<>());
        boolean[] complete = {false};
        FileManager.ScanCallBack callback = new FileManager.ScanCallBack() {
            @Override
            public void addItemFile(FileBean fileBean) {
                found.add(fileBean);
            }

            @Override
            public void complete() {
                complete[0] = true;
            }
        };
        // getScanFileCountUtil returns the configured manager, and scanFile then walks the given
        // paths.
        FileManager manager = new FileManager().getScanFileCountUtil(FileManager.FileType.Video,
                Collections.singletonList(dir.getPath()), callback);
        manager.scanFile();

        assertTrue(complete[0]);
        assertEquals(1, found.size());
        assertEquals("clip.MP4", found.get(0).getFile_name());
        assertEquals(video.getPath(), found.get(0).getFile_path());
        // The file size is the byte length, 3 here.
        assertEquals(3L, found.get(0).getFile_size());

        // A storage path turned into a tree URI by changeToUri2 and back by treeToPath gives
        // FileUriUtils.root plus the relative part.
        assertEquals(FileUriUtils.root + "Android/data/x", FileUriUtils.treeToPath(FileUriUtils.changeToUri2("/storage/emulated/0/Android/data/x")));
        // For this path and a tree URI of its parent built by changeToUri3, getDocumentFilePath
        // returns null here.
        assertNull(FileUriUtils.getDocumentFilePath(RuntimeEnvironment.getApplication(), "/storage/emulated/0/Android/data/x",
                FileUriUtils.changeToUri3("/storage/emulated/0/Android/data")));
        // TestDevice.STORAGE is not a temporary folder, so the created files are removed to keep
        // later scans from seeing them.
        for (File f : dir.listFiles()) f.delete();
    }
}
