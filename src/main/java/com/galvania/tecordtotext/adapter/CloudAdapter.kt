/*
 * Lists cloud file entries, each with its name and a tip line of create time and formatted size. A
 * tapped entry goes to CloudCallback. setData replaces the list reference and redraws all rows,
 * and this adapter never changes the entries.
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

class CloudAdapter(var mContext: Context, var callback: CloudCallback) :
    RecyclerView.Adapter<RecyclerViewHolder>() {
    private var list: List<CloudFileBean.ListItem> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_cloud, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.fileName, list[position].file_name)
        holder.setText(
            R.id.tip,
            "${list[position].create_time}  ${SizeUtils.getDataSize(list[position].file_size.toLong())}"
        )
        holder.itemView.setOnClickListener {
            // The callback gets the bean itself rather than its position, looked up with the
            // position captured at bind time.
            callback.clickItem(list[position])
        }
    }

    fun setData(list: List<CloudFileBean.ListItem>) {
        this.list = list
        notifyDataSetChanged()
    }


    interface CloudCallback {
        fun clickItem(item:CloudFileBean.ListItem)
    }
}
