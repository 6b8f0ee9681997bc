/*
 * Lists candidate files for merging with a selection mark per row and a three-state play toggle,
 * and reports to the host through FileCallback. Row taps flip the bean's select flag and hand the
 * bean to the host, while icon taps change the play state on the beans and call the host's player
 * methods. The list is shared: setData keeps the caller's list, addData appends to it, and both
 * state and select are written straight onto its beans.
 */
package com.galvania.tecordtotext.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.util.TimeUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.utils.SizeUtils

class MergeSelectAdapter(var mContext:Context,var callback: FileCallback) : RecyclerView.Adapter<RecyclerViewHolder>() {
    var mList = mutableListOf<FileBean>()
     private var  STATE_INITIAL=0 //初始状态
    private val STATE_START=1 //播放状态
    private val STATE_STOP=2 //暂停状态
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_merge_file, parent, false))
    }

    override fun getItemCount(): Int {
       // Reports emptiness each time RecyclerView asks for the count, so the host hears about an
       // empty list after setData, addData or any refresh.
       callback.NullData(mList.size==0)
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setImage(R.id.icon, R.drawable.ic_import_page_item_icon)
        holder.setText(R.id.fileName,mList[position].file_name)
        holder.setText(R.id.tip, SizeUtils.getDataSize(mList[position].file_size)+"   "+ TimeUtils.timeFormat("yyyy/MM/dd",mList[position].save_time))
        (holder.getView(R.id.iv_select) as ImageView).setImageResource(if(mList[position].select)R.drawable.ic_select_y else R.drawable.ic_select_n)
        // Toggles selection on the bean itself, passes the bean with its new select value to the
        // host, then redraws only this row.
        holder.itemView.setOnClickListener {
            mList[position].select=!mList[position].select
            callback.click(mList[position]);
            notifyItemChanged(position)
        }
        when(mList[position].state){
            STATE_INITIAL->{
                holder.setImage(R.id.icon, R.drawable.ic_import_page_item_icon)
                (holder.getView(R.id.fileName) as TextView).setTextColor(Color.parseColor("#343434"))
                (holder.getView(R.id.tip) as TextView).setTextColor(Color.parseColor("#343434"))
                (holder.getView(R.id.icon) as ImageView).setOnClickListener{
                    // Only one bean can be out of the initial state at a time: all are reset, then
                    // the tapped file becomes the player's source and starts.
                    mList.forEach{it.state= STATE_INITIAL}
                    mList[position].state= STATE_START
                    callback.setDataSource(mList[position].file_path)
                    callback.start()
                    notifyDataSetChanged()
                }
            }
            STATE_START->{
                holder.setImage(R.id.icon, R.drawable.ic_icon_voice_play)
                (holder.getView(R.id.fileName) as TextView).setTextColor(Color.parseColor("#FF19AC59"))
                (holder.getView(R.id.tip) as TextView).setTextColor(Color.parseColor("#FF19AC59"))
                (holder.getView(R.id.icon) as ImageView).setOnClickListener{
                    mList[position].state= STATE_STOP
                    callback.pause()
                    notifyDataSetChanged()
                }
            }
            STATE_STOP->{
                holder.setImage(R.id.icon, R.drawable.ic_icon_voice_stop)
                (holder.getView(R.id.fileName) as TextView).setTextColor(Color.parseColor("#1EC49E"))
                (holder.getView(R.id.tip) as TextView).setTextColor(Color.parseColor("#1EC49E"))
                (holder.getView(R.id.icon) as ImageView).setOnClickListener{
                    // Resumes without reloading, relying on the source set when this row was first
                    // started.
                    mList[position].state= STATE_START
                    callback.start()
                    notifyDataSetChanged()
                }
            }
        }

    }

    /**
     * Resets every bean's play state but leaves selections untouched, and makes no player call.
     */
    fun  reData(){
        mList.forEach {  it.state= STATE_INITIAL}
        notifyDataSetChanged()
    }

    fun setData(list:MutableList<FileBean>){
        this.mList=list
        notifyDataSetChanged()
    }

    fun addData(item:FileBean){
        mList.add(item)
        // After add, lastIndex is the new item's position; for example, adding to 3 items inserts
        // at index 3.
        notifyItemInserted(mList.lastIndex)
    }
    interface FileCallback{
        fun NullData(isEmpty: Boolean)
        fun click(bean:FileBean)
        fun setDataSource(path:String)
        fun start()
        fun pause()
    }
}
