/*
 * Shows a four-page onboarding sequence and then moves to HomeActivity. initView records the
 * notFirst preference, fills mList with image-and-caption pages and wires the buttons. updateView
 * renders the page at index state, and each button tap advances state by one. Once state passes
 * the last page, or skip is pressed, HomeActivity starts and this screen finishes, while the back
 * key is ignored.
 */
package com.galvania.tecordtotext.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import com.bumptech.glide.Glide
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.SPUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.GuideBean
import kotlinx.android.synthetic.main.activity_first_guide.*
import java.util.ArrayList

class FirstGuideActivity : BaseActivity() {

    /**
     * Index into mList of the page on screen. It reaches mList.size after the fourth tap, which
     * ends the guide.
     */
    private var state = 0

    private val mList: MutableList<GuideBean> = ArrayList<GuideBean>()

    override fun getLayoutId(): Int {
        return R.layout.activity_first_guide
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        mImmersionBar
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(false)
            .init()

        //标记已经不是第一次启动
        SPUtil.getInstance().putBoolean("notFirst", true)

        mList.add(
            GuideBean(
                "file:///android_asset/guide/guide_1.gif", "录音实时转写",
                "边录边转，准确率高达98%"
            )
        )
        mList.add(
            GuideBean(
                "file:///android_asset/guide/guide_2.gif",
                "导入外部音频", "多种音频格式，多种语言识别"
            )
        )
        mList.add(
            GuideBean(
                "file:///android_asset/guide/guide_3.gif",
                "语音翻译", "无需打字，快速翻译"
            )
        )
        mList.add(
            GuideBean(
                "file:///android_asset/guide/guide_4.gif",
                "文字转语音", "多种主播声音任你选"
            )
        )

        skip.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }

        btn.setOnClickListener {
            state++
            updateView()
        }

        updateView()

    }

    @SuppressLint("SetTextI18n")
    private fun updateView() {
        // Example: state values 0 to 3 show pages one to four, and state 4 equals mList.size, so
        // the guide exits.
        if (state < mList.size) {
            text1.text = mList[state].text1
            text2.text = mList[state].text2

            Glide
                .with(this)
                .load(mList[state].img)
                .into(iv_guide)

        } else {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }

    }

    /**
     * This empty override swallows the back key, so the guide can be left only through skip or by
     * advancing past the last page.
     */
    override fun onBackPressed() {

    }

}
