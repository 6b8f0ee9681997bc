/*
 * Lets this package use the shared caching view holder under a local name.
 */
package com.galvania.tecordtotext.adapter

typealias BaseViewHolder = com.elmemex.base.baseclass.RecyclerViewHolder
