/*
 * Checks that FileTextUtils.getFileText reads .txt files stored as UTF-8 or as GBK, and that a
 * broken .docx, a missing file or an empty .xls each give an empty string instead of throwing.
 */
package com.galvania.tecordtotext.data;

import static org.junit.Assert.assertEquals;

import com.galvania.tecordtotext.utils.FileTextUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileTextUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passes a plain path, not a URI, with the Application context.
     */
    private String text(File f) {
        return FileTextUtils.INSTANCE.getFileText(RuntimeEnvironment.getApplication(), f.getPath());
    }

    @Test
    public void readsTxtInUtf8AndGbk() throws Exception {
        File utf8 = tmp.newFile("a.txt");
        Files.write(utf8.toPath(), "会议纪要\n第二行".getBytes(StandardCharsets.UTF_8));
        assertEquals("会议纪要\n第二行", text(utf8));
        File gbk = tmp.newFile("b.txt");
        // The same characters have different bytes in GBK, so this passes only if the encoding is
        // detected rather than assumed to be UTF-8.
        Files.write(gbk.toPath(), "录音转文字".getBytes(Charset.forName("GBK")));
        assertEquals("录音转文字", text(gbk));
    }

    @Test
    public void unknownOrBrokenFilesGiveEmptyText() throws Exception {
        File broken = tmp.newFile("e.docx");
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // A .docx that is not a zip archive gives "", as do a missing .pdf and an empty .xls
        // below.
        assertEquals("", text(broken));
        assertEquals("", text(new File(tmp.getRoot(), "missing.pdf")));
        assertEquals("", text(tmp.newFile("f.xls")));
    }
}
