/*
 * A centered dialog for choosing a voice from a fixed list shown in a RecyclerView.
 * SelectAnchorAdapter reports each tap through anchorCallback, which stores the pair, and the
 * confirm button forwards that pair to the SelectAnchorDialogCallback. setSelect only has an
 * effect if it is called before onCreate runs. setCallback can be called any time before confirm
 * is pressed.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.adapter.SelectAnchorAdapter

class SelectAnchorDialog: Dialog, SelectAnchorAdapter.SelectAnchorAdapterCallback{

    private var callback: SelectAnchorDialogCallback? = null
    /**
     * This stays null until the user taps an item. Confirming without a tap sends nothing, even
     * though selectStr marks a preselected entry.
     */
    private var selectPair: Pair<String,String>? = null

    val list = mutableListOf<Pair<String, String>>()
    val adapter = SelectAnchorAdapter()
    /**
     * The default "0" matches the id of the first entry added in onCreate.
     */
    private var selectStr = "0"

    constructor(context: Context): super(context, R.style.MyDialog)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_anchor)
        val layoutParams = window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams?.gravity = Gravity.CENTER
        // voice id paired with its display name
        list.add(Pair("0","标准女声"))
        list.add(Pair("1","成熟男声"))
        list.add(Pair("3","磁性男声"))
        list.add(Pair("4","可爱童声"))
        list.add(Pair("106","情感男声"))
        list.add(Pair("110","情感儿童声"))
        list.add(Pair("111","情感女声"))
        list.add(Pair("103","情感儿童声2"))
        list.add(Pair("5","情感女声2"))
        list.add(Pair("5003","精品磁性男声"))
        list.add(Pair("5118","甜美女声"))
        adapter.setData(list)
        // The adapter receives the preselected id; it does not receive the pair, so selectPair
        // stays null.
        adapter.setSelect(selectStr)
        adapter.setCallback(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            // Nothing is sent if no item was tapped or no callback was set, but the dialog closes
            // either way.
            if (selectPair != null && callback != null){
                callback!!.anchorCallback(selectPair!!)
            }
            dismiss()
        }
    }

    override fun anchorCallback(pair: Pair<String, String>) {
        this.selectPair = pair
    }

    fun setCallback(callback: SelectAnchorDialogCallback){
        this.callback = callback
    }

    /**
     * selectStr is read only in onCreate, so a call after the dialog is created does not change
     * the adapter.
     */
    fun setSelect(selectStr: String){
        this.selectStr = selectStr
    }

    interface SelectAnchorDialogCallback{
        fun anchorCallback(pair: Pair<String,String>)
    }
}
