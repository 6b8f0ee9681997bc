/*
 * Shows FileBean rows in a RecyclerView, with a folder layout for entries flagged is_folder and a
 * file layout for the rest. Each file row keeps a playback state in the bean's own state field.
 * Tapping the play area moves that state, sends the matching setDataSource, start or pause call to
 * Callback, and redraws the whole list so every icon matches its bean. Starting a row first resets
 * all beans, so after a start only that row is active. setData swaps in a new list and reData
 * returns every row to idle.
 */
package com.galvania.tecordtotext.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.util.TimeUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.ui.activity.AudioToTextActivity
import com.galvania.tecordtotext.ui.fragment.FilesFragment
import com.galvania.tecordtotext.utils.SizeUtils

class FilesAdapter(var mContext: Context, var callback: Callback) :
    RecyclerView.Adapter<RecyclerViewHolder>() {

    /**
     * View type for folder rows; other rows get the default from super, which is 0.
     */
    private val IS_FOLDER = 1

    /**
     * Values of FileBean.state: 0 shows the play icon, 1 is playing (the next tap pauses), 2 is
     * paused (the next tap resumes). A bean with any other value gets no play listener here.
     */
    private var STATE_INITIAL = 0
    private val STATE_START = 1
    private val STATE_STOP = 2

    /**
     * Holds the list passed to setData by reference, so state changes made here show in the
     * caller's list too.
     */
    private var mList: MutableList<FileBean> = ArrayList()


    /**
     * Chooses the layout in onCreateViewHolder and the branch in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        if (mList[position].is_folder) {
            return IS_FOLDER
        }
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerViewHolder {
        return if (viewType == IS_FOLDER) {
            val view =
                LayoutInflater.from(mContext).inflate(R.layout.item_files_page_folder, parent, false)
            RecyclerViewHolder(view)

        } else {
            val view =
                LayoutInflater.from(mContext).inflate(R.layout.item_files_page_file, parent, false)

            RecyclerViewHolder(view)
        }

    }

    /**
     * Reports emptiness to the callback each time RecyclerView asks for the count, so the
     * empty-state view follows setData and every notify call.
     */
    override fun getItemCount(): Int {
        callback.noData(mList.size == 0)
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.fileName, mList[position].file_name)
        // Label showing where the file came from
        when (mList[position].origin) {
            // Origin codes 0 to 9 and 11 map to fixed labels; 10 and any unlisted code get the
            // same label as 0.
            1 -> holder.getView<TextView>(R.id.tag).text = "录音机"
            2 -> holder.getView<TextView>(R.id.tag).text = "边录边转文字"
            3 -> holder.getView<TextView>(R.id.tag).text = "文字转音频"
            4 -> holder.getView<TextView>(R.id.tag).text = "音频转文字"
            5 -> holder.getView<TextView>(R.id.tag).text = "视频提取"
            6 -> holder.getView<TextView>(R.id.tag).text = "音频合并"
            7 -> holder.getView<TextView>(R.id.tag).text = "音频裁剪"
            8 -> holder.getView<TextView>(R.id.tag).text = "音频分割"
            9 -> holder.getView<TextView>(R.id.tag).text = "格式转换"
            0 -> holder.getView<TextView>(R.id.tag).text = "其他"
            11 -> holder.getView<TextView>(R.id.tag).text = "文件夹"
            else -> holder.getView<TextView>(R.id.tag).text = "其他"
        }
        // Folder rows show the save time as month, day, hour and minute. They send tap, rename and
        // delete to the callback and have no playback controls.
        if (getItemViewType(position) == IS_FOLDER) {
            holder.setText(R.id.tip, TimeUtils.timeToMMddHHmm(mList[position].save_time))

            holder.itemView.setOnClickListener {
                callback.clickFolder(mList[position])
            }
            holder.getView<LinearLayout>(R.id.rename).setOnClickListener {
                callback.folderRename(mList[position])
            }
            holder.getView<LinearLayout>(R.id.delete).setOnClickListener {
                callback.folderDelete(mList[position])
            }

        } else {
            // A save_time of 0 is shown as a placeholder instead of being formatted as the epoch
            // date.
            val saveTimeFormatted =
                if (mList[position].save_time == 0L) "未知" else TimeUtils.timeFormat("yyyy/MM/dd", mList[position].save_time)

            // Joins duration as hours:minutes:seconds, readable size and save date, with two
            // spaces between each.
            holder.setText(
                R.id.tip,
                TimeUtils.secondToHHmmss(mList[position].duration) + "  " + SizeUtils.getDataSize(
                    mList[position].file_size
                ) + "  " + saveTimeFormatted
            )
            val state = mList[position].state
            if (state == STATE_INITIAL) {
                holder.getView<ImageView>(R.id.iv_play)
                    .setImageResource(R.drawable.ic_files_page_item_play_icon)
                holder.getView<LinearLayout>(R.id.play).setOnClickListener {
                    // Clears every row before marking this one. For example, with row 2 paused,
                    // tapping row 5 puts row 2 back to 0 and row 5 at 1, then points the player at
                    // row 5's file.
                    for (bean in mList) {
                        bean.state = STATE_INITIAL
                    }
                    mList[position].state = STATE_START
                    callback.setDataSource(mList[position].file_path)
                    callback.start()
                    // A full refresh is needed because other rows' states may have changed, not
                    // just this one.
                    notifyDataSetChanged()
                }

            } else if (state == STATE_START) {
                holder.getView<ImageView>(R.id.iv_play)
                    .setImageResource(R.drawable.ic_files_page_item_play_start)

                holder.getView<LinearLayout>(R.id.play).setOnClickListener {
                    mList[position].state = STATE_STOP
                    callback.pause()
                    notifyDataSetChanged()
                }

            } else if (state == STATE_STOP) {
                holder.getView<ImageView>(R.id.iv_play)
                    .setImageResource(R.drawable.ic_files_page_item_play_stop)

                holder.getView<LinearLayout>(R.id.play).setOnClickListener {
                    // Resumes without setDataSource, since the paused row's file is still the
                    // loaded source.
                    mList[position].state = STATE_START
                    callback.start()
                    notifyDataSetChanged()
                }
            }
            // Opens AudioToTextActivity with the file id. The cast requires mContext to be an
            // Activity, and FilesFragment.TO_AUDIO marks the result.
            holder.itemView.setOnClickListener {
                val intent = Intent(mContext, AudioToTextActivity::class.java)
                intent.putExtra("file_id", mList[position].file_id)
                (mContext as Activity).startActivityForResult(intent, FilesFragment.TO_AUDIO)
            }

            holder.getView<ImageView>(R.id.edit).setOnClickListener {
                callback.edit(mList[position])
            }
        }


    }

    /**
     * Keeps the given list itself, not a copy, then redraws all rows.
     */
    fun setData(list: MutableList<FileBean>) {
        mList = list
        notifyDataSetChanged()
    }

    /**
     * Changes only what is shown; no callback method is called, so the player is not paused from
     * here.
     */
    fun reData() {
        for (bean in mList) {
            bean.state = STATE_INITIAL
        }
        notifyDataSetChanged()
    }

    /**
     * start follows setDataSource when an idle row is tapped, and is called alone when a paused
     * row resumes.
     */
    interface Callback {
        fun noData(isEmpty: Boolean)
        fun clickFolder(bean: FileBean)
        fun folderRename(bean: FileBean)
        fun folderDelete(bean: FileBean)
        fun edit(bean: FileBean)
        fun setDataSource(path: String)
        fun start()
        fun pause()
    }
}
