/*
 * Reads the screen width in pixels and converts dp to pixels without rounding, unlike DensityUtil.
 */
package com.elmemex.base.util

import android.content.Context

object DeviceUtils {
    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun dp2px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
