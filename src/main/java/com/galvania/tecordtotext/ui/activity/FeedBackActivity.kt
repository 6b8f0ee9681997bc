package com.galvania.tecordtotext.ui.activity

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import kotlinx.android.synthetic.main.activity_feed_back.*

/**
 * 意见反馈
 */
class FeedBackActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_feed_back

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        barBack.setOnClickListener { finish() }
        submit.setOnClickListener {
            if (et_content.text.toString().trim().isEmpty()) {
                ToastUtil.showCenterToast("请输入反馈内容")
                return@setOnClickListener
            }
            ToastUtil.showCenterToast("提交成功，感谢您的反馈")
            finish()
        }
    }
}
