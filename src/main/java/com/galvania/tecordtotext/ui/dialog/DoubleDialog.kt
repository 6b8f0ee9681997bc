/*
 * Shows a centered dialog for picking an audio playback speed from six fixed rows and for toggling
 * a saved loop setting. onCreate inflates the layout, binds the views in initView, seeds
 * audioSpeed from the constructor's speed and calls updateUI. updateUI highlights the row matching
 * audioSpeed and sets audioSpeedString to that row's label. A row click only changes audioSpeed
 * and redraws; nothing reaches the caller until confirm passes both values to DoubleCallback and
 * dismisses. The loop switch writes to SPUtil on every toggle, so its value is saved whether the
 * dialog is confirmed or cancelled.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.elmemex.base.util.DeviceUtils
import com.elmemex.base.util.SPUtil
import com.galvania.tecordtotext.R

class DoubleDialog(
    val mContext: Context, val speed: Float,
    var callback: DoubleCallback
) : Dialog(mContext, R.style.MyDialog) {
    private lateinit var cl1: ConstraintLayout
    private lateinit var cl2: ConstraintLayout
    private lateinit var cl3: ConstraintLayout
    private lateinit var cl4: ConstraintLayout
    private lateinit var cl5: ConstraintLayout
    private lateinit var cl6: ConstraintLayout
    private lateinit var tv1: TextView
    private lateinit var tv2: TextView
    private lateinit var tv3: TextView
    private lateinit var tv4: TextView
    private lateinit var tv5: TextView
    private lateinit var tv6: TextView
    private lateinit var line1: View
    private lateinit var line2: View
    private lateinit var line3: View
    private lateinit var line4: View
    private lateinit var line5: View
    private lateinit var line6: View
    private lateinit var switch: SwitchCompat
    private var audioSpeed: Float = 1.0f
    /**
     * This label is sent to the callback with audioSpeed. updateUI rewrites it only when
     * audioSpeed equals one of the six presets, so an unmatched speed leaves it at "1" and
     * highlights no row.
     */
    private var audioSpeedString: String = "1"
    /**
     * initView fills both lists in row order, so index n holds the nth preset's views; updateUI
     * walks them to reset every row.
     */
    private var tvList = listOf<TextView>()
    private var lineList = listOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_double)

        // This must run after setContentView, which supplies the views, and before updateUI and
        // the listeners, which read the lateinit fields.
        initView()

        //获取arrts对象
        val params = window?.attributes
        // The dialog is 90% of the screen width, e.g. 1080 px gives 972 px, truncated by toInt.
        params?.width = (DeviceUtils.getScreenWidth(mContext) * 0.9F).toInt()
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        params?.gravity = Gravity.CENTER

        setCanceledOnTouchOutside(true)

        audioSpeed = speed

        updateUI()

        // The stored loop flag defaults to false when absent. It is assigned before the change
        // listener is attached, so this first assignment does not write back to SPUtil.
        switch.isChecked =SPUtil.getInstance().getBoolean("audio_playback_loop",false)

        // Each row sets one fixed speed. 0.5 to 2.0 are exact float values, which lets updateUI
        // match them with ==.
        cl1.setOnClickListener {
            audioSpeed = 0.5f
            updateUI()
        }
        cl2.setOnClickListener {
            audioSpeed = 0.75f
            updateUI()
        }
        cl3.setOnClickListener {
            audioSpeed = 1.0f
            updateUI()
        }
        cl4.setOnClickListener {
            audioSpeed = 1.25f
            updateUI()
        }
        cl5.setOnClickListener {
            audioSpeed = 1.5f
            updateUI()
        }
        cl6.setOnClickListener {
            audioSpeed = 2.0f
            updateUI()
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        // Only confirm reports the choice; cancel or an outside touch dismisses without calling
        // back.
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            callback.doubleCallback(audioSpeed, audioSpeedString)
            dismiss()
        }
        switch.setOnCheckedChangeListener( CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            SPUtil.getInstance().putBoolean("audio_playback_loop",isChecked)
        })
    }

    private fun initView() {
        cl1 = findViewById<ConstraintLayout>(R.id.cl1)
        cl2 = findViewById<ConstraintLayout>(R.id.cl2)
        cl3 = findViewById<ConstraintLayout>(R.id.cl3)
        cl4 = findViewById<ConstraintLayout>(R.id.cl4)
        cl5 = findViewById<ConstraintLayout>(R.id.cl5)
        cl6 = findViewById<ConstraintLayout>(R.id.cl6)
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)
        tv3 = findViewById(R.id.tv3)
        tv4 = findViewById(R.id.tv4)
        tv5 = findViewById(R.id.tv5)
        tv6 = findViewById(R.id.tv6)
        line1 = findViewById(R.id.line1)
        line2 = findViewById(R.id.line2)
        line3 = findViewById(R.id.line3)
        line4 = findViewById(R.id.line4)
        line5 = findViewById(R.id.line5)
        line6 = findViewById(R.id.line6)
        switch = findViewById(R.id.loop_switch)
        tvList = listOf<TextView>(tv1, tv2, tv3, tv4, tv5, tv6)
        lineList =
            listOf<View>(line1, line2, line3, line4, line5, line6)
    }

    /**
     * Resets all six rows to the unselected text color and background, then highlights the row
     * whose preset equals audioSpeed exactly and records its label. For example, 1.25f selects tv4
     * and line4 and sets "1.25"; any other value leaves every row reset.
     */
    private fun updateUI() {
        tvList.forEach {
            it.setTextColor(Color.parseColor("#FF9D9D9D"))
        }
        lineList.forEach {
            it.setBackgroundResource(R.drawable.shape_audio_speed_item_view_bg_n)
        }
        if (audioSpeed == 0.5f) {
            audioSpeedString = "0.5"
            tv1.setTextColor(Color.parseColor("#FF19AC59"))
            line1.setBackgroundResource(R.drawable.shape_audio_speed_item_view_bg_y)
        } else if (audioSpeed == 0.75f) {
            audioSpeedString = "0.75"
            tv2.setTextColor(Color.parseColor("#FF19AC59"))
            line2.setBackgroundResource(R.drawable.shape_audio_speed_item_view_bg_y)
        } else if (audioSpeed == 1.0f) {
            audioSpeedString = "1.0"
            tv3.setTextColor(Color.parseColor("#FF19AC59"))
            line3.setBackgroundResource(R.drawable.shape_audio_speed_item_view_bg_y)
        } else if (audioSpeed == 1.25f) {
            audioSpeedString = "1.25"
            tv4.setTextColor(Color.parseColor("#FF19AC59"))
            line4.setBackgroundResource(R.drawable.shape_audio_speed_item_view_bg_y)
        } else if (audioSpeed == 1.5f) {
            audioSpeedString = "1.5"
            tv5.setTextColor(Color.parseColor("#FF19AC59"))
            line5.setBackgroundResource(R.drawable.shape_audio_speed_item_view_bg_y)
        } else if (audioSpeed == 2.0f) {
            audioSpeedString = "2.0"
            tv6.setTextColor(Color.parseColor("#FF19AC59"))
            line6.setBackgroundResource(R.drawable.shape_audio_speed_item_view_bg_y)
        }
    }


    /**
     * The caller implements this to receive the confirmed speed and its label, e.g. 0.75f with
     * "0.75".
     */
    interface DoubleCallback {
        fun doubleCallback(audioSpeed: Float, speedString: String)
    }
}
