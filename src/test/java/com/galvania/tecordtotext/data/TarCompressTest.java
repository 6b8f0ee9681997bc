/*
 * Round-trips a plain file and a folder holding a 100 000-byte binary and an empty file through
 * TarCompressImpl. Compress and extract must each report success through their callback, and the
 * non-ASCII name, the binary content and the empty file must come back unchanged. Extracting a
 * missing archive must report exactly one failed result.
 */
package com.galvania.tecordtotext.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.abc.module_data_recovery.utils.tar.TarCompressImpl;
import com.galvania.tecordtotext.bean.ResultBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TarCompressTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tarRoundTripsFilesAndFolders() throws Exception {
        File src = tmp.newFolder("src");
        File one = new File(src, "录音1.txt");
        Files.write(one.toPath(), "第一段".getBytes(StandardCharsets.UTF_8));
        File dir = new File(src, "folder");
        dir.mkdirs();
        byte[] big = new byte[100_000];
        // Each byte is i × 31 truncated, so the content varies and a misplaced block would show in
        // the byte comparison.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        Files.write(new File(dir, "data.bin").toPath(), big);
        Files.write(new File(dir, "empty.txt").toPath(), new byte[0]);

        TarCompressImpl tar = new TarCompressImpl();
        // Encryption is unsupported, and null goes in the third argument of both compress and
        // extract.
        assertFalse(tar.isSupportEncrypt());
        List<ResultBean> results = new ArrayList<>();
        File archive = new File(tmp.getRoot(), "out/all.tar");
        // Results are appended in call order, so index 0 is the compress result and index 1 the
        // extract result.
        tar.compress(Arrays.asList(one, dir), archive.getPath(), null, r -> { results.add(r); return null; });
        assertTrue(results.get(0).isSuccess());
        // The archive is larger than the 100 000-byte file alone, so the binary was stored.
        assertTrue(archive.length() > 100_000);

        File out = tmp.newFolder("out2");
        tar.extract(archive.getPath(), out.getPath(), null, r -> { results.add(r); return null; });
        assertTrue(results.get(1).isSuccess());
        // Entries are extracted relative to out: the top-level file keeps its name, and the folder
        // keeps its name and contents.
        assertEquals("第一段", new String(Files.readAllBytes(new File(out, "录音1.txt").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(big, Files.readAllBytes(new File(out, "folder/data.bin").toPath()));
        assertEquals(0, new File(out, "folder/empty.txt").length());
    }

    @Test
    public void missingArchiveReportsFailure() throws Exception {
        List<ResultBean> results = new ArrayList<>();
        new TarCompressImpl().extract(new File(tmp.getRoot(), "none.tar").getPath(), tmp.newFolder("x").getPath(), null,
                r -> { results.add(r); return null; });
        // A missing archive gives one result, not a success followed by a failure.
        assertEquals(1, results.size());
        assertFalse(results.get(0).isSuccess());
    }
}
