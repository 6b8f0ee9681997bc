/*
 * Shows a full-width, centred dialog with a title, a body text and a confirm button that closes
 * it. Callers chain setTitle and setInfo before showing, and onCreate copies both strings into the
 * views.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.galvania.tecordtotext.R

class AudioInfoDialog(mContext: Context) :Dialog(mContext, R.style.MyDialog) {

    private var titleText = ""
    private var infoText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_audio_info)
        window?.attributes.apply {
            this?.width = WindowManager.LayoutParams.MATCH_PARENT
            this?.height = WindowManager.LayoutParams.WRAP_CONTENT
            this?.gravity = Gravity.CENTER
        }
        // Text set after the dialog is first shown is not pushed to these views.
        findViewById<TextView>(R.id.title_text).text = titleText
        findViewById<TextView>(R.id.info).text = infoText
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Returns the dialog itself so that setInfo and show can follow in one chain.
     */
    fun setTitle(title:String): AudioInfoDialog {
        this.titleText = title
        return this
    }
    fun setInfo(info:String): AudioInfoDialog {
        this.infoText = info
        return this
    }
}
