/*
 * Previews one audio file whose path and name arrive in the launching Intent, plays it with a
 * MediaPlayer, and lets a VIP user copy it into the save folder and record it in the database.
 * Playback progress is not read back from the player. Instead, a main-looper Runnable adds 20 to
 * virtualPosition on each tick while isRun is true, and that value drives the elapsed-time label
 * and the seek bar. start() and pause() switch isRun, the button tag, the tick runnable and the
 * disc rotation together.
 */
package com.galvania.tecordtotext.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.widget.SeekBar
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.ui.dialog.AudioInfoDialog
import com.galvania.tecordtotext.ui.dialog.NoSaveDialog
import com.galvania.tecordtotext.utils.FileUtils
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.utils.SizeUtils
import kotlinx.android.synthetic.main.activity_audio_preview.*
import java.io.File

class AudioPreviewActivity : BaseActivity() {

    /**
     * True while the user drags the seek bar; during a drag the thumb position, not the tick, sets
     * virtualPosition.
     */
    private var isSlide = false
    /**
     * Last progress the seek bar reported, on the player's duration scale because player() sets
     * max to it; it is handed to seekTo when the drag ends.
     */
    private var seekProgress = 0
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Stored as playerBtn's tag; the click handler reacts only to START and PAUSE, so the button
     * does nothing while the tag is still STATUS_NO_READY.
     */
    enum class Status {
        STATUS_NO_READY, STATUS_START, STATUS_PAUSE
    }

    /**
     * Code the caller passed under REQUEST_CODE_KEY, or 0 if it is absent; on save it chooses both
     * the stored origin and the result code.
     */
    private var requestCode = 0
    /**
     * Playback position kept by counting ticks rather than by asking the player, so it follows the
     * real position only as long as ticks arrive on time.
     */
    private var virtualPosition = 0
    /**
     * Keeps the label and the bar in step with virtualPosition; outside a drag the progress change
     * it causes does not call back into this method, because isSlide is false.
     */
    private fun setVirtualPosition(p: Int) {
        virtualPosition = p
        startTime.text = TimeUtils.secondToHHmmss(virtualPosition.toLong())
        seekBar.progress = virtualPosition
    }

    /**
     * 转发消息
     */
    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        // msg.what is the virtualPosition the tick has just applied through setVirtualPosition.
        override fun handleMessage(msg: Message) {
            seekBar.progress = msg.what
        }
    }
    /**
     * Tick period in milliseconds, and also the amount added to virtualPosition on each tick.
     */
    private val refreshInterval = 20
    //handler定时器
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            // Stops rescheduling itself once isRun is false.
            if (isRun && mediaPlayer != null) {
                setVirtualPosition(virtualPosition + refreshInterval)
                /**
                 * 转发消息到Handler
                 */
                handler.sendEmptyMessage(virtualPosition)
                // The delay rounds up to the next multiple of 20 ms of uptime: at 1007, next is 20
                // - 7 = 13 and the next run is at 1020; at exactly 1020 next is a full 20, so the
                // run is at 1040.
                val uptimeMillis = SystemClock.uptimeMillis()
                /**
                 * 每隔refreshInterval运行一次
                 */
                val next =
                    refreshInterval - uptimeMillis % refreshInterval
                /**
                 * 安排下次执行
                 */
                handler.postAtTime(this, uptimeMillis + next)
            }
        }
    }

    private var fileName = ""
    private var filePath = ""
    /**
     * Text shown in the info dialog; it stays empty if player() failed before reading the
     * duration.
     */
    private var fileDuration = ""
    private var isRun = false

    override fun getLayoutId(): Int {
        return R.layout.activity_audio_preview
    }

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        fileName = intent.getStringExtra(FILE_NAME_KEY) ?: ""
        filePath = intent.getStringExtra(FILE_PATH_KEY) ?: ""
        requestCode = intent.getIntExtra(REQUEST_CODE_KEY, 0)

        // Both extras are required; if either is missing the screen closes before any listener or
        // player is set up.
        if (fileName == "" || filePath == "") {
            ToastUtil.showToast("音频预览失败")
            finish()
            return
        }

        barTitle.text = fileName

        playerBtn.tag = Status.STATUS_NO_READY

        // Leaving through the title bar goes through NoSaveDialog, and only its notSave callback
        // closes the screen.
        barBack.setOnClickListener {
            NoSaveDialog(this, object : NoSaveDialog.NoSaveCallback {
                override fun notSave() {
                    finish()
                }
            }).show()
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                seekProgress = progress
                if (isSlide) {
                    setVirtualPosition(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSlide = true
            }

            // The player is moved once, when the finger lifts, rather than on each progress
            // change.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSlide = false
                mediaPlayer?.seekTo(seekProgress)
            }
        })

        playerBtn.setOnClickListener {
            when (it.tag) {
                Status.STATUS_START -> {
                    pause()
                }

                Status.STATUS_PAUSE -> {
                    start()
                }
            }
        }

        save.setOnClickListener {
            // Only VIP users can save; anyone else is sent to VipActivity and nothing is copied.
            if (OtherUtils.isVip()) {
                loadingDialog.show()
                // The copy and the database insert run off the main thread; each dialog, toast and
                // result change is posted back with runOnUiThread.
                Thread {
                    FileUtils.copyFile(
                        File(filePath),
                        File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + fileName)
                    )
                    val newFile = File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + fileName)
                    // Success is judged by whether the destination file exists after the copy.
                    if (newFile.exists()) {
                        val fileBean = FileBean()
                        fileBean.setFile_name(newFile.name)
                        fileBean.setFile_path(newFile.path)
                        fileBean.setFile_size(newFile.length())
                        fileBean.setSave_time(newFile.lastModified())
                        fileBean.setIs_folder(false)
                        fileBean.setDuration(OtherUtils.getVoiceLength(newFile.path))
                        fileBean.setFolder_id(0L)
                        // The request code picks the stored origin: MergeActivity.TO_PREVIEW gives 6,
                        // TextToVoiceActivity.TO_PREVIEW gives 3, and anything else gives 0.
                        when (requestCode) {
                            MergeActivity.TO_PREVIEW -> {
                                fileBean.setOrigin(6)
                            }

                            TextToVoiceActivity.TO_PREVIEW -> {
                                fileBean.setOrigin(3)
                            }

                            else -> {
                                fileBean.setOrigin(0)
                            }
                        }
                        DaoUtilsStore.getInstance().getFileDaoUtils().insert(fileBean)
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showCenterToast("保存成功")
                            // The result code mirrors the request: MergeActivity's preview gives its
                            // SAVE_SUCCESS, TextToVoiceActivity's gives its SAVE_CODE, and anything
                            // else gives 0.
                            when (requestCode) {
                                MergeActivity.TO_PREVIEW -> {
                                    setResult(MergeActivity.SAVE_SUCCESS)
                                }

                                TextToVoiceActivity.TO_PREVIEW -> {
                                    setResult(TextToVoiceActivity.SAVE_CODE)
                                }

                                else -> {
                                    setResult(0)
                                }
                            }
                            // Finishing right after setResult delivers the chosen code to the
                            // caller.
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showCenterToast("保存失败")
                        }
                    }
                }.start()
            } else {
                startActivity(Intent(this, VipActivity::class.java))
            }
        }

        info.setOnClickListener {
            // The format is the text after the last dot: "song.mp3" gives "mp3", and a name with
            // no dot gives lastIndexOf -1, so the whole name is shown. The size is read from the
            // file at click time.
            AudioInfoDialog(this).setTitle("音频信息")
                .setInfo(
                    "文件名：" +
                            fileName +
                            "\n\n时长：" +
                            fileDuration +
                            "\n\n格式：" +
                            fileName.substring(fileName.lastIndexOf(".") + 1) +
                            "\n\n大小：" +
                            SizeUtils.getDataSize(File(filePath).length()) +
                            "\n\n路径：" +
                            filePath
                )
                .show()
        }

        player()
    }

    private fun player() {
        // A second call reuses the player, stopping and resetting it so that setDataSource is
        // allowed again.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        } else {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
        }
        try {
            mediaPlayer!!.setDataSource(filePath)
            // prepare() blocks until the file is ready, so the duration can be read on the next
            // line.
            mediaPlayer!!.prepare()
            // With the duration as max, seek bar progress, virtualPosition and seekTo all share
            // the player's millisecond scale.
            seekBar.max = mediaPlayer!!.duration
            fileDuration = TimeUtils.secondToHHmmss(mediaPlayer!!.duration.toLong())
            endTime.text = fileDuration

            // On completion the UI returns to the paused state at zero; MediaPlayer.start() after
            // completion plays from the beginning, which matches that position.
            mediaPlayer?.setOnCompletionListener {
                pause()
                setVirtualPosition(0)
            }

            start()
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.showToast("播放失败")
        }
    }

    private fun start() {
        iv_player.setImageResource(R.drawable.ic_play_start)
        tv_player.text = "暂停"
        mediaPlayer!!.start()
        animStart()
        isRun = true
        playerBtn.tag = Status.STATUS_START
        // Removing before posting keeps a single tick chain; two chains would advance
        // virtualPosition twice per period.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, refreshInterval.toLong())
    }

    private fun pause() {
        iv_player.setImageResource(R.drawable.ic_play_stop)
        tv_player.text = "播放"
        mediaPlayer!!.pause()
        animStop()
        isRun = false
        // Ticks stop at once instead of waiting for the next run to see isRun false.
        handler.removeCallbacks(runnable)
        playerBtn.tag = Status.STATUS_PAUSE
    }

    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Turns the anim view 3 degrees every 20 ms, one full turn about every 2.4 seconds. The modulo
     * keeps the angle between 0 and 357, and the pivot is recomputed from the view's current size.
     */
    private var rotationRunnable: Runnable = object : Runnable {
        override fun run() {
            imageRotation += 3
            imageRotation %= 360
            anim.setPivotX(anim.getWidth() / 2.0f)
            anim.setPivotY(anim.getHeight() / 2.0f)
            anim.setRotation(imageRotation)
            mHandler.postDelayed(this, 20)
        }
    }

    fun animStart() {
        mHandler.removeCallbacks(rotationRunnable)
        // The first step comes 300 ms after the call; removing first keeps repeated starts from
        // stacking loops that would spin faster.
        mHandler.postDelayed(rotationRunnable, 300)
    }

    fun animStop() {
        mHandler.removeCallbacks(rotationRunnable)
    }

    /**
     * Kept across pauses, so the disc resumes from the angle it stopped at.
     */
    private var imageRotation = 0f

    /**
     * Intent extra keys under which callers pass the file path, the file name and the request
     * code.
     */
    companion object {
        const val FILE_PATH_KEY = "file_path_key"
        const val FILE_NAME_KEY = "file_name_key"
        const val REQUEST_CODE_KEY = "request_code_key"
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses whenever the screen leaves the foreground; the null check covers an
        // initView that finished early.
        if (mediaPlayer != null) {
            pause()
        }
    }

    /**
     * super is not called, so Back alone never closes the screen; playback pauses and only the
     * dialog's notSave finishes it.
     */
    override fun onBackPressed() {
        pause()
        NoSaveDialog(this, object : NoSaveDialog.NoSaveCallback {
            override fun notSave() {
                finish()
            }
        }).show()
    }

    override fun onDestroy() {
        // In the normal lifecycle onPause has already run pause(), removing the tick runnable, so
        // only the player and the rotation are left to stop here.
        mediaPlayer?.run {
            release()
        }
        animStop()
        super.onDestroy()
    }
}
