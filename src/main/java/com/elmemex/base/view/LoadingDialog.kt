/*
 * Shows a titleless loading dialog with a transparent background whose text can be replaced.
 */
package com.elmemex.base.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView
import com.elmemex.base.R

class LoadingDialog(context: Context) : Dialog(context) {
    private val titleView: TextView?

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.base_dialog_loading)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Touches outside do not close it; back still cancels, since setCancelable is left alone.
        setCanceledOnTouchOutside(false)
        // Nullable: setTitleText does nothing when the layout lacks this id.
        titleView = findViewById(R.id.loading_text)
    }

    fun setTitleText(text: String): LoadingDialog {
        titleView?.text = text
        return this
    }

    fun isVisibility(): Boolean = isShowing
}
