/*
 * Dialog fragment in the BottomDialog style with three copy rows and a cancel row. Each copy row
 * sends its fixed index to the CopyCallback and then dismisses: 0 for copy1, 1 for copy2 and 2 for
 * copyAll. The cancel row only dismisses.
 */
package com.galvania.tecordtotext.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galvania.tecordtotext.R

class CopyDialog() : DialogFragment() {
    /**
     * Set only through the secondary constructor. It stays null when the fragment system rebuilds
     * the dialog with the empty constructor, so every row then just closes.
     */
    private var copyCallback: CopyCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Applied in onAttach so that the style is in place before the fragment creates its
        // dialog.
        setStyle(STYLE_NO_TITLE, R.style.BottomDialog)
    }

    constructor(copyCallback: CopyCallback) : this() {
        this.copyCallback = copyCallback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_copy, container, false)
        view.findViewById<TextView>(R.id.copy1).setOnClickListener {
            copyCallback?.copyItem(0)
            dismiss()
        }
        view.findViewById<TextView>(R.id.copy2).setOnClickListener {
            copyCallback?.copyItem(1)
            dismiss()
        }
        view.findViewById<TextView>(R.id.copyAll).setOnClickListener {
            copyCallback?.copyItem(2)
            dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        return view
    }

    interface CopyCallback {
        fun copyItem(position: Int)
    }
}
