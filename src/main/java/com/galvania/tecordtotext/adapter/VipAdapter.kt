/*
 * Lists membership plans with a name, a whole-number price and a per-day price, and highlights the
 * selected plan. A tap makes that plan the single selected one by changing the select flags on the
 * shared VipItemBean objects in place, redraws every row and then reports the position to the
 * ItemCallback.
 */
package com.galvania.tecordtotext.adapter

import android.content.Context
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.RecyclerViewHolder
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.VipItemBean

class VipAdapter(
    val mContext: Context,
    val mList: List<VipItemBean>,
    val callback: ItemCallback
) : RecyclerView.Adapter<RecyclerViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        return RecyclerViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_vip, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.setText(R.id.name, mList[position].name)
        // %.0f rounds to a whole number, so a new_price of 29.9 shows as 30.
        holder.setText(R.id.nowPrice, String.format("%.0f", mList[position].new_price))
        // The per-day price is the plan price spread over its days, e.g. 30 / 30 gives 1.00.
        var price: Double = mList[position].new_price / mList[position].day
        // A floor keeps the label from showing 0.00, e.g. 0.5 / 365 is about 0.0014 and becomes
        // 0.01.
        if (price < 0.01) {
            price = 0.01
        }

        // The label wraps the per-day price, with two decimals, in a fixed Chinese sentence.
        val priceStr = String.format("每日仅需%.2f元", price)
        val spannableString = SpannableString(priceStr)
        val textView: TextView = holder.getView(R.id.oldPrice)
        textView.setText(spannableString)
        if (mList[position].select) {
            holder.getView<LinearLayout>(R.id.rootView)
                .setBackgroundResource(R.drawable.shape_vip_item_bg_y)
        } else {
            holder.getView<LinearLayout>(R.id.rootView)
                .setBackgroundResource(R.drawable.shape_vip_item_bg_n)

        }
        // Clearing every flag before setting this one keeps exactly one plan selected, and the
        // full refresh redraws both the old and the new highlight.
        holder.itemView.setOnClickListener {
            mList.forEach { it.select = false }
            mList[position].select = true
            notifyDataSetChanged()
            callback.itemClick(position)
        }
    }

    interface ItemCallback {
        fun itemClick(position: Int)
    }
}
