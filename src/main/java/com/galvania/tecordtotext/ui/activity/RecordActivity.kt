/*
 * Runs a recording screen in which one button moves the shared AudioRecorder from not ready to
 * started, paused and started again. A main-looper handler advances an on-screen timer, and a
 * WaveView is started, paused or resumed alongside the recorder. Re-record, save and both back
 * paths pause a running recording first. Save asks for a name through SetFileNameDialog, passes it
 * to stopRecord, and the recorder answers through success or error. onDestroy cancels the recorder
 * and deletes the PCM directory, so leaving without saving discards the audio.
 */
package com.galvania.tecordtotext.ui.activity

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.permission.PermissionUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.ui.dialog.NoSaveDialog
import com.galvania.tecordtotext.ui.dialog.NoSaveDialog.NoSaveCallback
import com.galvania.tecordtotext.ui.dialog.SetFileNameDialog
import com.galvania.tecordtotext.ui.dialog.SetFileNameDialog.SetNameCallback
import com.galvania.tecordtotext.utils.FileUtils
import com.galvania.tecordtotext.utils.recorder.AudioRecorder
import com.galvania.tecordtotext.utils.recorder.AudioRecorder.RecordCallback
import com.galvania.tecordtotext.utils.recorder.AudioRecorder.Status
import com.galvania.tecordtotext.utils.recorder.RecordFileUtil
import com.galvania.tecordtotext.view.WaveView
import java.text.SimpleDateFormat
import java.util.Date

class RecordActivity : BaseActivity(), SetNameCallback, RecordCallback, NoSaveCallback {
    var audioRecorder: AudioRecorder? = null
    /**
     * Grows by 100 on each timer tick and is reset to 0 by re-record; the back handlers treat any
     * value above 0 as unsaved work.
     */
    private var recordTime: Long = 0
    /**
     * Bound to the main looper, so the runnable runs on the UI thread and can update the time
     * label directly.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {}
    override fun getLayoutId(): Int {
        return R.layout.activity_record
    }

    private val runnable: Runnable = object : Runnable {
        override fun run() {
            setRecordTime(recordTime + 100)
            //对齐到下一个100毫秒整点再执行
            val uptimeMillis = SystemClock.uptimeMillis()
            // Rounds up to the next multiple of 100, e.g. uptime 12345 gives 12345 + 55 = 12400,
            // and 12400 gives 12500, so the time spent in run does not push later ticks out of
            // step.
            val next = uptimeMillis + (100 - uptimeMillis % 100)
            // The runnable reposts itself forever; only removeCallbacks in TimeStart or TimeStop
            // ends the loop.
            mHandler.postAtTime(this, next)
        }
    }

    /**
     * 设置录音时长并刷新显示
     */
    private fun setRecordTime(recordTime: Long) {
        this.recordTime = recordTime
        ShowTime()
    }

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true)
            .init()
        audioRecorder = AudioRecorder.getInstance()
        //init ui
        invisible(
            findViewById(R.id.startBtn),
            findViewById(R.id.stopBtn),
            findViewById(R.id.re_recording),
            findViewById(R.id.save),
            findViewById(R.id.wave_view)
        )
        visible(findViewById(R.id.recordBtn))
        // Cancel and directory deletion run on a worker thread; initView then runs again on the UI
        // thread, which resets the buttons, re-registers these listeners and fetches the recorder
        // instance again.
        findViewById<View>(R.id.re_recording).setOnClickListener {
            loadingDialog.show()
            setRecordTime(0)
            if (audioRecorder?.status === Status.STATUS_START) {
                audioRecorder?.pauseRecord()
                TimeStop()
            }
            Thread {
                audioRecorder?.canel()
                FileUtils.deleteDirectory(RecordFileUtil.AUDIO_PCM_PATH)
                runOnUiThread {
                    initView()
                    loadingDialog.dismiss()
                }
            }.start()
        }

        findViewById<View>(R.id.btn).setOnClickListener {
            PermissionUtils.askPermission(
                this,
                "我们将向您申请录音权限,该权限将用来录制音频文件",
                arrayOf(Manifest.permission.RECORD_AUDIO)
            ) {
                // Runs only after RECORD_AUDIO is granted; the not-ready branch asks a second time
                // before creating the file.
                when (audioRecorder?.status) {
                    Status.STATUS_NO_READY -> {
                        PermissionUtils.askPermission(
                            this,
                            "我们将向您申请录音权限,该权限将用来录制音频文件",
                            arrayOf(Manifest.permission.RECORD_AUDIO)
                        ) {
                            //开始录音
                            val mCurrentFile = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
                            audioRecorder?.createDefaultAudio(mCurrentFile)
                            audioRecorder?.startRecord(null)
                            TimeStart()
                            //ui
                            invisible(findViewById(R.id.stopBtn))
                            gone(findViewById(R.id.recordBtn))
                            visible(
                                findViewById(R.id.startBtn),
                                findViewById(R.id.re_recording),
                                findViewById(R.id.save),
                                findViewById(R.id.wave_view)
                            )
                            findViewById<WaveView>(R.id.wave_view).start()
                        }
                    }

                    Status.STATUS_START -> {
                        //暂停录音
                        audioRecorder?.pauseRecord()
                        TimeStop()
                        findViewById<WaveView>(R.id.wave_view).pause()
                        //ui
                        visible(findViewById(R.id.stopBtn))
                        invisible(findViewById(R.id.startBtn))
                    }

                    Status.STATUS_PAUSE -> {
                        //继续录音
                        audioRecorder?.startRecord(null)
                        TimeStart()
                        // A wave left in Pause is resumed; in any other state it is started from
                        // scratch.
                        if (findViewById<WaveView>(R.id.wave_view).state
                            === WaveView.WaveViewState.Pause
                        ) {
                            findViewById<WaveView>(R.id.wave_view).resume()
                        } else {
                            findViewById<WaveView>(R.id.wave_view).start()
                        }
                        //ui
                        visible(findViewById(R.id.startBtn))
                        invisible(findViewById(R.id.stopBtn))
                    }

                    else -> {}
                }
            }

        }

        findViewById<View>(R.id.save).setOnClickListener {
            // Pausing before the name dialog keeps the recording and the timer from running while
            // the user types.
            if (audioRecorder?.status === Status.STATUS_START) {
                //暂停录音
                audioRecorder?.pauseRecord()
                TimeStop()
                findViewById<WaveView>(R.id.wave_view).pause()
                //ui
                visible(findViewById(R.id.stopBtn))
                invisible(findViewById(R.id.startBtn))
            }
            // The dialog reports the chosen name through fileName.
            SetFileNameDialog(this, this).show()
        }
        findViewById<View>(R.id.barBack).setOnClickListener {
            if (recordTime > 0) {
                if (audioRecorder?.status === Status.STATUS_START) {
                    //暂停录音
                    audioRecorder?.pauseRecord()
                    TimeStop()
                    findViewById<WaveView>(R.id.wave_view).pause()
                    //ui
                    visible(findViewById(R.id.stopBtn))
                    invisible(findViewById(R.id.startBtn))
                }
                NoSaveDialog(this, this).show()
            } else {
                finish()
            }
        }
    }

    /**
     * 开始计时
     */
    fun TimeStart() {
        // Removes any pending tick first, so repeated starts never leave two runnables running,
        // which would double the counting rate. The first tick comes 100 ms later.
        mHandler.removeCallbacks(runnable)
        mHandler.postDelayed(runnable, 100)
    }

    /**
     * 停止计时
     */
    fun TimeStop() {
        mHandler.removeCallbacks(runnable)
    }

    private fun ShowTime() {
        findViewById<TextView>(R.id.time)
            .setText(TimeUtils.secondToHHmmss(recordTime))
    }

    /**
     * The loading dialog is made non-cancelable for the save, and this activity is passed as the
     * callback that receives success or error.
     */
    override fun fileName(name: String) {
        loadingDialog.setCancelable(false)
        loadingDialog.setTitleText("保存中...")
        loadingDialog.show()
        audioRecorder?.stopRecord(name, this)
    }

    /**
     * Wrapped in runOnUiThread so the dialog and toast are handled on the main thread whichever
     * thread calls back.
     */
    override fun error() {
        runOnUiThread {
            loadingDialog.dismiss()
            ToastUtil.showToast("保存失败")
        }
    }

    override fun success() {
        runOnUiThread {
            loadingDialog.dismiss()
            ToastUtil.showToast("保存成功")
            // Result code 1005 tells the calling screen that a file was saved.
            setResult(1005)
            finish()
        }
    }

    override fun onBackPressed() {
        if (recordTime > 0) {
            // Unlike the toolbar back button, this path stops the timer, pauses the wave and swaps
            // the buttons even when the recorder is already paused.
            if (audioRecorder?.status === Status.STATUS_START) {
                //暂停录音
                audioRecorder?.pauseRecord()
            }
            TimeStop()
            findViewById<WaveView>(R.id.wave_view).pause()
            //ui
            visible(findViewById(R.id.stopBtn))
            invisible(findViewById(R.id.startBtn))
            NoSaveDialog(this, this).show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The recorder is cancelled before its PCM directory is deleted, and the timer is stopped
        // so no tick touches views after destruction.
        audioRecorder?.canel()
        TimeStop()
        findViewById<WaveView>(R.id.wave_view).cancel()
        FileUtils.deleteDirectory(RecordFileUtil.AUDIO_PCM_PATH)
        super.onDestroy()
    }

    override fun notSave() {
        // Only finishes; cancelling the recorder and deleting the files are left to onDestroy.
        finish()
    }
}
