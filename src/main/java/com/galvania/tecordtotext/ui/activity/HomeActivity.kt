/*
 * Hosts the main screen: a four-page ViewPager with a custom bottom tab bar, plus the startup work
 * (creating storage folders, picking a login path, a one-time sample import and a timed sale
 * dialog). Shared intents are routed into file copies. Results from child activities come back
 * through onActivityResult, which reloads fragment data and often switches to the files page.
 * EventBus events arriving on the main thread drive transcription polling and result toasts. The
 * companion object holds process-wide helpers for chunked speech synthesis and for converting a
 * stored file to mono 16 kHz MP3, uploading it and creating a transcription task.
 */
package com.galvania.tecordtotext.ui.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.baidu.tts.client.SpeechSynthesizer
import com.elmemex.ad.BackDialog
import com.elmemex.base.BaseApplication
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.ToastUtils
import com.elmemex.base.util.permission.PermissionUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.umeng.analytics.MobclickAgent
import com.galvania.tecordtotext.GTLanguage
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.bean.event.Complete
import com.galvania.tecordtotext.bean.event.PutBos
import com.galvania.tecordtotext.bean.event.Transfer
import com.galvania.tecordtotext.bean.event.TransferFailure
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.https.HttpHelper
import com.galvania.tecordtotext.ui.dialog.MainSaleDialog
import com.galvania.tecordtotext.ui.dialog.TipDialog
import com.galvania.tecordtotext.ui.fragment.FilesFragment
import com.galvania.tecordtotext.ui.fragment.MainFragment
import com.galvania.tecordtotext.ui.fragment.ToolsFragment
import com.galvania.tecordtotext.ui.fragment.UserFragment
import com.galvania.tecordtotext.utils.Android10Util
import com.galvania.tecordtotext.utils.LoginUtils
import com.galvania.tecordtotext.utils.OtherUtils
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity : BaseActivity() {
    private val mainFragment by lazy { MainFragment() }
    private val filesFragment by lazy { FilesFragment() }
    private val toolsFragment by lazy { ToolsFragment() }
    private val userFragment by lazy { UserFragment() }
    /**
     * Building this list forces all four lazy fragments at construction, so the same instances are
     * shared by the adapter, the tab setup and the callbacks below; its order fixes page indices
     * and must match titles and icons.
     */
    private val fragments = listOf<BaseFragment>(mainFragment, filesFragment, toolsFragment, userFragment)
    private val titles = listOf("首页", "文件库", "工具", "我的")
    private val icons = listOf(R.drawable.selector_main_tab_home,
            R.drawable.selector_main_tab_files,
            R.drawable.selector_main_tab_tools,
            R.drawable.selector_main_tab_user)
    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * The setup order matters: the EventBus registration and folders come first, then the pager,
     * and then the tabs that bind to it. The fragment callbacks are wired before getShare runs for
     * the launch intent.
     */
    override fun initView() {
        mImmersionBar.statusBarColor("#FF19AC59").statusBarDarkFont(true).init()
        EventBus.getDefault().register(this)
        val filePaths = ArrayList<String>()
        filePaths.add(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH)
        filePaths.add(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH2)
        filePaths.add(VoiceConstants.CACHE_PATH + VoiceConstants.ToAudio_PATH)
        filePaths.add(VoiceConstants.CACHE_PATH + VoiceConstants.TRANSFER_PATH)
        filePaths.add(VoiceConstants.CACHE_PATH + VoiceConstants.TO_TEXT_PATH)
        // Each save and cache folder is created if absent, with parents, so later copies, FFmpeg
        // output and the sample import can write straight into them.
        for (filePath in filePaths) {
            val f = File(filePath)
            if (!f.exists()) {
                f.mkdirs()
            }
        }
        viewpager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        // Setting the limit to the page count keeps every fragment alive, not just neighbours, so
        // direct calls such as getDbData or autoIn reach a live fragment on any page.
        viewpager.offscreenPageLimit = fragments.size
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Status bar colour is chosen by fragment identity rather than index: home and tools
            // get the green, the user page gets a pale green, and anything else (the files page)
            // gets white.
            override fun onPageSelected(position: Int) {
                if (fragments[position] == mainFragment || fragments[position] == toolsFragment) {
                    mImmersionBar.statusBarColor("#FF19AC59").statusBarDarkFont(true).init()
                } else if (fragments[position] == userFragment) {
                    mImmersionBar.statusBarColor("#FFE6FFF1").statusBarDarkFont(true).init()
                } else {
                    mImmersionBar.statusBarColor("#FFFFFF").statusBarDarkFont(true).init()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // setupWithViewPager creates one tab per adapter page. Each tab then gets an inflated
        // custom view whose text and icon are looked up by the same index i.
        tabLayout.run {
            setupWithViewPager(viewpager)
            val count = tabCount
            if (count > 0) {
                for (i in 0 until count) {
                    //根据自己的需求设置layout
                    getTabAt(i)?.run {
                        customView =
                                LayoutInflater.from(this@HomeActivity).inflate(R.layout.item_home_bottom_tab, tabLayout, false)
                                        .apply {
                                            findViewById<TextView>(R.id.tab_text).text = titles[i]
                                            findViewById<ImageView>(R.id.tab_icon).setImageResource(icons[i])
                                        }
                    }

                }
            }
        }
        // The stored flag defaults to false when absent, so a fresh install takes the mobile login
        // path.
        if (SPUtil.getInstance().getBoolean("isloginbythird")) {
            LoginUtils.otherLogin()
        } else {
            LoginUtils.loginByMobile()
        }
        // The flag defaults to true, so the first launch copies the bundled sample audio. It is
        // set false only after the copy loop finishes, which means a copy that throws is tried
        // again on the next launch.
        if (SPUtil.getInstance().getBoolean("import", true)) {
            // This work runs on a plain background thread because it does file copying and a
            // database insert. The UI refresh is posted back with runOnUiThread at the end.
            Thread {
                val input = assets.open("示例音频.wav")
                val output = FileOutputStream(File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + "示例音频.wav"))
                val bis = BufferedInputStream(input)
                val bos = BufferedOutputStream(output)
                val buffer = ByteArray(1024)
                var len: Int
                // read returns -1 at end of stream. Otherwise len holds the count actually read,
                // so only buffer[0, len) is written and the last partial chunk is not padded.
                while (-1 != (bis.read(buffer).also { len = it })) {
                    bos.write(buffer, 0, len)
                }
                output.flush()
                bos.close()
                bis.close()
                input.close()
                output.close()
                SPUtil.getInstance().putBoolean("import", false)
                val file = File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + "示例音频.wav")
                // The row describes the copied file in the root folder (folder_id 0), taking its
                // size and time from the file on disk. It carries a prebuilt transcript JSON,
                // whose segments run 0–15100, 15100–25880 and 25880–29980 ms.
                val fileBean = FileBean()
                fileBean.run {
                    file_name = file.name
                    file_path = file.path
                    file_size = file.length()
                    folder_id = 0
                    is_folder = false
                    save_time = file.lastModified()
                    duration = OtherUtils.getVoiceLength(file.path)
                    origin = 0
                    data_text =
                        "{\"text\":\"语音文字转换大师是一款AI智能产品，支持导入文本或输入文字转换成音频，也可以将音频文件转换识别成文字应用场景，商场辩护。\\n\\n广告影视后期制作公共场所播报有声朗读编评，制作办公文件，语音转换博主，短视频配音。\\n\\n为用户带来便捷，提升工作生活效率。\\n\\n\",\"textLists\":[{\"beginTime\":0,\"endTime\":15100,\"res\":\"语音文字转换大师是一款AI智能产品，支持导入文本或输入文字转换成音频，也可以将音频文件转换识别成文字应用场景，商场辩护。\",\"select\":false},{\"beginTime\":15100,\"endTime\":25880,\"res\":\"广告影视后期制作公共场所播报有声朗读编评，制作办公文件，语音转换博主，短视频配音。\",\"select\":false},{\"beginTime\":25880,\"endTime\":29980,\"res\":\"为用户带来便捷，提升工作生活效率。\",\"select\":false}]}"
                    DaoUtilsStore.getInstance().getFileDaoUtils().insert(fileBean)
                }
                runOnUiThread { mainFragment.getDbData() }
            }.start()
        }

        // With no stored start time the default 0 passes the check, so a non-VIP user sees the
        // dialog on first launch. The start time is then reset to now, so the dialog shows again
        // only once DOWN_COUNT milliseconds have passed.
        val startTime = SPUtil.getInstance().getLong(VoiceConstants.DOWN_COUNT_START_TIME, 0)
        val time = System.currentTimeMillis()
        if (startTime <= time - VoiceConstants.DOWN_COUNT && !OtherUtils.isVip()) {
            SPUtil.getInstance().putLong(VoiceConstants.DOWN_COUNT_START_TIME, System.currentTimeMillis())
            MainSaleDialog(this) {
                startActivity(Intent(this, VipActivity::class.java))
            }.show()
        }
        // Both callbacks find the files page by looking up the instance, not a fixed index; a -1
        // result leaves the pager unchanged. Only setToFilesFragment also calls autoIn.
        mainFragment.setToFilesFragment {
            val index = fragments.indexOf(filesFragment)
            if (index != -1) {
                viewpager.currentItem = index
                filesFragment.autoIn()
            }
        }
        mainFragment.setToAll {
            val index = fragments.indexOf(filesFragment)
            if (index != -1) {
                viewpager.currentItem = index
            }
        }
        filesFragment.updateMain = {
            mainFragment.getDbData()
        }
        // The launch intent is handled here; intents arriving while the activity already exists go
        // through onNewIntent.
        getShare(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.run { getShare(this) }
    }

    /**
     * Because && binds tighter than ||, the test accepts any ACTION_SEND, and ACTION_VIEW only
     * when a MIME type is set. Other intents are ignored.
     */
    private fun getShare(intent: Intent) {
        val action = intent.action
        val type = intent.type
        if (action == Intent.ACTION_SEND ||
                action == Intent.ACTION_VIEW && type != null
        ) {
            PermissionUtils.askPermission(this, "我们将向您申请存储权限,该权限将用来获取需要导入的文件", arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                // On the Android 10 path the file is copied at once under a computed name. On
                // other versions a confirmation dialog shows the resolved real path first, and the
                // copy runs only on confirm, with an empty name and a trailing true flag.
                if (Android10Util.isAndroidQ) {
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.run {
                        LogUtils.e("--------------------${this.path}")
                        // Only the last 8 characters of the URI path are checked. For
                        // ".../msg_1234" the tail "msg_1234" has "_" and no known extension, so
                        // the current millisecond time becomes the name. For ".../rec_01.wav" the
                        // tail "c_01.wav" contains ".wav", so takeIf gives null and the name is
                        // everything after the last '/', "rec_01.wav".
                        val copyName = this.path!!.takeLast(8).takeIf {
                            it.contains("_") && !it.contains(".mp") && !it.contains(".amr") &&
                                    !it.contains(".wav") && !it.contains(".ogg") && !it.contains(".m4a")
                        }?.run {
                            System.currentTimeMillis().toString()
                        } ?: this.path!!.takeLastWhile { it != '/' }
                        LogUtils.e("--------------------${copyName}")
                        Android10Util.copyFile(
                            this@HomeActivity, this, copyName,
                            VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH
                        )
                    }
                } else {
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.run {
                        val uri = this
                        LogUtils.e("--------------------${this.path}")
                        TipDialog(this@HomeActivity).setBodyText(OtherUtils.getRealFilePath(this) ?: "").run {
                            setTitleText("是否导入？").setConfirmText("导入").setCancelText("取消")
                            setConfirmToDo {
                                Android10Util.copyFile(
                                    this@HomeActivity, uri, "",
                                    VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH, true
                                )
                            }
                            show()
                        }
                    }
                }
            }


        }
    }

    /**
     * The when takes the first branch that matches, so branch order decides the outcome. Any
     * result equal to RESULT_OK stops at that branch and never reaches the branches below it,
     * which therefore only see other result codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {

            // A return from import always reloads the home list. Result code 251 additionally
            // switches to the files page and calls autoIn.
            requestCode == MainFragment.TO_IMPORT -> {
                mainFragment.getDbData()
                if (resultCode == 251) {
                    val index = fragments.indexOf(filesFragment)
                    if (index != -1) {
                        viewpager.currentItem = index
                        filesFragment.autoIn()
                    }
                }
            }
            // The import request from the files page reloads that page. On 251 it calls autoIn
            // without changing the current page.
            requestCode == filesFragment.TO_IMPORT -> {
                filesFragment.getDbData()
                if (resultCode == 251) {

                    filesFragment.autoIn()

                }
            }
            requestCode == MainFragment.TO_TEXT && resultCode == ToTextActivity.SAVE_CODE -> {
                mainFragment.getDbData()

                val index = fragments.indexOf(filesFragment)
                if (index != -1) {

                    viewpager.currentItem = index

                    filesFragment.autoIn()

                }
            }
            requestCode == MoveActivity.REQUESTCODE && resultCode == MoveActivity.RESULTCODE -> {
                // A move result must carry RETURN_DATA; the long read from it (default 0) is
                // passed to moveFile.
                filesFragment.moveFile(data?.getLongExtra(MoveActivity.RETURN_DATA, 0)!!)
            }
            requestCode == filesFragment.TO_BATCH && resultCode == BatchActivity.MOVE_CODE -> filesFragment.toMove()
            requestCode == filesFragment.TO_BATCH && resultCode == BatchActivity.DELETE_CODE -> filesFragment.deleteFile()
            // For the picture selector only the first selected item is used. realPath is
            // preferred, with path as the fallback. Either one must start with the emulated
            // storage root, exist and be readable before it is handed to mainFragment.toAudio;
            // otherwise a failure toast is shown.
            resultCode == RESULT_OK -> {
                if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                    val localMedia = PictureSelector.obtainMultipleResult(data)
                    LogUtils.e("------------------------" + localMedia?.get(0)?.realPath)
                    if (localMedia?.get(0)?.realPath.isNullOrEmpty()) {
                        if (localMedia?.get(0)?.path.isNullOrEmpty()) {
                            ToastUtil.showCenterToast("视频提取失败")
                        } else {
                            if (localMedia?.get(0)?.path!!.contains("/storage/emulated/0/") && File(
                                    localMedia[0].path!!
                                ).exists() && File(localMedia[0].path!!).canRead()
                            ) {
                                mainFragment.toAudio(localMedia[0].path!!)
                            } else {
                                ToastUtil.showCenterToast("载入文件失败，请重新选择")
                            }
                        }
                    } else {
                        if (localMedia?.get(0)?.realPath!!.contains("/storage/emulated/0/") && File(
                                localMedia[0].realPath!!
                            ).exists() && File(localMedia[0].realPath!!).canRead()
                        ) {
                            mainFragment.toAudio(localMedia[0].realPath!!)
                        } else {
                            ToastUtil.showCenterToast("载入文件失败，请重新选择")
                        }
                    }
                }
            }
            requestCode == MainFragment.TEXT_AUDIO && resultCode == 1458 -> {
                val index = fragments.indexOf(filesFragment)
                if (index != -1) {
                    viewpager.currentItem = index
                    filesFragment.autoIn()
                }
            }
            // These numeric request and result codes are matched literally. In this branch both
            // the home and files lists are reloaded.
            requestCode == 142 && resultCode == 1492 -> {
                mainFragment.getDbData()
                filesFragment.getDbData()
            }
            requestCode == 14752 || requestCode == 1236 -> {
                filesFragment.getDbData()
            }
            // The merge selection result forwards its path JSON unchanged to MergeActivity, whose
            // own result returns later under TO_HB.
            requestCode == MainFragment.TO_HB_SELECT && resultCode == 302 -> {
                val path_json = data?.getStringExtra("path_json_key")
                val intent = Intent(this, MergeActivity::class.java);
                intent.putExtra("path_json_key", path_json);
                startActivityForResult(intent, MainFragment.TO_HB)
            }
            requestCode == MainFragment.TO_CJ && resultCode == 1005 || requestCode == MainFragment.TO_GS && resultCode == 1005 -> {
                val index = fragments.indexOf(filesFragment)
                if (index != -1) {
                    viewpager.currentItem = index
                    filesFragment.autoIn()
                }
            }
            requestCode == MainFragment.TO_HB && resultCode == 1005 -> {
                val index = fragments.indexOf(filesFragment)
                if (index != -1) {
                    viewpager.currentItem = index
                    filesFragment.autoIn()
                }
            }
            // Unlike the neighbouring 1005 branches, this one only switches to the files page and
            // does not call autoIn.
            requestCode == MainFragment.TO_FG && resultCode == 1005 -> {
                val index = fragments.indexOf(filesFragment)
                if (index != -1) {
                    viewpager.currentItem = index
                }
            }
            requestCode == MainFragment.TO_RECODE && resultCode == 1005 -> {
                val index = fragments.indexOf(filesFragment)
                if (index != -1) {
                    viewpager.currentItem = index
                    filesFragment.autoIn()
                }
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun transfer(transfer: Transfer) {
        if (!transfer.isOver) {
            BaseApplication.handler.postDelayed({
                HttpHelper.queryAudioToTextTask(transfer.taskId)
            }, 3000)
        } else {
            LogUtils.e("转写", "停止查询")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun complete(complete: Complete) {
        ToastUtils.getInstance(this).showImgToast()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun transferFailure(transferFailure: TransferFailure) {
        ToastUtil.showCenterToast("转写失败")
    }

    /**
     * Regaining window focus (for example after a dialog closes or another activity returns)
     * refreshes the user page each time.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            userFragment.updateUi()
        }
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        // The files page is paused on every onPause. It is released only in onDestroy, after this
        // activity has stopped receiving events.
        filesFragment.pause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        filesFragment.doRelease()
        super.onDestroy()

    }

    /**
     * super is not called, so Back never finishes the activity directly; what happens next is left
     * to BackDialog.
     */
    override fun onBackPressed() {
        val backDialog = BackDialog(this)
        backDialog.show()
    }

    /**
     * Members here are static to the process. startCall and endCall keep only the latest callbacks
     * passed to speakText, and the synthesizer singleton is fetched lazily on first use.
     */
    companion object {
        fun isSupportSpeak(languageCode: String): Boolean {
            return listOf(GTLanguage.zh.language, GTLanguage.en.language).contains(languageCode)
        }

        var startCall: (() -> Unit)? = null
        var endCall: (() -> Unit)? = null
        private val speechSynthesizer by lazy { SpeechSynthesizer.getInstance() }

        /**
         * Any current speech is stopped first. Text longer than 60 characters is queued as
         * consecutive chunks, so 130 characters become speak calls of 60, 60 and 10 characters, in
         * order. The given endCall is invoked right after queuing, not when playback ends.
         */
        fun speakText(text: String, startCall: () -> Unit, endCall: () -> Unit) {
            speechSynthesizer.stop()
            if (text.length > 60) {
                // split long text into chunks of at most 60 characters
                var text1 = StringBuilder(text)
                val list:ArrayList<String> = ArrayList()
                while (text1.length>60){
                   val temp = text1.take(60)
                    list.add(temp.toString())
                    // removePrefix strips exactly the 60 characters just taken, because temp was
                    // read from the start of text1. Each loop therefore shortens the text by 60
                    // until 60 or fewer remain for the final add.
                    text1 = StringBuilder(text1.removePrefix(temp))
                }
                list.add(text1.toString())
                for (s in list) {
                    speechSynthesizer.speak(s)
                }
            }else{
                speechSynthesizer.speak(text)
            }
            this.startCall = startCall
            this.endCall = endCall
            endCall()
        }

        fun stopSpeak() {
            speechSynthesizer.stop()
        }

        /**
         * Loads the file row by id and converts it with FFmpeg to libmp3lame, 1 channel, 16000 Hz.
         * The output goes to the cache transfer folder, named after the file with its last
         * extension and all spaces removed, so "my talk.wav" becomes "mytalk.mp3".
         */
        fun transferFormat(file_id: Long, languageID: Int) {
            val file_path: String?
            val file_name: String?
            val fileBean = DaoUtilsStore.getInstance().fileDaoUtils.queryById(file_id)
            fileBean.run {
                file_path = fileBean.file_path
                file_name = fileBean.file_name.substring(0, fileBean.file_name.lastIndexOf("."))
                    .replace(" ", "")
            }
            val cmds = RxFFmpegCommandList()
                .append("-i").append(file_path)
                .append("-acodec").append("libmp3lame").append("-ac")
                .append("1").append("-ar").append("16000")
                .append("${VoiceConstants.CACHE_PATH}${VoiceConstants.TRANSFER_PATH}${file_name}.mp3")
                .build()
            val f2 = File(VoiceConstants.CACHE_PATH + VoiceConstants.TRANSFER_PATH)
            if (!f2.exists()) {
                f2.mkdirs()
            }
            // The command runs asynchronously. Success and failure are both reported through
            // EventBus rather than return values.
            RxFFmpegInvoke.getInstance().runCommandAsync(cmds, object : RxFFmpegInvoke.IFFmpegListener {
                override fun onFinish() {

                    // Upload and task creation are network calls, so they run on a new thread. The
                    // object key gets a millisecond timestamp prefix, so repeated uploads of the
                    // same name get distinct keys.
                    Thread {
                        val f1 = File("${VoiceConstants.CACHE_PATH}${VoiceConstants.TRANSFER_PATH}${file_name}.mp3")
                        val objectKey =
                            HttpHelper.putObjectToBOS(System.currentTimeMillis().toString() + "_" + file_name + ".mp3", f1)

                        // The local MP3 is deleted once the upload call returns, and PutBos is
                        // posted before the task is created. The "16000" sample rate passed to the
                        // task matches the -ar value used in the conversion.
                        f1.delete()
                        EventBus.getDefault().post(PutBos())

                        HttpHelper.createAudioToTextTask(file_id, objectKey!!, "mp3", languageID.toString(), "16000")
                    }.start()
                }


                override fun onProgress(progress: Int, progressTime: Long) {

                }

                override fun onCancel() {

                }

                // A conversion error posts TransferFailure, which transferFailure above shows as a
                // toast on the main thread while the activity is registered.
                override fun onError(message: String?) {
                    EventBus.getDefault().post(TransferFailure())
                }


            })
        }
    }


}
