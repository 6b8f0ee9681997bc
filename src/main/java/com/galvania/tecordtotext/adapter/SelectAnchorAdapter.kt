/*
 * Shows a single-choice list of key/label pairs. Each row displays the second value as its name
 * and is marked when its first value equals the stored selection key. The selection is set from
 * outside with setSelect or by tapping a row, and a tap also reports the pair to the optional
 * callback.
 */
package com.galvania.tecordtotext.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.RecyclerViewHolder
import com.galvania.tecordtotext.R

class SelectAnchorAdapter:RecyclerView.Adapter<RecyclerViewHolder>() {
    private var mList = mutableListOf<Pair<String,String>>()
    private var callback:SelectAnchorAdapterCallback? = null
    /**
     * Key of the selected row. It starts as "0", so an entry keyed "0" appears selected before any
     * setSelect or tap. Matching uses string equality, so all entries sharing the key show as
     * selected.
     */
    private var selectStr = "0"
    interface SelectAnchorAdapterCallback{
        fun anchorCallback(anchor: Pair<String, String>)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_select_anchor, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.tv_name,mList[position].second)
        // Both branches set the icon visibility and text color, because recycled holders keep the
        // state of the row they last showed.
        if (mList[position].first == selectStr) {
            holder.getView<ImageView> (R.id.iv_select).visibility = View.VISIBLE
            holder.getView<TextView> (R.id.tv_name).setTextColor(Color.parseColor("#FF19AC59"))
        } else {
            holder.getView<ImageView> (R.id.iv_select).visibility = View.GONE
            holder.getView<TextView> (R.id.tv_name).setTextColor(Color.parseColor("#343434"))
        }
        // The new key is stored before the callback runs, and then every row is redrawn, which
        // moves the mark from the old row to the tapped one.
        holder.itemView.setOnClickListener {
            selectStr = mList[position].first
            callback?.anchorCallback(mList[position])
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun setData(list: MutableList<Pair<String, String>>) {
        mList = list
        notifyDataSetChanged()
    }

    fun setSelect(selectStr: String){
        this.selectStr = selectStr
        notifyDataSetChanged()
    }

    fun setCallback(callback: SelectAnchorAdapterCallback){
        this.callback = callback
    }
}
