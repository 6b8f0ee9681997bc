/*
 * Bottom confirmation dialog that calls NoSaveCallback.notSave and closes when confirmed, or just
 * closes on cancel. Its title can be replaced through setTitle before it is shown.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.elmemex.base.util.DeviceUtils
import com.galvania.tecordtotext.R

class NoSaveDialog (
    val mContext: Context,
    var callback:NoSaveCallback): Dialog(mContext, R.style.MyDialog) {
    /**
     * This value is read only in onCreate, so setTitle must be called before the dialog is first
     * shown to change the displayed text.
     */
    var titleText = "录音未保存，您确定要退出吗？"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_no_save)
        val lp = window?.attributes
        lp?.width = (DeviceUtils.getScreenWidth(mContext)*0.9f).toInt()
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.BOTTOM
        setCanceledOnTouchOutside(true)

        findViewById<TextView>(R.id.title_text).text = titleText


        // Confirm runs notSave before dismiss; the cancel button never calls the callback.
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            callback.notSave()
            dismiss()
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

    }

    fun setTitle(titleText:String){
        this.titleText = titleText
    }


    interface NoSaveCallback{
        fun notSave()
    }
}
