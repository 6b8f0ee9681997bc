/*
 * Records speech in one or more sessions through a streaming recognizer, shows the recognized text
 * live, and on save turns the recordings into one stored MP3 with its text. The buttons move
 * VOICE_STATE between before, start and stop. Each ASR_Start adds a segment FileBean to
 * filePathList, and onEvent turns recognizer events into text and timed sentences. A main-looper
 * Handler ticks recordTime once a second, and its setter enforces the free-time limit for non-VIP
 * users. save() snapshots the text, then transfer converts the segments one after another, and
 * each finish bumps transferNum, whose setter starts merge once every segment is converted; merge
 * concatenates them and inserts the database row.
 */
package com.galvania.tecordtotext.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

import com.baidu.speech.EventListener
import com.baidu.speech.EventManager
import com.baidu.speech.EventManagerFactory
import com.elmemex.base.BaseApplication
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.permission.PermissionUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.bean.TextBean
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.ui.dialog.NoSaveDialog
import com.galvania.tecordtotext.ui.dialog.SelectLanguageDialog
import com.galvania.tecordtotext.ui.dialog.YindaoToTextDialog
import com.galvania.tecordtotext.utils.FileUtils
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.view.WaveView

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import kotlinx.android.synthetic.main.activity_voice_to_text.*

import java.io.File
import java.util.HashMap

import org.json.JSONObject

class ToTextActivity : BaseActivity(), EventListener, SelectLanguageDialog.ClickCallback {

    /**
     * These three vars serve as state constants, and the when in btn's listener branches on their
     * values; VOICE_STATE starts at STATE_BEFORE, meaning no session has begun yet.
     */
    var STATE_BEFORE = 0
    var VOICE_STATE = STATE_BEFORE
    private var isFull: Boolean = false
    private var beginTime = 0L //记录开始时间
    /**
     * Milliseconds recorded, advanced in steps of 1000 by runnable; every assignment refreshes the
     * labels through ShowTime, and at 60000 (freeTime * 1000) or more for a non-VIP user it stops
     * the recognizer, sets STATE_STOP and opens VipActivity.
     */
    private var recordTime = 0L//录音时间(毫秒)
        set(value) {
            field = value
            if (value >= freeTime * 1000 && !OtherUtils.isVip()) {
                //限制一分钟
                ASR_Stop()
                wave_view.pause()
                VOICE_STATE = STATE_STOP
                startActivity(Intent(this, VipActivity::class.java))
            }
            ShowTime()
        }

    /**
     * Number of segments already converted to MP3; toMp3 resets it to 0, and when an increment
     * from transfer makes it equal filePathList.size, merge runs on the UI thread.
     */
    var transferNum = 0//文件转码张数
        set(value) {
            field = value
            //判断所有文件是否转换完成
            if (value == filePathList.size) {
                //转码完成
                runOnUiThread {
                    merge()
                }
            }
        }
    var STATE_START = 1
    var STATE_STOP = 2
    /**
     * Created in initView and null before that, hence the ?. calls.
     */
    var asr: EventManager? = null

    /**
     * Passed with every asr.start to pick the recognition mode; only click changes it, and only to
     * a nonzero value; 15372 is the value that click labels 通用模式/普通话.
     */
    private var pid = 15372//识别语言
    /**
     * Collects the full text and the timed sentence list in save(); merge serializes it into the
     * stored record's data_text.
     */
    private val bean = TextBean()
    /**
     * One entry per final result, holding begin and end times in recorded milliseconds.
     */
    private val textList = mutableListOf<TextBean.TextList>()

    /**
     * One FileBean per recording session in ASR_Start order; this order decides both the
     * conversion order and the concat order, and file_path switches from the .pcm to the .mp3 once
     * that segment is converted.
     */
    val filePathList = mutableListOf<FileBean>()//文件路径
    companion object {
        // Result code set just before finishing after a successful insert.
        val SAVE_CODE = 14586
    }

    //免费录音时长
    val freeTime = 60
    /**
     * Cache folder holding the segment .pcm and .mp3 files; it is deleted on re-record and in
     * onDestroy.
     */
    private val rootPath = VoiceConstants.CACHE_PATH + VoiceConstants.TO_TEXT_PATH

    override fun getLayoutId(): Int = R.layout.activity_voice_to_text

    /**
     * Also re-run by re_recording to reset the screen; each call creates a fresh event manager and
     * registers this listener on it at the end, and the guide dialog shows only while the "toText"
     * preference is still true.
     */
    override fun initView() {

        if (!File(rootPath).exists()) {
            File(rootPath).mkdirs()
        }
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        asr = EventManagerFactory.create(this@ToTextActivity, "asr")
        filePathList.clear()
        // Assigning through the setters also redraws the text area as empty.
        partial_text = ""
        final_text = ""
        if (SPUtil.getInstance().getBoolean("toText", true)) {
            YindaoToTextDialog(this).show()
            SPUtil.getInstance().putBoolean("toText", false)
        }
        invisible(showRootView)
        visible(before)
        barBack.setOnClickListener {
            // While the save button is visible, leaving stops the session and finishes only if the
            // user picks notSave in NoSaveDialog.
            if (save.visibility == View.VISIBLE) {
                VOICE_STATE = STATE_STOP
                LogUtils.e("-------------------" + VOICE_STATE)
                ASR_Stop()
                wave_view.pause()
                NoSaveDialog(this@ToTextActivity, object : NoSaveDialog.NoSaveCallback {
                    override fun notSave() {
                        finish()
                    }
                }).show()
            } else {
                finish()
            }
        }
        buyVipTip.setOnClickListener {
            VOICE_STATE = STATE_STOP
            LogUtils.e("-------------------" + VOICE_STATE)
            ASR_Stop()
            wave_view.pause()
            startActivity(Intent(this, VipActivity::class.java))
        }

        recordBtn.setOnClickListener {

            // recordBtn only starts from STATE_BEFORE, whereas btn below also pauses and resumes.
            PermissionUtils.askPermission(this,
                "我们将向您申请录音权限,该权限将用来录制音频文件",
                arrayOf(Manifest.permission.RECORD_AUDIO)) {
                if (VOICE_STATE == STATE_BEFORE) {
                    VOICE_STATE = STATE_START
                    LogUtils.e("-------------------" + VOICE_STATE)
                    ASR_Start()
                }
            }

        }
        // Cycles BEFORE→START, START→STOP (pause) and STOP→START; each start calls ASR_Start and
        // so opens a new segment file, and resuming is refused once a non-VIP user has used up the
        // free time.
        btn.setOnClickListener {
            PermissionUtils.askPermission(this,
                "我们将向您申请录音权限,该权限将用来录制音频文件",
                arrayOf(Manifest.permission.RECORD_AUDIO)) {
                when (VOICE_STATE) {
                    STATE_BEFORE -> {
                        VOICE_STATE = STATE_START
                        LogUtils.e("-------------------" + VOICE_STATE)
                        ASR_Start()
                    }
                    STATE_START -> {
                        VOICE_STATE = STATE_STOP
                        LogUtils.e("-------------------" + VOICE_STATE)
                        ASR_Stop()
                        wave_view.pause()
                    }
                    STATE_STOP -> {
                        if (recordTime >= freeTime * 1000 && !OtherUtils.isVip()) {
                            startActivity(Intent(this, VipActivity::class.java))
                        } else {
                            VOICE_STATE = STATE_START
                            LogUtils.e("-------------------" + VOICE_STATE)
                            ASR_Start()
                        }
                    }
                }
            }

        }
        selectLanguage1.setOnClickListener {
            SelectLanguageDialog(this, pid, this).show()
        }
        selectLanguage2.setOnClickListener {
            SelectLanguageDialog(this, pid, this).show()
        }
        // Cancels the recognizer, unregisters the listener and stops the tick before deleting the
        // files on a background thread; back on the UI thread it zeroes the counters and calls
        // initView, which creates and registers a new manager.
        re_recording.setOnClickListener {
            loadingDialog.setTitleText("加载中...").show()
            VOICE_STATE = STATE_BEFORE
            ASR_Stop()
            wave_view.pause()
            asr?.send("asr.cancel", null, null, 0, 0)
            asr?.unregisterListener(this)
            mHandler.removeCallbacks(runnable)
            Thread {
                FileUtils.deleteDirectory(rootPath)
                runOnUiThread {
                    loadingDialog.dismiss()
                    recordTime = 0
                    beginTime = 0
                    textList.clear()
                    initView()
                }
            }.start()
        }
        // Stops the current session first, so the last segment is closed before save() converts
        // the files.
        save.setOnClickListener {
            loadingDialog.setTitleText("保存中...")
            loadingDialog.setCancelable(false)
            loadingDialog.show()
            VOICE_STATE = STATE_STOP
            LogUtils.e("-------------------" + VOICE_STATE)
            ASR_Stop()
            wave_view.pause()
            save()
        }

        asr?.registerListener(this)
    }

    /**
     * Names each session's outfile after the current milliseconds, e.g. "<millis>.pcm" in
     * rootPath, and records the same name in a new FileBean, so pausing and resuming yields
     * several segments.
     */
    fun ASR_Start() {
        val path = System.currentTimeMillis().toString() + ".pcm"
        val params = HashMap<String, Any>()
        params["appid"] = VoiceConstants.APP_ID
        params["key"] = VoiceConstants.API_KEY
        params["secret"] = VoiceConstants.SECRET_KEY
        params["vad.endpoint-timeout"] = 0
        params["accept-audio-data"] = true
        params["outfile"] = rootPath + path
        params["pid"] = pid
        val file = File("$rootPath$path")
        val bean = FileBean()
        bean.setFile_path(file.path)
        bean.setFile_name(path)
        filePathList.add(bean)
        val json = JSONObject(params).toString()
        asr?.send("asr.start", json, null, 0, 0)

    }

    /**
     * Only stops recognition and the tick and swaps startBtn/stopBtn; callers set VOICE_STATE and
     * pause the waveform themselves.
     */
    fun ASR_Stop() {
        asr?.send("asr.stop", null, null, 0, 0)
        TimeStop()
        visible(stopBtn)
        invisible(startBtn)

    }

    /**
     * On asr.ready the waveform resumes if paused or else starts, the text area appears and the
     * timer starts, so time counts only from readiness. asr.partial carries JSON in params: nlu
     * results are only logged, partial_result replaces partial_text, and final_result is appended
     * to final_text and stored as a timed sentence.
     */
    override fun onEvent(name: String?, params: String?, data: ByteArray?, offset: Int, length: Int) {
        if (name == "asr.ready") {
            if (wave_view.state == WaveView.WaveViewState.Pause) {
                wave_view.resume()
            } else {
                wave_view.start()
            }
            gone(before)
            visible(showRootView, startBtn)
            invisible(stopBtn)
            TimeStart()
        }
        if (name == "asr.finish") {
            LogUtils.e("-----------------一句话结束：$name  $params  $data  $offset  $length")
        }
        if (name == "asr.partial") {
            if (!params.isNullOrEmpty()) {
                //部分识别结果为绿色，最终识别结果为深色
                when {
                    params!!.contains("\"nlu_result\"") -> {
                        if (length > 0 && data!!.isNotEmpty()) {
                            LogUtils.e("-------------------语义解析结果:" + data + "," + offset + "," + length)
                        }
                    }
                    params.contains("\"partial_result\"") -> {
                        LogUtils.e("-------------------临时识别结果:$params")
                        val obj = JSONObject(params)
                        partial_text = obj.getString("best_result")

                    }
                    params.contains("\"final_result\"") -> {
                        LogUtils.e("-------------------最终识别结果:$params")
                        val obj = JSONObject(params)
                        final_text += obj.getString("best_result")
                        partial_text = ""
                        val bean = TextBean.TextList()
                        // Each sentence runs from the previous sentence's end to the current
                        // recordTime; with finals at 4000 and 9000 the entries are 0–4000 and
                        // 4000–9000, whole seconds only, because recordTime moves in 1000 steps.
                        bean.setBeginTime(beginTime)
                        bean.setEndTime(recordTime)
                        bean.setRes(obj.getString("best_result"))
                        textList.add(bean)
                        beginTime = bean.getEndTime()
                    }
                }
            }
        }
    }

    /**
     * Both text setters redraw through setText on every assignment.
     */
    private var partial_text: String = ""//部分结果
        set(value) {
            field = value
            setText()
        }
    private var final_text: String = ""//最终结果
        set(value) {
            field = value
            setText()
        }

    /**
     * Shows the final text followed by the partial text, each in its own colour, and counts both;
     * final "你好" plus partial "世界" shows "4字".
     */
    private fun setText() {
        scrollView.fullScroll(View.FOCUS_DOWN)
        val spannableString1 = SpannableString(partial_text)
        val spannableString2 = SpannableString(final_text)
        spannableString1.setSpan(ForegroundColorSpan(Color.parseColor("#FF19AC59")), 0, spannableString1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString2.setSpan(ForegroundColorSpan(Color.parseColor("#343434")), 0, spannableString2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val span = SpannableStringBuilder()
        span.append(spannableString2).append(spannableString1)
        text.text = span
        textCount.text = span.length.toString() + "字"
    }


    /**
     * Bound to the main looper, so runnable and the recordTime setter it triggers run on the UI
     * thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Stops rescheduling once the free limit is reached for a non-VIP user; otherwise it adds 1000
     * and reposts at the next whole second of uptime, e.g. now=12345 gives next=13000, and
     * now=13000 gives 14000.
     */
    private val runnable = object : Runnable {
        override fun run() {
            if (recordTime >= freeTime * 1000 && !OtherUtils.isVip()) {
                return
            }
            recordTime += 1000
            //对齐到下一整秒再次执行
            val now = SystemClock.uptimeMillis()
            val next = now + (1000 - now % 1000)
            mHandler.postAtTime(this, next)
        }
    }

    /**
     * Removing first keeps a single tick chain; the first tick comes 1000 ms after asr.ready.
     */
    private fun TimeStart() {
        mHandler.removeCallbacks(runnable)
        mHandler.postDelayed(runnable, 1000)
    }

    private fun TimeStop() {
        mHandler.removeCallbacks(runnable)
    }

    /**
     * Remaining free seconds use integer division, so recordTime 45500 gives 60-45=15 and shows
     * "15s"; at 0 or below the tip titles swap instead.
     */
    private fun ShowTime() {
        time.text = TimeUtils.secondToHHmmss(recordTime)
        val times = freeTime - recordTime / 1000
        if (times > 0) {
            free_time_tip.text = String.format("%ds", times)
        } else {
            gone(buyVipTipTitle2)
            visible(buyVipTipTitle1)
        }

    }

    /**
     * Takes the shown text (final plus any partial) and the sentence list, then starts conversion
     * 1000 ms later on the application handler.
     */
    private fun save() {
        bean.setText(text.text.toString())
        bean.setTextLists(textList)
        LogUtils.e("ffmpeg", "start")

        BaseApplication.handler.postDelayed({
            toMp3()
        }, 1000)
    }

    /**
     * Converts only the first segment here; transfer's onFinish chains on to the rest.
     */
    private fun toMp3() {
        transferNum = 0
        if (filePathList.size > 0) {
            transfer(filePathList[0])
        }
    }

    /**
     * VIP status is checked again on every focus change, e.g. on returning from VipActivity, to
     * show or hide the tip.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (OtherUtils.isVip()) {
            gone(buyVipTip)
        } else {
            visible(buyVipTip)
        }
    }

    //文件转码
    fun transfer(bean: FileBean) {
        // The MP3 name replaces the text after the last dot, so "123.pcm" becomes "123.mp3" in
        // rootPath.
        if (filePathList.indexOf(bean) != -1) {
            val newFileName = bean.getFile_name().substring(0, bean.getFile_name().lastIndexOf(".")) + ".mp3"
            val path = rootPath + newFileName
            // The input is the segment's .pcm (file_path points at the .mp3 once converted, so a
            // retried save reads it by name and overwrites the old .mp3). It has no header, so its
            // format is declared up front as raw signed 16-bit little-endian PCM, mono, 16000 Hz.
            // It is then encoded with libmp3lame at VBR quality 2.
            val command = RxFFmpegCommandList()
                .append("-ac").append("1")
                .append("-ar").append("16000")
                .append("-f")
                .append("s16le")
                .append("-i")
                .append(rootPath + bean.getFile_name())
                .append("-c:a").append("libmp3lame").append("-q:a").append("2").append(path)
                .build()
            // onFinish repoints file_path, increments transferNum, and then schedules the next
            // segment on the UI thread; for the last segment the increment alone starts merge.
            // onError dismisses the dialog and shows a toast, which ends the chain, so merge does
            // not run.
            RxFFmpegInvoke.getInstance().runCommandAsync(
                command,
                object : RxFFmpegInvoke.IFFmpegListener {
                    override fun onFinish() {
                        bean.setFile_path(path)
                        transferNum += 1
                        if (filePathList.indexOf(bean) != filePathList.size - 1) {
                            runOnUiThread {
                                transfer(filePathList[filePathList.indexOf(bean) + 1])
                            }
                        }
                    }

                    override fun onProgress(progress: Int, progressTime: Long) {

                    }

                    override fun onCancel() {

                    }

                    override fun onError(message: String?) {
                        runOnUiThread {
                            try {
                                loadingDialog.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            ToastUtil.showShortToast("保存出错")
                        }

                    }
                },
            )
        }

    }

    /**
     * Target is the save folder plus "转文字", the date string from TimeUtils and ".mp3".
     */
    private fun getMergePath(): String = VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + "转文字" + TimeUtils.getStringDate() + ".mp3"

    /*拼接语句*/
    private fun getCommand(): Array<String> {
        mergePath = getMergePath()
        val command = RxFFmpegCommandList()
        val paths = StringBuffer()
        command.append("-i")
        paths.append("concat:")
        if (filePathList.size > 0) {
            var i = 0
            while (i++ < filePathList.size) {
                if (i == filePathList.size) {
                    paths.append(filePathList[i - 1].getFile_path())
                } else {
                    paths.append(filePathList[i - 1].getFile_path() + "|")
                }
            }
        }
        command.append(paths.toString()).append("-acodec").append("copy").append(mergePath)
        return command.build()
    }

    /*合并之前的mp3*/
    private var mergePath = ""
    /**
     * On success it fills a FileBean with name, size, modification time, duration, the serialized
     * TextBean, folder 0 and origin 2, then inserts it; a successful insert sets SAVE_CODE and
     * finishes, while a failed one deletes the merged file.
     */
    private fun merge() {
        RxFFmpegInvoke.getInstance().runCommandAsync(getCommand(),
            object : RxFFmpegInvoke.IFFmpegListener {
                override fun onFinish() {
                    runOnUiThread {
                        val file = File(mergePath)
                        val bean = FileBean()
                        bean.setFile_name(file.name)
                        bean.setFile_path(file.path)
                        bean.setFile_size(file.length())
                        bean.setSave_time(file.lastModified())
                        bean.setIs_folder(false)
                        bean.setFolder_id(0)
                        bean.setData_text(GsonUtils.parseToJsonString(this@ToTextActivity.bean))
                        bean.setDuration(OtherUtils.getVoiceLength(file.path))
                        bean.setOrigin(2)
                        loadingDialog.dismiss()
                        if (DaoUtilsStore.getInstance().getFileDaoUtils().insert(bean)) {
                            ToastUtil.showCenterToast("成功")
                            setResult(SAVE_CODE)
                            finish()
                        } else {
                            file.delete()
                            ToastUtil.showCenterToast("保存出错")
                        }
                    }

                }

                override fun onProgress(progress: Int, progressTime: Long) {

                }

                override fun onCancel() {

                }

                override fun onError(message: String?) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showCenterToast("保存出错")
                    }
                }
            },
        )
    }

    /**
     * Deletes rootPath on a background thread, which removes the segment files after a save as
     * well as after an abandoned session.
     */
    override fun onDestroy() {
        wave_view.cancel()
        asr?.send("asr.cancel", null, null, 0, 0)
        asr?.unregisterListener(this)
        mHandler.removeCallbacks(runnable)
        Thread {
            FileUtils.deleteDirectory(rootPath)
        }.start()
        super.onDestroy()
    }

    /**
     * Called back by SelectLanguageDialog, which ignores 0. Switching mode while recording stops
     * the session so the next start uses the new pid; only the five listed values update the
     * labels, and any other value leaves them as they were.
     */
    override fun click(pid: Int) {
        if (pid != 0) {
            this.pid = pid
            if (VOICE_STATE == STATE_START) {
                ASR_Stop()
                wave_view.pause()
                VOICE_STATE = STATE_STOP
            }
            when (pid) {
                19362 -> { //远场模式
                    selectLanguage1.text = "远场模式/普通话"
                    selectLanguage2.text = "远场模式/普通话"
                }
                1837 -> {//四川话
                    selectLanguage1.text = "通用模式/四川话"
                    selectLanguage2.text = "通用模式/四川话"
                }
                16372 -> {//粤语
                    selectLanguage1.text = "通用模式/粤语"
                    selectLanguage2.text = "通用模式/粤语"
                }
                17372 -> {//通用模式/英语
                    selectLanguage1.text = "通用模式/英语"
                    selectLanguage2.text = "通用模式/英语"
                }
                15372 -> {
                    selectLanguage1.text = "通用模式/普通话"
                    selectLanguage2.text = "通用模式/普通话"
                }
            }
        }
    }

    /**
     * Works the same as barBack's listener when the save button is visible; otherwise it goes back
     * normally.
     */
    override fun onBackPressed() {
        if (save.visibility == View.VISIBLE) {
            VOICE_STATE = STATE_STOP
            ASR_Stop()
            wave_view.pause()
            NoSaveDialog(this, object : NoSaveDialog.NoSaveCallback {
                override fun notSave() {
                    finish()
                }
            }).show()
        } else {
            super.onBackPressed()
        }
    }
}
