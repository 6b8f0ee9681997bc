/*
 * Builds a centered toast with a custom icon-and-text view, or a plain short toast, bound to the
 * application context.
 */
package com.elmemex.base.util

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class ToastUtils private constructor(private val context: Context) {

    fun showShortToast(msg: String?) {
        ToastUtil.show(context, msg, Toast.LENGTH_SHORT, false)
    }

    /** icon toast shown when a transcription completes */
    fun showImgToast() {
        // Posted to the main thread, where the views and the toast are built.
        ToastUtil.runOnMain {
            val density = context.resources.displayMetrics.density
            // Sizes scale with density: at 2.0 the padding is 32 px and the icon 96 by 96 px.
            val pad = (16 * density).toInt()
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(pad, pad, pad, pad)
                // Semi-transparent black behind white text.
                setBackgroundColor(0xCC000000.toInt())
            }
            layout.addView(ImageView(context).apply { setImageResource(context.applicationInfo.icon) },
                LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt()))
            layout.addView(TextView(context).apply {
                text = TEXT
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(0, pad / 2, 0, 0)
            })
            // makeText supplies the toast; its default view is replaced by the layout below.
            val toast = Toast.makeText(context, TEXT, Toast.LENGTH_SHORT)
            @Suppress("DEPRECATION")
            toast.view = layout
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    companion object {
        private const val TEXT = "转写完成"

        /**
         * Creates a new instance on each call; it is not cached.
         */
        @JvmStatic
        fun getInstance(context: Context): ToastUtils = ToastUtils(context.applicationContext)
    }
}
