/*
 * Plays the video whose path arrives in the VIDEO_PATH intent extra, starting playback as soon as
 * the view is set up. Without that extra the VideoView is left untouched.
 */
package com.galvania.tecordtotext.ui.activity

import android.widget.VideoView
import com.elmemex.base.baseclass.BaseActivity
import com.galvania.tecordtotext.R

class PlayVideoActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_play_video
    }
    companion object{
        const val VIDEO_PATH = "path"
    }
    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent)
                .init()
        val path = intent.getStringExtra(VIDEO_PATH)
        path?.let {
            findViewById<VideoView>(R.id.videoView).setVideoPath(it)
            findViewById<VideoView>(R.id.videoView).start()
        }
    }
}
