/*
 * Shows FileBean records as rows and drives a single-item play toggle through the
 * CilckItemCallback host. onBindViewHolder fills in each row and picks its icon, colors and icon
 * tap handler from the bean's state field. Icon taps change that state on the beans themselves,
 * call the host's player methods, then redraw every row. Because state lives on the beans in the
 * list shared with the caller, reData and setData are how the caller resets or replaces it.
 */
package com.galvania.tecordtotext.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.util.TimeUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.utils.SizeUtils

class MainAdapter(var mContext:Context, var callback: CilckItemCallback) : RecyclerView.Adapter<RecyclerViewHolder>(){
    //mList参数
    private var mList: List<FileBean> = mutableListOf()
     /**
      * Play state codes stored in FileBean.state. A tap on the icon in the initial state is the
      * only path that loads a file, and the other two states alternate as the icon is tapped.
      */
     private var  STATE_INITIAL=0 //初始状态
     private val STATE_START=1 //播放状态
     private val STATE_STOP=2 //暂停状态

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_folder, parent, false))
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // A lately value of exactly 0 shows the dot and any other value hides it. Both branches
        // must set visibility because recycled rows keep the previous row's setting.
        if (mList[position].lately==0L){
            holder.getView<View>(R.id.dot).visibility=View.VISIBLE
        }else{
            holder.getView<View>(R.id.dot).visibility=View.GONE
        }
        holder.setImage(R.id.icon, R.drawable.ic_files_page_item_play_icon)
        holder.setText(R.id.fileName,mList[position].file_name)
        // A save_time of 0 shows the fixed unknown text instead of a yyyy/MM/dd date.
        val timeStr=if (mList[position].save_time==0L) "未知" else TimeUtils.timeFormat("yyyy/MM/dd",mList[position].save_time)
        holder.setText(R.id.tip,timeStr+"  "+ SizeUtils.getDataSize(mList[position].file_size))
        holder.itemView.setOnClickListener {
            callback.itemClick(mList[position])
        }
        holder.itemView.findViewById<ImageView>(R.id.more).setOnClickListener {
            callback.more(mList[position])
        }
        when(mList[position].state){
            STATE_INITIAL->{
                holder.setImage(R.id.icon, R.drawable.ic_files_page_item_play_icon)
                (holder.getView(R.id.fileName) as TextView).setTextColor(Color.parseColor("#343434"))
                (holder.getView(R.id.tip) as TextView).setTextColor(Color.parseColor("#343434"))
                (holder.getView(R.id.icon) as ImageView).setOnClickListener{
                    // Every bean is reset first so that at most one row is playing or paused. The
                    // tapped file is then set as the player's source before start.
                    mList.forEach{it.state= STATE_INITIAL}
                    mList[position].state= STATE_START
                    callback.setDataSource(mList[position].file_path)
                    callback.start()
                    // A full refresh is used because the previously active row, wherever it is,
                    // must also redraw back to the initial look.
                    notifyDataSetChanged()
                }
            }
            STATE_START->{
                holder.setImage(R.id.icon, R.drawable.ic_files_page_item_play_start)
                (holder.getView(R.id.fileName) as TextView).setTextColor(Color.parseColor("#09C1CE"))
                (holder.getView(R.id.tip) as TextView).setTextColor(Color.parseColor("#09C1CE"))
                (holder.getView(R.id.icon) as ImageView).setOnClickListener{
                    mList[position].state= STATE_STOP
                    callback.pause()
                    notifyDataSetChanged()
                }
            }
            STATE_STOP->{
                holder.setImage(R.id.icon, R.drawable.ic_files_page_item_play_stop)
                (holder.getView(R.id.fileName) as TextView).setTextColor(Color.parseColor("#09C1CE"))
                (holder.getView(R.id.tip) as TextView).setTextColor(Color.parseColor("#09C1CE"))
                (holder.getView(R.id.icon) as ImageView).setOnClickListener{
                    mList[position].state= STATE_START
                    // Resumes without calling setDataSource, so the source loaded when this row
                    // left the initial state is reused.
                    callback.start()
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Sets every bean back to the initial state and redraws. It makes no player calls, so any
     * pausing or stopping is left to the caller.
     */
    fun  reData(){
        mList.forEach {  it.state= STATE_INITIAL}
       notifyDataSetChanged()
    }

    fun setData(list:List<FileBean>){
        // Keeps a reference to the caller's list rather than a copy, so state changes made here
        // show through the caller's reference.
        this.mList=list
        notifyDataSetChanged()
    }

    interface CilckItemCallback{
        fun itemClick(bean:FileBean)
        fun more(bean:FileBean)
        fun noData(boolean: Boolean)
        fun setDataSource(path:String)
        fun clickFolder(bean: FileBean)
        fun start()
        fun pause()
    }
}
