/*
 * Lists FileBeans to be merged, each row showing name, duration and size, and lets an item touch
 * helper reorder them through onItemMove. The list passed to setData is kept and reordered in
 * place, so the caller's list reflects the new order.
 */
package com.galvania.tecordtotext.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.util.TimeUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.adapter.helper.ItemTouchHelperAdapter
import com.galvania.tecordtotext.adapter.helper.MergeItemViewHolder
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.utils.SizeUtils

class MergeAdapter :RecyclerView.Adapter<MergeItemViewHolder>(),ItemTouchHelperAdapter{
    private var mList= mutableListOf<FileBean>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MergeItemViewHolder {
        return MergeItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_merge_page_item,parent,false))
    }

    override fun onBindViewHolder(holder: MergeItemViewHolder, position: Int) {
        holder.fileName.text=mList[position].file_name
        holder.info.text=TimeUtils.secondToHHmmss(mList[position].duration)+"  "+ SizeUtils.getDataSize(mList[position].file_size)
    }

    override fun getItemCount(): Int = mList.size


    fun setData(list:MutableList<FileBean>){
        mList=list
        notifyDataSetChanged()
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        val item=mList.removeAt(fromPosition)
        // After removal the list is one shorter, so a downward move to an index at or past its end
        // appends instead. For example, moving from 1 to 4 in 5 items leaves size 4, and the item
        // is appended at index 4.
        if (toPosition>fromPosition&&mList.size<=toPosition)
            mList.add(item) else mList.add(toPosition,item)
        notifyItemMoved(fromPosition,toPosition)
    }


}
