/*
 * Robolectric tests for the library on home's files tab: listing, sorting, searching, playback,
 * folders, moving, batch actions, renaming, deleting and the VIP gate for turning a file into
 * text. start reuses the home tests' setup, opens home and closes the dialog it shows. add puts
 * copies of the sample file into the library together with their database rows. h, files and list
 * are shared by the helpers, and filesTab must run before names, more or newFolder, and again
 * after home is recreated. Dialog helpers always act on the latest dialog. Screens the app starts
 * are built from their intents by open, and back returns their results to home.
 */
package com.galvania.tecordtotext.jobs;

import static com.galvania.tecordtotext.jobs.HomeJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.view.*;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.*;
import com.galvania.tecordtotext.db.*;
import com.galvania.tecordtotext.ui.activity.*;
import com.galvania.tecordtotext.ui.fragment.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


/** The file library on home's 文件库 tab (J24–J29, J32) and the rules of its dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class LibraryJobsTest {
    /**
     * h is set in start, while files and list stay null until filesTab runs.
     */
    HomeActivity h;
    View files;
    RecyclerView list;

    @Before
    public void start() throws Exception {
        // Runs the home tests' own per-test setup on a throwaway instance, so this class starts
        // from the same state.
        new HomeJobsTest().setUp();
        h = home();
        // Home opens with a dialog on top, and closing it keeps it from being taken for the
        // dialogs opened later.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** A library file beside the sample, as a tool would have saved it. */
    static FileBean add(String name, long saveTime, long folder) throws Exception {
        // The sample file must still exist in the library. Files.copy throws if a file with this
        // name is already there, so names must be unique within a test.
        File f = new File(LIB, name);
        Files.copy(new File(LIB, "示例音频.wav").toPath(), f.toPath());
        FileBean b = new FileBean();
        b.setFile_name(name);
        b.setFile_path(f.getPath());
        b.setFile_size(f.length());
        b.setSave_time(saveTime);
        // Folder 0 puts the file at the top level, and a folder's own file id places the file
        // inside that folder.
        b.setFolder_id(folder);
        // Origin 1 is the value these test rows are saved with.
        b.setOrigin(1);
        // The database row is written directly, so the list shows the file only once it is loaded
        // again, such as when filesTab opens the tab.
        DaoUtilsStore.getInstance().getFileDaoUtils().insert(b);
        return b;
    }

    void filesTab() {
        // Views are looked up again on each call because recreating home replaces them.
        tab(1);
        files = fragment(FilesFragment.class).requireView();
        list = files.findViewById(R.id.recyclerView);
    }

    List<String> names() {
        idle();
        List<String> out = new ArrayList<>();
        // Returns the laid-out rows in screen order, so it can serve as an order check.
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), R.id.fileName));
        return out;
    }

    static Dialog dialog() {
        // Returns the most recent dialog even after it closes, so call this only once the expected
        // dialog is open.
        return ShadowDialog.getLatestDialog();
    }

    static void type(int id, String s) {
        ((EditText) dialog().findViewById(id)).setText(s);
    }

    void newFolder(String name) {
        click(files.findViewById(R.id.addFolder));
        type(R.id.etFolderName, name);
        click(dialog().findViewById(R.id.yes));
    }

    void more(String name, int action) {
        // Opens the row's menu dialog, then taps the chosen action inside it.
        click(row(list, name).findViewById(R.id.edit));
        click(dialog().findViewById(action));
    }

    static void enter(EditText e) {
        // Focus comes first, then a full key press (down and up), with an idle so the handlers
        // run.
        e.requestFocus();
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** Finishes the screen the app opened and hands its result back to home, as the phone does. */
    void back(IntentForResult s, Activity screen) {
        assertTrue(screen.isFinishing());
        // receiveResult finds the request code by matching the intent home started, whereas the
        // import tests pass the code explicitly.
        shadowOf(h).receiveResult(s.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    <T extends Activity> T open(IntentForResult s, Class<T> c, int requestCode) {
        // Checks the target class and request code before building, so a wrong screen fails here
        // with a clear message.
        assertEquals(c.getName(), s.intent.getComponent().getClassName());
        assertEquals(requestCode, s.requestCode);
        return Robolectric.buildActivity(c, s.intent).setup().get();
    }

    FileBean byName(String name) {
        // Returns the first row with this name, or null, which the tests use to assert a row is
        // gone.
        for (FileBean b : rows()) if (b.getFile_name().equals(name)) return b;
        return null;
    }

    @Test
    public void listSearchesSortsAndPlays() throws Exception {
        // Save times 1000 and 2000 give the two added rows a known order.
        add("b会议.wav", 1000, 0);
        add("a讲座.wav", 2000, 0);
        filesTab();
        // In the default order the larger save time comes first.
        assertEquals(Arrays.asList("示例音频.wav", "a讲座.wav", "b会议.wav"), names());
        click(files.findViewById(R.id.fileSort));
        click(dialog().findViewById(R.id.oldFile));
        // The "oldest first" choice is saved as sort type 1, and it reverses the list.
        assertEquals(1, SPUtil.getInstance().getInt(VoiceConstants.SORT_TYPE));
        assertEquals(Arrays.asList("b会议.wav", "a讲座.wav", "示例音频.wav"), names());
        click(files.findViewById(R.id.fileSort));
        click(dialog().findViewById(R.id.smallFile));
        // With "smallest first" the expected order is the a file, then the b file, then the
        // sample.
        assertEquals(Arrays.asList("a讲座.wav", "b会议.wav", "示例音频.wav"), names());

        EditText search = files.findViewById(R.id.editText);
        // Pressing Enter in an empty search field only shows a toast.
        enter(search);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        search.setText("会议");
        enter(search);
        assertEquals(Arrays.asList("b会议.wav"), names());
        // Closing the search brings back all three rows.
        click(files.findViewById(R.id.close));
        assertEquals(3, names().size());

        click(row(list, "a讲座.wav").findViewById(R.id.play));
        assertTrue(player(fragment(FilesFragment.class)).isPlaying());
        click(row(list, "a讲座.wav").findViewById(R.id.play));
        assertFalse(player(fragment(FilesFragment.class)).isPlaying());
    }

    @Test
    public void sortDialogOutlivesRecreationAndStillSorts() throws Exception {
        add("b会议.wav", 1000, 0);
        filesTab();
        click(files.findViewById(R.id.fileSort));
        // Saving the state and destroying and rebuilding the controller recreates home while the
        // sort dialog is open.
        Bundle state = new Bundle(); // the phone turns: the screen is saved, destroyed and made again
        hc.pause().stop().saveInstanceState(state).destroy();
        hc = Robolectric.buildActivity(HomeActivity.class).setup(state);
        idle();
        filesTab();
        // The recreated dialog is FilesFragment's first child fragment, and choosing from it still
        // changes the order.
        DialogFragment sort = (DialogFragment) fragment(FilesFragment.class).getChildFragmentManager().getFragments().get(0);
        click(sort.requireDialog().findViewById(R.id.oldFile));
        assertEquals(Arrays.asList("b会议.wav", "示例音频.wav"), names());
    }

    @Test
    public void foldersAreMadeRenamedOpenedAndDeleted() throws Exception {
        filesTab();
        click(files.findViewById(R.id.addFolder));
        // Confirming an empty name shows a toast and leaves the dialog open.
        click(dialog().findViewById(R.id.yes));
        assertEquals("文件夹名称不可为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        newFolder("会议");
        // A second folder with a taken name is stored as "会议(1)".
        newFolder("会议");
        assertEquals(Arrays.asList("会议", "会议(1)", "示例音频.wav"), names());

        click(row(list, "会议(1)").findViewById(R.id.rename));
        assertEquals("会议(1)", ((EditText) dialog().findViewById(R.id.etFolderName)).getText().toString());
        // Each case enters a name and expects a toast: an empty name, a name already taken, then a
        // free name.
        for (String[] c : new String[][] {{"", "名称不可为空"}, {"会议", "该文件已存在"}, {"讲座", "修改成功"}}) {
            type(R.id.etFolderName, c[0]);
            click(dialog().findViewById(R.id.yes));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        FileBean folder = byName("讲座");
        // The folder's file id becomes the new file's folder, so the file is listed inside the
        // folder only.
        add("讲座笔记.wav", 1000, folder.getFile_id());

        click(row(list, "讲座"));
        IntentForResult s = shadowOf(h).getNextStartedActivityForResult();
        // Opening a folder starts the folder screen under FilesFragment.TO_FOLDER.
        FolderActivity in = open(s, FolderActivity.class, FilesFragment.TO_FOLDER);
        assertEquals("讲座", text(in.getWindow().getDecorView(), R.id.folderName));
        RecyclerView inList = in.findViewById(R.id.recyclerView);
        row(inList, "讲座笔记.wav");
        // A folder screen opened on the empty folder answers "manage" with a "no files found"
        // toast.
        FolderActivity empty = Robolectric.buildActivity(FolderActivity.class, new Intent()
                .putExtra("folder_id", byName("会议").getFile_id()).putExtra("folder_name", "会议")).setup().get();
        click(empty.findViewById(R.id.manage));
        assertEquals("未发现文件", ShadowToast.getTextOfLatestToast());

        // Deleting a folder also removes the row and the file of everything inside it.
        click(row(list, "讲座").findViewById(R.id.delete));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(null, byName("讲座笔记.wav"));
        assertFalse(new File(LIB, "讲座笔记.wav").exists());
        assertEquals(Arrays.asList("会议", "示例音频.wav"), names());
    }

    @Test
    public void fileMovesIntoAFolder() throws Exception {
        filesTab();
        newFolder("会议");
        more("示例音频.wav", R.id.move);
        IntentForResult s = shadowOf(h).getNextStartedActivityForResult();
        // The move screen is started with request code 444.
        MoveActivity move = open(s, MoveActivity.class, 444);
        RecyclerView targets = move.findViewById(R.id.recyclerView);
        // A file is not a valid target, so the screen asks for a folder.
        click(row(targets, "示例音频.wav"));
        assertEquals("请选择文件夹", ShadowToast.getTextOfLatestToast());
        click(row(targets, "会议"));
        assertEquals("会议", text(move.getWindow().getDecorView(), R.id.title_text));
        click(move.findViewById(R.id.confirm));
        back(s, move);
        assertEquals("移动成功", ShadowToast.getTextOfLatestToast());
        assertEquals(byName("会议").getFile_id(), (Long) byName("示例音频.wav").getFolder_id());
        // The moved file leaves the top-level list, so only the folder remains.
        assertEquals(Arrays.asList("会议"), names());
    }

    @Test
    public void folderMoveCancelledMovesNothingAndFailedRenameSaysSo() throws Exception {
        filesTab();
        newFolder("会议");
        long id = byName("会议").getFile_id();
        add("a.wav", 1000, id);
        add("b.wav", 2000, id);
        click(row(list, "会议"));
        FolderActivity in = open(shadowOf(h).getNextStartedActivityForResult(), FolderActivity.class, FilesFragment.TO_FOLDER);
        RecyclerView inList = in.findViewById(R.id.recyclerView);
        for (String name : new String[] {"a.wav", "b.wav"}) {
            click(row(inList, name).findViewById(R.id.edit));
            click(dialog().findViewById(R.id.move));
            IntentForResult m = shadowOf(in).getNextStartedActivityForResult();
            MoveActivity move = Robolectric.buildActivity(MoveActivity.class, m.intent).setup().get();
            // The a file's move is cancelled, and the b file's move is confirmed with no folder
            // chosen.
            click(move.findViewById(name.equals("a.wav") ? R.id.cancel : R.id.confirm));
            shadowOf(in).receiveResult(m.intent, shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
        }
        // Confirming without a folder leaves the b file at folder 0, while the cancelled a file
        // stays in the folder.
        assertEquals(0, byName("b.wav").getFolder_id());
        assertEquals(id, byName("a.wav").getFolder_id());

        // With the file gone from disk the rename fails, and the stored path is unchanged.
        new File(LIB, "a.wav").delete();
        click(row(inList, "a.wav").findViewById(R.id.edit));
        click(dialog().findViewById(R.id.rename));
        type(R.id.etFolderName, "新名");
        click(dialog().findViewById(R.id.yes));
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        assertEquals(new File(LIB, "a.wav").getPath(), byName("a.wav").getFile_path());
    }

    @Test
    public void batchMovesAndDeletes() throws Exception {
        add("x.wav", 1000, 0);
        filesTab();
        newFolder("会议");
        click(files.findViewById(R.id.manage));
        IntentForResult s = shadowOf(h).getNextStartedActivityForResult();
        // Batch management is started with request code 121.
        BatchActivity batch = open(s, BatchActivity.class, 121);
        RecyclerView rowsView = batch.findViewById(R.id.recyclerView);
        click(row(rowsView, "会议"));
        click(row(rowsView, "x.wav"));
        // With a folder among the selected items, move is refused and the screen stays open.
        click(batch.findViewById(R.id.move));
        assertFalse(batch.isFinishing());
        // Tapping the folder again deselects it, so only the file is moved and the screen
        // finishes.
        click(row(rowsView, "会议"));
        click(batch.findViewById(R.id.move));
        back(s, batch);
        // Home then opens the move screen for the chosen item.
        s = shadowOf(h).getNextStartedActivityForResult();
        MoveActivity move = open(s, MoveActivity.class, 444);
        click(row((RecyclerView) move.findViewById(R.id.recyclerView), "会议"));
        click(move.findViewById(R.id.confirm));
        back(s, move);
        assertEquals(byName("会议").getFile_id(), (Long) byName("x.wav").getFolder_id());
        assertEquals(Arrays.asList("会议", "示例音频.wav"), names());

        click(files.findViewById(R.id.manage));
        s = shadowOf(h).getNextStartedActivityForResult();
        batch = open(s, BatchActivity.class, 121);
        // Select all followed by delete removes every row and its file, including the folder.
        click(batch.findViewById(R.id.allSelect));
        click(batch.findViewById(R.id.delete));
        back(s, batch);
        assertEquals(0, rows().size());
        assertFalse(new File(LIB, "x.wav").exists());
        assertEquals(0, names().size());
    }

    @Test
    public void fileRenameRefusesEmptyAndTakenNames() throws Exception {
        add("会议.wav", 1000, 0);
        filesTab();
        more("示例音频.wav", R.id.rename);
        // The rename field shows the name without its extension, and the extension is kept on
        // saving.
        assertEquals("示例音频", ((EditText) dialog().findViewById(R.id.etFolderName)).getText().toString());
        for (String[] c : new String[][] {{"", "名称不可为空"}, {"会议", "该文件已存在"}, {"新名字", "修改成功"}}) {
            type(R.id.etFolderName, c[0]);
            click(dialog().findViewById(R.id.yes));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // The file is renamed on disk and its stored path follows the new name.
        assertEquals(new File(LIB, "新名字.wav").getPath(), byName("新名字.wav").getFile_path());
        assertTrue(new File(LIB, "新名字.wav").exists());
        assertFalse(new File(LIB, "示例音频.wav").exists());
        assertEquals(Arrays.asList("新名字.wav", "会议.wav"), names());
    }

    @Test
    public void fileDeleteAsksFirst() throws Exception {
        filesTab();
        more("示例音频.wav", R.id.delete);
        // Delete first asks for confirmation, and cancelling it keeps the row.
        assertEquals("确定要删除该文件吗？", text(dialog().getWindow().getDecorView(), R.id.body));
        click(dialog().findViewById(R.id.cancel_button));
        assertEquals(1, rows().size());
        more("示例音频.wav", R.id.delete);
        click(dialog().findViewById(R.id.confirm_button));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().size());
        assertFalse(new File(LIB, "示例音频.wav").exists());
        tab(0);
        // With the library empty, the home tab shows its no-data view.
        assertEquals(View.VISIBLE, fragment(MainFragment.class).requireView().findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void toTextNeedsVip() throws Exception {
        filesTab();
        // With no user stored, turning a file into text opens the VIP screen.
        more("示例音频.wav", R.id.toText);
        started(h, VipActivity.class);
        // A stored user with a VIP level and an expiry still ahead unlocks the action and hides
        // its VIP tip.
        SPUtil.getInstance().putString("userbean", "{\"msg\":\"OK\",\"data\":{\"id\":7,\"vip\":12,\"vipexpiretime\":\"2099-12-31 10:00:00\"}}");
        click(row(list, "示例音频.wav").findViewById(R.id.edit));
        assertEquals(View.GONE, dialog().findViewById(R.id.textVipTip).getVisibility());
        click(dialog().findViewById(R.id.toText));
        click(dialog().findViewById(R.id.language2));
        click(dialog().findViewById(R.id.confirm));
        // Picking the second language and confirming saves type 2 on the row.
        assertEquals(2, rows().get(0).getType());
    }
}
