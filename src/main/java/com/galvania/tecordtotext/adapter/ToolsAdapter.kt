/*
 * Builds a tools grid from Triples whose first value either marks a layout row or names a
 * function: -3 is the top row, -2 a separator line, -1 a section title, and anything else a
 * function cell. getItemViewType maps these codes to four view types, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills in titles and function cells. When the adapter
 * is attached to a GridLayoutManager, the layout rows take three spans and function cells take
 * one.
 */
package com.galvania.tecordtotext.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.RecyclerViewHolder
import com.galvania.tecordtotext.R

class ToolsAdapter(val mContext: Context) : RecyclerView.Adapter<RecyclerViewHolder>() {
    /**
     * Each Triple holds a code, a text and a drawable resource id; the third value is read only
     * for function rows.
     */
    private var mList = mutableListOf<Triple<Int, String, Int>>()
    private var callback: Callback? = null
    /**
     * Internal view types; getItemViewType translates the negative data codes into these, and any
     * other code becomes TYPE_FUNCTION.
     */
    private val TYPE_TOP = 99
    private val TYPE_TITLE = 100
    private val TYPE_LINE = 101
    private val TYPE_FUNCTION = 102

    interface Callback {
        fun itemClick(function: Int)
    }

    override fun getItemViewType(position: Int): Int {
        return when (mList[position].first) {
            -3 -> {
                TYPE_TOP
            }
            -2 -> {
                TYPE_LINE
            }
            -1 -> {
                TYPE_TITLE
            }
            else -> {
                TYPE_FUNCTION
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return when (viewType) {
            TYPE_TOP -> RecyclerViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_tools_page_function_top, parent, false))
            TYPE_LINE -> RecyclerViewHolder(
                LayoutInflater.from(mContext).inflate( R.layout.item_tools_page_function_line, parent, false))
            TYPE_TITLE -> RecyclerViewHolder(
                LayoutInflater.from(mContext).inflate( R.layout.item_tools_page_function_title, parent, false))
            else -> RecyclerViewHolder(
                LayoutInflater.from(mContext).inflate( R.layout.item_tools_page_function, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Top and line rows bind nothing, so their content comes entirely from their layouts.
     */
    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_TITLE -> {
                holder.itemView.findViewById<TextView>(R.id.title_text).text = mList[position].second
            }
            TYPE_FUNCTION -> {
                holder.itemView.findViewById<TextView>(R.id.text).apply {
                    text = mList[position].second
                    // Places the item's drawable above the label at its intrinsic size, which
                    // requires the third value to be a drawable id.
                    setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(mContext, mList[position].third),null,null)
                }

                // 点击回调
                holder.itemView.setOnClickListener {
                    // Passes the function code, which is the Triple's first value, so receivers
                    // branch on that code rather than on the position.
                    callback?.itemClick(mList[position].first)
                }
            }
            else -> {}
        }

    }

    /**
     * The span lookup is installed only if the RecyclerView already has a GridLayoutManager when
     * the adapter attaches, so the manager must be set before the adapter.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // For example, a title at position 0 returns 3 and a function at position 1
                // returns 1, so in a three-span grid a title fills its own row.
                override fun getSpanSize(position: Int): Int {
                    return when (getItemViewType(position)) {
                        TYPE_TOP, TYPE_LINE, TYPE_TITLE -> {
                            3
                        }
                        else -> 1
                    }
                }
            }
        }
    }

    /**
     * Holds the caller's list and redraws everything; the span lookup reads this same list, so
     * view types and span sizes stay in step.
     */
    fun setData(list: MutableList<Triple<Int,String,Int>>) {
        mList = list
        notifyDataSetChanged()
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }
}
