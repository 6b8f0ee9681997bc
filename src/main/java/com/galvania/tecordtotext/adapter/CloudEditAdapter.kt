/*
 * Shows the same cloud file rows as the plain cloud list, but for editing: each tap toggles that
 * bean's isSelect flag and swaps the check icon. There is no callback. The selection lives on the
 * beans passed to setData, so the caller reads the flags back from its own list to find what was
 * chosen.
 */
package com.galvania.tecordtotext.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.CloudFileBean
import com.galvania.tecordtotext.utils.SizeUtils

class CloudEditAdapter(var mContext: Context) :
    RecyclerView.Adapter<RecyclerViewHolder>() {
    private var mList: List<CloudFileBean.ListItem> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_cloud_edit, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.fileName, mList[position].file_name)
        holder.setText(
            R.id.tip,
            "${mList[position].create_time}  ${SizeUtils.getDataSize(mList[position].file_size.toLong())}"
        )
        if (mList[position].isSelect) {
            holder.setImage(R.id.img, R.drawable.ic_batch_select)
        } else {
            holder.setImage(R.id.img, R.drawable.ic_batch_no_select)
        }
        holder.itemView.setOnClickListener {
            // The flag is flipped in place and the whole list is redrawn so the icon matches. Any
            // number of items can be selected at once.
            mList[position].isSelect=!mList[position].isSelect
            notifyDataSetChanged()
        }
    }

    fun setData(list: List<CloudFileBean.ListItem>) {
        // Only the reference is stored, so the caller's beans are the ones whose isSelect changes.
        mList = list
        notifyDataSetChanged()
    }

}
