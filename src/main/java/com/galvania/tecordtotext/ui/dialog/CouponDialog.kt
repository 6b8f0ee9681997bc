package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.galvania.tecordtotext.R

class CouponDialog(context: Context, val toDo:()-> Unit) : Dialog(context, R.style.MyDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_coupon)
        window?.attributes.apply {
            this?.width = WindowManager.LayoutParams.WRAP_CONTENT
            this?.height = WindowManager.LayoutParams.WRAP_CONTENT
            this?.gravity = Gravity.CENTER
        }
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            toDo.invoke()
            dismiss()
        }
    }

}
