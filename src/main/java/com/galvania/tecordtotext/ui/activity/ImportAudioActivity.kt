/*
 * Lists the device's audio files from MediaStore, sorts them into five tabs by file path, filters
 * them by name, plays a chosen file and imports one into the app's save folder with a database
 * row. scanAudio queries on an IO coroutine and swaps the result into allFileList on the UI
 * thread. groupByPath then refills the five tab lists in place, writes each tab's count and
 * refreshes every page adapter. search filters allFileList into showList and sends that through
 * the same grouping. The ImportFragment pages call back through ImportFragment.Callback for
 * playback (setDataSource, then start or pause) and for import (filePathCallback, then copyFile),
 * all sharing one MediaPlayer that onDestroy releases.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.ContentUris
import android.media.MediaPlayer
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.elmemex.base.BaseApplication
import com.elmemex.base.baseclass.BaseActivity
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
import com.galvania.tecordtotext.ui.fragment.ImportFragment
import com.galvania.tecordtotext.utils.FileUtils
import com.galvania.tecordtotext.utils.OtherUtils
import kotlinx.android.synthetic.main.activity_import_audio.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Acts as the search box's TextWatcher, the player's completion listener and the callback for all
 * five pages at once.
 */
class ImportAudioActivity : BaseActivity(), ImportFragment.Callback, TextWatcher, MediaPlayer.OnCompletionListener {
    companion object {
        /**
         * Passed to setResult as the result code once an import has been saved, just before
         * finishing.
         */
        const val IMPORT_CODE = 251
        /**
         * Intent extra key read in copyFile for the new row's folder id; a missing extra gives 0.
         */
        const val FOLDER_ID = "folder_id"
    }

    //全部音频获得的数据
    private var allFileList = arrayListOf<FileBean>()

    //搜索结果
    private var allList = arrayListOf<FileBean>()
    /**
     * Holds the latest search matches; groupByPath is then run on it, so allList shows only
     * matches while a search is active.
     */
    private var showList = arrayListOf<FileBean>()
    /**
     * The running search, kept so the next search can cancel it and wait for it to end.
     */
    private var searchJob: Job? = null

    //微信路径音频文件
    private var wechatList = arrayListOf<FileBean>()
    //QQ路径音频文件
    private var qqList = arrayListOf<FileBean>()
    //录音路径
    private var systemList = arrayListOf<FileBean>()
    //其他路径
    private var otherList = arrayListOf<FileBean>()

    private val contentResolver = BaseApplication.application.contentResolver

    /**微信的特殊路径 */
    private val WECHAT_PATH by lazy {
        // String.contains is case-sensitive, so both spellings of the data folder are listed to
        // match either form of the path.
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
     * One player serves every page; setDataSource resets it before each new file.
     */
    private var player = MediaPlayer()

    /**
     * groupByPath only clears and refills these list objects, never reassigns them, so the lists
     * handed over here are always the ones it updates.
     */
    private val allFragment by lazy {
        ImportFragment(allList, this)
    }
    private val wechatFragment by lazy {
        ImportFragment(wechatList, this)
    }
    private val qqFragment by lazy {
        ImportFragment(qqList, this)
    }
    private val systemFragment by lazy {
        ImportFragment(systemList, this)
    }
    private val otherFragment by lazy {
        ImportFragment(otherList, this)
    }


    /**
     * Built when the activity is constructed, which creates all five fragments then; this order
     * sets the tab positions, matches titles, and is what groupByPath looks up with indexOf.
     */
    val fragments = listOf(
        allFragment,
        wechatFragment,
        qqFragment,
        systemFragment,
        otherFragment
    )

    private val titles = listOf("全部", "微信", "QQ", "系统录音", "其他")


    override fun getLayoutId(): Int {
        return R.layout.activity_import_audio
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are built on this screen's own lists and callback and can't be restored on their
        // own, so a recreated screen builds them anew.
        super.onCreate(null)
    }

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .keyboardEnable(true)
            .init()
        player.setOnCompletionListener(this)

        //设置ViewPager
        viewpager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size

            override fun createFragment(position: Int): Fragment {
                return fragments[position]
            }
        }
        // With the limit equal to the page count, every page is created, not just the neighbours
        // of the visible one.
        viewpager.offscreenPageLimit = fragments.size
        // Its saved state would name pages that onCreate no longer restores.
        viewpager.isSaveEnabled = false
        tab.tabMode = TabLayout.MODE_SCROLLABLE
        // Each tab gets a custom view with a title and a count that reads "(0)" until groupByPath
        // writes the real number.
        TabLayoutMediator(tab, viewpager) { tab, position ->
            val customView = LayoutInflater.from(this).inflate(
                R.layout.item_import_audio_page_tab,
                tab.parent,
                false
            )
            customView.findViewById<TextView>(R.id.title_text).text = titles[position]
            customView.findViewById<TextView>(R.id.count).setText("(0)")
            tab.customView = customView
        }.attach()

        barBack.setOnClickListener { finish() }
        reload.setOnClickListener { scanAudio() }

        // The first scan runs before the text listener is attached, so filling the lists does not
        // also start a search.
        scanAudio()
        et_search.addTextChangedListener(this)
    }

    private fun scanAudio() {
        loadingDialog.show()
        GlobalScope.launch(Dispatchers.IO) {
            // A null projection returns all columns; the sort on DATE_ADDED descending puts the
            // newest files first.
            val cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                null, MediaStore.Audio.Media.DATE_ADDED + " desc"
            )
            // Filled apart and swapped in on the UI thread, so a search running meanwhile never sees
            // it half-built.
            val files = arrayListOf<FileBean>()
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id
                    )
                    val duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                    // DATE_ADDED is stored in seconds, so multiplying by 1000 gives milliseconds:
                    // 1700000000 becomes 1700000000000.
                    val saveTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)) * 1000
                    val name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                    val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
                    // The DATA column holds the file's path, used later for grouping, playback and
                    // copying.
                    val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                    // A row is kept only if its path lies under storage/emulated/0 and its
                    // duration is not 0; a zero-length entry is skipped.
                    if (path.contains("storage/emulated/0") && duration != 0L) {
                        val fileBean = FileBean()
                        fileBean.setFile_name(name)
                        fileBean.setFile_path(path)
                        fileBean.setFile_size(size)
                        fileBean.setSave_time(saveTime)
                        files.add(fileBean)
                    }
                }
                cursor.close()
            }
            // Dismissed before grouping, so counts and lists can appear just after the dialog
            // closes.
            runOnUiThread {
                loadingDialog.dismiss()
                // Replaced only when the query returns a cursor, so a null cursor leaves the
                // previous scan in place.
                if (cursor != null) allFileList = files
                //分类
                groupByPath(allFileList)
            }
        }
    }


    /**
     * Clears all five lists, then puts every bean into allList and into exactly one category list.
     * For three beans, one under a WECHAT_PATH entry and two matching nothing, the tabs read (3),
     * (1), (0), (0), (2).
     */
    private fun groupByPath(list: List<FileBean>) {
        allList.clear()
        wechatList.clear()
        qqList.clear()
        systemList.clear()
        otherList.clear()

        //标签
        val allCount = tab.getTabAt(fragments.indexOf(allFragment))?.customView?.findViewById<TextView>(R.id.count)
        val wechatCount = tab.getTabAt(fragments.indexOf(wechatFragment))?.customView?.findViewById<TextView>(R.id.count)
        val qqCount = tab.getTabAt(fragments.indexOf(qqFragment))?.customView?.findViewById<TextView>(R.id.count)
        val systemCount = tab.getTabAt(fragments.indexOf(systemFragment))?.customView?.findViewById<TextView>(R.id.count)
        val otherCount = tab.getTabAt(fragments.indexOf(otherFragment))?.customView?.findViewById<TextView>(R.id.count)

        for (bean in list) {
            //全部
            allList.add(bean)
            // The first matching branch wins, so a path matching both a WECHAT_PATH and a
            // RECORD_PATH entry counts only under wechat.
            when {
                WECHAT_PATH.any { bean.getFile_path().contains(it) } -> wechatList.add(bean)
                QQ_PATH.any { bean.getFile_path().contains(it) } -> qqList.add(bean)
                RECORD_PATH.any { bean.getFile_path().contains(it) } -> systemList.add(bean)
                else -> otherList.add(bean)
            }
        }
        // Both callers already run on the main thread, where runOnUiThread runs the block at once.
        runOnUiThread {
            allCount?.text = String.format("(%d)",allList.size)
            wechatCount?.text = String.format("(%d)",wechatList.size)
            qqCount?.text = String.format("(%d)",qqList.size)
            systemCount?.text = String.format("(%d)",systemList.size)
            otherCount?.text = String.format("(%d)",otherList.size)
            fragments.forEach {
                it.adapter?.notifyDataSetChanged()
            }
        }

    }

    /**
     * The match is a case-sensitive substring test on the file name; an empty query copies every
     * scanned file.
     */
    private fun search(fileName: String) {
        // The previous search is cancelled and waited for, so one search at a time fills showList
        // and only the latest one reaches the tab lists, on the UI thread.
        val last = searchJob
        searchJob = GlobalScope.launch(Dispatchers.IO) {
            // Waiting here keeps two searches from clearing and filling showList at the same time.
            last?.cancelAndJoin()
            showList.clear()
            if (fileName.isEmpty()) {
                allFileList.forEach {
                    showList.add(it)
                }
            } else {
                allFileList.forEach {
                    if (it.getFile_name().contains(fileName)) {
                        showList.add(it)
                    }
                }
            }
            // Grouping touches views and adapters, so it is switched to the main thread.
            withContext(Dispatchers.Main) { groupByPath(showList) }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        LogUtils.e("---------->搜索：" + s.toString())
        // Runs on every edit, each in its own coroutine that replaces the previous one.
        search(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * When a file finishes playing, every page that has an adapter is told to reset its data;
     * pages without one are skipped and exceptions are only logged.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        try {
            fragments.forEach {
                val adapter = it.adapter ?: return@forEach
                adapter.reData()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A page's import request is handled by copying that file in.
     */
    override fun filePathCallback(bean: FileBean) {
        copyFile(bean.getFile_path())
    }

    /** 设置音频数据源 */
    override fun setDataSource(list: MutableList<FileBean>, path: String) {
        LogUtils.e("---------------设置音频资源 $path")
        allFileList.forEach {
            //需要停止
            if (it.getFile_path() == path && !list.contains(it)) {
                fragments.forEach { f ->
                    val adapter = f.adapter
                    if (adapter?.mList?.contains(it) == true) {
                        adapter.notifyDataSetChanged()
                    }
                }
                it.setState(0)
            }
        }
        try {
            // reset returns the player to its idle state, the only state in which setDataSource is
            // accepted; prepare then runs synchronously, and a failure is logged, leaving the file
            // unprepared.
            player.reset()
            player.setDataSource(path)
            player.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Relies on setDataSource having prepared a file first.
     */
    override fun pause() {
        LogUtils.e("---------------暂停音频")
        player.pause()
    }

    /**
     * Relies on setDataSource having prepared a file first.
     */
    override fun start() {
        LogUtils.e("---------------播放音频")
        player.start()
    }

    /**
     * The file name with spaces removed is used both for the duplicate check and as the saved
     * name, so "my song.mp3" is checked and stored as "mysong.mp3". Copying and the insert run on
     * a plain thread, and the outcome is reported on the UI thread.
     */
    private fun copyFile(path: String) {
        try {
            loadingDialog.setTitleText("加载中...")
            loadingDialog.show()
            val file = File(path)
            //检查是否已有同名文件
            val data = DaoUtilsStore.getInstance().getFileDaoUtils()
                .queryByQueryBuilder(FileBeanDao.Properties.File_name.eq(file.name.replace(" ", "")))
            // Any existing row with that name stops the import before anything is copied.
            if (data.size > 0) {
                ToastUtil.showToast("存在同名文件，导入失败")
                loadingDialog.dismiss()
                return
            }
            val filePath = VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + file.name.replace(" ", "")
            val newFile = File(filePath)
            Thread {
                // A file already in the save folder (one whose row is gone) is kept as it is, as
                // copying it onto itself would empty it.
                if (file.path != newFile.path) FileUtils.copyFile(file, newFile)//拷贝文件
                // Size, time and duration are read from the copied file, not the source.
                val fileBean = FileBean().apply {
                    setFile_size(newFile.length())
                    setSave_time(newFile.lastModified())
                    setFile_path(newFile.path)
                    setFile_name(newFile.name)
                    setFolder_id(intent.getLongExtra(FOLDER_ID, 0))
                    setDuration(OtherUtils.getVoiceLength(newFile.path))
                    setIs_folder(false)
                    // Origin 4 tags rows created by this import screen.
                    setOrigin(4)
                }

                //添加到数据库
                val isSuccess = DaoUtilsStore.getInstance().getFileDaoUtils().insert(fileBean)
                if (isSuccess) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showToast("导入成功")
                        // The result is set before finishing so the calling screen receives
                        // IMPORT_CODE.
                        setResult(IMPORT_CODE)
                        finish()
                    }
                } else {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showToast("导入失败")
                    }
                }
            }.start()

        } catch (e: Exception) {
            runOnUiThread {
                loadingDialog?.dismiss()
                ToastUtil.showToast("导入失败")
            }
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            // Any exception here is only logged, so release and super.onDestroy always run.
            player.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Releasing the player frees its native resources; it cannot be used after this.
        player.release()
        super.onDestroy()
    }

}
