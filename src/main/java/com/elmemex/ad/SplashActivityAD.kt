/*
 * A full-screen launch screen that shows the app's label and an ad for the "start_page" slot in
 * its container. While the screen is alive it marks the application as started from launch.
 */
package com.elmemex.ad

import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseApplication
import com.gyf.immersionbar.ImmersionBar

class SplashActivityAD : AppCompatActivity() {
    lateinit var adController: AdController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_ad)
        ImmersionBar.with(this).statusBarColor(R.color.transparent).init()
        findViewById<TextView>(R.id.appName).text = packageManager.getApplicationLabel(applicationInfo)
        // This is set before the ad loads and cleared in onDestroy, so other code can tell that
        // this launch screen is currently active.
        BaseApplication.isFromStart = true
        adController = AdController.Builder(this, "start_page")
            .setContainer(findViewById<FrameLayout>(R.id.splash_container))
            .setLoading(true)
            .create()
        adController.show()
    }

    /**
     * 屏蔽返回键与HOME键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Returning true consumes the key, so back cannot dismiss the screen while the ad
            // runs; Android normally does not deliver HOME to apps.
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BaseApplication.isFromStart = false
        // The controller is created in onCreate, so it is initialised by the time it is released
        // here.
        adController.destroy()
    }
}
