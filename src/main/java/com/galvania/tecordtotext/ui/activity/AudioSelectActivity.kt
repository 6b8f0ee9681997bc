/*
 * Lists the device's audio files and stored non-folder file records so the user can pick one. The
 * six tabs group them by path, and the pick is sent to one of three editing screens chosen by the
 * intent's page extra. scanAudio queries MediaStore off the UI thread, appends the stored records
 * and swaps the result into allFileList on the UI thread. groupByPath then refills the six tab
 * lists in place, since the fragments hold them by reference, and updates the tab counts and
 * adapters. search filters allFileList by name and regroups the matches. One MediaPlayer is shared
 * by every page through the Callback methods, and the started screen's result is handed back with
 * setResult before this screen finishes.
 */
package com.galvania.tecordtotext.ui.activity

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.media.MediaPlayer
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.elmemex.base.BaseApplication
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.LogUtils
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioSelectActivity : BaseActivity(),
    ImportFragment.Callback,
    MediaPlayer.OnCompletionListener,
    TextWatcher {

    /**
     * Selects the screen opened by copyFile and the title shown; read once in initView from
     * PAGE_KEY.
     */
    private var page = 0
    /**
     * Result of the latest scan, swapped in whole; search always filters this list, never the tab
     * lists.
     */
    private var allFileList:ArrayList<FileBean> = ArrayList()
    /**
     * The tab lists are handed to the fragments by reference, so they are only cleared and
     * refilled, never reassigned; a new list here would leave its page showing the old one.
     */
    private var allList:ArrayList<FileBean> = ArrayList()
    private var folderList:ArrayList<FileBean> = ArrayList()
    /**
     * Scratch result of the current search, regrouped through groupByPath.
     */
    private var showList:ArrayList<FileBean> = ArrayList()
    private var searchJob:Job? = null
    private var wechatList:ArrayList<FileBean> = ArrayList()
    private var qqList:ArrayList<FileBean> = ArrayList()
    private var systemList:ArrayList<FileBean> = ArrayList()
    private var otherList:ArrayList<FileBean> = ArrayList()
    private val contentResolver = BaseApplication.application.contentResolver
    private val FOLDER_PATH:List<String> by lazy { listOf(VoiceConstants.SAVE_PATH) }
    /**
     * String.contains is case sensitive, so both spellings of the data directory are listed.
     */
    private val WECHAT_PATH:List<String> by lazy {
        listOf(FileConstant.WE_CHAT_ROOT_PATH,
            "/storage/emulated/0/android/data/com.tencent.mm/MicroMsg",
            "/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg")
    }
    private val QQ_PATH:List<String> by lazy {
        listOf(FileConstant.QQ_TENCENT)
    }
    /**
     * Paths matching any of these go to systemList, the fifth tab.
     */
    private val RECORD_PATH:List<String> by lazy { ListData.recordPath }
    /**
     * One player serves every page; setDataSource resets it before each new file.
     */
    private var player:MediaPlayer = MediaPlayer()
    /**
     * Though lazy, each fragment is created when the fragments list is initialized during
     * construction, after the lists above already exist.
     */
    private val allFragment:ImportFragment by lazy { ImportFragment(allList,this) }
    private val folderFragment:ImportFragment by lazy { ImportFragment(folderList,this) }
    private val wechatFragment:ImportFragment by lazy { ImportFragment(wechatList,this) }
    private val qqFragment:ImportFragment by lazy { ImportFragment(qqList,this) }
    private val systemFragment:ImportFragment by lazy { ImportFragment(systemList,this) }
    private val otherFragment:ImportFragment by lazy { ImportFragment(otherList,this) }

    override fun getLayoutId(): Int = R.layout.activity_audio_select

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are built on this screen's own lists and callback and can't be restored on their
        // own, so a recreated screen builds them anew.
        super.onCreate(null)
    }

    /**
     * scanAudio runs only after the tab mediator has attached, so groupByPath can find each tab's
     * count view; without custom views those lookups yield null and the counts are skipped.
     */
    override fun initView() {

        mImmersionBar
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .keyboardEnable(true)
            .init()

        player.setOnCompletionListener(this)

        page = intent.getIntExtra(PAGE_KEY,PAGE_CONVERSION)

        val titleText = findViewById<TextView>(R.id.title_text)
        // A page value other than these two shows the conversion title, while copyFile acts only
        // on the three constants.
        titleText.text = when(page){
            PAGE_TAILORING -> "音频裁剪"
            PAGE_SEGMENTATION -> "音频分割"
            else -> "音频格式转换"
        }

        // createFragment hands back the prebuilt instances, so each page keeps the list it was
        // given.
        findViewById<ViewPager2>(R.id.viewpager).adapter = object : FragmentStateAdapter(this){
            override fun getItemCount(): Int {
                return fragments.size
            }

            override fun createFragment(position: Int): Fragment {
                return fragments[position]
            }
        }

        // With the limit equal to the page count, all six pages are kept once created.
        findViewById<ViewPager2>(R.id.viewpager).offscreenPageLimit = fragments.size
        // Its saved state would name pages that onCreate no longer restores.
        findViewById<ViewPager2>(R.id.viewpager).isSaveEnabled = false

        val tab = findViewById<TabLayout>(R.id.tab)
        tab.tabMode = TabLayout.MODE_SCROLLABLE
        val viewPager2 = findViewById<ViewPager2>(R.id.viewpager)
        // Each tab shows titles[position] and "(0)" until the first grouping sets the real count.
        TabLayoutMediator(tab,viewPager2){ _tab,position ->
            val view = LayoutInflater.from(this).inflate(
                R.layout.item_import_audio_page_tab,
                _tab.parent,false)
            view.findViewById<TextView>(R.id.title_text).text = titles[position]
            view.findViewById<TextView>(R.id.count).text = "(0)"
            _tab.customView = view
        }.attach()

        val barBack = findViewById<ImageView>(R.id.barBack)
        barBack.setOnClickListener {
            finish()
        }

        val reload = findViewById<ImageView>(R.id.reload)
        reload.setOnClickListener {
            scanAudio()
        }

        scanAudio()

        val etSearch = findViewById<EditText>(R.id.et_search)
        // The listener is added after the first scan starts, so every later edit reruns search.
        etSearch.addTextChangedListener(this)

    }

    @SuppressLint("Range")
    private fun scanAudio(){
        loadingDialog.show()
        var cursor:Cursor?
        GlobalScope.launch(Dispatchers.IO) {
            // Filled apart and swapped in on the UI thread, so a search running meanwhile never
            // sees it half-built.
            val files = ArrayList<FileBean>()
            cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                MediaStore.Audio.Media.DATE_ADDED + " desc"
            )
            if(cursor != null){
                while (cursor!!.moveToNext()){
                    val id = cursor!!.getLong(cursor!!.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                    val audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    val duration = cursor!!.getLong(cursor!!.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                    // save_time comes from DATE_ADDED (in seconds), the column the query is ordered by.
                    val dateAdded = cursor!!.getLong(cursor!!.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)) * 1000
                    val name = cursor!!.getString(cursor!!.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                    val fileSize = cursor!!.getLong(cursor!!.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
                    val filePath = cursor!!.getString(cursor!!.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                    // Keeps only rows under the primary storage path with a nonzero duration; a
                    // row with duration 0 is dropped even if its path matches.
                    if(filePath.contains("storage/emulated/0") && duration != 0L){
                        val fileBean = FileBean()
                        fileBean.file_name = name
                        fileBean.file_path = filePath
                        fileBean.file_size = fileSize
                        fileBean.save_time = dateAdded
                        files.add(fileBean)
                    }
                }
                cursor!!.close()
            }
            // Stored records are appended after the media rows, keeping their own order, with no
            // merging of entries that share a path.
            val storedFiles = DaoUtilsStore.getInstance().getFileDaoUtils().queryByQueryBuilder(FileBeanDao.Properties.Is_folder.eq(false))
            for(fileBean in storedFiles){
                files.add(fileBean)
            }
            // The dialog is dismissed before grouping. Grouping runs on the UI thread too, where
            // the adapters read the tab lists.
            runOnUiThread {
                loadingDialog.dismiss()
                allFileList = files
                groupByPath(allFileList)
            }
        }
    }

    /**
     * Every bean goes into allList plus exactly one group, tried in order: FOLDER_PATH,
     * WECHAT_PATH, QQ_PATH, RECORD_PATH, else otherList. A path matching both FOLDER_PATH and
     * WECHAT_PATH lands only in folderList. Both callers are already on the UI thread, so the
     * runOnUiThread block below runs at once.
     */
    private fun groupByPath(list: List<FileBean>){
        allList.clear()
        folderList.clear()
        wechatList.clear()
        qqList.clear()
        systemList.clear()
        otherList.clear()
        // Count views are found at each fragment's index in fragments, so tab positions follow
        // that list's order.
        val allCount = findViewById<TabLayout>(R.id.tab).getTabAt(fragments.indexOf(allFragment))?.customView?.findViewById<TextView>(R.id.count)
        val folderCount = findViewById<TabLayout>(R.id.tab).getTabAt(fragments.indexOf(folderFragment))?.customView?.findViewById<TextView>(R.id.count)
        val wechatCount = findViewById<TabLayout>(R.id.tab).getTabAt(fragments.indexOf(wechatFragment))?.customView?.findViewById<TextView>(R.id.count)
        val qqCount = findViewById<TabLayout>(R.id.tab).getTabAt(fragments.indexOf(qqFragment))?.customView?.findViewById<TextView>(R.id.count)
        val systemCount = findViewById<TabLayout>(R.id.tab).getTabAt(fragments.indexOf(systemFragment))?.customView?.findViewById<TextView>(R.id.count)
        val otherCount = findViewById<TabLayout>(R.id.tab).getTabAt(fragments.indexOf(otherFragment))?.customView?.findViewById<TextView>(R.id.count)
        for(fileBean in list){
            allList.add(fileBean)
            when (FOLDER_PATH.any { fileBean.file_path.contains(it) }){
                true -> folderList.add(fileBean)
                else -> {
                    when(WECHAT_PATH.any { fileBean.file_path.contains(it) }){
                        true -> wechatList.add(fileBean)
                        else -> {
                            when(QQ_PATH.any { fileBean.file_path.contains(it) }){
                                true -> qqList.add(fileBean)
                                else -> {
                                    when(RECORD_PATH.any { fileBean.file_path.contains(it) }){
                                        true -> systemList.add(fileBean)
                                        else -> otherList.add(fileBean)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // With six beans, two of them under SAVE_PATH, the first tab reads "(6)" and the second
        // "(2)".
        runOnUiThread {
            allCount?.text = String.format("(%d)", allList.size)
            folderCount?.text = String.format("(%d)", folderList.size)
            wechatCount?.text = String.format("(%d)", wechatList.size)
            qqCount?.text = String.format("(%d)", qqList.size)
            systemCount?.text = String.format("(%d)", systemList.size)
            otherCount?.text = String.format("(%d)", otherList.size)
            fragments.forEach {
                it.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * The match is case sensitive: "rec" finds "record.mp3" but not "Record.mp3".
     */
    private fun search(fileName:String){
        // The previous search is cancelled and waited for, so one search at a time fills showList
        // and only the latest one reaches the tab lists, on the UI thread.
        val last = searchJob
        searchJob = GlobalScope.launch(Dispatchers.IO){
            last?.cancelAndJoin()
            showList.clear()
            // Empty text restores every scanned bean.
            when(fileName.isEmpty()){
                true -> {
                    allFileList.forEach {
                        showList.add(it)
                    }
                }
                else -> {
                    allFileList.forEach { fileBean ->
                        when(fileBean.file_name.contains(fileName)){
                            true -> showList.add(fileBean)
                            else -> {}
                        }
                    }
                }
            }
            // Grouping replaces the tab contents and counts with the matches only; allFileList is
            // left whole for the next search.
            withContext(Dispatchers.Main){ groupByPath(showList) }
        }
    }

    /**
     * A pick from any page opens the screen chosen by page.
     */
    override fun filePathCallback(bean: FileBean) {
        copyFile(bean)
    }

    /**
     * Every scanned bean with this path that is not in the given list gets state 0, and each
     * adapter whose mList holds it is told to redraw. The player is then reset and prepared
     * synchronously; a failed prepare is only printed.
     */
    override fun setDataSource(list:MutableList<FileBean>,path: String){
        LogUtils.e("---------------设置音频资源 $path")
        allFileList.forEach {
            if(it.file_path == path && list.contains(it).not()){
                fragments.forEach { frag ->
                    if (frag.adapter?.mList?.contains(it) == true) {
                        frag.adapter?.notifyDataSetChanged()
                    }
                }
                it.state = 0
            }
        }
        try {
            player.reset()
            player.setDataSource(path)
            player.prepare()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Acts on the shared player, whatever file was last prepared.
     */
    override fun pause() {
        LogUtils.e("---------------暂停音频")
        player.pause()
    }

    /**
     * Plays the file last prepared by setDataSource.
     */
    override fun start() {
        LogUtils.e("---------------播放音频")
        player.start()
    }

    /**
     * Conversion receives both name and path under TO_CONVERSION, while segmentation and tailoring
     * receive only the path under CODE. Any other page value starts nothing.
     */
    private fun copyFile(fileBean: FileBean) {
        when(page){
            PAGE_CONVERSION -> {
                val intent = Intent(this,ConversionActivity::class.java)
                intent.putExtra("file_name_key", fileBean.file_name)
                intent.putExtra("file_path_key", fileBean.file_path)
                startActivityForResult(intent, TO_CONVERSION)
            }
            PAGE_SEGMENTATION -> {
                val intent = Intent(this,SegmentationActivity::class.java)
                intent.putExtra("file_path_key", fileBean.file_path)
                startActivityForResult(intent, CODE)
            }
            PAGE_TAILORING -> {
                val intent = Intent(this,TailoringActivity::class.java)
                intent.putExtra("file_path_key", fileBean.file_path)
                startActivityForResult(intent, CODE)
            }
        }
    }

    /**
     * Kotlin's toString on a null Editable gives "null", which would be searched as text.
     */
    override fun afterTextChanged(s: Editable?) {
        search(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun onDestroy() {
        // Failures are caught so release and super.onDestroy still run.
        try {
            player.stop()
        }catch (e:Exception){
            e.printStackTrace()
        }
        player.release()
        super.onDestroy()
    }

    /**
     * When playback ends, every page's adapter is told to reData; a failure in one is printed and
     * skips the pages after it.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        try {
            fragments.forEach {
                it.adapter?.reData()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * A CODE result is passed through unchanged and this screen closes. From conversion, only
     * CONVERSION_SUCCESS closes it, reporting COMPLETE_CODE, so any other result leaves the user
     * here to pick again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            CODE -> {
                setResult(resultCode)
                finish()
            }
            TO_CONVERSION -> {
                when(resultCode){
                    CONVERSION_SUCCESS -> {
                        setResult(COMPLETE_CODE)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Order fixes the tab positions and must match titles index for index. All six entries are
     * built at construction.
     */
    private val fragments:List<ImportFragment> = listOf(
        allFragment, folderFragment,
        wechatFragment, qqFragment,
        systemFragment, otherFragment)
    private val titles:List<String> = listOf("全部","文件库","微信","QQ","系统录音","其他")

    /**
     * PAGE_* are the values read from PAGE_KEY. TO_CONVERSION and CODE are request codes, and
     * CONVERSION_SUCCESS and COMPLETE_CODE are result codes checked or set in onActivityResult.
     */
    companion object{
        const val PAGE_CONVERSION = 0
        const val PAGE_SEGMENTATION = 1
        const val PAGE_TAILORING = 2
        const val PAGE_KEY = "page_key"
        const val TO_CONVERSION = 2001
        const val CONVERSION_SUCCESS = 2002
        const val COMPLETE_CODE = 1005
        const val CODE = 1006
    }
}
