/*
 * Logs through android.util.Log under the tag LogUtils when no tag is given; a null message prints
 * as the text null.
 */
package com.elmemex.base.util

import android.util.Log

object LogUtils {
    private const val TAG = "LogUtils"

    fun e(msg: String?) {
        Log.e(TAG, msg.toString())
    }

    fun e(tag: String?, msg: String?) {
        Log.e(tag ?: TAG, msg.toString())
    }

    fun d(msg: String?) {
        Log.d(TAG, msg.toString())
    }

    fun d(tag: String?, msg: String?) {
        Log.d(tag ?: TAG, msg.toString())
    }

    fun i(tag: String?, msg: String?) {
        Log.i(tag ?: TAG, msg.toString())
    }
}
