/*
 * Shows two or more audio files, received as a JSON list of paths, and joins them into one MP3
 * with FFmpeg. initView parses the paths and reads each file's size and duration on a background
 * thread. It hands the finished FileBean list to MergeAdapter, whose RecyclerView has an
 * ItemTouchHelper attached. The merge button (VIP only) builds an FFmpeg concat command from
 * beanList. getCommand also stores the output path in mergePath, which onFinish reads back to
 * record the new file in the database. The cache directory is cleared on a separate thread when
 * the activity is destroyed.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.Intent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.MergeAdapter
import com.galvania.tecordtotext.adapter.helper.SimpleItemTouchHelperCallback
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.utils.FileUtils
import com.galvania.tecordtotext.utils.OtherUtils
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import kotlinx.android.synthetic.main.activity_merge.*
import java.io.File

class MergeActivity : BaseActivity() {

    /**
     * Raw JSON array of paths from the launching Intent; it stays empty when the extra is absent,
     * and the screen then closes.
     */
    private var jsonStr = ""
    private var pathList: List<String> = mutableListOf()
    /**
     * Read by getCommand; it stays empty until the background read finishes, then it is replaced
     * as a whole on the UI thread.
     */
    private var beanList = mutableListOf<FileBean>()
    private val adapter = MergeAdapter()
    /**
     * Written by getCommand just before FFmpeg starts and read again in onFinish, so the command
     * must be built before the result is handled.
     */
    private var mergePath: String = ""
    
    override fun getLayoutId() = R.layout.activity_merge

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        jsonStr = intent.getStringExtra(PATH_JSON_KEY) ?: ""
        if (jsonStr == "") {
            ToastUtil.showToast("获取文件出错")
            finish()
            return
        }
        pathList = GsonUtils.jsonToList(jsonStr, String::class.java)

        // A single file or an empty list closes the screen, since concat needs at least two inputs
        // here.
        if (pathList.size < 2) {
            ToastUtil.showToast("获取文件出错")
            finish()
            return
        }
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The callback passes touch gestures on the list items to the adapter.
        val callback = SimpleItemTouchHelperCallback(adapter)
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(recyclerView)
        
        // Reading each file's length and duration can be slow, so it runs off the main thread.
        // beanList and the adapter receive the list only on the UI thread, after every path has
        // been read, so a merge never reads it half-filled.
        Thread {
            val beans = mutableListOf<FileBean>()
            for (filePath in pathList) {
                val bean = FileBean()
                val file = File(filePath)
                bean.file_path = file.absolutePath
                bean.file_name = file.name
                bean.file_size = file.length()
                bean.duration = OtherUtils.getVoiceLength(file.absolutePath)
                beans.add(bean)
            }
            runOnUiThread{
                beanList = beans
                adapter.setData(beanList)
            }
        }.start()

        mergeBtn.setOnClickListener {
            if (OtherUtils.isVip()) {
                merge()
            }else{
                startActivity(Intent(this,VipActivity::class.java))
            }
        }
        
        close.setOnClickListener { 
            gone(tip)
        }
        
        title_text.setOnClickListener {
        }
    }

    /**
     * FFmpeg runs asynchronously while the loading dialog is shown. Each listener callback posts
     * its work to the UI thread because the dialog and the toasts are touched there. On finish,
     * the output is stored as a root-level, non-folder FileBean. The activity closes whether or
     * not the insert succeeds, and after a failed insert the new file is deleted.
     */
    private fun merge() {
        loadingDialog.show()
        RxFFmpegInvoke.getInstance()
                .runCommandAsync(getCommand(), object : RxFFmpegInvoke.IFFmpegListener {
                    override fun onFinish() {

                        runOnUiThread {

                            val file = File(mergePath)
                            val bean = FileBean()
                            bean.file_name = file.name
                            bean.file_path = file.path
                            bean.file_size = file.length()
                            bean.save_time = file.lastModified()
                            bean.is_folder = false
                            bean.folder_id = 0
                            bean.duration = OtherUtils.getVoiceLength(file.path)
                            bean.origin = 6
                            if (DaoUtilsStore.getInstance().fileDaoUtils.insert(bean)) {
                                ToastUtil.showCenterToast("成功")
                                loadingDialog.dismiss()
                                // The 1005 result is only set when the database insert returned
                                // true.
                                setResult(1005)
                            } else {
                                ToastUtil.showCenterToast("失败")
                                file.delete()
                            }
                            finish()
                        }
                    }

                    override fun onProgress(progress: Int, progressTime: Long) {

                    }

                    override fun onCancel() {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showShortToast("合并取消")
                        }
                    }

                    override fun onError(message: String?) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showShortToast("合并失败")
                        }
                    }
                })
    }

    private fun getMergePath():String{
        // The path is SAVE_PATH, then SAVE_CHILD_PATH, a fixed name prefix, the current time
        // string from TimeUtils and the .mp3 extension.
        return "${VoiceConstants.SAVE_PATH}${VoiceConstants.SAVE_CHILD_PATH}音频合并${TimeUtils.getStringDate()}.mp3"
    }

    /**
     * Produces -i concat:p0|p1|p2 -acodec copy <mergePath> for three beans: a pipe follows every
     * path except the last. FFmpeg's concat protocol reads the inputs one after another as a
     * single stream. The copy codec writes that stream without re-encoding.
     */
    private fun getCommand(): Array<String> {
        mergePath = getMergePath()
        val stringBuffer = StringBuffer()
        val builder = RxFFmpegCommandList()
        //-i(输入文件)
        builder.append("-i")
        //-i filepath1|filepath2
        stringBuffer.append("concat:")
        for(i in 0 until beanList.size){
            when(i){
                beanList.size-1->stringBuffer.append(beanList[i].file_path)
                else->stringBuffer.append(beanList[i].file_path+"|")
            }
        }
        builder.append(stringBuffer.toString())
                //音频编码方式:copy复制(无重新编码=快)
                .append("-acodec").append("copy")
                //(输出文件)
                .append(mergePath)
        return builder.build()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for TO_PREVIEW closes this screen, and 1005 is passed upward only when the
        // result code is SAVE_SUCCESS.
        if (requestCode == TO_PREVIEW){
            if (resultCode == SAVE_SUCCESS){
                setResult(1005)
            }
            finish()
        }
    }
    
    override fun onDestroy() {
        // The cleanup runs on its own thread so that deleting files does not hold up onDestroy.
        Thread{
            FileUtils.cleanCacheDir()
        }.start()
        super.onDestroy()
    }
    
    companion object{
        /**
         * Name of the Intent extra that carries the JSON path list.
         */
        const val PATH_JSON_KEY = "path_json_key"
        const val TO_PREVIEW = 1101
        const val SAVE_SUCCESS = 1102
    }
}
