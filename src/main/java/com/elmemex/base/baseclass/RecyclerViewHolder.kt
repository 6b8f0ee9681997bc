/*
 * Caches each child view by id after its first lookup and offers text, drawable and Glide image
 * setters on top of that cache.
 */
package com.elmemex.base.baseclass

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

open class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(@IdRes id: Int): T {
        var view = views.get(id)
        // A missing id stores null, so each lookup for it repeats findViewById.
        if (view == null) {
            view = itemView.findViewById(id)
            views.put(id, view)
        }
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses
        // the result.
        return view as T
    }

    fun setText(@IdRes id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun setImage(@IdRes id: Int, @DrawableRes res: Int) {
        getView<ImageView>(id).setImageResource(res)
    }

    fun setImage(@IdRes id: Int, path: String?) {
        Glide.with(itemView.context).load(path).apply(recyclerViewHolderOptions()).into(getView<ImageView>(id))
    }
}
