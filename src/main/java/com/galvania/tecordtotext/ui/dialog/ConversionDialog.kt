package com.galvania.tecordtotext.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.db.FileBean

class ConversionDialog(var bean: FileBean? = null, var callback: ConversionCallback? = null): DialogFragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set in onAttach so the style is in place before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
    }
    /**
     * Target formats for the conversion, passed as position to [ConversionCallback.clickDialogItem].
     */
    companion object {
        /**
         * These values are what callers get as position, so changing one changes which format a
         * callback sees.
         */
        const val MP3 = 0
        const val WAV = 1
        const val AAC = 2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = LayoutInflater
            .from(context)
            .inflate(R.layout.dialog_conversion, container, false)
        // Each format row reports the bean with its constant and then closes. Cancel closes
        // without calling back, and so does every row of a dialog rebuilt with no bean.
        view.findViewById<TextView>(R.id.mp3).setOnClickListener{
            bean?.let { callback?.clickDialogItem(it, MP3) }
            dismiss()
        }
        view.findViewById<TextView>(R.id.wav).setOnClickListener{
            bean?.let { callback?.clickDialogItem(it, WAV) }
            dismiss()
        }
        view.findViewById<TextView>(R.id.acc).setOnClickListener{
            bean?.let { callback?.clickDialogItem(it, AAC) }
            dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener{
            dismiss()
        }
        return view
    }
    interface ConversionCallback{
        /**
         * position 参考上面的静态变量转换格式项
         *
         */
        fun clickDialogItem(bean: FileBean, position: Int)
    }
}
