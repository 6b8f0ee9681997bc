/*
 * Shows banner pages, each a drawable resource id that Glide loads into a full-size ImageView
 * built in code. onCreateHolder stores the parent's context in mContext, and onBindView passes
 * that stored context to Glide. A holder therefore has to be created before any bind.
 */
package com.galvania.tecordtotext.adapter

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.util.BannerUtils

class BannerImageAdapter(imageResIds: List<Int>) :
    BannerAdapter<Int, BannerImageAdapter.ImageHolder>(imageResIds) {
    private lateinit var mContext: Context
    class ImageHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        var imageView: ImageView= view as ImageView
    }

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): ImageHolder {
        mContext=parent!!.context
        val imageView = ImageView(parent.context)
        imageView.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // FIT_XY stretches the image to fill the view in both directions and ignores its aspect
        // ratio.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        //通过裁剪实现圆角 API<21 不实现
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BannerUtils.setBannerRound(imageView, 20f)
        }
        return ImageHolder(imageView)
    }



    override fun onBindView(holder: ImageHolder?, data: Int?, position: Int, size: Int) {
        //如果你自己加载图片，这里需要考虑内存泄漏的问题，如果你的图片加载框架，支持传入Context，最好传入Activity的上下文
        Glide.with(mContext)
            .load(data)
            .into(holder!!.imageView)
    }
}
