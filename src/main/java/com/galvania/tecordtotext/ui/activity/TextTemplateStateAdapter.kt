package com.galvania.tecordtotext.ui.activity

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.galvania.tecordtotext.ui.fragment.TextTemplateFragment

class TextTemplateStateAdapter(
    val fragmentList :ArrayList<TextTemplateFragment>,activity: TextTemplateActivity) :
    FragmentStateAdapter(activity) {
    // fragment 的适配器
    override fun getItemCount(): Int {
        return fragmentList.size
    }

    /**
     * Returns the pre-built instance from the list instead of creating a new one per position.
     */
    override fun createFragment(position: Int): Fragment {
        return fragmentList[position]
    }
}
