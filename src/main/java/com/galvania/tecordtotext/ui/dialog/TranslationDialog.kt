/*
 * Shows a bottom-anchored dialog with two choices that each report a code to the
 * TranslationCallback and then close it, plus a cancel view that only closes it. Sizing happens in
 * onCreate, and two TextViews are hidden when OtherUtils.isVip() returns true.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elmemex.base.util.DeviceUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.utils.OtherUtils

class TranslationDialog(
    val mContext: Context,
    var callback: TranslationCallback
) :
    Dialog(mContext, R.style.MyDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_translation)
        val lp = this.window?.attributes
        // Width is 90% of the screen width, truncated to an int: a 1080 px screen gives 972 px.
        lp?.width = (DeviceUtils.getScreenWidth(mContext) * 0.9f).toInt()
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.BOTTOM
        setCanceledOnTouchOutside(true)
        if (OtherUtils.isVip()) {
            findViewById<TextView>(R.id.iv_card_1).visibility = View.GONE
            findViewById<TextView>(R.id.iv_card_2).visibility = View.GONE
        }
        // The callback runs before dismiss, so the caller gets the choice before the dialog
        // closes; to_ch sends 0 and to_en sends 1.
        findViewById<ConstraintLayout>(R.id.to_ch).setOnClickListener {
            callback.translation(0)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.to_en).setOnClickListener {
            callback.translation(1)
            dismiss()
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    interface TranslationCallback {
        fun translation(type: Int)
    }
}
