/*
 * Lists FileBean entries for import in a RecyclerView with one row layout, showing name, size and
 * save date. The user can preview a file's audio from its icon. Playback state lives in each
 * bean's state field: the first tap goes from idle to playing, and later taps switch between
 * paused and playing. Each change calls FilePathCallback and redraws all rows. A tap on the row
 * body hands the bean to click. Rows can be replaced with setData, appended with addData, or reset
 * to idle with reData.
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

class ImportAdapter(
    var mContext: Context,
    var filePathCallback: FilePathCallback,
) : RecyclerView.Adapter<RecyclerViewHolder>() {
    /**
     * Public and mutable so callers can read or swap it; setData stores the given list by
     * reference.
     */
    var mList: MutableList<FileBean> = ArrayList()


    /**
     * State codes kept in FileBean.state; any other value leaves the icon without a playback
     * listener.
     */
    private var STATE_INITIAL = 0
    private val STATE_START = 1
    private val STATE_STOP = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            RecyclerViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.item_import_file, parent, false)
        return RecyclerViewHolder(view)
    }


    /**
     * Reports emptiness to the callback on every count query.
     */
    override fun getItemCount(): Int {
        filePathCallback.NullData(mList.size == 0)
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // Sets the default icon before the state branch, so a bean whose state is not 0 to 2 still
        // shows it.
        holder.setImage(R.id.icon, R.drawable.ic_import_page_item_icon)
        holder.setText(R.id.fileName, mList[position].file_name)

        // A save_time of 0 means the date is unknown, so a placeholder is shown.
        val saveTime =
            if (mList[position].save_time == 0L) "未知" else TimeUtils.timeFormat(
                "yyyy/MM/dd",
                mList[position].save_time
            )

        holder.setText(R.id.tip, SizeUtils.getDataSize(mList[position].file_size) + "   " + saveTime)

        holder.itemView.setOnClickListener {
            filePathCallback.click(mList[position])
        }

        // The icon controls playback and the row body selects. The active row, playing or paused,
        // has green text; idle rows have dark grey text.
        val state = mList[position].state
        if (state == STATE_INITIAL) {
            holder.setImage(R.id.icon, R.drawable.ic_import_page_item_icon)
            holder.getView<TextView>(R.id.fileName).setTextColor(Color.parseColor("#343434"))
            holder.getView<TextView>(R.id.tip).setTextColor(Color.parseColor("#343434"))
            holder.getView<ImageView>(R.id.icon).setOnClickListener {
                // Clears every bean so only the tapped row is active, then points the player at
                // this file and starts it.
                for (bean in mList) {
                    bean.state = STATE_INITIAL
                }
                mList[position].state = STATE_START
                filePathCallback.setDataSource(mList[position].file_path)
                filePathCallback.start()
                notifyDataSetChanged()

            }
        } else if (state == STATE_START) {
            holder.setImage(R.id.icon, R.drawable.ic_icon_voice_play)
            holder.getView<TextView>(R.id.fileName).setTextColor(Color.parseColor("#FF19AC59"))
            holder.getView<TextView>(R.id.tip).setTextColor(Color.parseColor("#FF19AC59"))

            holder.getView<ImageView>(R.id.icon).setOnClickListener {
                // Pauses without changing the source, so a later tap can resume the same file.
                mList[position].state = STATE_STOP
                filePathCallback.pause()
                notifyDataSetChanged()
            }

        } else if (state == STATE_STOP) {

            holder.setImage(R.id.icon, R.drawable.ic_icon_voice_stop)
            holder.getView<TextView>(R.id.fileName).setTextColor(Color.parseColor("#FF19AC59"))
            holder.getView<TextView>(R.id.tip).setTextColor(Color.parseColor("#FF19AC59"))

            holder.getView<ImageView>(R.id.icon).setOnClickListener {
                // Resumes the file that is already loaded; setDataSource is not called again.
                mList[position].state = STATE_START
                filePathCallback.start()
                notifyDataSetChanged()
            }
        }

    }


    /**
     * Returns all rows to idle without calling the callback.
     */
    fun reData() {
        for (bean in mList) {
            bean.state = STATE_INITIAL
        }
        notifyDataSetChanged()
    }

    fun setData(list: MutableList<FileBean>) {
        mList = list
        notifyDataSetChanged()
    }

    /**
     * Appends to the held list, including one passed to setData, and notifies only the new last
     * index instead of redrawing every row.
     */
    fun addData(item: FileBean) {
        mList.add(item)
        notifyItemInserted(mList.lastIndex)
    }

    /**
     * NullData is called from getItemCount with whether the list is empty.
     */
    interface FilePathCallback {
        fun NullData(isEmpty: Boolean)
        fun click(bean: FileBean)
        fun setDataSource(path: String)
        fun start()
        fun pause()
    }
}
