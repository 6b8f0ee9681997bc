/*
 * Lets the user pick one of four sort orders, saves the choice under VoiceConstants.SORT_TYPE
 * through SPUtil and then tells the SortCallback. On open it reads the saved value and shows the
 * check icon of the matching row; a value outside 0 to 3 marks no row. Each pick writes the
 * preference before calling back, so a callback that rereads SORT_TYPE sees the new value.
 */
package com.galvania.tecordtotext.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.elmemex.base.util.SPUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants

class SortDialog(var callback:SortCallback? = null) : DialogFragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // setStyle must run before the dialog is built, and onAttach comes before that, so
        // FullDialog applies with no title bar.
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
        // A dialog rebuilt by the fragment manager answers the screen that showed it.
        if (callback == null) callback = (parentFragment ?: context) as? SortCallback
    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        // attachToRoot is false, so the container only supplies layout params and the fragment
        // adds the view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_sort, container, false)
        // Marks the currently saved sort order
        val sortType = SPUtil.getInstance().getInt(VoiceConstants.SORT_TYPE)
        // For example, a saved 2 makes only big_file_icon visible; the other icons keep the
        // visibility the layout gives them.
        when (sortType) {
            0 -> {
                view.findViewById<ImageView>(R.id.new_file_icon).visibility = View.VISIBLE
            }
            1 -> {
                view.findViewById<ImageView>(R.id.old_file_icon).visibility = View.VISIBLE
            }
            2 -> {
                view.findViewById<ImageView>(R.id.big_file_icon).visibility = View.VISIBLE
            }
            3 -> {
                view.findViewById<ImageView>(R.id.small_file_icon).visibility = View.VISIBLE
            }
        }
        view.findViewById<RelativeLayout>(R.id.newFile).setOnClickListener {
            // Row codes match the when above: newFile 0, oldFile 1, bigFile 2, smallFile 3.
            SPUtil.getInstance().putInt(VoiceConstants.SORT_TYPE,0)
            // callback can be null when no host implements SortCallback; the choice is still saved
            // and the dialog still closes.
            callback?.sortcallback(0)
            dismiss()
        }
        view.findViewById<RelativeLayout>(R.id.oldFile).setOnClickListener {
            SPUtil.getInstance().putInt(VoiceConstants.SORT_TYPE,1)
            callback?.sortcallback(1)
            dismiss()
        }
        view.findViewById<RelativeLayout>(R.id.bigFile).setOnClickListener {
            SPUtil.getInstance().putInt(VoiceConstants.SORT_TYPE,2)
            callback?.sortcallback(2)
            dismiss()
        }
        view.findViewById<RelativeLayout>(R.id.smallFile).setOnClickListener {
            SPUtil.getInstance().putInt(VoiceConstants.SORT_TYPE,3)
            callback?.sortcallback(3)
            dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        return view
    }

    /**
     * sortcallback receives the code just saved, 0 to 3.
     */
    interface SortCallback{
        fun sortcallback(type:Int)
    }
}
