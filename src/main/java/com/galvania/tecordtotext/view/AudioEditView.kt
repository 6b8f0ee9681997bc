/*
 * The trimming variant of the timeline. It turns on both range thumbs and forwards each thumb or
 * cursor change to one OnScrollListener as a ScrollInfo snapshot. Times are in milliseconds, and
 * the pixel fields are screen x values computed by the base view. Without a listener, changes are
 * dropped.
 */
package com.galvania.tecordtotext.view

import android.content.Context
import android.util.AttributeSet

/**
 * 音频裁剪：开始、结束滑块和播放游标
 */
class AudioEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AudioEditBaseView(context, attrs, true) {

    interface OnScrollListener {
        fun onScrollThumb(info: ScrollInfo)
        fun onScrollCursor(info: ScrollInfo)
    }

    data class ScrollInfo(
        val startTime: Int,
        val endTime: Int,
        val indexTime: Int,
        val startPx: Float,
        val endPx: Float,
        val indexPx: Float
    )

    /**
     * Only one listener is held; setting another replaces it.
     */
    private var listener: OnScrollListener? = null

    fun setOnScrollListener(listener: OnScrollListener) {
        this.listener = listener
    }

    /**
     * Reached on thumb drags, and from updateCursor when playback reaches the end time.
     */
    override fun dispatchScrollThumb(
        startTime: Int, endTime: Int, indexTime: Int, startPx: Float, endPx: Float, indexPx: Float
    ) {
        listener?.onScrollThumb(ScrollInfo(startTime, endTime, indexTime, startPx, endPx, indexPx))
    }

    /**
     * Reached on every touch step that moves the cursor, with indexTime already clamped to the
     * selected range.
     */
    override fun dispatchScrollCursor(
        startTime: Int, endTime: Int, indexTime: Int, startPx: Float, endPx: Float, indexPx: Float
    ) {
        listener?.onScrollCursor(ScrollInfo(startTime, endTime, indexTime, startPx, endPx, indexPx))
    }
}
