/*
 * A confirmation dialog fragment for logging out, built the same way as DialogDeleteUser. It is
 * 80% of the screen wide, and its two buttons are passed to the DialogExitLoginListener set
 * through setLoginListener.
 */
package com.galvania.tecordtotext.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.elmemex.base.util.DeviceUtils
import com.galvania.tecordtotext.R

/**
 * 退出登录确认；调用方在回调里关闭对话框
 */
class DialogExitLogin : DialogFragment() {
    private var listener: DialogExitLoginListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_exit_login, container, false)
        // Pressing yes only calls the listener, so the dialog stays open unless the listener
        // dismisses it.
        view.findViewById<TextView>(R.id.yes).setOnClickListener { listener?.yes() }
        // A non-null listener makes no() evaluate to Unit, which suppresses dismiss(). Only a
        // missing listener lets this button close the dialog by itself.
        view.findViewById<TextView>(R.id.no).setOnClickListener { listener?.no() ?: dismiss() }
        return view
    }

    override fun onStart() {
        super.onStart()
        // For example, a screen 720px wide gives a 576px dialog window. The height follows the
        // content.
        dialog?.window?.setLayout((DeviceUtils.getScreenWidth(requireContext()) * 0.8f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setLoginListener(listener: DialogExitLoginListener) {
        this.listener = listener
    }

    interface DialogExitLoginListener {
        fun yes()
        fun no()
    }
}
