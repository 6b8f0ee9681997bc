/*
 * Exercises CommonDaoUtils<FileBean> from DaoUtilsStore against the app database. Insert assigns
 * an id, each field survives a round trip, updates and deletes take effect, and
 * queryByQueryBuilder combines its conditions over folder_id and is_folder. dao.clean() runs
 * before each re-read, so reads are checked after that call and not straight after a write.
 */
package com.galvania.tecordtotext.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvania.tecordtotext.db.CommonDaoUtils;
import com.galvania.tecordtotext.db.DaoUtilsStore;
import com.galvania.tecordtotext.db.FileBean;
import com.galvania.tecordtotext.db.gen.FileBeanDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoUtilsStoreTest {

    /**
     * Builds an unsaved bean with a fixed size of 1234, a duration of 3000, a save time of 1000
     * and origin 1; only the name, folder id and folder flag vary. No file id is set, so insert
     * supplies one.
     */
    private static FileBean file(String name, long folderId, boolean isFolder) {
        FileBean bean = new FileBean();
        bean.setFile_name(name);
        bean.setFile_path("/storage/emulated/0/录音转文字/音频/" + name);
        bean.setFile_size(1234L);
        bean.setDuration(3000);
        bean.setSave_time(1000L);
        bean.setFolder_id(folderId);
        bean.setIs_folder(isFolder);
        bean.setOrigin(1);
        return bean;
    }

    @Test
    public void fileIsInsertedReadBackUpdatedAndDeleted() {
        CommonDaoUtils<FileBean> dao = DaoUtilsStore.getInstance().getFileDaoUtils();
        FileBean bean = file("a.wav", 0, false);
        // JSON with non-ASCII text checks that data_text round-trips unchanged.
        bean.setData_text("{\"text\":\"你好\"}");
        // insert returns true and writes the generated key back into the same bean, which the
        // later queries use.
        assertTrue(dao.insert(bean));
        assertNotNull(bean.getFile_id());

        dao.clean();
        FileBean read = dao.queryById(bean.getFile_id());
        assertEquals("a.wav", read.getFile_name());
        assertEquals(1234L, read.getFile_size());
        assertEquals(3000, read.getDuration());
        assertEquals(1, read.getOrigin());
        assertEquals("{\"text\":\"你好\"}", read.getData_text());

        read.setFile_name("b.wav");
        read.setType(2);
        read.setSelect(true);
        assertTrue(dao.update(read));
        dao.clean();
        FileBean updated = dao.queryById(bean.getFile_id());
        assertEquals("b.wav", updated.getFile_name());
        assertEquals(2, updated.getType());
        assertTrue(updated.isSelect());
        // A single equality condition finds the renamed row exactly once.
        assertEquals(1, dao.queryByQueryBuilder(FileBeanDao.Properties.File_name.eq("b.wav")).size());

        assertTrue(dao.delete(updated));
        dao.clean();
        // After a delete, queryById returns null for the old id instead of throwing.
        assertNull(dao.queryById(bean.getFile_id()));
        assertTrue(dao.queryAll().isEmpty());
    }

    @Test
    public void queriesByFolder() {
        CommonDaoUtils<FileBean> dao = DaoUtilsStore.getInstance().getFileDaoUtils();
        FileBean folder = file("会议", 0, true);
        dao.insert(folder);
        dao.insert(file("root.wav", 0, false));
        // The children point at the folder through folder_id, which is known only after the
        // folder's own insert.
        dao.insert(file("in1.wav", folder.getFile_id(), false));
        dao.insert(file("in2.wav", folder.getFile_id(), false));

        // Conditions are combined: of the two folder-0 rows, only root.wav has is_folder false.
        List<FileBean> rootFiles = dao.queryByQueryBuilder(FileBeanDao.Properties.Folder_id.eq(0), FileBeanDao.Properties.Is_folder.eq(false));
        assertEquals(1, rootFiles.size());
        assertEquals("root.wav", rootFiles.get(0).getFile_name());

        List<FileBean> rootFolders = dao.queryByQueryBuilder(FileBeanDao.Properties.Folder_id.eq(0), FileBeanDao.Properties.Is_folder.eq(true));
        assertEquals(1, rootFolders.size());
        assertEquals("会议", rootFolders.get(0).getFile_name());

        List<FileBean> inFolder = dao.queryByQueryBuilder(FileBeanDao.Properties.Folder_id.eq(folder.getFile_id()));
        assertEquals(2, inFolder.size());
        // the lists are mutable, callers sort them in place
        inFolder.sort((x, y) -> y.getFile_name().compareTo(x.getFile_name()));
        assertEquals("in2.wav", inFolder.get(0).getFile_name());

        // One folder plus three files: queryAll applies no folder or type filter.
        assertEquals(4, dao.queryAll().size());
    }
}
