/*
 * An image view that holds a bitmap and a crop rectangle, and outlines that rectangle over the
 * displayed image. setImageToCrop2 sets the rectangle to the full bitmap, and this class has no
 * other code that changes it, so crop returns the whole image. onDraw maps the rectangle from
 * bitmap pixels to view coordinates through the image matrix, so the frame follows the FIT_CENTER
 * scaling.
 */
package com.galvania.tecordtotext.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView

/**
 * 图片裁剪：裁剪框为整张图片
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    private var bitmap: Bitmap? = null
    private val cropRect = Rect()
    private val drawRect = RectF()
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF19AC59")
        style = Paint.Style.STROKE
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
    }

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun setImageToCrop2(bitmap: Bitmap) {
        this.bitmap = bitmap
        cropRect.set(0, 0, bitmap.width, bitmap.height)
        setImageBitmap(bitmap)
    }

    fun canRightCrop(): Boolean {
        val bmp = bitmap ?: return false
        // False before any bitmap is set, after the bitmap is recycled, or for a zero-sized image.
        return !bmp.isRecycled && cropRect.width() > 0 && cropRect.height() > 0
    }

    fun crop(): Bitmap {
        // Throws when no bitmap was set, so callers check canRightCrop first.
        val bmp = bitmap ?: throw IllegalStateException("没有可裁剪的图片")
        return Bitmap.createBitmap(bmp, cropRect.left, cropRect.top, cropRect.width(), cropRect.height())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bitmap == null) {
            return
        }
        drawRect.set(cropRect)
        imageMatrix.mapRect(drawRect)
        // The image matrix does not include padding, so the padding offset is added to match where
        // the image is drawn.
        drawRect.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.drawRect(drawRect, framePaint)
    }
}
