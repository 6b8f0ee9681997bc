/*
 * Lets the user pick a cut point in one audio file while it plays, then splits the file in two
 * with FFmpeg and stores both parts in the local database. initView reads the path from the
 * intent, wires the buttons and the AudioEditView2 scroll callbacks, and then calls playVoice.
 * playVoice prepares a MediaPlayer asynchronously, so voiceDuration is known only once preparation
 * finishes. While isRun is true, a runnable copies the player position into virtualPosition every
 * refreshInterval ms; that value is both the cut point and the edit view's cursor. finish pauses
 * the player, releases it and clears voicePlayer.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.toast
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.gen.FileBeanDao
import com.galvania.tecordtotext.ui.dialog.NoSaveDialog
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.utils.ViewUtil
import com.galvania.tecordtotext.view.AudioEditView2
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import java.io.File
import java.io.IOException

/**
 * Hosts the whole split flow: the caller passes the source path under FilePathKey and gets result
 * code 1005 after a split.
 */
class SegmentationActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra key for the source file path; initView unwraps it with !!, so the extra
         * must be present.
         */
        const val FilePathKey = "file_path_key"
    }

    /**
     * True while the position runnable should keep rescheduling itself; stopVoice clears it, and
     * the loop ends at its next tick.
     */
    private var isRun = false
    private var voicePlayer: MediaPlayer? = null
    private var speed = 1f
    private val refreshInterval = 100
    private var filePath = ""
    /**
     * Holds milliseconds as read from MediaPlayer.currentPosition, and it is also the cut point
     * that segment uses.
     */
    private var virtualPosition = 0 // 当前播放虚拟位置时间点
    /**
     * Set from the thumb scroll and read only when startPlayVoice is asked to seek.
     */
    private var currentStartTime = 0
    /**
     * Stays 0 until the player is prepared, which is why the seek buttons check voiceDuration > 0.
     */
    private var voiceDuration = 0  // 当前播放音频时间长度

    private var screenWidth = 0    //手机屏幕宽
    private var file: File? = null
    private var dialog: NoSaveDialog? = null

    private val TAG = this::class.java.simpleName

    override fun getLayoutId(): Int = R.layout.activity_segmentation

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        (this.getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
            mode = AudioManager.MODE_NORMAL
            isSpeakerphoneOn = true
        }
        filePath = intent.getStringExtra(FilePathKey)!!
        // Choosing not to save in the dialog closes the screen without splitting.
        dialog = NoSaveDialog(this, object : NoSaveDialog.NoSaveCallback {
            override fun notSave() {
                finish()
            }
        }).apply {
            setTitle("您正在分割音频，现在退出编辑吗？")
        }

        findViewById<ImageView>(R.id.barBack).setOnClickListener {
            // Leaves at once when either part would be under one whole second, and asks first
            // otherwise. With voiceDuration 60000, positions 500 and 60000 both give 0 and exit,
            // while 59500 gives 60 - 59 = 1 and shows the dialog.
            if ((virtualPosition / 1000 <= 0) || ((voiceDuration / 1000) - (virtualPosition / 1000) <= 0)) {
                finish()
            } else {
                dialog?.show()
            }
        }
        if (filePath.isNotEmpty()) {
            file = File(filePath)
            findViewById<TextView>(R.id.fileName).apply {
                text = file?.name
            }
        }
        screenWidth = resources.displayMetrics.widthPixels
        findViewById<ImageView>(R.id.play).apply {
            // The tag records state: "1" means playing and "0" paused, and each click toggles
            // between them.
            tag = "0"
            setOnClickListener {
                if ("1" == tag) {
                    stopPlay()
                } else {
                    // Resumes the existing player without seeking.
                    startPlayVoice(false)
                }
            }
        }

        findViewById<ImageView>(R.id.playBack).setOnClickListener {
            // Rewinding 10 s is clamped at 0, and the player follows once it is prepared.
            if (virtualPosition - 10000 < 0) {
                setVirtualPosition(0)
            } else {
                setVirtualPosition(virtualPosition - 10000)
            }
            if (voiceDuration > 0) voicePlayer?.seekTo(virtualPosition)
        }

        findViewById<ImageView>(R.id.playForward).setOnClickListener {
            // Forward is clamped to voiceDuration, which is 0 before preparation, so a jump at
            // that point resets the position to 0.
            setVirtualPosition(Math.min(virtualPosition + 10000, voiceDuration))
            if (voiceDuration > 0) voicePlayer?.seekTo(virtualPosition)
        }

        findViewById<TextView>(R.id.cancel).setOnClickListener {
            // Same one-second rule as the back arrow.
            if ((virtualPosition / 1000 <= 0) || ((voiceDuration / 1000) - (virtualPosition / 1000) <= 0)) {
                finish()
            } else {
                dialog?.show()
            }
        }

        findViewById<TextView>(R.id.confirm).setOnClickListener {
            // A zero cut point would leave part 1 empty, so it is rejected before the length
            // check.
            if (virtualPosition == 0) {
                ToastUtil.showToast("请调整分割位置")
                return@setOnClickListener
            }
            if ((virtualPosition / 1000 <= 0) || ((voiceDuration / 1000) - (virtualPosition / 1000) <= 0)) {
                ToastUtil.showToast("分割后的音频不能小于1秒，请重新调整")
            } else {
                // Pausing first stops the runnable from moving virtualPosition while segment reads
                // it on its worker thread.
                stopPlay()
                segment()
            }
        }

        findViewById<AudioEditView2>(R.id.audioEditView).setOnScrollListener(object : AudioEditView2.OnScrollListener {
            override fun onScrollThumb(info: AudioEditView2.ScrollInfo) {
                Log.d(TAG, info.toString())
                // Only the start time is kept; the end time is used for its label alone.
                currentStartTime = info.startTime
                findViewById<TextView>(R.id.tv_start_time).text = TimeUtils.secondToHHmmss(info.startTime)
                findViewById<TextView>(R.id.tv_end_time).text = TimeUtils.secondToHHmmss(info.endTime)

                // Centres each time label on its thumb. The start label's left margin is the thumb
                // x minus half the label width, and the end label's right margin is measured from
                // the screen's right edge. With screenWidth 1080, endPx 900 and a label 120 wide,
                // the right margin is 1080 - 900 - 60 = 120.
                val startMargin = info.startPx.toInt() - findViewById<TextView>(R.id.tv_start_time).width / 2
                val endMargin = (screenWidth - info.endPx - findViewById<TextView>(R.id.tv_end_time).width / 2).toInt()

                ViewUtil.setMargins(findViewById<TextView>(R.id.tv_start_time), startMargin, 0, 0, 0) // 左对齐操作
                ViewUtil.setMargins(findViewById<TextView>(R.id.tv_end_time), 0, 0, endMargin, 0) // 右对齐操作

                // When the cursor reaches the end thumb, playback pauses and jumps back to the
                // start thumb.
                if (info.indexPx >= info.endPx) {
                    stopPlay()
                    setVirtualPosition(info.startTime)
                    voicePlayer?.run {
                        seekTo(info.startTime)
                    }
                }
            }

            override fun onScrollCursor(info: AudioEditView2.ScrollInfo) {
                // Dragging the cursor moves the player and the shown position together, but only
                // once a player exists.
                voicePlayer?.run {
                    seekTo(info.indexTime)
                    setVirtualPosition(info.indexTime)
                }
            }
        })
        playVoice()
    }

    /**
     * Runs on the main looper, so the edit view is updated only on the UI thread. The message's
     * what field carries the position in ms, not a message type.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                else -> {
                    findViewById<AudioEditView2>(R.id.audioEditView).updateCursor(msg.what)
                }
            }
        }
    }

    /**
     * 启动录音播放的计时器
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            // Because the runnable reschedules itself only while isRun is true, stopVoice is
            // enough to end the loop.
            if (isRun && voicePlayer != null) {
                // The position is read back from the player on every tick, so it stays 0 until
                // preparation finishes and playback starts.
                setVirtualPosition(voicePlayer!!.currentPosition)
                handler.sendEmptyMessage(virtualPosition)
                handler.postDelayed(this, refreshInterval.toLong())
            }
        }
    }

    /**
     * Both routing helpers switch the audio mode to communication and differ only in the
     * speakerphone flag.
     */
    private fun changeToSpeaker() {
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
            mode = AudioManager.MODE_IN_COMMUNICATION
            isSpeakerphoneOn = true // Forces audio through the speakerphone.
        }
    }

    private fun changeToReceiver() {
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
            mode = AudioManager.MODE_IN_COMMUNICATION
            isSpeakerphoneOn = false
        }
    }

    private fun playVoice() {
        // Reuses an existing player by stopping and resetting it, which returns it to the idle
        // state that setDataSource requires.
        if (voicePlayer == null) {
            voicePlayer = MediaPlayer()
        } else {
            voicePlayer!!.stop()
            voicePlayer!!.reset()
        }
        voicePlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        try {
            voicePlayer!!.setDataSource(filePath)
            // prepareAsync returns at once. start, the duration and the edit view's duration are
            // all set in the prepared listener below.
            voicePlayer!!.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        voicePlayer!!.setOnPreparedListener {
            it.start()
            voiceDuration = it.duration
            findViewById<AudioEditView2>(R.id.audioEditView).setDuration(voiceDuration)
        }

        // Marks the UI as playing right away, before preparation has finished.
        isRun = true
        findViewById<ImageView>(R.id.play).apply {
            tag = "1"
            setImageResource(R.drawable.ic_play_start)
        }
        // Removing pending ticks first keeps a single runnable loop, even when playback is started
        // again.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, refreshInterval.toLong())
    }


    /**
     * 播放识别录音
     */
    private fun startPlayVoice(seek: Boolean) {
        voicePlayer?.run {
            // start runs before the optional seek, so with seek true playback resumes from
            // currentStartTime.
            start()
            when (seek) {
                true -> seekTo(currentStartTime)
                else -> {
                }
            }
        }

        isRun = true
        (findViewById<ImageView>(R.id.play)).run {
            tag = "1"
            setImageResource(R.drawable.ic_play_start)
        }
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, refreshInterval.toLong())
    }

    /**
     * 停止播放识别录音
     */
    private fun stopVoice() {
        // The player is paused, not stopped, so a later start can resume it without preparing
        // again.
        isRun = false
        voicePlayer?.run {
            pause()
        }
    }

    /**
     * 停止播放
     */
    private fun stopPlay() {
        stopVoice()
        // Returns the play button to its paused tag and icon.
        findViewById<ImageView>(R.id.play).run {
            tag = "0"
            setImageResource(R.drawable.ic_play_stop)
        }
    }


    /**
     * 释放音频播放器
     */
    private fun release() {
        voicePlayer?.run {
            // voicePlayer is cleared after release so that later safe calls, such as the pause in
            // stopVoice, do nothing.
            release()
            voicePlayer = null
        }
    }

    // 关闭时，释放mediaplayer
    override fun finish() {
        // The activity is not destroyed yet when super.finish returns, so stopPlay can still reach
        // its views.
        super.finish()
        stopPlay()
        release()
    }

    private fun setVirtualPosition(value: Int) {
        virtualPosition = value
        // Every position change, whether from ticks, seeks or buttons, also refreshes the playTime
        // label.
        findViewById<TextView>(R.id.playTime).text = TimeUtils.secondToHHmmss(value)
    }

    private fun segment() {
        loadingDialog.setTitleText("正在分割...")
        loadingDialog.show()
        // The extension runs from the last dot and the base name up to the first dot. For a.b.mp3
        // they are .mp3 and a, so the parts become a_1.mp3 and a_2.mp3 in the save folder once
        // getFileName has resolved any clashes.
        val extraName = file?.name?.substring(file?.name?.lastIndexOf(".")!!) //文件后缀
        val originName = file?.name?.run { substring(0, file!!.name!!.indexOf(".")) } // 文件原始名字
        val fileName = getFileName(originName!!)
        val segmentFile1 = "${VoiceConstants.SAVE_PATH}${VoiceConstants.SAVE_CHILD_PATH}${fileName}_1$extraName" // 分割后文件1
        val segmentFile2 = "${VoiceConstants.SAVE_PATH}${VoiceConstants.SAVE_CHILD_PATH}${fileName}_2$extraName" // 分割后文件2

        // The FFmpeg work and the database inserts run off the main thread; only toasts and the
        // final close go back to it.
        Thread {
            val cmd1 = RxFFmpegCommandList().apply {
                append("-i")
                append(filePath) // 输入文件
                // -vn drops any video stream, and -acodec copy copies the audio packets without
                // re-encoding.
                append("-vn")
                append("-acodec")
                append("copy")
                append("-ss")
                append("0") //-ss 起始时间
                append("-t")
                // Both cut points keep their milliseconds. With virtualPosition 12345 and
                // voiceDuration 60000, part 1 gets -t 12.345, and part 2 gets -ss 12.345 and -t 47.655.
                append("${virtualPosition / 1000.0}")    //-t 时长（秒）
                append(segmentFile1) // 输出文件
            }.build()

            val cmd2 = RxFFmpegCommandList().apply {
                append("-i")
                append(filePath) // 输入文件
                append("-vn")
                append("-acodec")
                append("copy")
                append("-ss")
                append("${virtualPosition / 1000.0}")    //-ss 起始时间
                append("-t")
                append("${(voiceDuration - virtualPosition) / 1000.0}") //-t 时长（秒）
                append(segmentFile2) // 输出文件
            }.build()

            // Each successful part is stored as a FileBean with its size, modification time and
            // measured length, while folder_id and origin take fixed values.
            RxFFmpegInvoke.getInstance().runCommand(cmd1, object : RxFFmpegInvoke.IFFmpegListener {
                override fun onFinish() {
                    val file = File(segmentFile1)
                    val fileData = FileBean().apply {
                        this.file_name = file.name
                        this.file_path = file.path
                        this.file_size = file.length()
                        this.save_time = file.lastModified()
                        this.duration = OtherUtils.getVoiceLength(file.path)
                        this.folder_id = 0L
                        this.is_folder = false
                        this.origin = 8
                    }
                    DaoUtilsStore.getInstance().fileDaoUtils.insert(fileData)
                }

                // A failure is only reported with a toast, and no database row is added for that
                // part.
                override fun onError(message: String) {
                    runOnUiThread {
                        this@SegmentationActivity.toast("视频1生成失败")
                    }
                }

                override fun onCancel() {

                }

                override fun onProgress(progress: Int, progressTime: Long) {

                }
            })


            // The second cut uses the same listener shape for segmentFile2.
            RxFFmpegInvoke.getInstance().runCommand(cmd2, object : RxFFmpegInvoke.IFFmpegListener {
                override fun onFinish() {
                    val file = File(segmentFile2)
                    val fileData = FileBean().apply {
                        this.file_name = file.name
                        this.file_path = file.path
                        this.file_size = file.length()
                        this.save_time = file.lastModified()
                        this.duration = OtherUtils.getVoiceLength(file.path)
                        this.folder_id = 0L
                        this.is_folder = false
                        this.origin = 8
                    }
                    DaoUtilsStore.getInstance().fileDaoUtils.insert(fileData)
                }

                override fun onError(message: String) {
                    runOnUiThread {
                        this@SegmentationActivity.toast("视频2生成失败")
                    }
                }

                override fun onCancel() {

                }

                override fun onProgress(progress: Int, progressTime: Long) {

                }
            })

            // After both runCommand calls have returned, whatever their outcome, the loading
            // dialog is dismissed, result code 1005 is set and the screen closes.
            runOnUiThread {
                loadingDialog.dismiss()
                setResult(1005)
                finish()
            }
        }.start()
    }

    /**
     * Appends "(1)" recursively until neither the _1 nor the _2 name exists in the database. With
     * rec_1.mp3 stored, rec becomes rec(1); if rec(1)_2.mp3 is also stored, it becomes rec(1)(1).
     */
    private fun getFileName(fileName: String): String {
        var extraName = file?.name?.run {
            substring(file?.name?.lastIndexOf(".")!!)
        } //文件后缀
        if ((DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                FileBeanDao.Properties.File_name.eq(fileName + "_1" + extraName)).size > 0)
            || (DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                FileBeanDao.Properties.File_name.eq(fileName + "_2" + extraName)).size > 0)) {
            return getFileName("$fileName(1)")
        }
        return fileName
    }

    override fun onBackPressed() {
        // Uses the same one-second rule as the back arrow and the cancel button.
        if ((virtualPosition / 1000 <= 0) || ((voiceDuration / 1000) - (virtualPosition / 1000) <= 0)) {
            super.onBackPressed()
        } else {
            dialog?.show()
        }
    }
}
