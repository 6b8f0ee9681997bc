/*
 * Short, uncentered toast shortcuts; Fragment.toast does nothing while the fragment is detached.
 */
package com.elmemex.base.util

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * The JVM name keeps this apart from Context.toast, which compiles to the same signature.
 */
@JvmName("toastIn")
fun toast(context: Context, msg: String?) {
    ToastUtil.show(context, msg, Toast.LENGTH_SHORT, false)
}

fun Context.toast(msg: String?) {
    ToastUtil.show(this, msg, Toast.LENGTH_SHORT, false)
}

fun Fragment.toast(msg: String?) {
    context?.let { ToastUtil.show(it, msg, Toast.LENGTH_SHORT, false) }
}
