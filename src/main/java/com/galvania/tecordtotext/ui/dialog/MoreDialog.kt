/*
 * Bottom action sheet for one FileBean that hands the chosen action (to text, cloud, tailor, move,
 * export, rename or delete) to a MoreCallback and then closes. onCreate sizes the window and hides
 * rows that do not apply to folders or to VIP users. It then wires each row so that the callback
 * receives the same bean the dialog was built with.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elmemex.base.util.DeviceUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.utils.OtherUtils

class MoreDialog (
    val mContext:Context,
    var bean: FileBean,
    var callback:MoreCallback):Dialog(mContext, R.style.MyDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_more)
        setCanceledOnTouchOutside(true)
        // Makes the window 90% of the screen width, as tall as its content and pinned to the
        // bottom; nothing is changed if the window is null.
        val lp = window?.attributes
        lp?.width = (DeviceUtils.getScreenWidth(mContext)*0.9f).toInt()
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.BOTTOM

        // Folders lose the ll1 row and the move row, so move can only be chosen for items that are
        // not folders.
        if (bean.is_folder){
            findViewById<LinearLayout>(R.id.ll1).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.move).visibility = View.GONE
        }
        // For VIP users, both tip labels are hidden.
        if (OtherUtils.isVip()){
            findViewById<TextView>(R.id.textVipTip).visibility = View.GONE
            findViewById<TextView>(R.id.yunVipTip).visibility = View.GONE
        }
        // Every row handler calls the callback first and dismisses after, so the callback runs
        // while the dialog is still showing; cancel only dismisses.
        findViewById<ConstraintLayout>(R.id.toText).setOnClickListener {
            callback.toText(bean)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.toYun).setOnClickListener {
            callback.toYun(bean)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.tailor).setOnClickListener {
            callback.tailor(bean)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.move).setOnClickListener {
            callback.move(bean)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.export).setOnClickListener {
            callback.export(bean)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.rename).setOnClickListener {
            callback.rename(bean)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.delete).setOnClickListener {
            callback.delete(bean)
            dismiss()
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

    }

    /**
     * Implemented by the host; each method receives the bean the dialog was opened for.
     */
    interface MoreCallback{
        fun toText(bean: FileBean)
        fun toYun(bean: FileBean)
        fun tailor(bean: FileBean)
        fun move(bean: FileBean)
        fun export(bean: FileBean)
        fun rename(bean: FileBean)
        fun delete(bean: FileBean)
    }
}
