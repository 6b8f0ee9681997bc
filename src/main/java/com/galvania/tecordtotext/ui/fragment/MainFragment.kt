/*
 * The home screen fragment. It shows a grid of quick tools and the ten most recently saved
 * non-folder files from the database. A single MediaPlayer is driven by the list adapter through
 * setDataSource, start and pause. The list is reloaded in initView, in onResume and after audio is
 * extracted from a video. The player is paused in onPause and released in onDestroy. Tool clicks
 * and file "more" actions are forwarded to the ToolsFragment and FilesFragment in the same
 * fragment manager. The host supplies navigation through setToFilesFragment and setToAll.
 */
package com.galvania.tecordtotext.ui.fragment

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.ListData
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.MainAdapter
import com.galvania.tecordtotext.adapter.ToolsAdapter
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.gen.FileBeanDao
import com.galvania.tecordtotext.ui.activity.AudioToTextActivity
import com.galvania.tecordtotext.ui.activity.FolderActivity
import com.galvania.tecordtotext.utils.OtherUtils
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import java.io.File

/**
 * 首页：常用工具入口和最近文件列表
 */
class MainFragment : BaseFragment(), MainAdapter.CilckItemCallback, ToolsAdapter.Callback,
    MediaPlayer.OnCompletionListener {
    private var adapter: MainAdapter? = null
    /**
     * One player serves the whole fragment. It is released in onDestroy and never recreated.
     */
    private var player = MediaPlayer()
    /**
     * These navigation callbacks are supplied by the host. While they are unset, the "all" button
     * and the jump after extraction do nothing.
     */
    private var toFilesFragment: (() -> Unit)? = null
    private var toAll: (() -> Unit)? = null

    override fun getLayoutId(): Int = R.layout.fragment_main

    override fun initView() {
        super.initView()
        // The listener is registered once here, so every finished track calls adapter.reData()
        // through onCompletion.
        player.setOnCompletionListener(this)
        val toolsAdapter = ToolsAdapter(requireContext())
        toolsAdapter.setCallback(this)
        // Only tools whose first value is in QUICK_TOOLS are kept, in the order they appear in
        // ListData.toolsFunction.
        toolsAdapter.setData(ListData.toolsFunction.filter { it.first in QUICK_TOOLS }.toMutableList())
        requireView().findViewById<RecyclerView>(R.id.toolsRecycler).layoutManager = GridLayoutManager(requireContext(), 3)
        requireView().findViewById<RecyclerView>(R.id.toolsRecycler).adapter = toolsAdapter
        adapter = MainAdapter(requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<TextView>(R.id.all).setOnClickListener { toAll?.invoke() }
        getDbData()
    }

    override fun onResume() {
        super.onResume()
        getDbData()
    }

    override fun onPause() {
        super.onPause()
        try {
            // isPlaying and pause can throw IllegalStateException in some player states, so both
            // are guarded and any error is only logged.
            if (player.isPlaying) {
                player.pause()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        // This makes the same reData() call as onCompletion, because leaving the screen stops
        // playback.
        adapter?.reData()
    }

    override fun onDestroy() {
        try {
            player.stop()
            player.release()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        super.onDestroy()
    }

    fun setToFilesFragment(callback: () -> Unit) {
        toFilesFragment = callback
    }

    fun setToAll(callback: () -> Unit) {
        toAll = callback
    }

    /**
     * 最近文件：所有文件（不含文件夹）按保存时间倒序，取前 RECENT_COUNT 个
     */
    fun getDbData() {
        // The method returns quietly when the fragment has no view yet or any more, so it is safe
        // to call from callbacks.
        val root = view ?: return
        try {
            DaoUtilsStore.getInstance().fileDaoUtils.clean()
            val fileList = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                FileBeanDao.Properties.Is_folder.eq(false)
            )
            // Sorting happens in memory after the query. For example, 25 files are ordered newest
            // first and the top 10 are shown; with fewer than 10 files, all of them are kept.
            fileList.sortByDescending { it.save_time }
            val recent = fileList.take(RECENT_COUNT)
            adapter?.setData(recent)
            noData(recent.isEmpty())
        } catch (exception: Exception) {
            exception.printStackTrace()
            // On failure only the empty view is made visible, and the list keeps whatever data it
            // already had.
            root.findViewById<View>(R.id.noData).visibility = View.VISIBLE
        }
    }

    /**
     * 提取视频中的音频，保存到文件库后切到文件库并打开该文件
     */
    fun toAudio(path: String) {
        // The output file goes into the same save folder that AudioRecorder writes to. Its name is
        // the extraction prefix plus the current date string.
        val newPath = VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + "提取视频" + TimeUtils.getStringDate() + ".aac"
        loadingDialog.setTitleText("提取中...").show()
        // The command is ffmpeg -i <path> -acodec copy -vn <newPath>. The audio stream is copied
        // without re-encoding, and -vn leaves the video out.
        val cmds = RxFFmpegCommandList().append("-i").append(path).append("-acodec").append("copy").append("-vn")
            .append(newPath).build()
        RxFFmpegInvoke.getInstance().runCommandAsync(cmds, object : RxFFmpegInvoke.IFFmpegListener {
            // The database insert runs inside this callback, and all UI work is posted with
            // runOnUiThread.
            override fun onFinish() {
                val file = File(newPath)
                val fileBean = FileBean()
                fileBean.file_name = file.name
                fileBean.file_path = file.path
                fileBean.file_size = file.length()
                fileBean.is_folder = false
                fileBean.save_time = file.lastModified()
                fileBean.folder_id = 0
                fileBean.duration = OtherUtils.getVoiceLength(file.path)
                // origin 5 marks rows created here. Android10Util.copyFile uses 4 and
                // AudioRecorder.stopRecord uses 1.
                fileBean.origin = 5
                val isSuccess = DaoUtilsStore.getInstance().fileDaoUtils.insert(fileBean)
                // If the row cannot be inserted, the extracted file is deleted, so the folder
                // never keeps a file that the library does not list.
                if (!isSuccess) {
                    File(newPath).delete()
                }
                mActivity.runOnUiThread {
                    loadingDialog.dismiss()
                    if (isSuccess) {
                        ToastUtil.showToast("提取成功")
                        getDbData()
                        // The recent list is refreshed before the host switches to the file
                        // library.
                        toFilesFragment?.invoke()
                    } else {
                        ToastUtil.showToast("提取失败")
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
            }

            override fun onCancel() {
            }

            override fun onError(message: String?) {
                // Partial output is removed before the loading dialog is closed and the error
                // toast is shown.
                File(newPath).delete()
                mActivity.runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showToast("提取视频失败")
                }
            }
        })
    }

    /**
     * 工具入口与工具页相同，交给工具页处理
     */
    override fun itemClick(function: Int) {
        // The ToolsFragment is looked up on every click. If none is attached to the parent
        // fragment manager, the click is dropped.
        parentFragmentManager.fragments.filterIsInstance<ToolsFragment>().firstOrNull()?.itemClick(function)
    }

    override fun itemClick(bean: FileBean) {
        // startActivityForResult is called on the host Activity, so that Activity, not this
        // fragment, receives the FilesFragment.TO_AUDIO result.
        val intent = Intent(context, AudioToTextActivity::class.java)
        intent.putExtra(AudioToTextActivity.File_ID, bean.file_id)
        (context as Activity).startActivityForResult(intent, FilesFragment.TO_AUDIO)
    }

    /**
     * 更多操作与文件库相同，交给文件库处理
     */
    override fun more(bean: FileBean) {
        // Edits are delegated to the first attached FilesFragment. If there is none, nothing
        // happens.
        parentFragmentManager.fragments.filterIsInstance<FilesFragment>().firstOrNull()?.edit(bean)
    }

    override fun noData(boolean: Boolean) {
        val root = view ?: return
        // true shows the empty view and hides the list, and false does the reverse.
        root.findViewById<View>(R.id.noData).visibility = if (boolean) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.recyclerView).visibility = if (boolean) View.GONE else View.VISIBLE
    }

    override fun setDataSource(path: String) {
        LogUtils.e("---------------设置音频资源 $path")
        try {
            // reset() returns the player to idle from any previous track state before the new
            // source is set. prepare() is synchronous, and a failure is only logged, which leaves
            // the player unprepared.
            player.reset()
            player.setDataSource(path)
            player.prepare()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun clickFolder(bean: FileBean) {
        // This follows the same pattern as itemClick(bean): the host Activity gets the TO_FOLDER
        // result, and the folder's id and name go in as extras.
        val intent = Intent(context, FolderActivity::class.java)
        intent.putExtra(FolderActivity.FOLDER_ID, bean.file_id)
        intent.putExtra(FolderActivity.FOLDER_NAME, bean.file_name)
        (context as Activity).startActivityForResult(intent, FilesFragment.TO_FOLDER)
    }

    override fun start() {
        // start and pause throw IllegalStateException in player states that do not allow them;
        // such errors are logged and ignored.
        try {
            player.start()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun pause() {
        try {
            player.pause()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onCompletion(mp: MediaPlayer?) {
        adapter?.reData()
    }

    companion object {
        /**
         * Request codes run consecutively from 2001 to 2009 and must stay distinct from each
         * other.
         */
        const val TO_IMPORT = 2001
        const val TO_TEXT = 2002
        const val TEXT_AUDIO = 2003
        const val TO_HB_SELECT = 2004
        const val TO_HB = 2005
        const val TO_CJ = 2006
        const val TO_GS = 2007
        const val TO_FG = 2008
        const val TO_RECODE = 2009

        /**
         * RECENT_COUNT caps the home list, and QUICK_TOOLS lists the first values of the tools
         * shown in the grid.
         */
        private const val RECENT_COUNT = 10
        private val QUICK_TOOLS = listOf(0, 2, 3, 13, 14, 15)
    }
}
