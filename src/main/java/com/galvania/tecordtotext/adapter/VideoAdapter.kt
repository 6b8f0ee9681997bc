/*
 * Shows each entry of the shared VideoToAudioActivity.mList as a thumbnail with its duration and a
 * selected or unselected mark, and passes taps and long presses to the VideoClickCallback by
 * position. The adapter keeps no list of its own, so whoever changes mList or an item's isSelect
 * must notify it to redraw.
 */
package com.galvania.tecordtotext.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.RecyclerViewHolder
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.ui.activity.VideoToAudioActivity

class VideoAdapter(
    var mContext: Context,
    var callback: VideoClickCallback
) : RecyclerView.Adapter<RecyclerViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_video, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // The count is read live from the shared list, so it changes as soon as that list does.
        return VideoToAudioActivity.mList.size
    }

    override fun onBindViewHolder(
        holder: RecyclerViewHolder,
        position: Int
    ) {
        holder.setImage(R.id.img, VideoToAudioActivity.mList[position].path)
        holder.setText(R.id.duration, VideoToAudioActivity.mList[position].duration)
        // Only the icon follows isSelect here; toggling it is left to the callback.
        if (VideoToAudioActivity.mList[position].isSelect) {
            holder.setImage(R.id.selectIcon, R.drawable.ic_select_video_y)
        } else {
            holder.setImage(R.id.selectIcon, R.drawable.ic_select_video_n)
        }
        // Returning true consumes the long press, so the plain click listener does not also fire.
        holder.itemView.setOnLongClickListener {
            callback.longClickItem(position)
            true
        }
        // The position is captured at bind time, so it stays correct only while the list is
        // rebound after changes.
        holder.itemView.setOnClickListener { callback.clickItem(position) }
    }

    interface VideoClickCallback {
        fun longClickItem(position: Int)
        fun clickItem(position: Int)
    }
}
