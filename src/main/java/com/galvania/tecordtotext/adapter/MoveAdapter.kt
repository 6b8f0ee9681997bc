/*
 * Lists file and folder records for a move screen and picks one of two row layouts for each item
 * from its is_folder flag. The caller hands over the list with setData, and the adapter then
 * redraws every row. Each row shows the file name and an origin tag. Folder rows add a save time
 * and report taps through clickFolder with the tapped bean. File rows show duration, size, a text
 * marker and the extension, and a tap only calls clickFile.
 */
package com.galvania.tecordtotext.adapter

import android.annotation.SuppressLint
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

/**
 * mContext is used to inflate both row layouts, and callback receives every row tap; both must be
 * supplied when the adapter is built.
 */
class MoveAdapter(var mContext: Context, var callback:MoveCallback):RecyclerView.Adapter<RecyclerViewHolder>() {
    private var mList: MutableList<FileBean> = mutableListOf()
    /**
     * View type returned for folder rows; file rows fall back to the default view type from
     * RecyclerView.Adapter, which is 0, so the two never collide.
     */
    private val IS_FOLDER = 1

    /**
     * clickFile carries no item, while clickFolder passes the bean of the tapped folder.
     */
    interface MoveCallback {
        fun clickFile()
        fun clickFolder(bean: FileBean)
    }

    override fun getItemViewType(position: Int): Int {
        if (mList[position].is_folder) return IS_FOLDER
        return super.getItemViewType(position)
    }

    /**
     * viewType comes from getItemViewType, so every folder gets the folder layout and every other
     * item gets the file layout, which holds the hasTextTip and formatTip views used in the file
     * branch of binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return if (viewType == IS_FOLDER) RecyclerViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_move_page_folder, parent, false)
        ) else RecyclerViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_move_page_file, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.fileName, mList[position].file_name)
        // origin picks the tag label and background; codes 0 to 9 and 11 have their own entry, and
        // any other value, such as 10 or a negative number, is shown the same way as 0.
        when (mList[position].origin) {
            // 其他
            0 -> {
                holder.getView<TextView>(R.id.tag).text = "其他"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_other_bg)
            }
            // 录音机
            1 -> {
                holder.getView<TextView>(R.id.tag).text = "录音机"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_record_bg)
            }
            // 边录边转文字
            2 -> {
                holder.getView<TextView>(R.id.tag).text = "边录边转文字"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_recode_to_text_bg)
            }
            // 文字转音频
            3 -> {
                holder.getView<TextView>(R.id.tag).text = "文字转音频"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_text_to_audio_bg)
            }
            // 音频转文字
            4 -> {
                holder.getView<TextView>(R.id.tag).text = "音频转文字"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_audio_to_text_bg)
            }
            // 视频提取
            5 -> {
                holder.getView<TextView>(R.id.tag).text = "视频提取"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_video_bg)
            }
            // 音频合并
            6 -> {
                holder.getView<TextView>(R.id.tag).text = "音频合并"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_merge_bg)
            }
            // 音频裁剪
            7 -> {
                holder.getView<TextView>(R.id.tag).text = "音频裁剪"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_tailoring_bg)
            }
            // 音频分割
            8 -> {
                holder.getView<TextView>(R.id.tag).text = "音频分割"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_segmentation_bg)
            }
            // 音频格式转换
            9 -> {
                holder.getView<TextView>(R.id.tag).text = "音频格式转换"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_conversion_bg)
            }
            // 文件夹
            11 -> {
                holder.getView<TextView>(R.id.tag).text = "文件夹"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_folder_bg)
            }
            else -> {
                holder.getView<TextView>(R.id.tag).text = "其他"
                holder.getView<TextView>(R.id.tag)
                    .setBackgroundResource(R.drawable.shape_files_page_item_tag_other_bg)
            }
        }

        // Checks the folder flag through getItemViewType, so this branch always matches the layout
        // chosen in onCreateViewHolder.
        if (getItemViewType(position) == IS_FOLDER) {// 文件夹
            // Folder rows show only the save time as their tip.
            holder.setText(R.id.tip, TimeUtils.timeToMMddHHmm(mList[position].save_time))
            holder.itemView.setOnClickListener {
                callback.clickFolder(mList[position])
            }
        } else {// 文件
            // The file layout gets a tip line with duration, size and save time, then the text
            // marker, then the extension. The extension is the text after the last '.', so
            // 'memo.m4a' reads 'm4a格式'. A name with no '.' shows whole, because lastIndexOf gives
            // -1 and substring starts at 0.
            val secondTime = TimeUtils.secondToHHmmss(mList[position].duration)
            // Duration, formatted data size and save time are joined with pairs of tab characters
            // into one line.
            holder.setText(
                R.id.tip,
                "$secondTime\t\t${SizeUtils.getDataSize(mList[position].file_size)}\t\t ${
                    TimeUtils.timeToMMddHHmm(mList[position].save_time)
                }  "
            )

            // 是否有文字
            if (mList[position].data_text.isNullOrEmpty()) {
                // INVISIBLE rather than GONE keeps the marker's space, so rows with and without
                // text share the same layout; null and empty text both hide it.
                holder.itemView.findViewById<TextView>(R.id.hasTextTip).visibility = View.INVISIBLE
            } else {
                holder.itemView.findViewById<TextView>(R.id.hasTextTip).visibility = View.VISIBLE
            }

            // 标志 后缀名
            holder.setText(
                R.id.formatTip,
                "${mList[position].file_name.substring(mList[position].file_name.lastIndexOf(".") + 1)}格式"
            )

            // 点击文件
            holder.itemView.setOnClickListener {
                // A file tap forwards nothing about the row, unlike the folder branch, which
                // passes its bean.
                callback.clickFile()
            }
        }

    }

    /**
     * Holds the caller's list itself rather than a copy, then redraws every row; later edits to
     * that list are not announced to RecyclerView until another setData or notify call.
     */
    fun setData(list: MutableList<FileBean>) {
        mList = list
        notifyDataSetChanged()
    }

}
