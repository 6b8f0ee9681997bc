/*
 * Shows the audio files of one folder from the local database, with sorting, name search, playback
 * and per-file actions. getDbData loads the rows for this folder that are not folders, sorts them
 * by a saved preference, and hands that list to FilesAdapter. Search results and the cleared
 * search both come from that same list. FilesAdapter and several dialogs call back into this
 * activity, which plays audio through one shared MediaPlayer, edits rows through fileDaoUtils and
 * then reloads. Moves and deletes are queued in the companion lists moveList and deleteList and
 * drained by moveFile and deleteFile; the batch path arrives through onActivityResult.
 */
package com.galvania.tecordtotext.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaPlayer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.KeyBoardUtlis
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.MD5Utlis
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.FilesAdapter
import com.galvania.tecordtotext.bean.TextBean
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.gen.FileBeanDao
import com.galvania.tecordtotext.https.HttpHelper
import com.galvania.tecordtotext.ui.dialog.MoreDialog
import com.galvania.tecordtotext.ui.dialog.ReNameDialog
import com.galvania.tecordtotext.ui.dialog.ShareDialog
import com.galvania.tecordtotext.ui.dialog.SortDialog
import com.galvania.tecordtotext.ui.dialog.TransferSelectDialog
import com.galvania.tecordtotext.utils.FileUtils
import com.galvania.tecordtotext.utils.HttpUtils
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.utils.ShareUtils
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import kotlinx.android.synthetic.main.activity_folder.*
import java.io.File
import java.util.ArrayList
import java.util.TreeMap
import java.util.regex.Pattern

/**
 * One activity is the listener for the adapter, the player, the search field and four dialogs, so
 * every callback below runs against this instance's folder_id and list.
 */
class FolderActivity : BaseActivity(), MediaPlayer.OnCompletionListener, FilesAdapter.Callback, TextWatcher, MoreDialog.MoreCallback,
    SortDialog.SortCallback, ReNameDialog.ReNameCallback, ShareDialog.ShareDialogCallback {

    /**
     * These members live in the companion object, so they outlive any one activity instance and
     * other classes can reach them through FolderActivity.
     */
    companion object {
        /**
         * Holds the full sorted list of the current folder and is replaced on each getDbData.
         * search filters from it, and emptying the search field shows it again.
         */
        var list: MutableList<FileBean> = ArrayList()
        /**
         * Items waiting for moveFile. move() puts exactly one item here, and moveFile empties the
         * list after writing the new folder ids.
         */
        var moveList: MutableList<FileBean> = ArrayList()
        /**
         * Items waiting for deleteFile, which returns at once when this is empty and clears it
         * after processing.
         */
        var deleteList: MutableList<FileBean> = ArrayList()
        val FOLDER_ID = "folder_id"
        val FOLDER_NAME = "folder_name"
    }

    private var folder_id: Long = 0
    private var folder_name: String = ""
    private var adapter: FilesAdapter? = null
    /**
     * Request codes, compared only for equality in onActivityResult to tell the import result from
     * the batch result.
     */
    private var TO_IMPORT = 333
    private var TO_BATCH = 145
    override fun getLayoutId(): Int {
        return R.layout.activity_folder
    }

    /**
     * The adapter is attached before getDbData runs. Otherwise adapter?.setData would be skipped
     * and the first load would show nothing.
     */
    override fun initView() {
        mImmersionBar.statusBarDarkFont(true).statusBarColor(android.R.color.transparent).init()
        folder_id = intent.getLongExtra(FOLDER_ID, 0)
        // The caller must supply the folder name extra, because the !! throws when it is missing.
        // A missing folder id falls back to 0.
        folder_name = intent.getStringExtra(FOLDER_NAME)!!
        player.setOnCompletionListener(this)
        adapter = FilesAdapter(this, this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        getDbData()

        setEditTextInputSpeChat(editText)
        editText.addTextChangedListener(this)
        folderName.text = folder_name
        barBack.setOnClickListener {
            finish()
        }
        close.setOnClickListener {
            editText.setText("")
        }
        importFile.setOnClickListener {
            val intent = Intent(this, ImportAudioActivity::class.java)
            intent.putExtra("folder_id", folder_id)
            startActivityForResult(intent, TO_IMPORT)
        }
        fileSort.setOnClickListener {
            SortDialog(this).show(supportFragmentManager, null)
        }
        manage.setOnClickListener {
            // Batch mode opens only when the adapter reports a count other than 0. With an empty
            // list, a toast is shown instead.
            if (adapter?.itemCount != 0) {
                val intent = Intent(this, BatchActivity::class.java)
                intent.putExtra(BatchActivity.PAGE_KEY, BatchActivity.CHILD_PAGE)
                startActivityForResult(intent, TO_BATCH)
            } else {
                ToastUtil.showCenterToast("未发现文件")
            }
        }
    }

    /**
     * Queries the rows, replaces the companion list with the result, sorts it in place and gives
     * it to the adapter. Each call discards any search filter that is on screen.
     */
    fun getDbData() {
        DaoUtilsStore.getInstance().fileDaoUtils.clean()
        val slideSort = SPUtil.getInstance().getInt(VoiceConstants.SORT_TYPE)
        // Both conditions apply: the row's folder id must equal this folder, and is_folder must be
        // false, so subfolders never appear in this list.
        val query = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(FileBeanDao.Properties.Folder_id.eq(folder_id),FileBeanDao.Properties.Is_folder.eq(false))
        list = query
        // Sort preference 0 or any unknown value puts the newest file_time first, 1 the oldest
        // first, 2 the longest duration_second first and 3 the shortest first. For example,
        // durations 30, 90 and 45 under type 2 show as 90, 45, 30.
        when(slideSort){
            0-> if(list.size>1){list.sortByDescending { it.file_time }}
            1-> if(list.size>1){list.sortBy { it.file_time }}
            2-> if(list.size>1){list.sortByDescending { it.duration_second }}
            3-> if(list.size>1){list.sortBy { it.duration_second }}
            else-> if(list.size>1){list.sortByDescending { it.file_time }}
        }
        // The adapter gets the same list instance that search and afterTextChanged read from.
        adapter?.setData(list)
    }

    // Rejects special characters, spaces and input of 10 or more characters; Enter starts a search
    private fun setEditTextInputSpeChat(editText: EditText) {
        // Returning "" discards the inserted chunk, and returning null keeps it unchanged. The
        // checks run in this order: special characters, then a space or length, then Enter.
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            var speChat = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"
            var pattern = Pattern.compile(speChat)
            var matcher = pattern.matcher(source.toString())
            // find() matches anywhere in the inserted chunk, so a pasted "ab!c" is dropped as a
            // whole, not just its "!".
            if (matcher.find()) {
                return@InputFilter ""
            }
            // The check compares the exact chunk to a single space. A space inside a longer chunk
            // passes this check.
            if (source == " " || dest.length >= 10 || source.length >= 10) {
                return@InputFilter ""
            }
            // Enter never reaches the text. It either triggers search or, when the field is empty,
            // shows a toast.
            if (source == "\n") {
                if (editText.getText().toString() != "") {
                    KeyBoardUtlis.autoDismissKeyBoard(editText) //隐藏键盘
                    search()
                } else {
                    ToastUtil.showToast("内容不能为空")
                }
                return@InputFilter ""
            }
            return@InputFilter null
        }
        editText.filters = arrayOf(filter)
    }

    /**
     * Keeps every item of list whose file_name contains the typed text and shows only those. list
     * itself is left untouched, so clearing the field can restore it.
     */
    private fun search() {
        var str = editText.text.toString()
        var searchList = mutableListOf<FileBean>()
        list.forEach {
            var file_name = it.file_name
            // This is a case-sensitive substring test. For example, "mo" matches "memo.m4a" but
            // not "MOvie.m4a".
            if (file_name.indexOf(str) != -1) {
                searchList.add(it)
            }
        }
        adapter?.setData(searchList)
    }

    /**
     * A single player serves every row, so starting one file replaces whatever source was loaded
     * before.
     */
    private var player: MediaPlayer = MediaPlayer()

    override fun onCompletion(mp: MediaPlayer?) {
        LogUtils.e("---------------播放结束")
        adapter?.reData()
    }

    /**
     * reset() first lets the player accept a new source whatever state it is in. prepare() runs
     * synchronously on the calling thread, and failures are only printed, never rethrown.
     */
    override fun setDataSource(path: String) {
        LogUtils.e("---------------设置音频资源 $path")
        try {
            player.reset()
            player.setDataSource(path)
            player.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun clickFolder(bean: FileBean) {
        LogUtils.e("---------------点击文件夹")
    }

    override fun pause() {
        LogUtils.e("---------------暂停音频")
        player.pause()
    }

    override fun start() {
        LogUtils.e("---------------播放音频")
        player.start()
    }

    override fun noData(has: Boolean) {
        // has is true when the adapter has nothing to show, which makes the empty-state view
        // visible.
        noData.visibility = if (has) View.VISIBLE else View.GONE
    }

    /**
     * Typing only toggles the close button. Filtering happens on Enter, while an empty field
     * restores the full list right away.
     */
    override fun afterTextChanged(s: Editable?) {
        var none = false
        when (s!!.length) {
            0 -> {
                invisible(close)
                none = true
            }
            else -> {
                visible(close)
            }
        }
        if (none) {
            adapter?.setData(list)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    @SuppressLint("WrongConstant")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TO_IMPORT) {
            getDbData()
        } else if (requestCode == MoveActivity.REQUESTCODE && resultCode == MoveActivity.RESULTCODE) {
            // MoveActivity must return a result intent here, because a null data makes the !!
            // throw. A missing extra yields 0 as the target folder id.
            val returnData = data?.getLongExtra(MoveActivity.RETURN_DATA, 0)!!
            moveFile(returnData)
        } else if (requestCode == TO_BATCH && resultCode == BatchActivity.MOVE_CODE) {
            val intent = Intent(this, MoveActivity::class.java)
            intent.putExtra(MoveActivity.FOLDER_ID, folder_id)
            startActivityForResult(intent, MoveActivity.REQUESTCODE)
        } else if (requestCode == TO_BATCH && resultCode == BatchActivity.DELETE_CODE) {
            // The batch delete result drains whatever deleteList holds at this point.
            deleteFile()
        }
    }

    override fun toText(bean: FileBean) {
        // Non-VIP users are sent to VipActivity instead of the selection dialog.
        if (OtherUtils.isVip()) {
            TransferSelectDialog(this, object : TransferSelectDialog.TransferSelectCallback {
                override fun click(type: Int) {
                    DaoUtilsStore.getInstance().fileDaoUtils.update(bean)
                }
            }).show()
        } else {
            startActivity(Intent(this, VipActivity::class.java))
        }
    }

    override fun edit(bean: FileBean) {
        MoreDialog(this, bean, this).show()
    }

    override fun export(bean: FileBean) {
        ShareDialog(this, bean, this).show()
    }

    override fun folderRename(bean: FileBean) {
        ReNameDialog(this, bean, this).show()
    }

    override fun folderDelete(bean: FileBean) {
        // Queues the single item and drains the queue at once. deleteFile checks bean.is_folder to
        // choose between the file path and the folder path.
        deleteList.add(bean)
        deleteFile()
    }

    /**
     * Uploads the file if it has no stored URL, saves the row, then reports name, URL and size to
     * passport.uploadFile. The work runs on a plain thread, and the UI is touched only through
     * runOnUiThread.
     */
    override fun toYun(bean: FileBean) {
        var isVip = OtherUtils.isVip()
        if (isVip) {
            var md5 = MD5Utlis.md5(bean.file_name + System.currentTimeMillis())
            // file_name must contain a dot, or substring(-1) throws. For example, "memo.m4a" gives
            // ".m4a", and the object name becomes the md5 of name plus current millis followed by
            // ".m4a".
            var substring = bean.file_name.substring(bean.file_name.lastIndexOf("."))
            var name = md5 + substring
            val file = File(bean.file_path)
            // When the local file is gone, nothing happens and no dialog or message is shown.
            if (file.exists()) {
                loadingDialog.setTitleText("上传中...")
                loadingDialog.show()
                Thread(Runnable {
                    // A URL stored from an earlier upload is reused, so repeated taps do not
                    // upload the file again.
                    if (bean.url == null || bean.url.isNullOrEmpty()) {
                        bean.url = HttpHelper.putObjectToBOS(name, file)
                    }
                    DaoUtilsStore.getInstance().fileDaoUtils.update(bean)
                    // TreeMap keeps its keys sorted, so the parameters reach HttpUtils in the
                    // order file_address, file_name, file_size, user_id.
                    var map = TreeMap<String, String>()
                    map["user_id"] = OtherUtils.getUserId().toString()
                    map["file_name"] = bean.file_name
                    map["file_address"] = bean.url
                    map["file_size"] = bean.file_size.toString()
                    HttpUtils.getData(map, "passport.uploadFile", object : HttpUtils.RequestCallback {
                        override fun onSuccess(result: String?) {
                            // Success and failure both only close the dialog. The server's answer
                            // is not read here.
                            runOnUiThread {
                                loadingDialog.dismiss()
                            }
                        }

                        override fun onFailure(message: String?, e: Exception?) {
                            runOnUiThread {
                                loadingDialog.dismiss()
                            }
                        }
                    })
                }).start()
            }
        } else {
            startActivity(Intent(this, VipActivity::class.java))
        }
    }

    override fun tailor(bean: FileBean) {
        val intent = Intent(this, TailoringActivity::class.java)
        // The path is passed under the extra key "file_path_key", and no result is awaited.
        intent.putExtra("file_path_key", bean.file_path)
        startActivity(intent)
    }

    override fun move(bean: FileBean) {
        moveList.clear()
        moveList.add(bean)
        val intent = Intent(this, MoveActivity::class.java)
        // The picker gets the folder the item is in now, taken from the bean, not this activity's
        // folder_id.
        intent.putExtra(MoveActivity.FOLDER_ID, bean.folder_id)
        startActivityForResult(intent, MoveActivity.REQUESTCODE)
    }

    override fun rename(bean: FileBean) {
        ReNameDialog(this, bean, this).show()
    }

    override fun delete(bean: FileBean) {
        deleteList.add(bean)
        deleteFile()
    }

    /**
     * Moves the audio into SAVE_PATH + SAVE_CHILD_PATH under the bean's current file_name and
     * points file_path there. If the move fails, the row keeps its old name and path.
     */
    override fun fileName(bean: FileBean) {
        try {
            val file = File(bean.file_path)
            // The target name is the bean's file_name, so the rename dialog is expected to have
            // set the new name on the bean before this callback.
            var newFile = File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + bean.file_name)
            if (file.renameTo(newFile)) {
                bean.file_path = newFile.path
                DaoUtilsStore.getInstance().fileDaoUtils.update(bean)
                ToastUtil.showToast("修改成功")
            } else {
                ToastUtil.showToast("修改失败")
            }
            // Reloads after success and after failure alike, so the list shows the stored state in
            // both cases.
            getDbData()
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.showToast("修改失败")
        }
    }

    override fun sortcallback(type: Int) {
        getDbData()
    }

    /**
     * targetFolderId is the folder the queued items move into. The select flag is
     * reset so moved items show unselected.
     */
    fun moveFile(targetFolderId: Long) {
        // Writes each queued item to the database on its own, with no transaction, so an exception
        // partway through leaves earlier items already moved.
        val it = moveList.iterator()
        while (it.hasNext()) {
            val element = it.next()
            element.folder_id = targetFolderId
            element.select = false
            DaoUtilsStore.getInstance().fileDaoUtils.update(element)
        }
        ToastUtil.showToast("移动成功")
        moveList.clear()
        // After reloading, moved items drop out of the list because their folder_id no longer
        // matches this folder, unless the target is this same folder.
        getDbData()
    }

    /**
     * Handles each queued bean as either a file or a folder, reloading after each successful
     * delete, then empties the queue.
     */
    fun deleteFile() {
        if (deleteList.size == 0) {
            return
        }
        var it = deleteList.iterator()
        while (it.hasNext()) {
            var bean = it.next()
            if (!bean.is_folder) {
                // The audio file is removed first. The row is deleted only after that succeeds, so
                // a failed file delete keeps both the row and the file.
                if (FileUtils.deleteSingleFile(bean.file_path)) {
                    if (DaoUtilsStore.getInstance().fileDaoUtils.delete(bean)) {
                        // The generated video, if any, is removed only after the row is gone, and
                        // its result is not checked.
                        if(bean.videoPath!=null){
                            FileUtils.deleteSingleFile(bean.videoPath)
                        }
                        ToastUtil.showCenterToast("删除成功")
                        getDbData()
                    } else {
                        ToastUtil.showCenterToast("删除失败")
                    }
                } else {
                    ToastUtil.showCenterToast("删除失败")
                }
            } else {
                // A folder's children are the rows whose folder_id equals this folder's file_id.
                // Each child's files and row are deleted without checking results, then the folder
                // row itself is deleted.
                val query = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(FileBeanDao.Properties.Folder_id.eq(bean.file_id))
                val iterator = query.iterator()
                while (iterator.hasNext()) {
                    var next = iterator.next()
                    FileUtils.deleteSingleFile(next.file_path)
                    if(next.videoPath!=null){
                        FileUtils.deleteSingleFile(next.videoPath)
                    }
                    DaoUtilsStore.getInstance().fileDaoUtils.delete(next)
                }
                DaoUtilsStore.getInstance().fileDaoUtils.delete(bean)
                ToastUtil.showCenterToast("删除成功")
                getDbData()
            }
        }
        deleteList.clear()
    }

    override fun onDestroy() {
        // stop() comes before release(), and after release() the player cannot be used again.
        player.stop()
        player.release()
        super.onDestroy()
    }

    /**
     * position selects the action. Positions 0 to 3 and any value above 6 upload when needed and
     * then share the URL; 4 shares the local file; 5 shares transcribed text; 6 shares a generated
     * video. ForegroundObserver.hideAd is set to true after each share is launched.
     */
    override fun itemClick(fileBean: FileBean, position: Int) {
        var isVip = OtherUtils.isVip()
        // Position 6 skips the VIP check, so any user can generate and share a video.
        if (isVip || position == 6) {
            when (position) {
                0 -> {
                    loadingDialog.setTitleText("上传中...")
                    Thread(Runnable {
                        // The loading dialog is shown only when an upload is needed, but dismiss
                        // runs either way before sharing. Only a null URL triggers an upload here;
                        // an empty string is shared as it is.
                        if (fileBean.url == null) {
                            runOnUiThread {
                                loadingDialog.show()
                            }
                            // The object name is the current millis, an underscore and the file
                            // name. For example, "1700000000000_memo.m4a".
                            fileBean.url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                            DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                        }
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ShareUtils.shareTextToWX(this, fileBean.url)
                            ForegroundObserver.hideAd = true
                        }
                    }).start()
                }
                1 -> {
                    loadingDialog.setTitleText("上传中...")
                    Thread(Runnable {
                        if (fileBean.url == null) {
                            runOnUiThread {
                                loadingDialog.show()
                            }
                            fileBean.url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                            DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                        }
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ShareUtils.shareTextToQQ(this, fileBean.url)
                            ForegroundObserver.hideAd = true
                        }
                    }).start()
                }
                2 -> {
                    loadingDialog.setTitleText("上传中...")
                    Thread(Runnable {
                        if (fileBean.url == null) {
                            runOnUiThread {
                                loadingDialog.show()
                            }
                            fileBean.url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                            DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                        }
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ShareUtils.shareTextToAll(this, fileBean.url)
                            ForegroundObserver.hideAd = true
                        }
                    }).start()
                }
                3 -> {
                    loadingDialog.setTitleText("上传中...")
                    Thread(Runnable {
                        if (fileBean.url == null) {
                            runOnUiThread {
                                loadingDialog.show()
                            }
                            fileBean.url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                            DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                        }
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ShareUtils.shareTextToAll(this, fileBean.url)
                            ForegroundObserver.hideAd = true
                        }
                    }).start()
                }
                4 -> {
                    ShareUtils.shareFileToAll(this, fileBean.file_path)
                    ForegroundObserver.hideAd = true
                }
                5 -> {
                    // data_text holds JSON that is parsed into TextBean and shared as plain text.
                    // With no transcription stored yet, AudioToTextActivity is opened for this
                    // file_id.
                    if (fileBean.data_text != null) {
                        var bean = GsonUtils.parseObject(fileBean.data_text, TextBean::class.java)
                        ShareUtils.shareTextToAll(this, bean.text)
                    } else {
                        val intent = Intent(this, AudioToTextActivity::class.java)
                        intent.putExtra("file_id", fileBean.file_id)
                        startActivity(intent)
                    }
                }
                6 -> {
                    // A video is built only once. onFinish stores its path on the row, and later
                    // taps take the else branch and share the stored video.
                    if(fileBean.videoPath==null){
                        runOnUiThread {
                            loadingDialog.setTitleText("生成视频中...")
                            loadingDialog.show()
                        }
                        var duration = getDuration(fileBean.file_path)
                        // MediaPlayer reports milliseconds, and integer division drops the
                        // remainder. For example, 95400 ms gives 95, and a failed duration read
                        // gives 0.
                        val durationSeconds = duration / 1000
                        // The video takes the audio name without its extension: "memo.m4a" becomes
                        // SAVE_PATH + SAVE_CHILD_PATH2 + "memo.mp4". file_name must contain a dot,
                        // or the substring call throws.
                        val videoPath: String =
                            VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH2 + "" + fileBean.file_name.substring(
                                0,
                                fileBean.file_name.lastIndexOf(".")
                            ) + ".mp4"
                        // The standard ffmpeg options used are -r for frame rate, -i for input, -s
                        // for frame size, -pix_fmt for pixel format, -t to cap the output at the
                        // audio's whole seconds, and -vcodec libx264 to encode H.264 into
                        // videoPath.
                        val commands = RxFFmpegCommandList()
                            .append("-r")
                            .append("10")
                            .append("-i")
                            .append(fileBean.file_path)
                            .append("-s")
                            .append("1920*1080")
                            .append("-pix_fmt")
                            .append("yuvj420p")
                            .append("-t")
                            .append(durationSeconds.toString())
                            .append("-vcodec")
                            .append("libx264")
                            .append(videoPath)
                            .build()
                        // runCommandAsync returns right away. The loading dialog stays up until
                        // one of the listener's finish, cancel or error callbacks dismisses it.
                        RxFFmpegInvoke.getInstance()
                            .runCommandAsync(commands, object : RxFFmpegInvoke.IFFmpegListener {
                                override fun onFinish() {
                                    runOnUiThread {
                                        // The row is updated only after ffmpeg finishes, so a
                                        // cancelled or failed run leaves videoPath null and the
                                        // next tap tries again.
                                        fileBean.videoPath = videoPath
                                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                                        loadingDialog.dismiss()
                                        ShareUtils.shareFileToAll(this@FolderActivity,videoPath)
                                        ForegroundObserver.hideAd = true
                                    }
                                }

                                override fun onProgress(progress: Int, progressTime: Long) {
                                }

                                override fun onCancel() {
                                    runOnUiThread {
                                        loadingDialog.dismiss()
                                        ToastUtil.showCenterToast("取消生成视频")
                                    }
                                }

                                override fun onError(message: String?) {
                                    runOnUiThread {
                                        loadingDialog.dismiss()
                                        ToastUtil.showCenterToast("生成视频失败")
                                    }
                                }
                            })
                    }else{
                        var videoPath = fileBean.videoPath
                        ShareUtils.shareFileToAll(this, videoPath)
                        ForegroundObserver.hideAd = true
                    }
                }
                else -> {
                    // Positions outside 0 to 6 follow the same upload-then-share path as position
                    // 3.
                    loadingDialog.setTitleText("上传中...")
                    Thread(Runnable {
                        if (fileBean.url == null) {
                            runOnUiThread {
                                loadingDialog.show()
                            }
                            fileBean.url = HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + fileBean.file_name, File(fileBean.file_path))
                            DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                        }
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ShareUtils.shareTextToAll(this, fileBean.url)
                            ForegroundObserver.hideAd = true
                        }
                    }).start()
                }
            }
        } else {
            startActivity(Intent(this, VipActivity::class.java))
        }
    }

    /**
     * Reads a file's length in milliseconds with a separate MediaPlayer, so the playback player is
     * not disturbed. Any failure is printed and gives 0.
     */
    private fun getDuration(path: String): Int {
        return try {
            var ph = MediaPlayer()
            ph.setDataSource(path)
            ph.prepare()
            ph.duration
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }
}
