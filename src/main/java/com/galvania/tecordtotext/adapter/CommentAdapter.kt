/*
 * Shows comment cards with an avatar, title, tag and body, inflated from item_vip_comment with the
 * parent's context. The rows are display only and have no click handling. setData replaces the
 * list and redraws every card.
 */
package com.galvania.tecordtotext.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.CommentBean

class CommentAdapter : RecyclerView.Adapter<RecyclerViewHolder>() {
    private var mList = mutableListOf<CommentBean>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_vip_comment,
                    parent,
                    false
                )
        )
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setImage(
            R.id.iv_avatar,
            mList[position].avatar
        )
        // Each field is wrapped in a string template, so a null title, tag or body shows as the
        // text "null" instead of throwing.
        holder.setText(
            R.id.tv_title,
            "${mList[position].title}"
        )
        holder.setText(
            R.id.tv_tag,
            "${mList[position].tag}"
        )
        holder.setText(
            R.id.tv_body,
            "${mList[position].body}"
        )
    }

    override fun getItemCount(): Int = mList.size

    fun setData(list: MutableList<CommentBean>) {
        // The list is kept by reference. Although it is a MutableList, this adapter only reads it.
        mList = list
        notifyDataSetChanged()
    }
}
