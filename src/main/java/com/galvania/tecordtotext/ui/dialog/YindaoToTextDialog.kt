/*
 * Shows a centered dialog, 90% of the screen width, that has no callbacks; it closes through its
 * cancel view or a touch outside.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.elmemex.base.util.DeviceUtils
import com.galvania.tecordtotext.R

class YindaoToTextDialog(val mContext: Context) : Dialog(mContext, R.style.MyDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_yindao_to_text)
        val lp = this.window?.attributes
        lp?.width = (DeviceUtils.getScreenWidth(mContext) * 0.9f).toInt()
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.CENTER
        setCanceledOnTouchOutside(true)

        // Closing is the dialog's only action, and nothing is reported back to the caller.
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }
}
