/*
 * Collects feedback text and hands it to an email app as subject and body, then closes; blank
 * input only shows a toast.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.Intent
import android.net.Uri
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
            // trim makes whitespace-only input count as empty.
            if (et_content.text.toString().trim().isEmpty()) {
                ToastUtil.showCenterToast("请输入反馈内容")
                return@setOnClickListener
            }
            // ACTION_SENDTO with a mailto Uri targets only apps that handle that scheme; if none
            // is installed, startActivity throws ActivityNotFoundException.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:service@mail.example"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " 意见反馈")
                .putExtra(Intent.EXTRA_TEXT, et_content.text.toString()))
            finish()
        }
    }
}
