/*
 * A timeline view over a duration in milliseconds. It draws a decorative waveform, an optional
 * selected range with two draggable thumbs, and a playback cursor. setDuration resets the range to
 * the full length and must get a positive value before touches or updateCursor have any effect.
 * ACTION_DOWN picks a target; each move then converts x to a time, clamps it, stores it, and
 * reports the new state through dispatchScrollThumb or dispatchScrollCursor, which subclasses
 * forward to listeners. Reported pixel positions are screen x coordinates.
 */
package com.galvania.tecordtotext.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * 音频时间轴：开始、结束滑块（可选）和播放游标，时间单位毫秒
 */
abstract class AudioEditBaseView(context: Context, attrs: AttributeSet?, private val hasThumbs: Boolean) :
    View(context, attrs) {

    /**
     * The setters below keep 0 <= startTime <= endTime <= duration. With thumbs, a cursor dragged
     * by touch stays between startTime and endTime, while updateCursor clamps only to 0..duration.
     */
    private var duration = 0
    private var startTime = 0
    private var endTime = 0
    private var indexTime = 0

    /**
     * The thumb radius doubles as the horizontal inset, so the thumb circles at both ends fit
     * inside the view. touchSlop is how far from a thumb line a touch still grabs that thumb.
     */
    private val thumbRadius = dp(8f)
    private val touchSlop = dp(24f)
    /**
     * A buffer reused by screenX on every notification.
     */
    private val location = IntArray(2)

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFE8E8E8") }
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFBDBDBD")
        strokeWidth = dp(2f)
    }
    private val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3319AC59") }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF19AC59")
        strokeWidth = dp(2f)
    }
    private val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFFF6A00")
        strokeWidth = dp(2f)
    }

    private enum class Target { NONE, START, END, CURSOR }

    private var target = Target.NONE

    protected abstract fun dispatchScrollThumb(
        startTime: Int, endTime: Int, indexTime: Int, startPx: Float, endPx: Float, indexPx: Float
    )

    protected abstract fun dispatchScrollCursor(
        startTime: Int, endTime: Int, indexTime: Int, startPx: Float, endPx: Float, indexPx: Float
    )

    fun setDuration(ms: Int) {
        duration = ms.coerceAtLeast(0)
        startTime = 0
        endTime = duration
        indexTime = 0
        invalidate()
    }

    /**
     * 播放进度；到达结束位置时回调 onScrollThumb
     */
    fun updateCursor(ms: Int) {
        // Nothing happens until a duration is set. With duration 10000 and endTime 5000,
        // updateCursor(5200) keeps 5200 and fires the thumb callback because 5200 >= 5000.
        if (duration <= 0) {
            return
        }
        indexTime = ms.coerceIn(0, duration)
        invalidate()
        if (indexTime >= endTime) {
            notifyThumb()
        }
    }

    private fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private val trackLeft get() = thumbRadius
    /**
     * Kept at least 1 px so that timeToX and xToTime never divide by zero when the view is
     * narrower than two radii or not yet laid out.
     */
    private val trackWidth get() = (width - 2 * thumbRadius).coerceAtLeast(1f)

    /**
     * A linear mapping. With thumbRadius 8 px and a 336 px view, trackWidth is 320, so 2500 of
     * 10000 ms lands at 8 + 80 = 88 px.
     */
    private fun timeToX(time: Int): Float =
        if (duration <= 0) trackLeft else trackLeft + trackWidth * time / duration

    /**
     * The inverse of timeToX, truncated to whole milliseconds and clamped. A touch left or right
     * of the track selects 0 or duration.
     */
    private fun xToTime(x: Float): Int =
        if (duration <= 0) 0 else (((x - trackLeft) / trackWidth) * duration).toInt().coerceIn(0, duration)

    /**
     * Adds the view's left edge on screen, giving an absolute screen x.
     */
    private fun screenX(time: Int): Float {
        getLocationOnScreen(location)
        return location[0] + timeToX(time)
    }

    private fun notifyThumb() {
        dispatchScrollThumb(startTime, endTime, indexTime, screenX(startTime), screenX(endTime), screenX(indexTime))
    }

    private fun notifyCursor() {
        dispatchScrollCursor(startTime, endTime, indexTime, screenX(startTime), screenX(endTime), screenX(indexTime))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val top = paddingTop.toFloat()
        // With thumbs, the bottom 2 * thumbRadius is kept free for the thumb circles drawn under
        // the track.
        val bottom = (height - paddingBottom).toFloat() - if (hasThumbs) 2 * thumbRadius else 0f
        val centerY = (top + bottom) / 2
        canvas.drawRect(trackLeft, top, trackLeft + trackWidth, bottom, trackPaint)
        // 装饰波形
        var x = trackLeft + dp(3f)
        var i = 0
        while (x < trackLeft + trackWidth) {
            // The bar heights follow a fixed pattern, not the audio. (i*37)%11 - 5 ranges from -5
            // to 5, so each bar is 15% to 50% of the track height. For example, i=1 gives 37%11=4,
            // |4-5|=1, and 0.15+0.07=0.22.
            val h = (bottom - top) * (0.15f + 0.35f * abs(((i * 37) % 11) - 5) / 5f)
            canvas.drawLine(x, centerY - h / 2, x, centerY + h / 2, wavePaint)
            x += dp(4f)
            i++
        }
        // Before a duration is set, only the track and the decoration are drawn.
        if (duration <= 0) {
            return
        }
        val startX = timeToX(startTime)
        val endX = timeToX(endTime)
        canvas.drawRect(startX, top, endX, bottom, rangePaint)
        if (hasThumbs) {
            canvas.drawLine(startX, top, startX, bottom, thumbPaint)
            canvas.drawCircle(startX, bottom + thumbRadius, thumbRadius, thumbPaint)
            canvas.drawLine(endX, top, endX, bottom, thumbPaint)
            canvas.drawCircle(endX, bottom + thumbRadius, thumbRadius, thumbPaint)
        }
        val cursorX = timeToX(indexTime)
        canvas.drawLine(cursorX, top, cursorX, bottom, cursorPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (duration <= 0) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                target = pickTarget(event.x)
                // Keeps a scrolling parent from taking over the horizontal drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Applying the position on ACTION_DOWN makes a tap jump the target to the touch
                // point at once.
                move(event.x)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                move(event.x)
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The final position is applied and reported once more before the target is
                // cleared.
                move(event.x)
                target = Target.NONE
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        // Any other action, such as an extra pointer, goes to View's default handling.
        return super.onTouchEvent(event)
    }

    private fun pickTarget(x: Float): Target {
        if (hasThumbs) {
            val toStart = abs(x - timeToX(startTime))
            val toEnd = abs(x - timeToX(endTime))
            // A thumb is grabbed only within touchSlop of its line; otherwise the touch moves the
            // cursor. When both thumbs sit at one x, a touch left of them picks START and any
            // other picks END, so they can be pulled apart either way.
            if (toStart <= touchSlop || toEnd <= touchSlop) {
                return if (toStart < toEnd || (toStart == toEnd && x < timeToX(startTime))) Target.START else Target.END
            }
        }
        return Target.CURSOR
    }

    private fun move(x: Float) {
        val time = xToTime(x)
        when (target) {
            Target.START -> {
                // A thumb cannot cross the other: dragging start past end pins it at endTime, and
                // end past start pins it at startTime.
                startTime = time.coerceAtMost(endTime)
                notifyThumb()
            }

            Target.END -> {
                endTime = time.coerceAtLeast(startTime)
                notifyThumb()
            }

            Target.CURSOR -> {
                // Without thumbs, the cursor may go anywhere in 0..duration, since xToTime already
                // clamps.
                indexTime = if (hasThumbs) time.coerceIn(startTime, endTime) else time
                notifyCursor()
            }

            // With no active drag, state and drawing stay unchanged.
            Target.NONE -> return
        }
        invalidate()
    }
}
