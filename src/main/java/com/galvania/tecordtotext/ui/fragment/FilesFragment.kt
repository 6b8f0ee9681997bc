/*
 * Shows the root level of the saved recordings list, folders first and then files sorted by a
 * stored preference, and routes the per-item actions from the adapter and dialogs to the local
 * database, disk files, a shared MediaPlayer and other screens. getDbData is the central refresh
 * path: it reads root folders and files from DaoUtilsStore, fills the shared companion list and
 * hands it to FilesAdapter, and many edits end by calling it again. Searching filters that same
 * list in memory, and clearing the search box restores it. Moves and deletes are staged in the
 * companion moveList and deleteList and applied by moveFile and deleteFile, which then empty the
 * staged lists. Uploads run on background threads and post back to the UI thread to close the
 * loading dialog and start sharing.
 */
package com.galvania.tecordtotext.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.KeyBoardUtlis
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.MD5Utlis
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.permission.PermissionUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.FilesAdapter
import com.galvania.tecordtotext.bean.TextBean
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.gen.FileBeanDao
import com.galvania.tecordtotext.https.HttpHelper
import com.galvania.tecordtotext.ui.activity.AudioToTextActivity
import com.galvania.tecordtotext.ui.activity.BatchActivity
import com.galvania.tecordtotext.ui.activity.CloudActivity
import com.galvania.tecordtotext.ui.activity.FolderActivity
import com.galvania.tecordtotext.ui.activity.ImportAudioActivity
import com.galvania.tecordtotext.ui.activity.MoveActivity
import com.galvania.tecordtotext.ui.activity.TailoringActivity
import com.galvania.tecordtotext.ui.activity.VipActivity
import com.galvania.tecordtotext.ui.dialog.MoreDialog
import com.galvania.tecordtotext.ui.dialog.NewFolderDialog
import com.galvania.tecordtotext.ui.dialog.ReNameDialog
import com.galvania.tecordtotext.ui.dialog.ShareDialog
import com.galvania.tecordtotext.ui.dialog.SortDialog
import com.galvania.tecordtotext.ui.dialog.TipDialog
import com.galvania.tecordtotext.ui.dialog.TransferSelectDialog
import com.galvania.tecordtotext.utils.FileUtils
import com.galvania.tecordtotext.utils.HttpUtils
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.utils.ShareUtils
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import java.io.File
import java.util.TreeMap
import java.util.regex.Pattern

/**
 * Implements the adapter, dialog, text-watcher and playback-completion callbacks itself, so the
 * adapter and each dialog are created with this fragment as their listener.
 */
class FilesFragment : BaseFragment(), FilesAdapter.Callback, MediaPlayer.OnCompletionListener,
    NewFolderDialog.NewFolderCallback, TextWatcher, MoreDialog.MoreCallback,
    ReNameDialog.ReNameCallback, SortDialog.SortCallback, ShareDialog.ShareDialogCallback {
    /**
     * Created in initView; the adapter calls elsewhere use ?. so they do nothing before it exists.
     */
    private var adapter: FilesAdapter? = null
    //更新主页面数据
    var updateMain: (()-> Unit)? = null
    /**
     * One player serves all list rows: setDataSource resets it for each new path, start and pause
     * act on whatever was loaded last, and after doRelease it cannot be used again because this
     * instance is never recreated.
     */
    private var player = MediaPlayer()
    override fun getLayoutId(): Int {
        return R.layout.fragment_files
    }

    /**
     * Wires the list, search box and toolbar buttons and loads the data once; the completion
     * listener is registered first so the end of playback reaches the adapter through
     * onCompletion.
     */
    override fun initView() {
        super.initView()
        player.setOnCompletionListener(this)
        adapter = FilesAdapter(context as Activity, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        getDbData()
        //设置输入框过滤字符和按回车键监听
        setEditTextInputSpeChat(requireView().findViewById<EditText>(R.id.editText))
        // The fragment is its own TextWatcher; only afterTextChanged does work, toggling the clear
        // button and restoring the full list when the box is emptied.
        requireView().findViewById<EditText>(R.id.editText).addTextChangedListener(this)
        requireView().findViewById<ImageView>(R.id.fileYun).setOnClickListener {
            // Non-VIP users go to the VIP screen instead. startActivityForResult is called on the
            // host Activity, so TO_CLOUD and the other request codes used here come back to the
            // Activity's onActivityResult, not to this fragment.
            if(OtherUtils.isVip()){
                (context as Activity).startActivityForResult(Intent(context, CloudActivity::class.java), TO_CLOUD)
            }else{
                startActivity(Intent(context, VipActivity::class.java))
            }
        }
        requireView().findViewById<TextView>(R.id.addFolder).setOnClickListener {
            // NewFolderDialog reports the chosen name back through folderName.
            NewFolderDialog(requireContext(), this).show()
        }

        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            // Setting empty text fires afterTextChanged with an empty value, which hides this
            // button and shows the unfiltered list again.
            requireView().findViewById<EditText>(R.id.editText).setText("")
        }

        requireView().findViewById<TextView>(R.id.importFile).setOnClickListener {
            // The import screen is launched from the callback passed to askPermission, not
            // directly from the click.
            PermissionUtils.askPermission(
                mActivity,
                "我们将向您申请存储权限，该权限将用来获取需要打开的音频文件",
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            ) {
                (context as Activity).startActivityForResult(Intent(context, ImportAudioActivity::class.java), TO_IMPORT)
            }
        }
        requireView().findViewById<TextView>(R.id.fileSort).setOnClickListener {
            // SortDialog calls back sortcallback, which only reloads; the order itself comes from
            // the SORT_TYPE preference read in getDbData.
            SortDialog(this).show(childFragmentManager, null)
        }
        requireView().findViewById<TextView>(R.id.manage).setOnClickListener {
            if (adapter?.itemCount == 0){
                ToastUtil.showCenterToast("未发现文件")
                return@setOnClickListener
            }
            val intent = Intent(context, BatchActivity::class.java)
            intent.putExtra(BatchActivity.PAGE_KEY, BatchActivity.PARENT_PAGE)
            (context as Activity).startActivityForResult(intent, TO_BATCH)
        }
        
        // Pull-to-refresh reloads; getDbData stops the refresh animation on both success and
        // failure.
        requireView().findViewById<SmartRefreshLayout>(R.id.smart).setOnRefreshListener {
            getDbData()
        }
    }

    /**
     * Rebuilds the root listing: after clean() it queries rows with folder_id 0 split by
     * is_folder, sorts only the files, and puts folders first followed by files into the shared
     * list and the adapter. Any exception is printed and the refresh indicator is still stopped,
     * using the nullable view so a fragment without a view does not throw a second time.
     */
    fun getDbData(){
        try {
            //清理垃圾数据
            DaoUtilsStore.getInstance().fileDaoUtils.clean()
            // Sort order from preferences: 0 newest save_time first, 1 oldest first, 2 file_name
            // descending, 3 ascending, any other value by lately descending. Example: save_times
            // 5, 9, 7 become 9, 7, 5 for 0 and 5, 7, 9 for 1.
            val sortInt = SPUtil.getInstance().getInt(VoiceConstants.SORT_TYPE)
            val folderList = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                FileBeanDao.Properties.Folder_id.eq(0), FileBeanDao.Properties.Is_folder.eq(true)
            )
            val fileBeanList = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                FileBeanDao.Properties.Folder_id.eq(0), FileBeanDao.Properties.Is_folder.eq(false)
            )
            // list is cleared in place rather than replaced because it is companion state that
            // Search and afterTextChanged also read.
            list.clear()
            if (sortInt == 0) {
                // The size checks only skip sorting empty or single-item lists; the result would
                // be the same without them.
                if (fileBeanList.size > 1) {
                    fileBeanList.sortByDescending {
                        it.save_time
                    }
                }
            }else if(sortInt == 1){
                //本地时间排序
                if (fileBeanList.size > 1) {
                    fileBeanList.sortBy {
                        it.save_time
                    }
                }
            }else if(sortInt == 2){
                //按名字排序
                if (fileBeanList.size > 1) {
                    fileBeanList.sortByDescending {
                        it.file_name
                    }
                }
            }else if(sortInt == 3){
                if (fileBeanList.size > 1) {
                    fileBeanList.sortBy {
                        it.file_name
                    }
                }
            }else {
                if (fileBeanList.size > 1) {
                    fileBeanList.sortByDescending {
                        it.lately
                    }
                }
            }
            // Folders keep query order and are not sorted; in this listing they come before all
            // files.
            folderList.forEach {
                list.add(it)
            }
            fileBeanList.forEach {
                list.add(it)
            }
            adapter?.setData(list)
            // requireView throws when the view is gone, which lands in the catch below.
            requireView().findViewById<SmartRefreshLayout>(R.id.smart).finishRefresh()
        }catch (exception: Exception){
            exception.printStackTrace()
            view?.findViewById<SmartRefreshLayout>(R.id.smart)?.finishRefresh()
        }
    }

    /**
     * Opens the most recently saved record in AudioToTextActivity: all rows are sorted by
     * save_time ascending and the last one is taken. The query spans every folder and includes
     * folder rows. With no rows, last() throws NoSuchElementException, which is caught and
     * printed, so nothing opens.
     */
    fun autoIn(){
        try {
            val allFiles = DaoUtilsStore.getInstance().fileDaoUtils.queryAll()
            if (allFiles.size>1){
                allFiles.sortBy {it.save_time }
            }
            val intent = Intent(context, AudioToTextActivity::class.java)
            // The file_id extra is the same key itemClick position 5 uses for AudioToTextActivity.
            intent.putExtra("file_id", allFiles.last().file_id)
            (context as Activity).startActivityForResult(intent, TO_AUDIO)
        }catch (exception: Exception){
            exception.printStackTrace()
        }
    }

    /**
     * 设置输入框过滤字符和按回车键搜索事件
     */
    private fun setEditTextInputSpeChat(editText: EditText) {
        // Drops the whole inserted chunk when it contains any listed ASCII or full-width
        // punctuation, equals a single space, is 10 or more characters long, or when the box
        // already holds 10 or more characters. Example: with 'abcdefghij' in the box, typing 'k'
        // gets an empty replacement and is discarded. A lone newline is not inserted; it hides the
        // keyboard and runs Search if the box has text, otherwise shows a toast. Returning null
        // keeps the input unchanged.
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            val regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"
            val p = Pattern.compile(regEx)
            val m = p.matcher(source.toString())
            if (m.find() || source == " " || dest.length >= 10 || source.length >= 10) {
                ""
            } else if (source == "\n") {
                if (editText.text.toString() != "") {
                    KeyBoardUtlis.autoDismissKeyBoard(editText)
                    Search()
                } else {
                    ToastUtil.showToast("内容不能为空")
                }
                ""
            } else {
                null
            }
        }
        // Assigning filters replaces the whole filter array, including any filters set from the
        // layout.
        editText.filters = arrayOf(filter)
    }

    /**
     * Case-sensitive substring match on file_name over the shared list, so only root folders and
     * root files are searched; 'abc' matches 'xabcy.mp3' but not 'ABC.mp3'. The matches are shown
     * while list itself stays intact for afterTextChanged to restore.
     */
    private fun Search() {
        val findStr = requireView().findViewById<EditText>(R.id.editText).text.toString()
        val matches: MutableList<FileBean> = ArrayList()
        list.forEach {
            if (it.file_name.indexOf(findStr) != -1) {
                matches.add(it)
            }
        }
        adapter?.setData(matches)
    }

    /**
     * reset returns the player to its idle state so a new source can be set whatever it was doing;
     * prepare is synchronous and blocks the calling thread until the file is ready. Failures such
     * as an unreadable path are only printed, leaving the player unprepared.
     */
    override fun setDataSource(path: String) {
        LogUtils.e("---------------设置音频资源 $path")
        try {
            player.reset()
            player.setDataSource(path)
            player.prepare()
        }catch (exception: Exception){
            exception.printStackTrace()
        }
    }

    /**
     * Becoming visible reloads from the database; becoming hidden stops playback, and stop can
     * throw IllegalStateException from some player states, hence the catch.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            getDbData()
        }else{
            try {
                player.stop()
            }catch (exception: Exception){
                exception.printStackTrace()
            }

        }
    }

    override fun clickFolder(bean: FileBean) {
        LogUtils.e("---------------点击文件夹")
        //文件夹被点击更新文件夹最近时间
        bean.lately = System.currentTimeMillis()
        DaoUtilsStore.getInstance().fileDaoUtils.update(bean)
        getDbData()
        val intent =  Intent(context, FolderActivity::class.java)
        intent.putExtra(FolderActivity.FOLDER_ID, bean.file_id)
        intent.putExtra(FolderActivity.FOLDER_NAME, bean.file_name)
        (context as Activity).startActivityForResult(intent, TO_FOLDER)
    }

    override fun pause() {
        LogUtils.e("---------------暂停音频")
        player.pause()
    }

    /**
     * No state check here; MediaPlayer throws IllegalStateException when start is called without a
     * successful prepare.
     */
    override fun start() {
        LogUtils.e("---------------播放音频")
        player.start()
    }

    /**
     * Both calls share one try, so an exception from stop skips release. After release the shared
     * player cannot be used again.
     */
    fun doRelease() {
        try {
            player.stop()
            player.release()
        }catch (exception: Exception){
            exception.printStackTrace()
        }
    }

    /**
     * Called by the adapter to swap between the list and the empty-state layout; INVISIBLE keeps
     * each hidden view's space in the layout.
     */
    override fun noData(isNoData: Boolean) {
        if (isNoData) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.noData).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.noData).visibility = View.INVISIBLE
        }
    }

    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        LogUtils.e("---------------播放结束")
        // Playback has ended; the adapter is told through reData.
        adapter?.reData()
    }

    /**
     * Creates a root folder whose name no folder uses yet: the lookup ignores folder_id, so a
     * folder of that name inside another folder also counts. On a clash it retries with '(1)'
     * appended, so 'Notes' becomes 'Notes(1)', then 'Notes(1)(1)' if that exists too. The new row
     * gets folder_id 0, the list is reloaded and the view scrolls to the last position.
     */
    override fun folderName(name: String) {
        val folderList = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
            FileBeanDao.Properties.File_name.eq(name),
            FileBeanDao.Properties.Is_folder.eq(true)
        )
        val bean  = FileBean()
        bean.save_time = System.currentTimeMillis()
        bean.folder_id  = 0
        bean.is_folder  = true
        bean.origin = 11
        if (folderList.size != 0) {
            folderName("$name(1)")
        } else {
            bean.file_name = name
            DaoUtilsStore.getInstance().fileDaoUtils.insert(bean)
            getDbData()
            requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(adapter!!.itemCount-1)
        }
    }

    /**
     * An empty box hides the clear button and shows the full shared list again, undoing a Search;
     * any text only shows the button, since filtering runs from the Enter key in the input filter.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s?.isEmpty()!!) {
            invisible(view?.findViewById<View>(R.id.close))
            adapter?.setData(list)
        } else {
            visible(view?.findViewById<View>(R.id.close))
        }
    }

    /**
     * For VIP users the type chosen in TransferSelectDialog is saved on the bean; nothing is
     * converted here and the list is not reloaded.
     */
    override fun toText(bean: FileBean) {
        if(OtherUtils.isVip()) {
            TransferSelectDialog(requireContext(), object : TransferSelectDialog.TransferSelectCallback {
                override fun click(type: Int) {
                    bean.type = type
                    DaoUtilsStore.getInstance().fileDaoUtils.update(bean)
                }
            }).show()
        }else{
            startActivity(Intent(context, VipActivity::class.java))
        }
    }

    override fun edit(bean: FileBean) {
        MoreDialog(requireContext(), bean, this).show()
    }

    override fun export(bean: FileBean) {
        ShareDialog(requireContext(), bean, this).show()
    }

    override fun folderRename(bean: FileBean) {
        ReNameDialog(requireContext(), bean, this).show()
    }

    /**
     * Unlike delete, a folder is removed without a confirmation dialog, together with the rows
     * filed directly inside it.
     */
    override fun folderDelete(bean: FileBean) {
        deleteList.add(bean)
        deleteFile()
    }

    /**
     * Uploads the audio for a VIP user and then registers it with the server through
     * passport.uploadFile. The object key is an MD5 of the name plus the current time followed by
     * the name's extension, e.g. 'memo.mp3' gives '<md5 hex>.mp3'; file_name is expected to
     * contain a dot, as substring(-1) throws otherwise. A missing local file returns before the
     * loading dialog appears.
     */
    override fun toYun(bean: FileBean) {
        if(OtherUtils.isVip()){
            val key = MD5Utlis.md5(bean.file_name + System.currentTimeMillis()) +bean.file_name.substring(bean.file_name.lastIndexOf("."))
            val file = File(bean.file_path)
            if (!file.exists()) {
                return
            }
            loadingDialog.setTitleText("上传中...")
            loadingDialog.show()
            // Network work runs on a plain thread; a non-empty url is reused instead of uploading
            // again, and the dialog is dismissed on the UI thread on both success and failure.
            Thread {
                //上传音频到百度云
                if (bean.url == null || bean.url.length <= 0) {
                    bean.setUrl(HttpHelper.putObjectToBOS(key, file))
                }
                // The bean is saved before the server request whether or not a new url was
                // obtained.
                DaoUtilsStore.getInstance().fileDaoUtils.update(bean)
                val treeMap = TreeMap<String, String>()
                treeMap["user_id"] = OtherUtils.getUserId().toString()
                treeMap["file_name"] = bean.file_name
                treeMap["file_address"] = bean.url
                treeMap["file_size"] = bean.file_size.toString() + ""
                HttpUtils.getData(treeMap, "passport.uploadFile", object : HttpUtils.RequestCallback {
                    override fun onSuccess(data: String?) {
                        (context as Activity).runOnUiThread { loadingDialog.dismiss() }
                    }

                    override fun onFailure(message: String?, e: Exception?) {
                        (context as Activity).runOnUiThread { loadingDialog.dismiss() }
                    }
                })
            }.start()
        }else{
            startActivity(Intent(context, VipActivity::class.java))
        }
    }

    /**
     * Opens the trimming screen with the audio path under 'file_path_key'; no result is requested,
     * so the list is not refreshed here.
     */
    override fun tailor(bean: FileBean) {
        val intent = Intent(context, TailoringActivity::class.java)
        intent.putExtra("file_path_key", bean.file_path)
        startActivity(intent)
    }

    /**
     * Stages a single item; moveFile later applies the chosen folder to everything in moveList.
     * The item's current folder_id goes to MoveActivity as an extra.
     */
    override fun move(bean: FileBean) {
        moveList.add(bean)
        val intent = Intent(context, MoveActivity::class.java)
        intent.putExtra(MoveActivity.FOLDER_ID, bean.folder_id)
        (context as Activity).startActivityForResult(intent, MoveActivity.REQUESTCODE)
    }

    override fun rename(bean: FileBean) {
        ReNameDialog(requireContext(), bean, this).show()
    }

    /**
     * Deletion runs only from the confirm button; cancel does nothing.
     */
    override fun delete(bean: FileBean) {
        TipDialog(requireContext())
            .setTitleText("温馨提示")
            .setBodyText("确定要删除该文件吗？")
            .setCancelText("取消")
            .setConfirmText("确定")
            .setCancelToDo {  }
            .setConfirmToDo {
                deleteList.add(bean)
                deleteFile()
            }.show()
    }

    /**
     * bean.file_name is taken as the new name. Folders only need their row updated. Files are
     * renamed on disk to SAVE_PATH + SAVE_CHILD_PATH + new name, whatever directory they were in
     * before; the stored path and the database row change only when renameTo returns true.
     */
    override fun fileName(bean: FileBean) {
        try {
            if (bean.is_folder){
                DaoUtilsStore.getInstance().fileDaoUtils.update(bean)
                ToastUtil.showToast("修改成功")
                getDbData()
            }else{
                val oldFile = File(bean.file_path)
                val newFile = File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + bean.file_name)
                val result = oldFile.renameTo(newFile)
                if (result) {
                    bean.file_path = newFile.path
                    DaoUtilsStore.getInstance().fileDaoUtils.update(bean)
                    ToastUtil.showToast("修改成功")
                    getDbData()
                } else {
                    ToastUtil.showToast("修改失败")
                }
            }
        }catch (exception: Exception){
            exception.printStackTrace()
            ToastUtil.showToast("修改失败")
        }
    }

    /**
     * type is unused; getDbData reads the order from SORT_TYPE.
     */
    override fun sortcallback(type: Int) {
        getDbData()
    }

    /**
     * 批量移动
     */
    fun toMove(){
        // Batch move from the root passes folder id 0; moveFile later moves whatever was staged in
        // moveList.
        val intent = Intent(context, MoveActivity::class.java)
        intent.putExtra(MoveActivity.FOLDER_ID, 0)
        (context as Activity).startActivityForResult(intent, MoveActivity.REQUESTCODE)
    }

    //移动文件
    fun moveFile(id: Long){
        // Sets folder_id and clears the selection flag on each staged item, saves it, then empties
        // moveList and reloads. An empty moveList still shows the success toast.
        moveList.forEach {
            it.folder_id = id
            it.isSelect = false
            DaoUtilsStore.getInstance().fileDaoUtils.update(it)
        }
        ToastUtil.showToast("移动成功")
        moveList.clear()
        getDbData()
    }

    //删除文件
    fun deleteFile(){
        // Removes each staged item, then empties deleteList and calls updateMain so the host can
        // refresh. For a folder, only rows whose folder_id equals its file_id are removed (audio,
        // video and row) before the folder row; rows below those are not queried. A file row is
        // deleted only after its audio file, and its video only after the row; when
        // deleteSingleFile returns false the row stays and a failure toast shows. getDbData runs
        // after each successful item.
        if (deleteList.size == 0) return
        deleteList.forEach {
            //是文件夹
            if (it.is_folder) {
                //删除文件夹中的文件
                DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                    FileBeanDao.Properties.Folder_id.eq(it.file_id)
                ).forEach {file->
                    FileUtils.deleteSingleFile(file.file_path)
                    //视频
                    if (file.videoPath != null) {
                        FileUtils.deleteSingleFile(file.videoPath)
                    }
                    DaoUtilsStore.getInstance().fileDaoUtils.delete(file)
                }
                DaoUtilsStore.getInstance().fileDaoUtils.delete(it)
                ToastUtil.showToast("删除成功")
                getDbData()
            } else {
                //删除文件
                if (FileUtils.deleteSingleFile(it.file_path)){
                    if (DaoUtilsStore.getInstance().fileDaoUtils.delete(it)){
                        //视频
                        if (it.videoPath != null) {
                            FileUtils.deleteSingleFile(it.videoPath)
                        }
                        ToastUtil.showToast("删除成功")
                        getDbData()
                    }else{
                        ToastUtil.showToast("删除失败")
                    }
                }else{
                    ToastUtil.showToast("删除失败")
                }
            }
        }
        deleteList.clear()
        // updateMain is assigned from outside the fragment and runs even when some deletions
        // failed.
        updateMain?.let { it() }
    }

    /**
     * Share actions picked in ShareDialog, by position. Without VIP only position 6 runs; the rest
     * open the VIP screen. Positions 0 to 3 and any other value share the file's url as text,
     * uploading first when url is null; 0 uses shareTextToWX, 1 shareTextToQQ, the rest
     * shareTextToAll. 4 shares the audio file, 5 shares stored text or opens conversion, 6 builds
     * and shares a video.
     */
    override fun itemClick(fileBean: FileBean, position: Int) {
        if (!OtherUtils.isVip() && position != 6) {
            startActivity(Intent(context, VipActivity::class.java))
            return
        }
        when(position){
            0 -> {
                //微信
                loadingDialog.setTitleText("上传中...")
                // The loading dialog appears only when an upload is needed. The key is the current
                // milliseconds, an underscore and the file name, and the url is saved so later
                // shares of this item skip the upload.
                Thread{
                    if (fileBean.url == null) {
                        (context as Activity).runOnUiThread { loadingDialog.show() }
                        //上传到联网
                        val url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                        fileBean.setUrl(url)
                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    (context as Activity).runOnUiThread {
                        loadingDialog.dismiss()
                        //分享
                        ShareUtils.shareTextToWX(context as Activity, fileBean.url)
                        // hideAd is set right after each share is launched, here and in the other
                        // branches.
                        ForegroundObserver.hideAd = true
                    }
                }.start()
            }
            1 -> {
                //QQ
                loadingDialog.setTitleText("上传中...")
                // Same upload-then-share flow as position 0, sharing through shareTextToQQ.
                Thread{
                    if (fileBean.url == null) {
                        (context as Activity).runOnUiThread { loadingDialog.show() }
                        //上传到联网
                        val url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                        fileBean.setUrl(url)
                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    (context as Activity).runOnUiThread {
                        loadingDialog.dismiss()
                        //分享
                        ShareUtils.shareTextToQQ(context as Activity, fileBean.url)
                        ForegroundObserver.hideAd = true
                    }
                }.start()
            }
            2 -> {
                loadingDialog.setTitleText("上传中...")
                // Same flow again, sharing the url through shareTextToAll.
                Thread{
                    if (fileBean.url == null) {
                        (context as Activity).runOnUiThread { loadingDialog.show() }
                        //上传到联网
                        val url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                        fileBean.setUrl(url)
                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    (context as Activity).runOnUiThread {
                        loadingDialog.dismiss()
                        //分享
                        ShareUtils.shareTextToAll(context as Activity, fileBean.url)
                        ForegroundObserver.hideAd = true
                    }
                }.start()
            }
            3 -> {
                //其他
                loadingDialog.setTitleText("上传中...")
                // Same as position 2.
                Thread{
                    if (fileBean.url == null) {
                        (context as Activity).runOnUiThread { loadingDialog.show() }
                        //上传到联网
                        val url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                        fileBean.setUrl(url)
                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    (context as Activity).runOnUiThread {
                        loadingDialog.dismiss()
                        //分享
                        ShareUtils.shareTextToAll(context as Activity, fileBean.url)
                        ForegroundObserver.hideAd = true
                    }
                }.start()
            }
            // Shares the local audio path directly; no upload or loading dialog.
            4 -> {
                //分享音频
                ShareUtils.shareFileToAll(context as Activity, fileBean.file_path)
                ForegroundObserver.hideAd = true
            }
            // data_text holds JSON parsed into TextBean, whose text is shared; without it the item
            // opens AudioToTextActivity with its file_id under TO_AUDIO.
            5 -> {
                //分享文字
                if (fileBean.data_text != null) {
                    val parseObject =
                        GsonUtils.parseObject(fileBean.data_text, TextBean::class.java)
                    ShareUtils.shareTextToAll(context as Activity, parseObject.text)
                }else{
                    //转换文字
                    val intent = Intent(context, AudioToTextActivity::class.java)
                    intent.putExtra("file_id", fileBean.file_id)
                    (context as Activity).startActivityForResult(intent, TO_AUDIO)
                }
            }
            // A stored videoPath is shared as is; otherwise a video is generated once and its path
            // kept on the bean.
            6 -> {
                if (fileBean.videoPath == null) {
                    loadingDialog.setTitleText("生成视频中...")
                    loadingDialog.show()
                    //视频时长
                    val videoDuration = getDuration(fileBean.file_path) / 1000
                    // getDuration returns milliseconds, divided here into whole seconds: 2500 ms
                    // gives 2, and anything under 1000 ms, including a failed read returning 0,
                    // gives 0 and stops here.
                    if (videoDuration == 0) {
                        loadingDialog.dismiss()
                        ToastUtil.showCenterToast("生成视频失败")
                        return
                    }
                    // Output is the audio name up to its last dot plus '.mp4' under SAVE_PATH +
                    // SAVE_CHILD_PATH2, so 'memo.mp3' becomes 'memo.mp4'; the name needs a dot,
                    // since substring(0, -1) throws.
                    val videoPath = VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH2 + fileBean.file_name.substring(0, fileBean.file_name.lastIndexOf(".")) + ".mp4"
                    // '-r 10' before '-i' sets the input frame rate, '-s 1920x1080' and '-pix_fmt
                    // yuvj420p' set the output frame size and pixel format, '-t' limits output to
                    // the whole-second duration, and libx264 encodes the video written to
                    // videoPath.
                    val commands = RxFFmpegCommandList()
                        .append("-r")
                        .append("10")
                        .append("-i")
                        .append(fileBean.file_path)
                        .append("-s")
                        .append("1920x1080")
                        .append("-pix_fmt")
                        .append("yuvj420p")
                        .append("-t")
                        .append(videoDuration.toString())
                        .append("-vcodec")
                        .append("libx264")
                        .append(videoPath)
                        .build()
                    // runCommandAsync reports through the listener; UI work in it is posted with
                    // runOnUiThread.
                    RxFFmpegInvoke.getInstance()
                        .runCommandAsync(commands, object : RxFFmpegInvoke.IFFmpegListener {
                            override fun onFinish() {
                                (context as Activity).runOnUiThread {
                                    // Saving videoPath makes later taps share this file without
                                    // encoding again.
                                    fileBean.videoPath = videoPath
                                    DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                                    loadingDialog.dismiss()
                                    ShareUtils.shareFileToAll(context as Activity, videoPath)
                                    ForegroundObserver.hideAd = true
                                }
                            }

                            override fun onProgress(progress: Int, progressTime: Long) {

                            }

                            override fun onCancel() {

                            }

                            override fun onError(message: String?) {
                                (context as Activity).runOnUiThread {
                                    // No path is stored on error, so the next tap tries to
                                    // generate the video again.
                                    loadingDialog.dismiss()
                                    ToastUtil.showCenterToast("生成视频失败")
                                }
                            }
                        })
                } else {
                    ShareUtils.shareFileToAll(context as Activity, fileBean.videoPath)
                    ForegroundObserver.hideAd = true
                }
            }
            else -> {
                //其他
                loadingDialog.setTitleText("上传中...")
                // Fallback for unlisted positions, identical to positions 2 and 3.
                Thread{
                    if (fileBean.url == null) {
                        (context as Activity).runOnUiThread { loadingDialog.show() }
                        //上传到联网
                        val url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                        fileBean.setUrl(url)
                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    (context as Activity).runOnUiThread {
                        loadingDialog.dismiss()
                        //分享
                        ShareUtils.shareTextToAll(context as Activity, fileBean.url)
                        ForegroundObserver.hideAd = true
                    }
                }.start()
            }
        }
    }

    /**
     * 返回ms
     */
    private fun getDuration(path: String): Int {
        // Reads the length in milliseconds through a temporary player, returning 0 when it cannot
        // be prepared; that player is released in both cases and is separate from the shared
        // playback player.
        var time = 0
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepare()
            time = mediaPlayer.duration
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mediaPlayer.release()
        return time
    }


    /**
     * Only afterTextChanged is used from TextWatcher; this and onTextChanged stay empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }


    /**
     * Companion state is shared by all instances of the fragment and lives as long as the process:
     * list is the last root listing loaded by getDbData, while moveList and deleteList hold items
     * staged for moveFile and deleteFile.
     */
    companion object{
        var list: MutableList<FileBean> = ArrayList()
        //移动列表
        var moveList: MutableList<FileBean> = ArrayList()
        var deleteList: MutableList<FileBean> = ArrayList()
        /**
         * Request codes passed to the host Activity's startActivityForResult; TO_IMPORT and
         * TO_BATCH below are instance values used the same way.
         */
        const val TO_AUDIO = 142
        const val TO_FOLDER = 1236
        const val TO_CLOUD = 14752
    }

    val TO_IMPORT = 222
    val TO_BATCH = 121
}
