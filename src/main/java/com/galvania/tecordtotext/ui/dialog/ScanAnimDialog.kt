/*
 * A full-screen dialog that cannot be cancelled and loops a scanning animation on one image. Each
 * show() builds a new animation and starts it, and dismiss() cancels and clears it, so the two
 * calls are meant to be paired.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import com.galvania.tecordtotext.R

/**
 * 类描述：扫描动效图
 */
class ScanAnimDialog: Dialog {
    constructor(context: Context): super(context, R.style.MyDialog){}

    private var mAnimation: TranslateAnimation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_scan_anim)
        val layoutParams = window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Back presses and outside touches cannot close the dialog; only a dismiss() call from
        // code does.
        setCancelable(false)
    }

    override fun show() {
        super.show()
        // X stays fixed while Y moves from 0 to 0.9 of the parent's height, so a 1000 px parent
        // gives a 900 px sweep.
        mAnimation = TranslateAnimation(Animation.ABSOLUTE,0.0f,Animation.ABSOLUTE,0.0f,Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.9f)
        // Each pass takes 3.5 s at a constant speed, then the image jumps back to the top and
        // repeats until it is cancelled.
        mAnimation?.duration = 3500
        mAnimation?.repeatCount = Animation.INFINITE
        mAnimation?.repeatMode = Animation.RESTART
        mAnimation?.interpolator = LinearInterpolator()
        findViewById<ImageView>(R.id.iv_anim).startAnimation(mAnimation)
    }

    override fun dismiss() {
        super.dismiss()
        mAnimation?.cancel()
        findViewById<ImageView>(R.id.iv_anim).clearAnimation()
    }

}
