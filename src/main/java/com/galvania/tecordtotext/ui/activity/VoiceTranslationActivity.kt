/*
 * Runs a two-way spoken translation screen: tapping either microphone asks for the audio-recording
 * permission, then starts a speech-recognition session in that side's language. Recognition events
 * arrive through onEvent; "asr.ready" starts the timer and clears the text buffer, final partial
 * results are appended to the buffer, and "asr.finish" either sends the text off for translation
 * or shows an error dialog. Each successful translation is added to the list as a bubble for the
 * side that spoke and is read aloud. The timer on the main-thread handler stops recognition itself
 * a little before one minute.
 */
package com.galvania.tecordtotext.ui.activity

import android.Manifest
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.baidu.speech.EventListener
import com.baidu.speech.EventManager
import com.baidu.speech.EventManagerFactory
import com.elmemex.base.BaseConstant
import com.elmemex.base.StateActivity
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.permission.PermissionUtils
import com.galvania.tecordtotext.Language
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.VoiceTranslationAdapter
import com.galvania.tecordtotext.bean.VoiceTranslationBean
import com.galvania.tecordtotext.https.BaiduApi
import com.galvania.tecordtotext.ui.dialog.LanguageDialog
import kotlinx.android.synthetic.main.activity_voice_translation.*
import kotlinx.android.synthetic.main.dialog_not_voice.*
import org.json.JSONObject

class VoiceTranslationActivity : StateActivity(R.layout.activity_voice_translation),
    EventListener {

    companion object {
        /**
         * Set to true in onCreate and false in onDestroy.
         */
        private var isVoiceActive = false
    }

    /**
     * Created and registered in onCreate. It is only stopped and unregistered in onDestroy, so
     * every send after that is a no-op through the safe call.
     */
    var asr: EventManager? = null
    private var recordTime = 0L
    /**
     * Built on first use, so the error dialog's views only exist after the first failed
     * recognition.
     */
    private val tipDialog by lazy {
        Dialog(this).apply {
            setContentView(R.layout.dialog_not_voice)
        }
    }

    //判断当前是否点击的是左边（从来源语言开始识别）
    private var isFromLanguage = true
    private val adapter = VoiceTranslationAdapter()


    //当前来源语言
    private var currentFromLanguage: Language = Language.Chinese

    //当前目标语言
    private var currentToLanguage: Language = Language.English

    /**
     * Holds only final results for one session. It is cleared on "asr.ready" and read on
     * "asr.finish", so text never carries over between sessions.
     */
    var recognizedText = StringBuffer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener must be registered here, before any "asr.start" is sent, or the ready,
        // partial and finish events would be lost.
        asr = EventManagerFactory.create(this, "asr")
        asr?.registerListener(this)
        isVoiceActive = true
        initListener()
        voiceRecyclerView.layoutManager = LinearLayoutManager(this)
        voiceRecyclerView.adapter = adapter

        setCurrentFrom(currentFromLanguage)
        setCurrentTo(currentToLanguage)

    }

    override fun onDestroy() {
        super.onDestroy()
        isVoiceActive = false
        // Removes the pending tick so the runnable cannot update views or send stop after the
        // screen is gone.
        mHandler.removeCallbacks(runnable)
        asr?.send("asr.stop", null, null, 0, 0)
        asr?.unregisterListener(this)
        //停止翻译播放
        HomeActivity.stopSpeak()
    }


    private fun initListener() {
        goBack.setOnClickListener {
            finish()
        }
        //颠倒语言
        swopLanguage.setOnClickListener {
            // Both values are read first because setCurrentTo overwrites currentToLanguage before
            // setCurrentFrom would read it.
            val tempFrom = currentFromLanguage
            val tempTo = currentToLanguage
            setCurrentTo(tempFrom)
            setCurrentFrom(tempTo)
        }
        cleanAll.setOnClickListener {
            adapter.setData(emptyList())
        }
        leftVoice.setOnClickListener {
            PermissionUtils.askPermission(
                this@VoiceTranslationActivity,
                "我们将向您申请录音权限,该权限将用来录制音频文件",
                arrayOf(Manifest.permission.RECORD_AUDIO)
            ) {
                start_view.visibility = View.GONE
                record_view.visibility = View.VISIBLE
                isFromLanguage = true
                // The left side recognizes the source language. isFromLanguage is set first so the
                // later "asr.finish" translates from source to target.
                startRecognize(currentFromLanguage.pid)
            }
        }
        rightVoice.setOnClickListener {
            PermissionUtils.askPermission(
                this@VoiceTranslationActivity,
                "我们将向您申请录音权限,该权限将用来录制音频文件",
                arrayOf(Manifest.permission.RECORD_AUDIO)
            ) {
                start_view.visibility = View.GONE
                record_view.visibility = View.VISIBLE
                isFromLanguage = false
                // The right side recognizes the target language, and "asr.finish" then translates
                // in the opposite direction.
                startRecognize(currentToLanguage.pid)
            }
        }
        confirm_btn.setOnClickListener {
            // Stop ends the session without discarding it, so the timer reset and translation wait
            // for the "asr.finish" event.
            asr?.send("asr.stop", null, null, 0, 0)
            start_view.visibility = View.VISIBLE
            record_view.visibility = View.GONE
        }
        cancel_btn.setOnClickListener {
            // Cancel resets the timer only through the "asr.cancel" branch of onEvent, and no
            // translation follows.
            asr?.send("asr.cancel", null, null, 0, 0)
            start_view.visibility = View.VISIBLE
            record_view.visibility = View.GONE
        }

        //来源语言
        fromLanguage.setOnClickListener {
            LanguageDialog(
                this@VoiceTranslationActivity,
                currentFromLanguage.language,
                object : LanguageDialog.LanguageCallback {
                    override fun selectLanguage(language: Language) {
                        setCurrentFrom(language)
                    }
                }, true
            ).show()
        }
        //目标语言
        toLanguage.setOnClickListener {
            LanguageDialog(
                this@VoiceTranslationActivity,
                currentToLanguage.language,
                object : LanguageDialog.LanguageCallback {
                    override fun selectLanguage(language: Language) {
                        setCurrentTo(language)
                    }
                }, true
            ).show()
        }
    }

    /**
     * Clears any earlier tick before scheduling, so repeated ready events never run two timers at
     * once. The first tick fires 200 ms after ready.
     */
    private fun timeStart() {
        mHandler.removeCallbacks(runnable)
        mHandler.postDelayed(runnable, 200)
    }

    private fun timeStop() {
        mHandler.removeCallbacks(runnable)
        recordTime = 0
        time.text = "00:00"
    }

    private val mHandler = Handler(Looper.getMainLooper())

    //每200毫秒刷新录音时长，接近一分钟时自动停止识别
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            // recordTime counts milliseconds and goes up by 200 per tick. The last value shown is
            // 59000, and the tick that finds 59200 stops recognition.
            if (recordTime < 59200L) {
                time.text = TimeUtils.secondTommss(recordTime)
                recordTime += 200
                val now = SystemClock.uptimeMillis()
                // This moves the next tick to the next multiple of 200 on the uptime clock, so
                // delays do not build up. For example, now = 1234 gives next = 1234 + (200 - 34) =
                // 1400.
                val next = now + (200 - now % 200)
                mHandler.postAtTime(this, next)
            } else {
                // Same as pressing confirm: stopping without cancelling lets "asr.finish" deliver
                // whatever was recognized.
                asr?.send("asr.stop", null, null, 0, 0)
                start_view.visibility = View.VISIBLE
                record_view.visibility = View.GONE
            }
        }
    }

    fun startRecognize(pid: Int) {
        val params: MutableMap<String, Any> = HashMap()
        params["appid"] = VoiceConstants.APP_ID
        params["key"] = VoiceConstants.API_KEY
        params["secret"] = VoiceConstants.SECRET_KEY
        // The credentials and this pid are sent as JSON with the start event. The pid comes from
        // the chosen Language.
        params["vad"] = "touch"
        params["pid"] = pid
        val json = JSONObject(params).toString()
        asr?.send("asr.start", json, null, 0, 0)
    }

    //设置需要识别的翻译语言
    private fun setCurrentFrom(language: Language) {
        currentFromLanguage = language
        // Safe calls on the views let these setters run before the layout's views are present
        // without throwing.
        currentFromCountryLabel?.text = language.language
        leftVoiceText?.text = "录入${language.language}"
    }

    private fun setCurrentTo(language: Language) {
        currentToLanguage = language
        currentToCountryLabel?.text = language.language
        rightVoiceText?.text = "录入${language.language}"
    }

    override fun onEvent(
        name: String?,
        params: String?,
        data: ByteArray?,
        offset: Int,
        length: Int
    ) {
        when (name) {
            "asr.partial" -> {
                //识别临时结果回调
                if (params.isNullOrEmpty()) return
                // Text is only used from events whose params contain the "final_result" key.
                // Intermediate guesses are skipped, so only settled phrases build up in
                // recognizedText.
                if (!params.contains("\"final_result\"")) {
                    return
                }
                val json = JSONObject(params)
                recognizedText.append(json.getString("best_result"))
                LogUtils.e("--------------------$recognizedText")
            }
            "asr.ready" -> {
                //引擎准备就绪，可以开始说话
                timeStart()
                // Clearing here, when a new session becomes ready, is what keeps each session's
                // text separate.
                recognizedText.setLength(0)
            }
            "asr.cancel" -> {
                timeStop()
            }
            "asr.finish" -> {
                //识别一段话结束
                LogUtils.e("-----------------一句话结束：" + name + "  " + params + "  " + data + "  " + offset + "  " + length)
                timeStop()
                // If params is empty, the error code cannot be read, so nothing is shown even
                // though the timer was reset.
                if (params.isNullOrEmpty()) return
                val json = JSONObject(params)
                when (val errorCode = json.getInt("error")) {
                    0 -> {
                        //识别成功
                        if (recognizedText.toString().isNotEmpty()) {
                            val fromCode: String
                            val toCode: String
                            // The direction follows the side that started the session. If the
                            // right mic was used, the languages are swapped, so target-to-source
                            // is sent.
                            if (isFromLanguage) {
                                fromCode = currentFromLanguage.abbreviation
                                toCode = currentToLanguage.abbreviation
                            } else {
                                fromCode = currentToLanguage.abbreviation
                                toCode = currentFromLanguage.abbreviation
                            }
                            // Captured now so the callback marks the bubble with the side this
                            // request was made for, even if isFromLanguage changes before the
                            // callback runs.
                            val fromSide = isFromLanguage
                            BaiduApi.translation(
                                recognizedText.toString(), fromCode, toCode,
                                { src, dst ->
                                    val bean = VoiceTranslationBean(fromSide)
                                    // The source and translated pieces are joined in order into
                                    // single strings for the bubble.
                                    val srcText = StringBuffer()
                                    src.forEach {
                                        srcText.append(it)
                                    }
                                    val dstText = StringBuffer()
                                    dst.forEach {
                                        dstText.append(it)
                                    }
                                    bean.fromText = srcText.toString()
                                    bean.toText = dstText.toString()
                                    adapter.addItem(bean)
                                    // Scrolls to the last index so the newest bubble is visible.
                                    voiceRecyclerView.scrollToPosition(adapter.itemCount - 1)
                                    // Only the translated text is spoken.
                                    HomeActivity.speakText(dstText.toString(), {}, {})
                                },
                                {}
                            )
                        }
                    }
                    else -> {
                        //识别出错，提示错误信息
                        val tips = when (errorCode) {
                            // Codes 1 to 9 each map to a fixed message, and any other non-zero
                            // code gets the generic message.
                            1 -> "网络超时"
                            2 -> "网络连接失败"
                            3 -> "音频错误"
                            4 -> "协议错误"
                            5 -> "客户端调用错误"
                            6 -> "超时"
                            7 -> "没有识别结果"
                            8 -> "引擎忙"
                            9 -> "缺少权限"
                            else -> "其它错误"
                        }
                        tipDialog.run {
                            tipFail.text = tips
                            show()
                            // Closes the dialog after 2000 ms if it is still open. Any exception
                            // thrown by dismiss is caught and printed instead of being passed on.
                            BaseConstant.mainHandler.postDelayed({
                                if (isShowing) {
                                    try {
                                        dismiss()
                                    } catch (tr: Exception) {
                                        tr.printStackTrace()
                                    }
                                }
                            }, 2000)
                        }
                    }

                }
            }
            else -> {
            }
        }
    }


}
