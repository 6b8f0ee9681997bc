/*
 * Builds new Glide options on each call, with one drawable for both placeholder and error.
 */
package com.elmemex.base.baseclass

import com.bumptech.glide.request.RequestOptions

import com.elmemex.base.R

internal val recyclerViewHolderOptions = { RequestOptions()
        .placeholder(R.drawable.ic_zw)
        .error(R.drawable.ic_zw) }
