/*
 * Lists template strings and hands a template to the optional callback when its row's btn view is
 * tapped; the text area itself has no listener.
 */
package com.galvania.tecordtotext.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.RecyclerViewHolder
import com.galvania.tecordtotext.R

class TextTemplateAdapter : RecyclerView.Adapter<RecyclerViewHolder>() {
    private var mList: MutableList<String> = mutableListOf()
    private var callback: TextTemplateCallback? = null

    interface TextTemplateCallback {
        fun clickItem(text: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_text_template, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // The index comes from adapterPosition at bind time and is captured by the listener, so
        // the button passes the string bound in this call.
        val index = holder.adapterPosition
        holder.setText(R.id.text, mList[index])
        holder.getView<TextView>(R.id.btn).setOnClickListener {
            callback?.clickItem(mList[index])
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Replaces the list reference with the caller's list, which is not copied, and redraws every
     * row.
     */
    fun setData(list: MutableList<String>) {
        mList = list
        notifyDataSetChanged()
    }


    fun setCallback(callback: TextTemplateCallback) {
        this.callback = callback
    }
}
