/*
 * Lets the user pick audio files to merge and hands back cache copies of them as MP3. scanAudio
 * gathers MediaStore audio and saved database records on an IO thread, then groupByPath sorts them
 * into six tab lists that the MergeFragment pages display; search narrows the same lists by file
 * name. Pages report taps through the Callback methods, which keep the selection order in beanList
 * and drive the single shared MediaPlayer. On confirm, toMp3 copies MP3 files and queues the rest
 * for FFmpeg conversion one at a time; each finished file raises transferNum, and when it reaches
 * the selection size toMerge returns the cache paths with MERGE_SUCCESS.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.ContentUris
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.provider.MediaStore.Audio.Media
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.elmemex.base.BaseApplication
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.ToastUtil
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.galvania.tecordtotext.ListData
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.FileConstant
import com.galvania.tecordtotext.db.gen.FileBeanDao
import com.galvania.tecordtotext.ui.fragment.MergeFragment
import com.galvania.tecordtotext.utils.FileUtils
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import java.io.File
import kotlinx.android.synthetic.main.activity_merge_select.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MergeSelectActivity : BaseActivity(), MergeFragment.Callback, MediaPlayer.OnCompletionListener,
    TextWatcher {
    /**
     * Counts selected files whose cache copy is ready; reaching beanList.size runs toMerge through
     * runOnUiThread, since the FFmpeg callback may raise it. With three files selected, the third
     * increment calls toMerge. toMp3 resets it to 0, which can't trigger the merge because confirm
     * demands at least two files.
     */
    var transferNum = 0
        set(value) {
            field = value
            if (value == beanList.size) {
                runOnUiThread {
                    toMerge()
                }
            }
        }

    /**
     * Every scanned file, replaced whole by scanAudio; search filters from it and leaves it
     * unchanged, so clearing the search text shows everything again.
     */
    private var allFileList = arrayListOf<FileBean>()
    /**
     * allList and the five category lists below are handed to the pages at construction and
     * refilled in place by groupByPath, never replaced.
     */
    private val allList = arrayListOf<FileBean>()
    private val folderList = arrayListOf<FileBean>()
    /**
     * Scratch list that search fills on an IO thread before passing it to groupByPath.
     */
    private val showList = arrayListOf<FileBean>()
    /**
     * The latest search; the next search cancels and joins it before starting its own work.
     */
    private var searchJob: Job? = null
    private val wechatList = arrayListOf<FileBean>()
    private val qqList = arrayListOf<FileBean>()
    private val systemList = arrayListOf<FileBean>()
    private val otherList = arrayListOf<FileBean>()

    private val contentResolver = BaseApplication.application.contentResolver
    /**
     * Each of the four path lists holds substrings tested with contains against file_path;
     * groupByPath checks them in the order folder, WeChat, QQ, recording.
     */
    private val FOLDER_PATH by lazy {
        listOf(VoiceConstants.SAVE_PATH)
    }
    private val WECHAT_PATH by lazy {
        // Both spellings of the Android folder are listed because contains is case-sensitive.
        listOf(
            FileConstant.WE_CHAT_ROOT_PATH,
            "/storage/emulated/0/android/data/com.tencent.mm/MicroMsg",
            "/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg"
        )
    }
    private val QQ_PATH by lazy {
        listOf(FileConstant.QQ_TENCENT)
    }
    private val RECORD_PATH by lazy {
        ListData.recordPath
    }

    /**
     * One player shared by every page: setDataSource loads a track, start and pause drive it,
     * onCompletion resets the pages, onDestroy releases it.
     */
    private val player = MediaPlayer()

    /**
     * Each page is built on one of the lists above, with this activity as its callback.
     */
    private val allFragment by lazy {
        MergeFragment(allList, this)
    }
    private val folderFragment by lazy {
        MergeFragment(folderList, this)
    }
    private val wechatFragment by lazy {
        MergeFragment(wechatList, this)
    }
    private val qqFragment by lazy {
        MergeFragment(qqList, this)
    }
    private val systemFragment by lazy {
        MergeFragment(systemList, this)
    }
    private val otherFragment by lazy {
        MergeFragment(otherList, this)
    }
    /**
     * Building this list forces all six lazy pages at construction; its order matches titles and
     * is the tab and page order.
     */
    val fragments = listOf(
        allFragment, folderFragment, wechatFragment, qqFragment, systemFragment, otherFragment
    )
    private val titles = listOf("全部", "文件库", "微信", "QQ", "系统录音", "其他")

    /**
     * Selected files in the order they were picked; this order decides each file's cache folder
     * index and the order of paths toMerge returns.
     */
    private val beanList = mutableListOf<FileBean>()
    /** The cache copy each selected file is merged from; the files keep their own paths. */
    private val mergePaths = mutableMapOf<FileBean, String>()

    override fun getLayoutId(): Int = R.layout.activity_merge_select

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are built on this screen's own lists and callback and can't be restored on their
        // own, so a recreated screen builds them anew.
        super.onCreate(null)
    }

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true)
            .keyboardEnable(true).init()
        player.setOnCompletionListener(this)
        // Pages come from the fixed list rather than being created anew, so the ViewPager shows
        // these same six instances.
        viewpager.adapter =
            object : FragmentStateAdapter(this@MergeSelectActivity) {
                override fun getItemCount(): Int = fragments.size

                override fun createFragment(position: Int): Fragment =
                    fragments[position]
            }
        // Keeps all six pages alive around the current one, so none is destroyed and rebuilt while
        // paging.
        viewpager.offscreenPageLimit = fragments.size
        // Its saved state would name pages that onCreate no longer restores.
        viewpager.isSaveEnabled = false
        tab.tabMode = TabLayout.MODE_SCROLLABLE
        // Each tab gets a custom view with its title and a count that reads (0) until groupByPath
        // fills it in.
        TabLayoutMediator(
            tab, viewpager
        ) { tab, i ->
            val customView =
                LayoutInflater.from(this).inflate(
                    R.layout.item_import_audio_page_tab,
                    tab.parent as ViewGroup,
                    false
                )
            customView.findViewById<TextView>(R.id.title_text).text = titles[i]
            customView.findViewById<TextView>(R.id.count).text = "(0)"
            tab.customView = customView
        }.attach()
        barBack.setOnClickListener {
            finish()
        }
        confirm.setOnClickListener {
            // The merge needs at least two files; with fewer only a toast is shown.
            if (beanList.size < 2) ToastUtil.showToast("请选择至少两个音频文件")
            else toMp3()
        }
        // The scan runs in the background and the watcher is added right after, so a search typed
        // during the scan filters whatever allFileList holds at that moment.
        scanAudio()
        et_search.addTextChangedListener(this)
    }

    private fun scanAudio() {
        // Stays shown until the UI-thread step at the end of the scan dismisses it.
        loadingDialog.show()
        GlobalScope.launch(Dispatchers.IO) {
            // Filled apart and swapped in on the UI thread, so a search running meanwhile never
            // sees it half-built.
            val files = arrayListOf<FileBean>()
            // 获取所有音频
            contentResolver.query(
                Media.EXTERNAL_CONTENT_URI, null, null, null, "date_added desc"
            )?.let { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID))
                    val contentUri = ContentUris.withAppendedId(
                        Media.EXTERNAL_CONTENT_URI, id
                    )
                    val duration =
                        cursor.getLong(cursor.getColumnIndexOrThrow(Media.DURATION))
                    // DATE_ADDED is in seconds; times 1000 gives milliseconds, so 1,000 s becomes
                    // 1,000,000 ms.
                    val saveTime =
                        cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_ADDED)) * 1000
                    val name = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME))
                    val size =
                        cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE))
                    val path =
                        cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA))
                    // Only files under primary shared storage with a non-zero duration are kept.
                    if (path.contains("storage/emulated/0")
                        && duration != 0L
                    ) {
                        files.add(FileBean().also { f ->
                            f.file_name = name
                            f.file_path = path
                            f.file_size = size
                            f.save_time = saveTime
                            f.select = false
                        })
                    }
                }
                cursor.close()
            }
            // 获取数据库中保存的音频文件
            DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(FileBeanDao.Properties.Is_folder.eq(false))
                .forEach {
                    // Database records that aren't folders are appended after the newest-first
                    // MediaStore rows.
                    files.add(it)
                }
            // Dismissing the dialog and grouping here keep every view and tab list change on the
            // UI thread.
            runOnUiThread {
                loadingDialog.dismiss()
                allFileList = files
                groupByPath(allFileList)
            }
        }
    }

    /**
     * Refills allList with every given file and puts each file in exactly one category: the first
     * of folder, WeChat, QQ and recording whose substring its path contains, else other. A path
     * containing both the save path and a WeChat path lands in the folder list only. Both callers
     * run it on the UI thread, so the runOnUiThread block below runs at once.
     */
    private fun groupByPath(list: List<FileBean>) {
        // 清空各个list
        allList.clear()
        folderList.clear()
        wechatList.clear()
        qqList.clear()
        systemList.clear()
        otherList.clear()
        // 获取数量显示控件
        val allCountView = tab.getTabAt(fragments.indexOf(allFragment))?.customView?.findViewById<TextView>(
            R.id.count
        )
        val folderCountView = tab.getTabAt(fragments.indexOf(folderFragment))
            ?.customView?.findViewById<TextView>(R.id.count)
        val wechatCountView = tab.getTabAt(fragments.indexOf(wechatFragment))
            ?.customView?.findViewById<TextView>(R.id.count)
        val qqCountView = tab.getTabAt(fragments.indexOf(qqFragment))
            ?.customView?.findViewById<TextView>(R.id.count)
        val systemCountView = tab.getTabAt(fragments.indexOf(systemFragment))
            ?.customView?.findViewById<TextView>(R.id.count)
        val otherCountView = tab.getTabAt(fragments.indexOf(otherFragment))
            ?.customView?.findViewById<TextView>(R.id.count)
        // 将获取到的数据存入总list与对应的各个list
        list.forEach {
            allList.add(it)
            when {
                FOLDER_PATH.any { path ->
                    it.file_path.contains(path)
                } -> folderList.add(it)
                WECHAT_PATH.any { path ->
                    it.file_path.contains(path)
                } -> wechatList.add(it)
                QQ_PATH.any { path ->
                    it.file_path.contains(path)
                } -> qqList.add(it)
                RECORD_PATH.any { path ->
                    it.file_path.contains(path)
                } -> systemList.add(it)
                else -> otherList.add(it)
            }
        }
        runOnUiThread {
            allCountView?.text = String.format("(%d)", allList.size)
            folderCountView?.text = String.format("(%d)", folderList.size)
            wechatCountView?.text = String.format("(%d)", wechatList.size)
            qqCountView?.text = String.format("(%d)", qqList.size)
            systemCountView?.text = String.format("(%d)", systemList.size)
            otherCountView?.text = String.format("(%d)", otherList.size)
            // Every page reloads, since any of the lists may have changed.
            fragments.forEach {
                it.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * 通过输入文本搜索
     */
    private fun search(fileName: String) {
        // The previous search is cancelled and waited for, so one search at a time fills showList
        // and only the latest one reaches the tab lists, on the UI thread.
        val last = searchJob
        searchJob = GlobalScope.launch(Dispatchers.IO) {
            last?.cancelAndJoin()
            showList.clear()
            // Empty text restores the full list; otherwise matching is a case-sensitive substring
            // test on file_name, so "rec" matches "my_rec.mp3" but not "Rec1.mp3".
            if (fileName.isEmpty()) {
                allFileList.forEach {
                    showList.add(it)
                }
            } else {
                allFileList.forEach {
                    val name = it.file_name
                    if (name.contains(fileName)
                    ) showList.add(it)
                }
            }
            // withContext checks for cancellation on entry, so a search cancelled by a newer one
            // stops here before touching the tab lists.
            withContext(Dispatchers.Main) { groupByPath(showList) }
        }
    }

    /**
     * Selecting appends to beanList and deselecting removes, so the list keeps pick order. A file
     * sits in allList and in one category list, so every page holding it refreshes its row to keep
     * both check marks in step.
     */
    override fun fileItemCallback(bean: FileBean) {
        if (bean.select) beanList.add(bean)
        else beanList.remove(bean)
        fragments.forEach {
            val index = it.adapter?.mList?.indexOf(bean) ?: -1
            if (index != -1) it.adapter?.notifyItemChanged(index)
        }
    }

    /**
     * Before loading the new track, files at this path that aren't in the given list get state 0
     * and the pages showing them redraw. The player is reset and prepared synchronously, so start
     * can follow at once; a failure is only printed.
     */
    override fun setDataSource(list: MutableList<FileBean>, path: String) {
        LogUtils.e("---------------设置音频资源 $path")
        allFileList.forEach {
            if (it.file_path == path && !list.contains(it)) {
                fragments.forEach { f ->
                    val shown = f.adapter?.mList?.contains(it) ?: false
                    if (shown) {
                        f.adapter?.notifyDataSetChanged()
                    }
                }
                it.state = 0
            }
        }
        try {
            with(player) {
                reset()
                setDataSource(path)
                prepare()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun pause() {
        LogUtils.e("---------------暂停音频")
        player.pause()
    }

    override fun start() {
        LogUtils.e("---------------播放音频")
        player.start()
    }

    /**
     * Reached only through transferNum, after every selected file has a mergePaths entry, which
     * the !! relies on. Paths follow beanList order, are serialized by GsonUtils and sent under
     * path_json_key with result code MERGE_SUCCESS.
     */
    private fun toMerge() {
        val pathList = arrayListOf<String>()
        beanList.forEach {
            pathList.add(mergePaths[it]!!)
        }
        val path = GsonUtils.GsonString(pathList)
        LogUtils.e(path)
        loadingDialog.dismiss()
        val intent = Intent()
        intent.putExtra("path_json_key", path)
        setResult(MERGE_SUCCESS, intent)
        finish()
    }

    /**
     * MP3 files, matched only by the suffix mp3 or MP3, are copied at once and counted; any other
     * file, ".Mp3" included, goes to transferList for conversion. Selecting a.wav, b.mp3, c.m4a
     * copies b (count 1), then converts a (count 2) and c (count 3), and the third count calls
     * toMerge. A failed copy clears the cache, shows a toast and stops the loop.
     */
    private fun toMp3() {
        loadingDialog.setTitleText("请稍后...")
        loadingDialog.show()
        transferNum = 0
        transferList.clear()
        if (beanList.isNotEmpty()) {
            val num = beanList.size
            for (i in 0 until num) {
                val suffix = beanList[i].file_name.substringAfterLast(".", "")
                if (suffix == "mp3" || suffix == "MP3") {
                    if (copy(beanList[i])) {
                        transferNum++
                    } else {
                        Thread {
                            FileUtils.cleanCacheDir()
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showToast("失败")
                            }
                        }.start()
                        break
                    }
                } else {
                    transferList.add(beanList[i])
                }
            }
        }
        if (transferList.size > 0) {
            // Only the first conversion starts here; each finished one starts the next in
            // transfer.
            transfer(transferList[0])
        }
    }

    /**
     * For example, "a.mp3" selected first becomes CACHE_PATH + TRANSFER_PATH + "0/a.mp3", one folder
     * per place in the selection, so files of the same name don't overwrite each other. The copy's
     * path goes to mergePaths, so the merge reads from the cache.
     */
    private fun copy(bean: FileBean): Boolean {
        val name = bean.file_name.substringBeforeLast(".")
        val path = VoiceConstants.CACHE_PATH + VoiceConstants.TRANSFER_PATH + beanList.indexOf(bean) + "/" + name + ".mp3"
        val newFile = File(bean.file_path).copyTo(
            File(path), true
        )
        mergePaths[bean] = newFile.absolutePath
        return newFile.exists()
    }

    /**
     * Selected non-MP3 files in selection order, filled by toMp3 and converted one after another
     * by transfer.
     */
    val transferList = mutableListOf<FileBean>()

    /**
     * Converts one queued file with FFmpeg to stereo 48 kHz MP3 through libmp3lame, writing into
     * the same per-index folder copy uses; files not in transferList are ignored. onFinish records
     * the path, counts the file and starts the next queued file on the UI thread; an error or
     * cancel only shows a toast and closes the dialog, so the count never reaches the selection
     * size and no result is returned.
     */
    fun transfer(bean: FileBean) {
        val index = transferList.indexOf(bean)
        if (index != -1) {
            val name = bean.file_name.substringBeforeLast(".")
            val outPath = VoiceConstants.CACHE_PATH + VoiceConstants.TRANSFER_PATH + beanList.indexOf(bean) + "/" + name + ".mp3"
            val command = RxFFmpegCommandList().append("-i")
                .append(bean.file_path)
                .append("-acodec")
                .append("libmp3lame")
                .append("-ac")
                .append("2")
                .append("-ar")
                .append("48000")
                .append(outPath).build()
            // 检查缓存目录，如果不存在则生成
            val file = File(outPath).parentFile!!
            // The per-index folder is made before FFmpeg writes its output into it.
            if (!file.exists()) file.mkdirs()
            RxFFmpegInvoke.getInstance().runCommandAsync(command,
                object : RxFFmpegInvoke.IFFmpegListener {
                    override fun onFinish() {
                        // The converted file's path is stored before counting, so toMerge sees it
                        // when the count completes.
                        mergePaths[bean] = outPath
                        transferNum++
                        if (transferList.indexOf(bean) != transferList.size - 1)
                            // Unless this was the last queued file, the next one starts here.
                            runOnUiThread {
                                transfer(transferList[transferList.indexOf(bean) + 1])
                            }
                    }

                    override fun onProgress(progress: Int, progressTime: Long) {
                    }

                    override fun onCancel() {
                        runOnUiThread {
                            ToastUtil.showCenterToast("合并取消")
                            loadingDialog.dismiss()
                        }
                    }

                    override fun onError(message: String) {
                        runOnUiThread {
                            ToastUtil.showCenterToast("合并失败")
                            loadingDialog.dismiss()
                        }
                    }
                })
        }
    }

    /**
     * stop throws IllegalStateException in states such as idle, so it is caught; release then
     * frees the player either way.
     */
    override fun onDestroy() {
        try {
            player.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        player.release()
        super.onDestroy()
    }

    /**
     * Each edit starts a new search, which cancels the one before.
     */
    override fun afterTextChanged(s: Editable?) {
        search(s.toString())
    }

    companion object {
        const val TO_MERGE_SELECT = 301
        /**
         * Result code toMerge returns along with the chosen paths.
         */
        const val MERGE_SUCCESS = 302
    }

    /**
     * When a track ends, every page's adapter gets reData; any exception is printed.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        try {
            fragments.forEach {
                it.adapter?.reData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only afterTextChanged acts; these two exist because TextWatcher requires them.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }
}
