/*
 * Builds a centered confirm prompt whose texts and actions are set through chained setters before
 * it is shown. The setters only store values in fields, and onCreate copies them into the views
 * once. Values set after the first show therefore never reach the views. Both buttons dismiss
 * first and then run their optional action.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.elmemex.base.util.DeviceUtils
import com.galvania.tecordtotext.R

class TipDialog(  val mContext: Context) :
    Dialog(mContext, R.style.MyDialog) {
    /**
     * These default to empty strings, so a view stays blank when its setter is never called.
     */
    private var titleText = ""
    private var bodyText = ""
    private var cancelText = ""
    private var confirmText = ""

    private var title: TextView? = null
    private var body: TextView? = null
    private var cancelBtn: TextView? = null
    private var confirmBtn: TextView? = null
    private var confirmToDo: (() -> Unit)? = null
    private var cancelToDo: (() -> Unit)? = null
    /**
     * Only setCancelText sets this. The cancel button is made visible only when a cancel label was
     * given; otherwise it keeps the visibility from the layout.
     */
    private var showCancel = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tip)

        val p = this.window?.attributes
        p?.width = (DeviceUtils.getScreenWidth(mContext) * 0.9f).toInt()
        p?.height = WindowManager.LayoutParams.WRAP_CONTENT
        p?.gravity = Gravity.CENTER
        setCanceledOnTouchOutside(true)

        title = findViewById(R.id.title)
        body = findViewById(R.id.body)
        cancelBtn = findViewById(R.id.cancel_button)
        confirmBtn = findViewById(R.id.confirm_button)
        title?.text = titleText
        body?.text = bodyText
        cancelBtn?.text = cancelText
        confirmBtn?.text = confirmText
        if (showCancel) cancelBtn?.visibility = View.VISIBLE


        // dismiss runs before the action, so the action may open another dialog or end the screen
        // after this one closes.
        cancelBtn?.setOnClickListener {
            dismiss()
            cancelToDo?.invoke()
        }
        confirmBtn?.setOnClickListener {
            dismiss()
            confirmToDo?.invoke()
        }
    }


    fun setTitleText(titleText:String): TipDialog {
        this.titleText = titleText
        return this
    }

    fun setBodyText(bodyText:String): TipDialog {
        this.bodyText = bodyText
        return this
    }

    fun setCancelText(cancelText:String): TipDialog {
        this.cancelText = cancelText
        showCancel = true
        return this
    }

    fun setConfirmText(confirmText:String): TipDialog {
        this.confirmText = confirmText
        return this
    }

    /**
     * The action is optional; with none set, confirm only dismisses.
     */
    fun setConfirmToDo(confirmToDo:() -> Unit): TipDialog {
        this.confirmToDo = confirmToDo
        return this
    }

    fun setCancelToDo(cancelToDo:() -> Unit): TipDialog {
        this.cancelToDo = cancelToDo
        return this
    }

}
