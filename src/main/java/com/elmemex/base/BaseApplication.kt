/*
 * Publishes the application, its context and a main-thread handler as companion fields, opens the
 * preferences store and starts foreground tracking when the process starts.
 */
package com.elmemex.base

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.SPUtil

open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        mContext = applicationContext
        handler = Handler(Looper.getMainLooper())
        SPUtil.init(this)
        registerActivityLifecycleCallbacks(ForegroundObserver)
    }

    companion object {
        /**
         * These are lateinit, so reading them before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: Application
        lateinit var mContext: Context
        lateinit var handler: Handler

        /** true while the splash screen is showing */
        var isFromStart = false
    }
}
