/*
 * Asks the user for a recording name, prefilled with the current date string from TimeUtils. The
 * name is returned through SetNameCallback only if it is non-blank and no stored FileBean already
 * has that name plus ".wav". A TextWatcher on the input shows the clear button while text is
 * present and hides it when the field is empty.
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
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.gen.FileBeanDao

/**
 * 设置文件名的弹窗
 */
class SetFileNameDialog(
    var mContext: Context,
    var callback: SetNameCallback
) : Dialog(mContext, R.style.MyDialog), TextWatcher {

    private var closeBtn: ImageView? = null
    private var noBtn: TextView? = null
    private var yesBtn: TextView? = null
    private var edText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rename)
        val lp: WindowManager.LayoutParams? = window?.attributes
        // Width is 90% of the screen; for example, 1080 px gives 972 after truncation by toInt.
        lp?.width = (DeviceUtils.getScreenWidth(mContext) *0.9f).toInt()
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.BOTTOM
        setCanceledOnTouchOutside(true)
        findViewById<TextView>(R.id.title_text).text = "设置文件名称"
        noBtn = findViewById(R.id.no)
        yesBtn = findViewById(R.id.yes)
        edText = findViewById(R.id.etFolderName)
        closeBtn = findViewById(R.id.close)
        edText?.setHint("请输入文件名称")
        edText?.setText(TimeUtils.getStringDate())
        noBtn?.setOnClickListener { dismiss() }
        yesBtn?.setOnClickListener {
            // Trimmed before the checks, so whitespace-only input counts as empty.
            val fileName: String = edText?.text?.toString()!!.trim()
            if (fileName.isNotEmpty()) {
                // The name "memo" is looked up as "memo.wav"; any match blocks confirmation, while
                // the callback gets the bare "memo".
                if (DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                        FileBeanDao.Properties.File_name.eq(fileName+ ".wav")
                    ).isNotEmpty()
                ) {
                    ToastUtil.showToast("该文件已存在")
                } else {
                    callback.fileName(fileName)
                    dismiss()
                }
            } else {
                ToastUtil.showToast("名称不可为空")
            }
        }

        closeBtn?.setOnClickListener {
            // Clearing the text fires afterTextChanged, which hides this button.
            edText?.setText("")
            edText?.findFocus()
        }
        // Registered after the prefill, so the initial setText does not run afterTextChanged, and
        // the button keeps its layout visibility until the first edit.
        edText?.addTextChangedListener(this)
    }

    override fun afterTextChanged(s: Editable?) {
        if (s == null || s.isEmpty()) {
            closeBtn?.visibility = View.INVISIBLE
        } else {
            closeBtn?.visibility = View.VISIBLE
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Called with the trimmed name, without extension, just before the dialog is dismissed.
     */
    interface SetNameCallback {
        fun fileName(name: String)
    }
}
