/*
 * Shows a single-choice set of conversion options mixed with title rows. Each bean's id is used as
 * its view type: id 0 gets the title layout with no click handling. Any other id gets the option
 * layout with a selected or unselected background. A tap clears isSelect on every bean, sets it on
 * the tapped one, redraws, and then passes that bean's value to the optional callback.
 */
package com.galvania.tecordtotext.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.ConversionBean

class ConversionAdapter() : RecyclerView.Adapter<RecyclerViewHolder>() {
    private var list: List<ConversionBean> = listOf()
    private var callback: ConversionAdapterCallback? = null

    override fun getItemViewType(position: Int): Int {
        // Every distinct nonzero id becomes its own view type, yet all of them inflate
        // item_conversion. Only id 0 inflates a different layout.
        return list[position].id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return if (viewType == 0) RecyclerViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_conversion_title, parent, false)
        ) else RecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_conversion, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.text, list[position].title)
        if (getItemViewType(position) != 0) {
            if (list[position].isSelect) {
                (holder.getView(R.id.text) as TextView).setBackgroundResource(R.drawable.shape_item_conversion_y)
            } else {
                (holder.getView(R.id.text) as TextView).setBackgroundResource(R.drawable.shape_item_conversion_n)
            }
            holder.itemView.setOnClickListener {
                // Clearing every flag first keeps at most one option selected. If row 1 was
                // selected and row 3 is tapped, only row 3 is left true.
                list.forEach {
                    it.isSelect = false
                }
                list[position].isSelect = true
                notifyDataSetChanged()
                // Until setCallback is called the callback is null, so a tap still changes the
                // selection but reports the value to nobody.
                callback?.itemClickCallback(
                    list[position].value
                )
            }
        }
    }

    override fun getItemCount(): Int = list.size

    fun setData(list: List<ConversionBean>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setCallback(callback: ConversionAdapterCallback) {
        this.callback = callback
    }

    interface ConversionAdapterCallback {
        fun itemClickCallback(value: Any?)
    }
}
