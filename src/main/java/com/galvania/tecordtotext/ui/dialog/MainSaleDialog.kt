package com.galvania.tecordtotext.ui.dialog

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.animation.LinearInterpolator
import android.widget.TextView
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.TimeUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants

class MainSaleDialog(val mContext: Context, val toDo:() -> Unit) : Dialog(mContext, R.style.MyDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_main_sale)
        setCanceledOnTouchOutside(true)

        downCount()

        findViewById<TextView>(R.id.to_open_vip).setOnClickListener {
            toDo()
            dismiss()
        }
    }

    /**
     * Returns the milliseconds left until the stored start time plus DOWN_COUNT, never below zero.
     * For example, a target of 10,000 with now at 12,000 gives -2,000, which is returned as 0.
     */
    private fun remainTime(): Long {
        val startTime = SPUtil.getInstance().getLong(VoiceConstants.DOWN_COUNT_START_TIME)
        val targetTime = startTime + VoiceConstants.DOWN_COUNT
        val nowTime = System.currentTimeMillis()
        var downTime = targetTime-nowTime
        if (downTime<0){
            downTime = 0
        }
        return downTime
    }

    private fun downCount() {
        val time = remainTime().toInt()
        if (time == 0){
            findViewById<TextView>(R.id.hours).text = "00"
            findViewById<TextView>(R.id.minute).text = "00"
            findViewById<TextView>(R.id.second).text = "00"
            return
        }
        // Counts the remaining milliseconds down to zero in real time
        val timeAnimator = ValueAnimator.ofInt(time, 0)
        // The duration equals the start value and the interpolator is linear, so each frame's
        // value is the real remaining time in milliseconds. For example, 90,000 at the start is
        // 60,000 thirty seconds later.
        timeAnimator.duration = time.toLong()
        timeAnimator.interpolator = LinearInterpolator()
        timeAnimator.addUpdateListener { animator ->
            val time = animator.animatedValue as Int
            val clockText = TimeUtils.timeFormat("HH:mm:ss",time)
            val parts = clockText.split(":")
            findViewById<TextView>(R.id.hours).text = parts[0]
            findViewById<TextView>(R.id.minute).text = parts[1]
            findViewById<TextView>(R.id.second).text = parts[2]
        }
        timeAnimator.start()
        setOnDismissListener { timeAnimator.cancel() }
    }
}
