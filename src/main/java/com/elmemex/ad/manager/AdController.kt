// Stand-in for the ad SDK: it shows no ad and goes straight on as the end of an ad would.
package com.elmemex.ad.manager

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.elmemex.base.BaseApplication
import com.elmemex.base.util.SPUtil

class AdController private constructor(private val activity: Activity) {
    /** shown by the splash screen, not on a return to the foreground */
    private val fromStart = BaseApplication.isFromStart
    private val handler = Handler(Looper.getMainLooper())
    private val adEnd = Runnable { onAdEnd() }

    fun show() {
        handler.post(adEnd)
    }

    fun destroy() {
        handler.removeCallbacks(adEnd)
    }

    /** After the splash ad the app goes to the guide on its first start, otherwise home. */
    private fun onAdEnd() {
        if (!fromStart || activity.isFinishing) return
        val target = if (SPUtil.getInstance().getBoolean("notFirst")) HOME_ACTIVITY else FIRST_GUIDE_ACTIVITY
        activity.startActivity(Intent().setClassName(activity, target))
        activity.finish()
    }

    class Builder(private val activity: Activity, private val key: String) {
        private var container: FrameLayout? = null
        private var loading = false

        fun setContainer(container: FrameLayout): Builder {
            this.container = container
            return this
        }

        fun setLoading(loading: Boolean): Builder {
            this.loading = loading
            return this
        }

        fun create(): AdController = AdController(activity)
    }

    companion object {
        private const val FIRST_GUIDE_ACTIVITY = "com.galvania.tecordtotext.ui.activity.FirstGuideActivity"
        private const val HOME_ACTIVITY = "com.galvania.tecordtotext.ui.activity.HomeActivity"
    }
}
