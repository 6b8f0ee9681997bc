/*
 * Sets pixel margins on a view, but only when its layout params support margins.
 */
package com.galvania.tecordtotext.utils

import android.view.View
import android.view.ViewGroup

object ViewUtil {
    fun setMargins(view: View, l: Int, t: Int, r: Int, b: Int) {
        val params = view.layoutParams
        // Params without margin support are left unchanged, and no layout is requested.
        if (params is ViewGroup.MarginLayoutParams) {
            params.setMargins(l, t, r, b)
            view.requestLayout()
        }
    }
}
