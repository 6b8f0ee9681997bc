/*
 * Lists video files and extracts their audio track. Scan results arrive through addItemFile and go
 * into the companion's shared mList, which VideoAdapter shows in a four-column grid; complete then
 * closes the loading dialog and shows or hides the empty view. A tap marks one item as the only
 * selection, and a long press opens it in PlayVideoActivity. The button opens a single-video
 * gallery picker styled by getWhiteStyle, whose result onActivityResult only logs. toAudio runs an
 * FFmpeg stream copy into an .aac file, records it in the database and finishes with EXTRACT_CODE
 * when the insert succeeds.
 */
package com.galvania.tecordtotext.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer

import androidx.recyclerview.widget.GridLayoutManager

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.style.PictureSelectorUIStyle
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.VideoAdapter
import com.galvania.tecordtotext.bean.VideoBean
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.FileManager
import com.galvania.tecordtotext.utils.GlideEngine
import com.galvania.tecordtotext.utils.OtherUtils

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import kotlinx.android.synthetic.main.activity_video_to_audio.*

import java.io.File

class VideoToAudioActivity : BaseActivity(), FileManager.ScanCallBack, VideoAdapter.VideoClickCallback
{
    // Stays null until initView runs, so any earlier adapter?. calls do nothing.
    private var adapter: VideoAdapter? = null
    // A single player is reused for every file that getDuration probes, so probes must not run
    // concurrently.
    private var mediaPlayer = MediaPlayer()

    override fun getLayoutId(): Int = R.layout.activity_video_to_audio

    override fun initView()
    {
        mImmersionBar.statusBarDarkFont(true).statusBarColor(android.R.color.transparent).init()
        // mList lives in the companion and outlives any one activity, so it is cleared here to
        // keep entries from an earlier instance out of the new scan results.
        mList.clear()
        adapter = VideoAdapter(this, this)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = adapter
        barBack.setOnClickListener { finish() }
        // The picker shows videos only in single-selection mode, and it reports back under
        // CHOOSE_REQUEST, the code onActivityResult checks.
        btn.setOnClickListener {
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofVideo())
                    .imageEngine(GlideEngine.createGlideEngine())
                    .isPreviewVideo(false)
                    .setPictureUIStyle(getWhiteStyle())
                    .selectionMode(PictureConfig.SINGLE)
                    .forResult(PictureConfig.CHOOSE_REQUEST)
        }
    }

    // Builds a new light-themed style object on every call, setting colours, sizes, drawables and
    // string resources on the picker's status bar, title bar, album list, grid items and bottom
    // bar.
    private fun getWhiteStyle(): PictureSelectorUIStyle
    {
        //1、创建实例
        val mUIStyle = PictureSelectorUIStyle()
        //2、相关样式
        mUIStyle.picture_statusBarBackgroundColor = Color.parseColor("#ffffff")
        mUIStyle.picture_container_backgroundColor = Color.parseColor("#ffffff")

        mUIStyle.picture_statusBarChangeTextColor = true
        mUIStyle.picture_switchSelectTotalStyle = false
        mUIStyle.picture_navBarColor = Color.parseColor("#393a3e")
        mUIStyle.picture_check_style = R.drawable.selector_video_checkbox
        mUIStyle.picture_top_leftBack = R.drawable.ic_arrow_left_black
        mUIStyle.picture_top_titleRightTextColor = intArrayOf(Color.parseColor("#FF19AC59"), Color.parseColor("#FF19AC59"))
        mUIStyle.picture_top_titleRightTextSize = 14
        mUIStyle.picture_top_titleTextSize = 18
        mUIStyle.picture_top_titleArrowUpDrawable = R.drawable.picture_icon_arrow_up
        mUIStyle.picture_top_titleArrowDownDrawable = R.drawable.picture_icon_arrow_down
        mUIStyle.picture_top_titleTextColor = Color.parseColor("#141414")
        mUIStyle.picture_top_titleBarBackgroundColor = Color.parseColor("#ffffff")
        mUIStyle.picture_album_textSize = 16
        mUIStyle.picture_album_backgroundStyle = R.drawable.picture_item_select_bg
        mUIStyle.picture_album_textColor = Color.parseColor("#4d4d4d")
        mUIStyle.picture_album_checkDotStyle = R.drawable.ic_select_video_y
        mUIStyle.picture_bottom_previewTextSize = 14
        mUIStyle.picture_bottom_previewTextColor = intArrayOf(Color.parseColor("#ffffff"), Color.parseColor("#ffffff"))
        mUIStyle.picture_bottom_completeRedDotTextSize = 12
        mUIStyle.picture_bottom_completeTextSize = 14
        mUIStyle.picture_bottom_completeRedDotTextColor = Color.parseColor("#FFFFFF")
        mUIStyle.picture_bottom_completeRedDotBackground = R.drawable.picture_num_oval

        mUIStyle.picture_bottom_completeTextColor = intArrayOf(Color.parseColor("#9b9b9b"), Color.parseColor("#FF19AC59"))
        mUIStyle.picture_bottom_barBackgroundColor = Color.parseColor("#ffffff")
        mUIStyle.picture_adapter_item_camera_backgroundColor = Color.parseColor("#999999")
        mUIStyle.picture_adapter_item_camera_textColor = Color.parseColor("#FFFFFF")
        mUIStyle.picture_adapter_item_camera_textSize = 14
        mUIStyle.picture_adapter_item_camera_textTopDrawable = R.drawable.picture_icon_camera
        mUIStyle.picture_adapter_item_textSize = 12
        mUIStyle.picture_adapter_item_textColor = Color.parseColor("#FFFFFF")
        mUIStyle.picture_adapter_item_video_textLeftDrawable = R.drawable.picture_icon_video
        mUIStyle.picture_adapter_item_audio_textLeftDrawable = R.drawable.picture_icon_audio
        mUIStyle.picture_bottom_originalPictureTextSize = 14
        mUIStyle.picture_bottom_originalPictureCheckStyle = R.drawable.picture_original_wechat_checkbox
        mUIStyle.picture_bottom_originalPictureTextColor = Color.parseColor("#FFFFFF")
        mUIStyle.picture_bottom_previewNormalText = R.string.picture_preview
        mUIStyle.picture_bottom_originalPictureText = R.string.picture_original_image
        mUIStyle.picture_bottom_completeDefaultText = R.string.picture_please_select
        mUIStyle.picture_bottom_completeNormalText = R.string.text_picture_completed
        mUIStyle.picture_adapter_item_camera_text = R.string.picture_take_picture
        mUIStyle.picture_top_titleRightDefaultText = R.string.picture_cancel
        mUIStyle.picture_top_titleRightNormalText = R.string.picture_cancel
        mUIStyle.picture_bottom_previewDefaultText = R.string.picture_preview
        return mUIStyle
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // CHOOSE_REQUEST must match the request code passed to forResult in initView.
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST)
        {
            // Only the first entry's realPath is taken, since selection is single, and it is
            // logged and not used further.
            val result = PictureSelector.obtainMultipleResult(data)
            val path = if (result != null)
            {
                result[0]?.realPath
            } else
            {
                null
            }
            LogUtils.e("------------------------$path")
        }
    }

    // Turns one scan result into a VideoBean and drops files whose duration is zero or unreadable.
    // For example, a file the player cannot open makes getDuration return -1, so the method
    // returns early and mList stays unchanged.
    override fun addItemFile(fileBean: FileBean)
    {
        val bean = VideoBean()
        val duration = getDuration(fileBean.file_path)
        if (duration <= 0)
        {
            return
        }
        // The number from getDuration is formatted by TimeUtils.secondToHHmmss before it is stored
        // as text.
        bean.setDuration(TimeUtils.secondToHHmmss(duration))
        bean.setName(fileBean.file_name)
        bean.setPath(fileBean.file_path)
        bean.setSelect(false)
        mList.add(bean)
        // The list may be filled off the main thread, so the adapter refresh is posted to the UI
        // thread.
        runOnUiThread { adapter?.notifyDataSetChanged() }
    }

    // Runs when scanning ends and switches UI state on the main thread.
    override fun complete()
    {
        runOnUiThread {
            loadingDialog.dismiss()
            // itemCount is nullable, so a null adapter makes the comparison with 0 false, and
            // noData is hidden.
            val itemCount = adapter?.itemCount
            if (itemCount == 0)
            {
                visible(noData)
            } else
            {
                gone(noData)
            }
        }
    }

    // Blocks on a synchronous prepare and then reads MediaPlayer.duration. Any exception while
    // loading leaves the -1 sentinel, which addItemFile treats as a file to skip.
    private fun getDuration(path: String): Int
    {
        var duration = -1
        try
        {
            // reset puts the shared player back into its idle state so setDataSource is allowed
            // after an earlier probe prepared it.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepare()
            duration = mediaPlayer.duration
        } catch (e: Exception)
        {
            e.printStackTrace()
        }
        return duration
    }

    private fun toAudio(oldPath: String)
    {
        // The output name joins the save folders, a fixed prefix and the current date string, so
        // files from runs with different date strings do not overwrite each other.
        val newPath = VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + "提取视频" + TimeUtils.getStringDate() +
                ".aac"
        // -acodec copy writes the audio stream without re-encoding and -vn drops the video, so the
        // .aac file holds the source audio track as it is.
        val cmds = RxFFmpegCommandList().append("-i").append(oldPath).append("-acodec").append("copy").append("-vn")
                .append(newPath).build()
        RxFFmpegInvoke.getInstance().runCommandAsync(cmds, object : RxFFmpegInvoke.IFFmpegListener
        {
            // Runs once FFmpeg succeeds. It describes the new file as a FileBean with its size,
            // modification time and voice length, then inserts it.
            override fun onFinish()
            {
                val file = File(newPath)
                val fileBean = FileBean()
                fileBean.setFile_name(file.name)
                fileBean.setFile_path(file.path)
                fileBean.setFile_size(file.length())
                fileBean.setIs_folder(false)
                fileBean.setSave_time(file.lastModified())
                fileBean.setFolder_id(0)
                fileBean.setDuration(OtherUtils.getVoiceLength(file.path))
                fileBean.setOrigin(5)
                // The insert's boolean result decides between finishing the activity and cleaning
                // up.
                val isSuccess = DaoUtilsStore.getInstance().fileDaoUtils.insert(fileBean)
                if (isSuccess)
                {
                    runOnUiThread {
                        ToastUtil.showToast("提取成功")
                        loadingDialog.dismiss()
                        // Hands EXTRACT_CODE back to the caller as the result code before the
                        // activity closes.
                        setResult(EXTRACT_CODE)
                        finish()
                    }
                } else
                {
                    runOnUiThread {
                        ToastUtil.showToast("提取失败")
                        loadingDialog.dismiss()
                    }
                    // Deletes the output file when the database insert fails so it does not stay
                    // on disk without a record. This runs on the listener's thread rather than the
                    // UI thread.
                    File(newPath).delete()
                }
            }

            override fun onProgress(progress: Int, progressTime: Long)
            {

            }

            override fun onCancel()
            {

            }

            // A failed command only shows a toast and closes the dialog, and the user stays on
            // this screen.
            override fun onError(message: String)
            {
                runOnUiThread {
                    ToastUtil.showToast("提取视频失败")
                    loadingDialog.dismiss()
                }
            }
        })
    }

    // Keeps exactly one item selected: it clears every flag, sets the tapped one, then redraws the
    // whole list.
    override fun clickItem(position: Int)
    {
        for (bean in mList)
        {
            bean.setSelect(false)
        }
        mList[position].setSelect(true)
        adapter?.notifyDataSetChanged()
    }

    override fun longClickItem(position: Int)
    {
        val intent = Intent(this, PlayVideoActivity::class.java)
        // PlayVideoActivity receives the file location under the "path" extra key.
        intent.putExtra("path", mList[position].path)
        startActivity(intent)
    }

    companion object
    {
        // Stored at class level, so every instance of this activity reads and writes the same
        // list.
        val mList: MutableList<VideoBean> = ArrayList()

        // The result code a caller receives after an extraction that was saved.
        val EXTRACT_CODE = 1452
    }
}
