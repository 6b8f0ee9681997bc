/*
 * An image loading engine for PictureSelector, backed by Glide and shared through a single lazily
 * created instance. Plain, folder and grid loads go straight into an ImageView; folder and grid
 * thumbnails use fixed 180 and 200 pixel crops. The callback variant loads a Bitmap and reports
 * loading start and end. It then shows the image either in the ImageView or, for long images, in
 * the SubsamplingScaleImageView, keeping only one of the two views visible.
 */
package com.galvania.tecordtotext.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.tools.MediaUtils
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.ImageViewState
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * PictureSelector 的图片加载引擎
 */
class GlideEngine private constructor() : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        longImageView: SubsamplingScaleImageView?,
        callback: OnImageCompleteCallback?
    ) {
        // A custom BitmapImageViewTarget is used so that the decoded Bitmap can be routed to
        // either view before it is set.
        Glide.with(context).asBitmap().load(url).into(object : BitmapImageViewTarget(imageView) {
            override fun onLoadStarted(placeholder: Drawable?) {
                super.onLoadStarted(placeholder)
                callback?.onShowLoading()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                callback?.onHideLoading()
            }

            override fun setResource(resource: Bitmap?) {
                // The loading indicator is hidden before anything else, so it also goes away when
                // the resource is null.
                callback?.onHideLoading()
                if (resource == null) {
                    return
                }
                // This is true only when a long view was supplied and MediaUtils.isLongImg accepts
                // the size, so the !! below always finds a non-null view.
                val isLongImage = longImageView != null && MediaUtils.isLongImg(resource.width, resource.height)
                if (isLongImage) {
                    imageView.visibility = View.GONE
                    longImageView!!.visibility = View.VISIBLE
                    longImageView.isQuickScaleEnabled = true
                    longImageView.isZoomEnabled = true
                    // The long view gets the cached bitmap with an initial ImageViewState of scale
                    // 0, center (0, 0) and orientation 0, with quick scale and zoom turned on.
                    longImageView.setImage(ImageSource.cachedBitmap(resource), ImageViewState(0f, PointF(0f, 0f), 0))
                } else {
                    // For a normal image the long view is hidden, so a view reused after a long
                    // image does not keep showing it.
                    longImageView?.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                    imageView.setImageBitmap(resource)
                }
            }
        })
    }

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        // Folder covers are decoded as 180x180 bitmaps and center-cropped.
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }

    companion object {
        /**
         * The private constructor and lazy delegate make createGlideEngine return the same
         * instance on every call.
         */
        private val instance by lazy { GlideEngine() }

        fun createGlideEngine(): GlideEngine = instance
    }
}
