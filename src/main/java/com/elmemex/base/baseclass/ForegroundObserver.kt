/*
 * Detects the app returning from the background by counting started activities, then shows a
 * start_page AdController unless the splash is up or a one-shot skip flag is set.
 */
package com.elmemex.base.baseclass

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseApplication

/**
 * Shows the splash ad when the app comes back to the foreground.
 * isShowAd = false or hideAd = true skips the next one.
 */
object ForegroundObserver : Application.ActivityLifecycleCallbacks {
    @JvmField
    var isShowAd = true

    @JvmField
    var hideAd = false

    private var startedCount = 0
    private var inBackground = false
    private var adController: AdController? = null

    override fun onActivityStarted(activity: Activity) {
        // Switching from A to B starts B before A stops, so the count stays above 0; only the
        // first start after a real trip to the background gets past the check below.
        startedCount++
        if (startedCount != 1 || !inBackground) return
        inBackground = false
        if (BaseApplication.isFromStart) return
        // The skip is one-shot: both flags reset here.
        if (!isShowAd || hideAd) {
            isShowAd = true
            hideAd = false
            return
        }
        adController?.destroy()
        adController = AdController.Builder(activity, "start_page").create()
        adController?.show()
    }

    override fun onActivityStopped(activity: Activity) {
        // A rotation stops and restarts the activity; isChangingConfigurations keeps that from
        // counting as going to the background.
        startedCount--
        if (startedCount == 0 && !activity.isChangingConfigurations) {
            inBackground = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
