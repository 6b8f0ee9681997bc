/*
 * Shows a two-sided conversation. Each item's original text is paired with its translation, and
 * isFromLanguage chooses between the left and the right bubble layout. The adapter owns its list:
 * setData replaces it whole and addItem appends one entry. Tapping an item's voice icon reads the
 * translation aloud through HomeActivity.speakText. That call's two lambdas start the icon's frame
 * animation and then stop it, putting it back on its first frame.
 */
package com.galvania.tecordtotext.adapter

import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.VoiceTranslationBean
import com.galvania.tecordtotext.ui.activity.HomeActivity

class VoiceTranslationAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * setData copies the items into this list, so later changes to the caller's list are not seen.
     */
    private val listData: ArrayList<VoiceTranslationBean> = ArrayList()

    fun setData(data: List<VoiceTranslationBean>) {
        listData.clear()
        listData.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * The view type comes from each item's isFromLanguage flag and decides which bubble layout
     * onCreateViewHolder inflates.
     */
    override fun getItemViewType(position: Int): Int {
        val item = listData[position]
        return if (item.isFromLanguage) FROM_TYPE else TO_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = if (viewType == FROM_TYPE) {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dialogue_left, parent, false)
        } else {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dialogue_right, parent, false)
        }
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = listData[position]
        val fromText = item.fromText
        // A null fromText is shown as empty text, so a recycled view does not keep the previous
        // item's text.
        if (fromText != null) {
            holder.getView<TextView>(R.id.speakVoice).text = fromText
        } else {
            holder.getView<TextView>(R.id.speakVoice).text = ""
        }
        val translationText = item.toText
        holder.getView<TextView>(R.id.translationText).text = translationText
        // The safe casts mean that if the view is not an ImageView, or its drawable is not an
        // AnimationDrawable, speech still plays but nothing animates.
        holder.getView<View>(R.id.voiceTranslation).setOnClickListener { v ->
            val imageView = v as? ImageView
            val drawable = imageView?.drawable
            val animationDrawable = drawable as? AnimationDrawable
            // With a null translation nothing is spoken and the tap does nothing.
            if (translationText != null) {
                HomeActivity.speakText(translationText, {
                    animationDrawable?.start()
                }, {
                    animationDrawable?.stop()
                    // selectDrawable(0) returns the icon to its first frame, and the frame-count
                    // check skips it when there are no frames.
                    if (animationDrawable != null && animationDrawable.numberOfFrames > 0) {
                        animationDrawable.selectDrawable(0)
                    }
                })
            }
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    /**
     * Null items are ignored. A new item goes to the end, so only that last position is announced
     * as inserted.
     */
    fun addItem(item: VoiceTranslationBean?) {
        if (null == item) return
        listData.add(item)
        notifyItemInserted(listData.size - 1)
    }

    companion object {
        /**
         * These values only need to differ from each other, since getItemViewType and
         * onCreateViewHolder just compare them.
         */
        private const val FROM_TYPE = 0x1
        private const val TO_TYPE = 0x2
    }
}
