/*
 * Bottom dialog that asks for a folder name and passes a non-empty name to
 * NewFolderCallback.folderName before closing. The dialog is its own TextWatcher on the name
 * field. afterTextChanged shows the clear button only while there is text. The clear button
 * empties the field, which in turn hides the button again.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.util.DeviceUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R

class NewFolderDialog (
    val mContext: Context,
    var callback:NewFolderCallback): Dialog(mContext,R.style.MyDialog, ), TextWatcher {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_new_folder)
        setCanceledOnTouchOutside(true)
        val lp = window?.attributes
        lp?.width = (DeviceUtils.getScreenWidth(mContext)*0.9f).toInt()
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.BOTTOM

        // The view fields are null until this point, so nothing else may use them before onCreate
        // has run.
        noBtn = findViewById(R.id.no)
        yesBtn = findViewById(R.id.yes)
        edText = findViewById(R.id.etFolderName)
        closeBtn = findViewById(R.id.close)
        noBtn?.setOnClickListener {
            dismiss()
        }
        yesBtn?.setOnClickListener {
            val folder = edText?.text?.toString()!!
            // An empty name shows a toast and keeps the dialog open. A name of only spaces is not
            // empty and is passed on as typed.
            if (folder.isNotEmpty()){
                callback.folderName(folder)
                dismiss()
            }else{
                ToastUtil.showToast("文件夹名称不可为空")
            }
        }
        closeBtn?.setOnClickListener {
            edText?.setText("")
            edText?.findFocus()
        }
        edText?.addTextChangedListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // INVISIBLE rather than GONE keeps the button's space, so the views around it do not move
        // as text comes and goes.
        if (s == null || s.isEmpty()){
            closeBtn?.visibility = View.INVISIBLE
        }else{
            closeBtn?.visibility = View.VISIBLE
        }
    }




    private var yesBtn: TextView?= null
    private var noBtn: TextView ?= null
    private var closeBtn: ImageView ?= null
    private var edText: EditText?=null
    interface NewFolderCallback{
        fun folderName(name:String)
    }
}
