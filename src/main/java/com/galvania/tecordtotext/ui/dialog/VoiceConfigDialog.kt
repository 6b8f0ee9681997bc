package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.util.DeviceUtils
import com.elmemex.base.util.SPUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants

class VoiceConfigDialog(
    val mContext: Context,
    val toDo: (Int, Int, Int) -> Unit
) : Dialog(mContext, R.style.MyDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_voice_config)
        setCanceledOnTouchOutside(true)
        val lp = this.window?.attributes
        lp?.width = (DeviceUtils.getScreenWidth(mContext) * 0.9f).toInt()
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.CENTER

        // Each setting falls back to 5 when nothing is stored under its key, matching what
        // tv_default resets to.
        volume = SPUtil.getInstance()
            .getInt(VoiceConstants.TEXT_TO_AUDIO_VOICE_VOLUME_KEY, 5)

        speed = SPUtil.getInstance()
            .getInt(VoiceConstants.TEXT_TO_AUDIO_VOICE_SPEED_KEY, 5)

        pitch = SPUtil.getInstance()
            .getInt(VoiceConstants.TEXT_TO_AUDIO_VOICE_PITCH_KEY, 5)

        // Draws the loaded values and sets the button states before any click can change them.
        updateSpeed()
        updateVolume()
        updatePitch()

        findViewById<ImageView>(R.id.iv_speed_subtract).setOnClickListener {
            // No range check is made here; update disables the minus button at 0 and the plus
            // button at 15, which is what stops repeated clicks at those ends.
            speed--
            updateSpeed()
        }

        findViewById<ImageView>(R.id.iv_speed_add).setOnClickListener {
            speed++
            updateSpeed()
        }

        findViewById<ImageView>(R.id.iv_volume_subtract).setOnClickListener {
            volume--
            updateVolume()
        }

        findViewById<ImageView>(R.id.iv_volume_add).setOnClickListener {
            volume++
            updateVolume()
        }

        findViewById<ImageView>(R.id.iv_pitch_subtract).setOnClickListener {
            pitch--
            updatePitch()
        }

        findViewById<ImageView>(R.id.iv_pitch_add).setOnClickListener {
            pitch++
            updatePitch()
        }

        findViewById<TextView>(R.id.tv_default).setOnClickListener {
            speed = 5
            volume = 5
            pitch = 5
            updateSpeed()
            updateVolume()
            updatePitch()
        }

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Arguments go in the order speed, volume, pitch, which differs from the order they
            // were loaded in.
            toDo(speed, volume, pitch)
            dismiss()
        }
    }

    /**
     * These fields hold the working values while the dialog is open; onCreate sets them from
     * storage before they are first used.
     */
    private var speed = 0
    private var volume = 0
    private var pitch = 0


    /**
     * Looks the views up again on every call instead of caching them.
     */
    private fun updateSpeed() {
        val tvSpeed = findViewById<TextView>(R.id.tv_speed_num)
        val ivSpeedSubtract = findViewById<ImageView>(R.id.iv_speed_subtract)
        val ivSpeedAdd = findViewById<ImageView>(R.id.iv_speed_add)
        update(tvSpeed, ivSpeedSubtract, ivSpeedAdd, speed)
    }


    private fun updateVolume() {
        val tvVolume = findViewById<TextView>(R.id.tv_volume_num)
        val ivVolumeSubtract = findViewById<ImageView>(R.id.iv_volume_subtract)
        val ivVolumeAdd = findViewById<ImageView>(R.id.iv_volume_add)
        update(tvVolume, ivVolumeSubtract, ivVolumeAdd, volume)
    }

    private fun updatePitch() {
        val tvPitch = findViewById<TextView>(R.id.tv_pitch_num)
        val ivPitchSubtract = findViewById<ImageView>(R.id.iv_pitch_subtract)
        val ivPitchAdd = findViewById<ImageView>(R.id.iv_pitch_add)
        update(tvPitch, ivPitchSubtract, ivPitchAdd, pitch)
    }


    // Shows the value and enables the buttons only within 0..15.
    private fun update(
        textView: TextView,
        ivSubtract: ImageView,
        ivAdd: ImageView,
        num: Int
    ) {
        textView.text = num.toString()

        // Example: with num 15 the minus button stays enabled with the _y icon, while the plus
        // button is disabled and shows the _n icon.
        ivSubtract.isEnabled = num != 0
        if (ivSubtract.isEnabled) {
            ivSubtract.setImageResource(R.drawable.ic_text_to_voice_page_config_subtract_y)
        } else {
            ivSubtract.setImageResource(R.drawable.ic_text_to_voice_page_config_subtract_n)
        }

        ivAdd.isEnabled = num != 15
        if (ivAdd.isEnabled) {
            ivAdd.setImageResource(R.drawable.ic_text_to_voice_page_config_add_y)
        } else {
            ivAdd.setImageResource(R.drawable.ic_text_to_voice_page_config_add_n)
        }
    }
}
