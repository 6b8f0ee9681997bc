/*
 * Shows FileBean rows for multi-selection, using a folder layout for folder entries and a file
 * layout for all others. setData swaps in the caller's list and redraws it. A tap flips that
 * bean's select flag in place, reports the position to BatchCallback and redraws every row. Each
 * row gets a coloured source tag picked from origin. Its detail line shows the save time for
 * folders, and duration, size and save time for files, plus a has-text marker and the file
 * extension.
 */
package com.galvania.tecordtotext.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.util.TimeUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.utils.SizeUtils

class BatchAdapter(var mContext: Context, var callback: BatchCallback) :
    RecyclerView.Adapter<RecyclerViewHolder>() {
    /**
     * Non-folder rows keep the default view type from super, which is 0, so it cannot clash with
     * this value of 1.
     */
    private val IS_FOLDER = 1 // 是文件夹
    /**
     * Only the reference is kept, so select changes made on tap land in the caller's own FileBean
     * objects.
     */
    private var mList: List<FileBean> = arrayListOf()

    /**
     * Both layouts must contain fileName, selectIcon, tag and tip. The file layout must also have
     * hasTextTip and formatTip, because onBindViewHolder looks them up for non-folder rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        if (viewType == IS_FOLDER) {
            return RecyclerViewHolder(
                LayoutInflater.from(mContext)
                    .inflate(R.layout.item_batch_folder, parent, false)
            )
        } else {
            return RecyclerViewHolder(
                LayoutInflater.from(mContext)
                    .inflate(R.layout.item_batch, parent, false)
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (mList[position].is_folder) {
            return IS_FOLDER
        }
        return super.getItemViewType(position)
    }

    override fun getItemCount() = mList.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.fileName, mList[position].file_name)
        if (mList[position].select) {
            holder.setImage(R.id.selectIcon, R.drawable.ic_select_y)
        } else {
            holder.setImage(R.id.selectIcon, R.drawable.ic_select_n)
        }
        // The listener captures this bind's position. Each click ends in notifyDataSetChanged, so
        // every row is rebound with a fresh position.
        holder.itemView.setOnClickListener() {
            mList[position].select = !mList[position].select
            if (mList[position].select) {
                // The flag is flipped before the callback runs, so the bean already holds its new
                // state when the caller is told.
                callback.selectItem(position)
            } else {
                callback.noSelectItem(position)
            }


            notifyDataSetChanged()
        }
        // 按文件来源显示标签
        when (mList[position].origin) {
            0 -> {
                (holder.getView(R.id.tag) as TextView).text = "其他"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_other_bg)
            }
            1 -> {
                (holder.getView(R.id.tag) as TextView).text = "录音机"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_record_bg)
            }
            2 -> {
                (holder.getView(R.id.tag) as TextView).text = "边录边转文字"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_recode_to_text_bg)
            }
            3 -> {
                (holder.getView(R.id.tag) as TextView).text = "文字转音频"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_text_to_audio_bg)
            }
            4 -> {
                (holder.getView(R.id.tag) as TextView).text = "音频转文字"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_audio_to_text_bg)
            }
            5 -> {
                (holder.getView(R.id.tag) as TextView).text = "视频提取"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_video_bg)
            }
            6 -> {
                (holder.getView(R.id.tag) as TextView).text = "音频合并"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_merge_bg)
            }
            7 -> {
                (holder.getView(R.id.tag) as TextView).text = "音频裁剪"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_tailoring_bg)
            }
            8 -> {
                (holder.getView(R.id.tag) as TextView).text = "音频分割"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_segmentation_bg)
            }
            9 -> {
                (holder.getView(R.id.tag) as TextView).text = "音频格式转换"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_conversion_bg)
            }
            11 -> {
                (holder.getView(R.id.tag) as TextView).text = "文件夹"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_folder_bg)
            }
            else -> {
                (holder.getView(R.id.tag) as TextView).text = "其他"
                (holder.getView(R.id.tag) as TextView).setBackgroundResource(R.drawable.shape_files_page_item_tag_other_bg)
            }
        }
        // The view type is checked again here to choose the tip format: folders show only the save
        // time.
        if (getItemViewType(position) == IS_FOLDER) {
            //是文件夹
            holder.setText(
                R.id.tip,
                TimeUtils.timeToMMddHHmm(mList[position].save_time)
            )
        } else {
            holder.setText(
                R.id.tip,
                "${TimeUtils.secondToHHmmss(mList[position].duration)}\t\t${
                    SizeUtils.getDataSize(mList[position].file_size)
                }\t\t ${TimeUtils.timeToMMddHHmm(mList[position].save_time)}  "
            )
            // INVISIBLE hides the marker but keeps its space, so the row layout does not shift.
            if (mList[position].data_text.isNullOrEmpty()) {
                holder.itemView.findViewById<TextView>(R.id.hasTextTip).visibility = View.INVISIBLE
            } else {
                holder.itemView.findViewById<TextView>(R.id.hasTextTip).visibility = View.VISIBLE
            }
            val fileName = mList[position].file_name
            // Takes the text after the last dot, so "a.mp3" gives "mp3". A name with no dot gives
            // lastIndexOf -1, so substring(0) returns the whole name: "memo" shows as "memo格式".
            val extension = fileName.substring(fileName.lastIndexOf(".") + 1)
            holder.setText(
                R.id.formatTip,
                "${extension}格式"
            )
        }
    }


    fun setData(mList: List<FileBean>) {
        this.mList = mList
        notifyDataSetChanged()
    }


    /**
     * Both methods get the adapter position after that row's select flag has already been changed.
     */
    interface BatchCallback {
        fun selectItem(position: Int)
        fun noSelectItem(position: Int)
    }
}
