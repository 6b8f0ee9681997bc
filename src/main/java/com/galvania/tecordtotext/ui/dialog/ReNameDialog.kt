/*
 * A dialog for renaming a file record. It shows the file name without its extension, checks the
 * database for a record that already has the new full name, and on success writes the name into
 * the FileBean and passes the bean to the caller's ReNameCallback. onCreate splits off the
 * extension, binds the views and sets up the buttons. The dialog is also its own TextWatcher and
 * uses it to show or hide the clear button. This code only queries the database, so saving the new
 * name is left to the callback.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.util.DeviceUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.gen.FileBeanDao

class ReNameDialog: Dialog, TextWatcher {

    val mContext: Context

    var callback: ReNameCallback

    /**
     * These views are null until onCreate binds them, which is why every use goes through a safe
     * call.
     */
    private var noBtn: TextView? = null
    private var yesBtn: TextView? = null
    private var closeBtn: ImageView? = null
    private var edText: EditText? = null
    var bean: FileBean

    constructor(context: Context, bean: FileBean, callback: ReNameCallback): super(context, R.style.MyDialog){
        this.mContext = context
        this.bean = bean
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rename)
        val layoutParams = window?.attributes
        // The width is 90% of the screen, so a 1080 px wide screen gives 972 px.
        layoutParams?.width = (DeviceUtils.getScreenWidth(mContext) * 0.9f).toInt()
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams?.gravity = Gravity.BOTTOM
        setCanceledOnTouchOutside(true)
        // extension kept from the original name and appended to the edited one
        var extension: String = ""
        noBtn = findViewById(R.id.no)
        yesBtn = findViewById(R.id.yes)
        edText = findViewById(R.id.etFolderName)
        closeBtn = findViewById(R.id.close)

        // The split is at the last dot, so "a.b.mp3" shows "a.b" for editing and keeps ".mp3". A
        // name with no dot keeps an empty extension. ".env" shows empty text and keeps ".env".
        if (bean.file_name.lastIndexOf(".") != -1) {
            extension = bean.file_name.substring(bean.file_name.lastIndexOf("."))
            edText?.setText(bean.file_name.substring(0, bean.file_name.lastIndexOf(".")))
        } else {
            edText?.setText(bean.file_name)
        }

        noBtn?.setOnClickListener {
            dismiss()
        }
        yesBtn?.setOnClickListener {
            val name: String = edText?.text?.toString()!!
            if (name.isNotEmpty()){
                // The lookup uses the full name, edited text plus extension. Any matching record
                // blocks the rename and leaves the dialog open.
                val beans = DaoUtilsStore.getInstance().getFileDaoUtils().queryByQueryBuilder(FileBeanDao.Properties.File_name.eq(name + extension))
                if (beans.size > 0){
                    ToastUtil.showCenterToast("该文件已存在")
                }else {
                    // The bean passed in is changed in place, so the callback receives that same
                    // object with the new name.
                    bean.file_name = name + extension
                    callback.fileName(bean)
                    dismiss()
                }
            }else{
                ToastUtil.showToast("名称不可为空")
            }

        }
        closeBtn?.setOnClickListener {
            // Clearing the text fires afterTextChanged, which hides this clear button again.
            edText?.setText("")
            edText?.findFocus()
        }
        // The watcher is added after the initial setText, so that first fill does not run
        // afterTextChanged. Until the user edits, the clear button keeps the visibility set in the
        // layout.
        edText?.addTextChangedListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null || s.isEmpty()){
            // INVISIBLE keeps the button's space, so the input field does not shift when it hides.
            closeBtn?.visibility = View.INVISIBLE
        }else{
            closeBtn?.visibility = View.VISIBLE
        }

    }

    interface ReNameCallback{

        fun fileName(bean: FileBean)

    }
}
