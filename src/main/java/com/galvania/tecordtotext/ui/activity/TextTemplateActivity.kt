/*
 * Builds one TextTemplateFragment per template string array and shows them in a ViewPager2, with
 * tabs titled from a separate array.
 */
package com.galvania.tecordtotext.ui.activity

import com.elmemex.base.baseclass.BaseActivity
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.ui.fragment.TextTemplateFragment
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.activity_text_template.*

/**
 * 话术模板：每个分类一页，点击模板后把文字带回 TextToVoiceActivity
 */
class TextTemplateActivity : BaseActivity() {
    // Order matters because page i takes its title from titles[i]. This list and
    // text_template_titles must line up, and titles needs at least as many entries.
    private val templateArrays = listOf(
        R.array.text_template_promotion,
        R.array.text_template_shop,
        R.array.text_template_tips,
        R.array.text_template_festival
    )

    override fun getLayoutId(): Int = R.layout.activity_text_template

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        barBack.setOnClickListener { finish() }
        val titles = resources.getStringArray(R.array.text_template_titles)
        val fragments = ArrayList<TextTemplateFragment>()
        templateArrays.forEach {
            // Each fragment gets its own mutable copy of the array's strings.
            fragments.add(TextTemplateFragment(resources.getStringArray(it).toMutableList()))
        }
        viewpager.adapter = TextTemplateStateAdapter(fragments, this)
        TabLayoutMediator(tab, viewpager) { item, position ->
            item.text = titles[position]
        }.attach()
    }
}
