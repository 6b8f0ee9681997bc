/*
 * Looks up both text views once at construction; !! throws at once if the item layout lacks either
 * id.
 */
package com.galvania.tecordtotext.adapter.helper

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvania.tecordtotext.R

class MergeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val fileName: TextView = itemView.findViewById<TextView>(R.id.fileName)!!
    val info: TextView = itemView.findViewById<TextView>(R.id.info)!!
}
