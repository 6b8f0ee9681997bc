/*
 * Lets the user pick a sub-range of an audio file on an AudioEditView, preview it with a
 * MediaPlayer and save that range as a new file through FFmpeg. initView reads the path from the
 * intent, wires the buttons and the thumb and cursor listeners, then calls playVoice, which
 * prepares the player asynchronously and starts it. While playing, the runnable reads the player
 * position every 100 ms into virtualPosition and sends it through the handler to move the editor
 * cursor. Confirm opens the name dialog, whose fileName callback runs FFmpeg, stores a FileBean
 * record and finishes with result 1005.
 */
package com.galvania.tecordtotext.ui.activity

import android.annotation.SuppressLint
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.DensityUtil
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.toast
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.gen.FileBeanDao
import com.galvania.tecordtotext.ui.dialog.NoSaveDialog
import com.galvania.tecordtotext.ui.dialog.SetFileNameDialog
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.utils.ViewUtil
import com.galvania.tecordtotext.view.AudioEditView
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import kotlinx.android.synthetic.main.activity_tailoring.*
import java.io.File
import java.io.IOException

/**
 * Implements SetNameCallback so the name dialog hands the chosen name back to fileName here.
 */
class TailoringActivity : BaseActivity(), SetFileNameDialog.SetNameCallback{
    private val TAG = javaClass.simpleName

    /**
     * startTime and endTime stay 0 until the first thumb drag; with voiceDuration they decide
     * whether a trim is pending.
     */
    private var startTime = 0//音颇的开始时间：毫秒，为实际音频的时长
    private var endTime = 0//音频的结束时间：毫秒,为实际音频的时长
    /**
     * Only startPlayVoice(true) seeks to this value; the play button passes false.
     */
    private var currentStartTime = 0//标记 暂停/播放起始位置的时间：毫秒
    private var file : File? = null
    /**
     * Stays 0 until the player is prepared, so the seek buttons do not seek the player before
     * then.
     */
    private var voiceDuration = 0//音频的总时长：毫秒
    private var voicePlayer :MediaPlayer? = null
    private var filePath: String = ""
    private var dialog :NoSaveDialog? = null

    private var speed = 1.0f
    private var currVolume = 100
    private val refreshInterval = 100//刷新间隔
    private var screenWidth: Int = 0
    /**
     * Always changed through setVirtualPosition so the playTime label stays in step.
     */
    private var virtualPosition=0//当前的播放位置
    /**
     * Setting this to false makes the next runnable tick return without re-posting, which ends the
     * refresh loop.
     */
    private var isRun = false
    private var isCall = false

    override fun getLayoutId(): Int {
        return R.layout.activity_tailoring
    }

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white)
            .statusBarDarkFont(true).init()
        val mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Normal mode with the speakerphone on routes the preview through the loudspeaker.
        mAudioManager.mode = AudioManager.MODE_NORMAL
        mAudioManager.isSpeakerphoneOn = true
        // The !! throws if the caller did not put a FilePathKey extra.
        filePath = intent.getStringExtra(FilePathKey)!!
        // The dialog closes the activity only when the user chooses to leave without saving.
        dialog =  NoSaveDialog(this,object : NoSaveDialog.NoSaveCallback{
            override fun notSave() {
                finish()
            }
        })
        dialog!!.setTitle("您正在裁剪音频，现在退出编辑吗？")
        barBack.setOnClickListener {
            // No trim is pending when both thumbs were never moved (0 and 0) or when they span the
            // whole file; for a 60000 ms file, start 0 and end 60000 exit directly. Cancel,
            // confirm and back use the same check.
            if((startTime==0 && endTime==0) || (endTime-startTime==voiceDuration)) {
                finish()
            } else{
                dialog?.show()
            }
        }
        if (filePath.isNotEmpty()) {
            file = File(filePath)
            fileName.text = file?.name
        }
        // 获取当前屏幕宽度像素
        val metric = resources.displayMetrics
        screenWidth = metric.widthPixels

        // The tag holds the play state: "1" is playing, "0" is paused.
        play.tag = "0"
        play.setOnClickListener {
            if ("1" == play.tag) {
                stopPlay()
            } else {
                // Resumes from the player's current position without seeking.
                startPlayVoice(false)
            }
        }
        playBack.setOnClickListener {
            // Rewinds 10 s, clamped at 0. The player follows once it is prepared.
            if (virtualPosition - 10000 < 0) {
                setVirtualPosition( 0)
            } else {
                setVirtualPosition( virtualPosition - 10000)
            }
            if (voiceDuration > 0) voicePlayer?.seekTo(virtualPosition)
        }
        playForward.setOnClickListener {
            // Clamps at the end; at 55000 ms in a 60000 ms file this gives 60000. Before
            // preparation voiceDuration is 0, so the position clamps to 0.
            setVirtualPosition(Math.min(virtualPosition+10000, voiceDuration))
            if (voiceDuration > 0) voicePlayer?.seekTo(virtualPosition)
        }

        cancel.setOnClickListener {
            if((startTime==0 && endTime==0) || (endTime-startTime==voiceDuration)) {
                finish()
            } else{
                dialog?.show()
            }
        }
        confirm.setOnClickListener {
            if((startTime==0 && endTime==0) || (endTime-startTime==voiceDuration)) {
                ToastUtil.showToast("请选择裁剪范围")
            } else{
                // Playback is paused before the name dialog opens.
                stopPlay()
                SetFileNameDialog(this ,this).show()
            }
        }

        audioEditView.setOnScrollListener(object : AudioEditView.OnScrollListener {
            override fun onScrollThumb(info: AudioEditView.ScrollInfo) {
                Log.d(TAG, info.toString())
                // A thumb drag also resets the start point that startPlayVoice(true) would seek
                // to.
                currentStartTime = info.startTime
                startTime = info.startTime
                endTime = info.endTime
                tv_start_time.text = TimeUtils.secondToHHmmss(info.startTime)
                tv_end_time.text = TimeUtils.secondToHHmmss(info.endTime)
                // Centres the start label on its thumb: for startPx 200, a label 80 px wide and 10
                // dp equal to 30 px, the left margin is 200 - 40 + 30 = 190. The end label uses a
                // right margin measured from the screen's right edge.
                var spaceStart = info.startPx.toInt() - tv_start_time.width / 2 + DensityUtil.dipTopxAsInt(10F)//增加间距
                var spaceEnd =
                    (screenWidth - info.endPx - tv_end_time.width / 2).toInt() + DensityUtil.dipTopxAsInt(10F)
                // 设置开始结束时间文字在跟随拖动块的移动
                ViewUtil.setMargins(tv_start_time, spaceStart, 0, 0, 0)
                ViewUtil.setMargins(tv_end_time, 0, 0, spaceEnd, 0)
                info.indexPx.let {
                    // If the cursor now lies at or past the end thumb, playback pauses and jumps
                    // back to the range start.
                    if (it >= info.endPx) {
                        stopPlay()
                        setVirtualPosition( info.startTime)
                        voicePlayer?.seekTo(info.startTime)
                    }
                }
            }

            override fun onScrollCursor(info: AudioEditView.ScrollInfo) {//拖动的时候（播放的标识）
                // Cursor drags do nothing until a player exists.
                voicePlayer?.let {
                    it.seekTo(info.indexTime)
                    setVirtualPosition(info.indexTime)
                }
            }
        })
        // Playback starts as soon as the screen opens.
        playVoice()
    }



    private fun changeToSpeaker() {
        val mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        mAudioManager.isSpeakerphoneOn = true
    }

    private fun changeToReceiver() {
        val mAudioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        mAudioManager.isSpeakerphoneOn = false
    }

    private fun playVoice(){//点播
        if (voicePlayer == null) {
            voicePlayer = MediaPlayer()
        } else {
            // A reused player is stopped and reset back to the idle state before it takes a new
            // data source.
            voicePlayer!!.stop()
            voicePlayer!!.reset()
        }
        voicePlayer!!.apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            try {
                setDataSource(filePath)
                prepareAsync()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // The duration is only known once the player is prepared, so the editor gets it here.
            setOnPreparedListener { mp ->
                mp.start()
                voiceDuration =  mp.duration
                audioEditView.setDuration(voiceDuration)
            }
        }
        // The refresh loop starts before preparation finishes; until then the runnable reads
        // whatever position the player reports.
        isRun = true
        play.tag = "1"
        play.setImageResource(R.drawable.ic_play_start)
        // Removing pending callbacks first keeps a single tick queued, so repeated starts do not
        // run parallel loops.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, refreshInterval.toLong())
    }

    /**
     * 开始播放
     */
    private fun startPlayVoice(isSeekTo: Boolean) {
        voicePlayer?.apply {
            start()
            // The seek is issued after start, so playback resumes from currentStartTime.
            if (isSeekTo) {
                seekTo(currentStartTime)
            }
        }
        isRun = true
        play.tag = "1"
        play.setImageResource(R.drawable.ic_play_start)
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, refreshInterval.toLong())
    }

    /**
     * 停止播放
     */
    private fun stopVoice() {
        isRun = false
        // Pause keeps the position, so a later start resumes from the same point.
        voicePlayer?.pause()
    }

    private fun stopPlay() {
        stopVoice()
        play.tag = "0"
        play.setImageResource(R.drawable.ic_play_stop)
    }

    @SuppressLint("HandlerLeak", "SetTextI18n")
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // msg.what carries the position in milliseconds; the cursor is moved on the main
            // thread.
            audioEditView.updateCursor(msg.what)
        }
    }


    private val runnable = object : Runnable {
        override fun run() {//定时刷新进度
            // Returning without re-posting ends the loop until a start method posts the runnable
            // again.
            if (!isRun || voicePlayer == null) {
                return
            }
            // The position is read back from the player on every tick.
            setVirtualPosition(voicePlayer!!.currentPosition)
            handler.sendEmptyMessage(virtualPosition)
            handler.postDelayed(this, refreshInterval.toLong()) //构造循环
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setVirtualPosition(value: Int){
        virtualPosition = value
        playTime.text = TimeUtils.secondToHHmmss(virtualPosition)
        // Logs on every update, including each 100 ms tick.
        LogUtils.e("-------------$value")
    }


    private fun release() {
        // Clearing the field after release makes the later ?. calls on the player do nothing.
        if (voicePlayer != null) {
            voicePlayer!!.release()
            voicePlayer = null
        }
    }

    /**
     * Every exit path, including the dialog and the save callback, pauses and releases the player
     * here.
     */
    override fun finish() {
        super.finish()
        stopPlay()
        release()
    }

    companion object{
        /**
         * Intent extra key for the path of the source audio file.
         */
        const val FilePathKey = "file_path_key"
    }

    /**
     * The name arrives without an extension; the source file's extension, taken from its last dot,
     * is appended.
     */
    override fun fileName(name: String) {
        loadingDialog.setTitleText("裁剪中...")
        loadingDialog.show()
        // Duplicate names are resolved by recursion. "a" becomes "a(1)", then "a(1)(1)", until no
        // FileBean with that name plus the source file's extension exists.
        if(DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                FileBeanDao.Properties.File_name.eq(name + filePath.substring(filePath.lastIndexOf(".")))).size<=0) {
            //上面是文件名重复判断，目前反正是按文件名去重
            var extension = filePath.substring(filePath.lastIndexOf("."))
            // The output goes into the app's save folder, under the chosen name with the source
            // extension.
            val savePath= VoiceConstants.SAVE_PATH+ VoiceConstants.SAVE_CHILD_PATH+name+extension
            // "-vn" drops any video and "-acodec copy" copies the audio without re-encoding. "-ss"
            // and "-t" keep the milliseconds. For start 12500 and end 47800, the arguments are
            // -ss 12.5 -t 35.3.
            val commands = RxFFmpegCommandList()
                    .append("-i")
                    .append(filePath)
                    .append("-vn")
                    .append("-acodec")
                    .append("copy")
                    .append("-ss")
                    .append("${startTime/1000.0}")
                    .append("-t")
                    .append("${(endTime-startTime)/1000.0}")
                    .append(savePath)
                    .build()
            // runCommandAsync reports off the UI thread, so the UI work in each callback goes
            // through runOnUiThread.
            RxFFmpegInvoke.getInstance()
                    .runCommandAsync(commands, object : RxFFmpegInvoke.IFFmpegListener {
                        override fun onFinish() {
                            // The record is built from the written file, reading back its size,
                            // modification time and duration.
                            val newFile = File(savePath)
                            val fileBean = FileBean()
                            fileBean.setFile_name(newFile.name)
                            fileBean.setFile_size(newFile.length())
                            fileBean.setFile_path(newFile.path)
                            fileBean.setIs_folder(false)
                            fileBean.setFolder_id(0L)
                            fileBean.setSave_time(newFile.lastModified())
                            fileBean.setDuration(OtherUtils.getVoiceLength(newFile.path))
                            fileBean.setOrigin(7)//7裁剪
                            DaoUtilsStore.getInstance().fileDaoUtils.insert(fileBean)
                            runOnUiThread{
                                ToastUtil.showToast("裁剪成功")
                                loadingDialog.dismiss()
                                // Result code 1005 tells the caller that a new trimmed file was
                                // saved.
                                setResult(1005)
                                finish()
                            }
                        }
                        override fun onProgress(progress: Int, progressTime: Long) {

                        }
                        override fun onCancel() {
                        }
                        override fun onError(message: String) {
                            // On failure only the loading dialog closes; the activity stays open
                            // so the user can retry.
                            runOnUiThread {
                                loadingDialog.dismiss()
                                toast("裁剪失败")
                            }
                        }
                    })
        }else{
            fileName("$name(1)")
        }
    }

    override fun onBackPressed() {
        // Back leaves directly only when no trim is pending; otherwise it asks first.
        if((startTime==0 && endTime==0) || (endTime-startTime==voiceDuration)) {
            super.onBackPressed()
        } else{
            dialog?.show()
        }
    }

}
