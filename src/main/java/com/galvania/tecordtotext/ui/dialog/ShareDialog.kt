/*
 * Shows a share sheet anchored to the bottom of the screen for one FileBean and reports the tapped
 * target as a fixed code from 0 to 6 through ShareDialogCallback. Each target calls itemClick
 * first and then dismisses, so the callback runs while the dialog is still showing. Cancel and
 * outside taps close the sheet with no callback.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.elmemex.base.util.DeviceUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.db.FileBean

class ShareDialog(val mContext: Context, var fileBean: FileBean, var callback: ShareDialogCallback) :
    Dialog(mContext, R.style.MyDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)
        setCanceledOnTouchOutside(true)
        val p = this.window?.attributes
        // Width is 90% of the screen width, cut to an int, so a screen 1080 px wide gives 972 px;
        // the height wraps the content.
        p?.width = (DeviceUtils.getScreenWidth(mContext) * 0.9f).toInt()
        p?.height = WindowManager.LayoutParams.WRAP_CONTENT
        p?.gravity = Gravity.BOTTOM
        findViewById<LinearLayout>(R.id.shareWeChat).setOnClickListener {
            // Codes follow the order of the rows: 0 to 2 for the three LinearLayout rows and 3 to
            // 6 for the four ConstraintLayout rows. The receiver must map them the same way.
            callback.itemClick(fileBean,0)
            dismiss()
        }
        findViewById<LinearLayout>(R.id.shareQQ).setOnClickListener {
            callback.itemClick(fileBean,1)
            dismiss()
        }
        findViewById<LinearLayout>(R.id.shareMore).setOnClickListener {
            callback.itemClick(fileBean,2)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.shareLink).setOnClickListener {
            callback.itemClick(fileBean,3)
            dismiss()
        }

        findViewById<ConstraintLayout>(R.id.shareFile).setOnClickListener {
            callback.itemClick(fileBean,4)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.shareText).setOnClickListener {
            callback.itemClick(fileBean,5)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.shareVideo).setOnClickListener {
            callback.itemClick(fileBean,6)
            dismiss()
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * The caller implements this; position is the code of the tapped target and fileBean is the
     * dialog's current fileBean property.
     */
    interface ShareDialogCallback{
        fun itemClick(fileBean: FileBean,position:Int)
    }
}
