/*
 * Records speech through a recognition EventManager, shows interim and final transcripts,
 * translates each final sentence, and saves the audio and text as one record. Each start or resume
 * of recognition (asrStart) adds a new .pcm segment to filePathList, and onEvent appends final
 * results to finalText and textList with timestamps taken from recordTime. A once-per-second
 * runnable on a main-thread Handler advances recordTime, whose setter stops recording and opens
 * VipActivity once a non-VIP user reaches the free limit. Saving converts the segments to .mp3 one
 * after another in transfer; each success raises transferNum, whose setter runs merge once the
 * count equals the segment count, and merge concatenates the files and inserts a FileBean. The
 * click handlers read VOICE_STATE to decide whether to start, stop or resume.
 */
package com.galvania.tecordtotext.ui.activity

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.widget.NestedScrollView
import com.baidu.speech.EventListener
import com.baidu.speech.EventManager
import com.baidu.speech.EventManagerFactory
import com.elmemex.base.BaseApplication
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.permission.PermissionUtils
import com.galvania.tecordtotext.Language
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.bean.TextBean
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.https.BaiduApi
import com.galvania.tecordtotext.ui.dialog.LanguageDialog
import com.galvania.tecordtotext.ui.dialog.NoSaveDialog
import com.galvania.tecordtotext.utils.FileUtils
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.view.WaveView
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import java.io.File
import kotlinx.android.synthetic.main.activity_voice_to_text_2.*
import org.json.JSONObject

class ToTextActivity2 : BaseActivity(), EventListener {
    /**
     * The three state values are plain vars; VOICE_STATE starts at STATE_BEFORE, becomes
     * STATE_START when recognition is started and STATE_STOP when it is paused, saved or cut off
     * by the free limit.
     */
    var STATE_BEFORE = 0
    var STATE_START = 1
    var STATE_STOP = 2
    var VOICE_STATE = STATE_BEFORE

    var asr: EventManager? = null
    private lateinit var runnable: Runnable
    private var mHandler: android.os.Handler
    /**
     * Elapsed recording time in milliseconds, advanced only in whole-second steps by the runnable.
     */
    private var recordTime: Long = 0
        /**
         * Every assignment refreshes the time display, including the reset to 0 on re-record. At
         * 60000 ms (freeTime 60 times 1000) or more, a non-VIP user's recording is stopped, the
         * state set to STOP and VipActivity opened.
         */
        private set(value){
            field = value
            if (field >= freeTime * 1000 && !OtherUtils.isVip()) {
                asrStop()
                wave_view.pause()
                VOICE_STATE = STATE_STOP
                startActivity(Intent(this, VipActivity::class.java))
            }
            showTime()
        }
    /**
     * Filled with the full text and sentence list at save time and stored as JSON in the record's
     * data_text.
     */
    private var bean = TextBean()
    private var isFull = false
    /**
     * One entry per final recognition result, each with a begin and end time in milliseconds of
     * recordTime.
     */
    private var textList = mutableListOf<TextBean.TextList>()
    /**
     * End time of the previous sentence, so consecutive sentences share boundaries without gaps.
     */
    private var beginTime = 0L
    private var transferNum = 0
        set(value) {
            field = value
            if (field == filePathList.size) {
                runOnUiThread { merge() }
            }
        }
    /**
     * Segments in recording order; each file_path first points at the .pcm and is switched to the
     * .mp3 after conversion.
     */
    val filePathList = mutableListOf<FileBean>()
    /**
     * Free recording allowance in seconds for non-VIP users.
     */
    val freeTime = 60

    var currentFromLanguage = Language.Chinese
    var currentToLanguage = Language.English

    override fun getLayoutId(): Int {
        return R.layout.activity_voice_to_text_2
    }

    /**
     * Working directory for segment files; it is created in initView and deleted on re-record and
     * in onDestroy.
     */
    private val rootPath = VoiceConstants.CACHE_PATH + VoiceConstants.TO_TEXT_PATH

    init {
        // The handler uses the main looper, so the runnable and the recordTime setter's UI work
        // run on the UI thread.
        mHandler = Handler(Looper.getMainLooper())
        runnable = Runnable {
            // At the free limit for a non-VIP user the runnable stops rescheduling itself, so the
            // timer halts until timeStart posts it again.
            if (recordTime >= freeTime * 1000 && !OtherUtils.isVip()){
                return@Runnable
            }
            recordTime += 1000
            val uptimeMillis = SystemClock.uptimeMillis()
            // Aligns the next tick to a whole second of uptime: at uptime 12345 ms it runs at
            // 12345 + 655 = 13000.
            mHandler.postAtTime(runnable, uptimeMillis + (1000 - uptimeMillis % 1000))
        }
    }

    /**
     * Every assignment redraws the combined text; clearing it after a final result removes the
     * interim part.
     */
    private var partialText = ""
        set(value) {
            field = value
            setText()
        }
    private var finalText = ""
    private var translationText = ""
        set(value){
            field = value
            text_translation.text = translationText
            scrollView_translation.fullScroll(NestedScrollView.FOCUS_DOWN)
        }

    /**
     * Also re-entered by the re-record handler to reset the screen and create a fresh recognizer.
     */
    override fun initView() {
        if (!File(rootPath).exists()) {
            File(rootPath).mkdirs()
        }
        mImmersionBar
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()
        // A new manager is created on each call; the re-record handler unregisters from the old
        // one before calling back in.
        asr = EventManagerFactory.create(this, "asr")
        filePathList.clear()
        // finalText is cleared before partialText because assigning partialText redraws from both.
        finalText = ""
        partialText = ""

        // The "before" panel stays shown until the recognizer reports asr.ready.
        invisible(showRootView)
        visible(before)

        setCurrentFrom(currentFromLanguage)
        setCurrentTo(currentToLanguage)

        barBack.setOnClickListener {
            // A visible save button is taken to mean there is recorded content, so recording is
            // stopped and NoSaveDialog must confirm before the screen closes.
            if (save.visibility == View.VISIBLE){
                VOICE_STATE = STATE_STOP
                LogUtils.e("-------------------"+VOICE_STATE)
                asrStop()
                wave_view.pause()
                NoSaveDialog(this, object : NoSaveDialog.NoSaveCallback {
                    override fun notSave() {
                        finish()
                    }
                }).show()
            }else{
                finish()
            }
        }

        buyVipTip.setOnClickListener {
            VOICE_STATE = STATE_STOP
            LogUtils.e("-------------------"+VOICE_STATE)
            asrStop()
            wave_view.pause()
            startActivity(Intent(this, VipActivity::class.java))
        }

        recordBtn.setOnClickListener {
            PermissionUtils.askPermission(
                this,
                "我们将向您申请录音权限,该权限将用来录制音频文件",
                Manifest.permission.RECORD_AUDIO
            ) {
                // This button only starts a first recording; pausing and resuming go through btn.
                if (VOICE_STATE == STATE_BEFORE){
                    VOICE_STATE = STATE_START
                    LogUtils.e("-------------------"+VOICE_STATE)
                    asrStart()
                }
            }
        }
        btn.setOnClickListener {
            PermissionUtils.askPermission(
                this,
                "我们将向您申请录音权限,该权限将用来录制音频文件",
                Manifest.permission.RECORD_AUDIO
            ) {
                // btn toggles by state: BEFORE starts, START stops and pauses the wave, STOP
                // resumes into a new segment.
                if (VOICE_STATE == STATE_BEFORE){
                    VOICE_STATE = STATE_START
                    LogUtils.e("-------------------"+VOICE_STATE)
                    asrStart()
                }else if (VOICE_STATE == STATE_START){
                    VOICE_STATE = STATE_STOP
                    LogUtils.e("-------------------"+VOICE_STATE)
                    asrStop()
                    wave_view.pause()
                }else if (VOICE_STATE == STATE_STOP){
                    // A non-VIP user who has used the full allowance is sent to VipActivity
                    // instead of resuming.
                    if (recordTime >= freeTime * 1000 && !OtherUtils.isVip()) {
                        startActivity(Intent(this, VipActivity::class.java))
                    }else{
                        VOICE_STATE = STATE_START
                        LogUtils.e("-------------------"+VOICE_STATE)
                        asrStart()
                    }
                }
            }
        }

        re_recording.setOnClickListener {
            //重新录制
            loadingDialog.setTitleText("加载中...").show()
            // Recognition is stopped, cancelled and unregistered and the timer removed before the
            // files are deleted, so no callback writes into a directory being removed.
            VOICE_STATE = STATE_BEFORE
            asrStop()
            wave_view.pause()
            asr?.send("asr.cancel", null, null, 0, 0)
            asr?.unregisterListener(this@ToTextActivity2)
            mHandler.removeCallbacks(runnable)
            // Deletion runs on a background thread; state is reset and initView rerun only
            // afterwards on the UI thread.
            Thread {
                FileUtils.deleteDirectory(rootPath)
                runOnUiThread {
                    loadingDialog.dismiss()
                    // Goes through the setter, so the time display returns to zero.
                    recordTime = 0
                    beginTime = 0
                    translationText = ""
                    textList.clear()
                    initView()
                }
            }.start()
        }

        save.setOnClickListener {
            loadingDialog.setTitleText("保存中...")
            loadingDialog.setCancelable(false)
            loadingDialog.show()
            // Recording is stopped first so the last segment is closed before conversion starts.
            VOICE_STATE = STATE_STOP
            LogUtils.e("-------------------"+VOICE_STATE)
            asrStop()
            wave_view.pause()
            save()
        }

        swopLanguage1.setOnClickListener {
            // Both values are read before either setter runs, since setCurrentTo and
            // setCurrentFrom overwrite the fields.
            val fromLanguage = currentFromLanguage
            val toLanguage = currentToLanguage
            setCurrentTo(fromLanguage)
            setCurrentFrom(toLanguage)
        }

        fromLanguage1.setOnClickListener {
            val languageDialog = LanguageDialog(
                this,
                currentFromLanguage.language,
                object : LanguageDialog.LanguageCallback {
                    // The choice sets only the field and the first label, without calling
                    // setCurrentFrom.
                    override fun selectLanguage(language: Language) {
                        currentFromLanguage = language
                        currentFromCountryLabel1.text = language.language
                    }
                },
                false
            )
            languageDialog.show()
        }
        toLanguage1.setOnClickListener {
            val languageDialog = LanguageDialog(
                this,
                currentToLanguage.language,
                object : LanguageDialog.LanguageCallback {
                    override fun selectLanguage(language: Language) {
                        currentToLanguage = language
                        currentToCountryLabel1.text = language.language
                    }
                },
                false
            )
            languageDialog.show()
        }

        // Registered last, after all views and handlers are set up, so events arriving from the
        // manager find them ready.
        asr?.registerListener(this)
    }

    private fun setCurrentFrom(language: Language) {
        currentFromLanguage = language
        currentFromCountryLabel1?.text = language.language
    }

    /**
     * The target language is shown in two labels, and both are updated together.
     */
    private fun setCurrentTo(language: Language) {
        currentToLanguage = language
        currentToCountryLabel1?.text = language.language
        currentToCountryLabel2?.text = language.language
    }

    fun asrStart(){
        // Each start or resume writes to its own file named by the current millisecond time, so
        // segments sort and concatenate in start order.
        val fileName= System.currentTimeMillis().toString() + ".pcm"
        //识别参数设置
        val params: MutableMap<String, Any> = HashMap()
        params["appid"] = VoiceConstants.APP_ID
        params["key"] = VoiceConstants.API_KEY
        params["secret"] = VoiceConstants.SECRET_KEY
        //关闭静音判停后，静音多长时间后结束录音
        params["vad.endpoint-timeout"] = 0
        //是否实时回调音频数据
        params["accept-audio-data"] = true
        //录音输出文件
        params["outfile"] = rootPath + fileName
        // The recognition model id comes from the selected source language, so a language change
        // applies from the next segment.
        params["pid"] = currentFromLanguage.pid
        val file = File(rootPath + fileName)
        val fileBean = FileBean()
        fileBean.file_path = file.path
        fileBean.file_name = fileName
        // The segment is recorded in the list before recognition starts, so its position matches
        // recording order for conversion and merging.
        filePathList.add(fileBean)

        val json: String = JSONObject(params).toString()
        // Starting is asynchronous; the timer and visible controls change only when onEvent
        // receives asr.ready.
        asr?.send("asr.start", json, null, 0, 0)
    }

    /**
     * recordTime is kept, so a resumed recording continues counting from where it stopped.
     */
    fun asrStop(){
        asr?.send("asr.stop", null, null, 0, 0)
        timeStop()
        visible(stopBtn)
        invisible(startBtn)
    }

    override fun onEvent(name: String?, params: String?, data: ByteArray?, offset: Int, length: Int) {
        // A paused waveform is resumed rather than restarted, so a resumed segment continues the
        // same display.
        if (name == "asr.ready") {
            // 引擎准备就绪，可以开始说话
            if (wave_view.state == WaveView.WaveViewState.Pause){
                wave_view.resume()
            }else{
                wave_view.start()
            }
            gone(before)
            visible(showRootView, startBtn)
            invisible(stopBtn)
            timeStart()
        }
        if (name == "asr.partial") {
            if (params.isNullOrEmpty()){
                return
            }
            // Semantic results are only logged; their content is not used.
            if (params.contains("\"nlu_result\"")) {
                // 一句话的语义解析结果
                if (length > 0 && data!!.isNotEmpty()) {
                    LogUtils.e("-------------------语义解析结果:$data,$offset,$length")
                }
            } else if (params.contains("\"partial_result\"")) {
                // 一句话的临时识别结果
                LogUtils.e("-------------------临时识别结果:$params")
                // An interim result replaces the previous interim text instead of appending to it.
                val json = JSONObject(params)
                val string = json.getString("best_result")
                partialText = string
            } else if (params.contains("\"final_result\"")) {
                //最终识别结果
                LogUtils.e("-------------------最终识别结果:$params")
                val json = JSONObject(params)
                val string = json.getString("best_result")
                // Final sentences are concatenated with no separator into the transcript.
                finalText += string
                partialText = ""
                val fromLanguage: String = currentFromLanguage.abbreviation
                val toLanguage: String = currentToLanguage.abbreviation
                // Translation runs asynchronously; each returned piece is appended and a blank
                // line separates sentences, so translations appear in completion order.
                BaiduApi.translation(
                    string,
                    fromLanguage,
                    toLanguage,
                    { srcText, translate ->
                        for (str in translate) {
                            translationText += str
                        }
                        translationText += "\n\n"
                    },
                    {}
                )
                // With beginTime 4000 and recordTime 9000 the entry spans 4000 to 9000 ms, and the
                // next sentence begins at 9000.
                val list = TextBean.TextList()
                list.beginTime = beginTime
                list.endTime = recordTime
                list.res = json.getString("best_result")
                textList.add(list)
                beginTime = list.endTime
            }
        } else if (name == "asr.finish") {
            // 一句话结束
            LogUtils.e("-----------------一句话结束："+(name)+"  "+(params)+"  "+(data)+"  "+(offset)+"  "+(length))
        }
    }

    /**
     * Shows the final text in dark grey followed by the interim text in green; the count covers
     * both parts.
     */
    private fun setText(){
        val spannableString1 = SpannableString(partialText)
        val spannableString2 = SpannableString(finalText)
        val span1 = ForegroundColorSpan(Color.parseColor("#FF19AC59"))
        val span2 = ForegroundColorSpan(Color.parseColor("#343434"))
        spannableString1.setSpan(span1, 0, spannableString1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString2.setSpan(span2, 0, spannableString2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val builder = SpannableStringBuilder()
        val text = builder.append(spannableString2).append(spannableString1)
        this.text.text = text
        textCount.text = "${text.length}字"
        scrollView.fullScroll(NestedScrollView.FOCUS_DOWN)
    }

    /**
     * The first tick comes 1000 ms after the start, later ticks fall on whole seconds of uptime.
     */
    private fun timeStart() {
        //每秒改变一次
        //先清空之前的handler
        mHandler.removeCallbacks(runnable)
        mHandler.postDelayed(runnable, 1000) // 开始Timer
    }

    private fun timeStop() {
        mHandler.removeCallbacks(runnable)
    }

    private fun showTime() {
        time.text = TimeUtils.secondToHHmmss(recordTime)
        // The local freeTime shadows the property: at 23000 ms it is 60 - 23 = 37 and shows "37s";
        // at zero or below the tip titles swap.
        val freeTime = freeTime - recordTime / 1000
        if (freeTime > 0) {
            free_time_tip.text = String.format("%ds", freeTime)
        } else {
            gone(buyVipTipTitle2)
            visible(buyVipTipTitle1)
        }
    }

    private fun save() {
        // Takes the displayed text, interim part included, as the saved transcript.
        bean.text = text.text.toString()
        bean.textLists = textList
        // Conversion starts 1000 ms later through the application handler, not immediately.
        BaseApplication.handler.postDelayed({
            toMp3()
        }, 1000)
        LogUtils.e("ffmpeg","start")
    }

    private fun toMp3() {
        // Resets the counter and converts only the first segment; transfer chains the rest.
        transferNum = 0
        if (filePathList.isNotEmpty()){
            transfer(filePathList[0])
        }
    }

    /**
     * Checked on every focus change, so the VIP tip hides when the user returns from VipActivity
     * after buying.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (OtherUtils.isVip()) {
            gone(buyVipTip)
        } else {
            visible(buyVipTip)
        }
    }


    fun transfer(bean:FileBean) {
        // Only runs for a bean still in filePathList; the index also drives the chain to the next
        // segment.
        if (filePathList.indexOf(bean) != -1) {
            val name = bean.file_name.substring(0, bean.file_name.lastIndexOf(".")) + ".mp3"
            val outFilePath = rootPath + name
            // The recogniser's outfile is raw PCM, so ffmpeg is told the input format: mono, 16000
            // Hz, signed 16-bit little-endian. The result is re-encoded to MP3 with the same base
            // name. The .pcm is read by name, as file_path points at the .mp3 once converted, and a
            // retried save overwrites the old .mp3.
            val commandList = RxFFmpegCommandList()
                .append("-ac")
                .append("1")
                .append("-ar")
                .append("16000")
                .append("-f")
                .append("s16le")
                .append("-i")
                .append(rootPath + bean.file_name)
                .append("-c:a")
                .append("libmp3lame")
                .append("-q:a")
                .append("2")
                .append(outFilePath)
                .build()
            RxFFmpegInvoke.getInstance().runCommandAsync(commandList, object : RxFFmpegInvoke.IFFmpegListener {
                override fun onFinish() {
                    bean.file_path = outFilePath
                    ++transferNum
                    // The next segment is converted only after this one finishes, so conversions
                    // run one at a time; the last one ends the chain and the transferNum setter
                    // starts merge.
                    if (filePathList.indexOf(bean) != filePathList.size - 1) {
                        runOnUiThread {
                            transfer(filePathList[filePathList.indexOf(bean)+1])
                        }
                    }
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                }

                override fun onCancel() {
                }

                // On error the chain stops and transferNum never reaches the segment count, so no
                // merge happens.
                override fun onError(message: String) {
                    runOnUiThread {
                        try {
                            loadingDialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        ToastUtil.showShortToast("保存出错")
                    }
                }
            })
        }
    }

    private var mergePath = ""

    /**
     * The output name carries the date string from TimeUtils, so each save produces a new file.
     */
    private fun getMergePath(): String = VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + "转文字" + TimeUtils.getStringDate() + ".mp3"

    /**
     * 拼接音频
     * @return Array<String>
     */
    private fun getCommand(): Array<String> {
        // Stored in the field so merge's onFinish reads the same file. Two segments give "-i
        // concat:/a/1.mp3|/a/2.mp3 -acodec copy" with the output path, which joins the MP3 streams
        // without re-encoding.
        mergePath = getMergePath()
        val commandList = RxFFmpegCommandList()
            .append("-i")
        val join = StringBuffer()
        join.append("concat:")
        val size = filePathList.size
        if (size > 0) {
            for (i in 0 until size) {
                if (i == filePathList.size - 1) {
                    join.append(filePathList[i].file_path)
                } else {
                    join.append(filePathList[i].file_path + "|")
                }
            }
        }
        commandList.append(join.toString())
            .append("-acodec")
            .append("copy")
            .append(mergePath)
        return commandList.build()
    }

    private fun merge() {
        // Only runs after every segment has been converted, so each file_path in the list is an
        // .mp3.
        RxFFmpegInvoke.getInstance().runCommandAsync(getCommand(), object : RxFFmpegInvoke.IFFmpegListener {
            override fun onFinish() {
                runOnUiThread {
                    val file = File(mergePath)

                    val fileBean = FileBean()
                    fileBean.file_name = file.name
                    fileBean.file_path = file.path
                    fileBean.file_size = file.length()
                    fileBean.save_time = file.lastModified()
                    fileBean.is_folder = false
                    fileBean.folder_id = 0
                    // The transcript bean is stored as JSON and the translation as plain text.
                    fileBean.data_text = GsonUtils.parseToJsonString(bean)
                    fileBean.data_text_translation = translationText
                    fileBean.translation_state = 1
                    fileBean.duration = OtherUtils.getVoiceLength(file.path)
                    fileBean.origin = 2

                    loadingDialog.dismiss()
                    // On success the caller receives SAVE_CODE and the screen closes; on failure
                    // the merged file is deleted so no untracked audio remains.
                    if (DaoUtilsStore.getInstance().fileDaoUtils.insert(fileBean)) {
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

            override fun onError(message: String) {
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showCenterToast("保存出错")
                }
            }
        })
    }

    companion object {
        /**
         * Result code set on a successful save for the calling screen.
         */
        val SAVE_CODE = 14586
    }

    override fun onDestroy() {
        // Stops the waveform and recognizer and removes the timer so no callbacks reach a
        // destroyed screen, then deletes the working directory on a background thread.
        wave_view.cancel()

        asr?.send("asr.cancel", null, null, 0, 0)
        asr?.unregisterListener(this@ToTextActivity2)
        mHandler.removeCallbacks(runnable)
        Thread{
            FileUtils.deleteDirectory(rootPath)
        }.start()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Same handling as the back button in the title bar: with a visible save button, recording
        // stops and NoSaveDialog must confirm.
        if (save.visibility == View.VISIBLE){
            VOICE_STATE = STATE_STOP
            asrStop()
            wave_view.pause()
            NoSaveDialog(this, object : NoSaveDialog.NoSaveCallback {
                override fun notSave() {
                    finish()
                }
            }).show()
        }else{
            super.onBackPressed()
        }
    }
}
