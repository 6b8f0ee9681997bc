/*
 * Lazily reads app facts from the package manager and keeps a main-thread handler.
 */
package com.elmemex.base

import android.os.Handler
import android.os.Looper
import com.elmemex.base.util.PackageUtils

object BaseConstant {
    val versionName: String by lazy {
        val app = BaseApplication.application
        app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }

    /** the "_xxx" suffix of the CHANNEL meta-data */
    val channel: String by lazy {
        val meta = PackageUtils.getAppMetaData(BaseApplication.application, "CHANNEL")
        // "abc_x" gives "_x"; with no underscore the -1 is coerced to 0 and the whole value stays.
        meta.substring(meta.indexOf('_').coerceAtLeast(0))
    }

    val mainHandler = Handler(Looper.getMainLooper())
}
