/*
 * Shows toasts from any thread through the application context, optionally centered, by running
 * the work on the main looper.
 */
package com.elmemex.base.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import com.elmemex.base.BaseApplication

object ToastUtil {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun showToast(msg: String?) {
        // This one is long, unlike the other two.
        show(BaseApplication.application, msg, Toast.LENGTH_LONG, false)
    }

    @JvmStatic
    fun showShortToast(msg: String?) {
        show(BaseApplication.application, msg, Toast.LENGTH_SHORT, false)
    }

    @JvmStatic
    fun showCenterToast(msg: String?) {
        show(BaseApplication.application, msg, Toast.LENGTH_SHORT, true)
    }

    internal fun show(context: Context, msg: String?, duration: Int, center: Boolean) {
        runOnMain {
            // applicationContext keeps the toast from holding the caller's activity.
            val toast = Toast.makeText(context.applicationContext, msg, duration)
            if (center) toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    internal fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs at once; elsewhere it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }
}
