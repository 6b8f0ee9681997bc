/*
 * Shows a bottom sheet with a title and the file name, and its cancel button only closes it. Every
 * dismissal, whether from cancel, an outside tap or code, shows a centered toast unless
 * toastOnDismiss was set to false first.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import com.elmemex.base.util.DeviceUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R

class TransferDialog(  val mContext: Context, val fileName:String) :
    Dialog(mContext, R.style.MyDialog) {

    private var titleView:TextView?=null
    /**
     * Holds the title until onCreate finds titleView; setTitle updates both, so it works before or
     * after the first show.
     */
    private var title= ""
    /**
     * Read on each dismiss; setting it to false before closing the sheet suppresses the toast.
     */
    var toastOnDismiss=true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_transfer)
        val p = this.window?.attributes
        p?.width= (DeviceUtils.getScreenWidth(mContext) * 0.9f).toInt()
        p?.height= WindowManager.LayoutParams.WRAP_CONTENT
        p?.gravity= Gravity.BOTTOM
        setCanceledOnTouchOutside(true)
        titleView = findViewById(R.id.title_text)
        titleView?.text = title
        findViewById<TextView>(R.id.fileName).text = fileName
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * This String overload sits beside Dialog's setTitle(CharSequence) and writes to the
     * title_text view, not to the window title.
     */
    fun setTitle(title: String){
        this.title = title
        titleView?.text = title
    }

    override fun dismiss() {
        super.dismiss()
        if(toastOnDismiss){
            ToastUtil.showCenterToast("后台转写中，请勿退出APP")
        }
    }


}
