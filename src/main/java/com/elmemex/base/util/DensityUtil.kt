/*
 * Rounds dp to whole pixels: 10dp at density 2.625 gives 26.
 */
package com.elmemex.base.util

import android.content.res.Resources

object DensityUtil {
    @JvmStatic
    fun dipTopxAsInt(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
