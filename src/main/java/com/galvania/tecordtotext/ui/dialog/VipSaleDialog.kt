/*
 * Shows a dialog with a struck-through old price and an open view; clicking open runs openToDo and
 * then closes the dialog.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.widget.TextView
import com.galvania.tecordtotext.R

class VipSaleDialog(
    val mContext: Context,
    private val openToDo: () -> Unit,
    private val dismissToDo: () -> Unit
) : Dialog(mContext, R.style.MyDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_vip_sale)
        setCanceledOnTouchOutside(true)
        findViewById<TextView>(R.id.old_price).paintFlags =
            findViewById<TextView>(R.id.old_price).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG


        findViewById<TextView>(R.id.open).setOnClickListener {
            openToDo()
            dismiss()
        }
    }

    /**
     * Every close, whether by open, back or an outside touch, runs dismissToDo after the dialog is
     * gone, so an open click runs both callbacks.
     */
    override fun dismiss() {
        super.dismiss()
        dismissToDo()
    }
}
