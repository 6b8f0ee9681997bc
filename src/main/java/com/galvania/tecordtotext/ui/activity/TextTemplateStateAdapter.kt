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
     * Builds a new page from the listed fragment's templates, as the adapter asks a new fragment each time.
     */
    override fun createFragment(position: Int): Fragment {
        return TextTemplateFragment(fragmentList[position].list)
    }
}
