/*
 * A modal progress dialog for text-to-speech work. It shows one percentage in both a ProgressBar
 * and a TextView. Progress values can come from any thread, because setProgress posts each update
 * to the main looper. show() resets the value to 0, so a reused dialog starts from 0%.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.elmemex.base.util.DeviceUtils
import com.galvania.tecordtotext.R

/**
 * 文字转语音的进度；setProgress 可在任意线程调用
 */
class TextToVoiceProgressDialog(val mContext: Context) : Dialog(mContext, R.style.MyDialog) {
    /**
     * This is bound to the main looper, so view updates from setProgress always run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The views stay null until onCreate runs, so showProgress does nothing before the first show.
     */
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var current = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_text_to_voice_progress)
        val lp = window?.attributes
        lp?.width = (DeviceUtils.getScreenWidth(mContext) * 0.8f).toInt()
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.CENTER
        // The dialog cannot be closed with back or an outside tap; the caller has to dismiss it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        progressBar = findViewById(R.id.progressBar)
        progressText = findViewById(R.id.progress)
        showProgress()
    }

    override fun show() {
        // The reset comes before super.show(), which runs onCreate on the first show, so onCreate
        // also displays 0%.
        current = 0
        super.show()
        showProgress()
    }

    fun setProgress(value: Int) {
        handler.post {
            // Out-of-range values are clamped; for example, 150 shows as 100% and -5 as 0%.
            current = value.coerceIn(0, 100)
            showProgress()
        }
    }

    private fun showProgress() {
        progressBar?.progress = current
        progressText?.text = "$current%"
    }
}
