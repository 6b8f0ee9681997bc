/*
 * Builds the user profile tab, where each row opens a screen, a web page or a dialog. The
 * "islogin" flag in SPUtil decides what taps do, and the "userbean" JSON string decides the
 * displayed name. updateUi reads both and rewrites the header, tip, VIP texts and avatar.
 * exitLogin asks for confirmation through DialogExitLogin before OtherUtils.cleanDate runs and the
 * header is reset. Every view lookup goes through requireView(), so updateUi must only be called
 * while the fragment's view exists, or requireView throws.
 */
package com.galvania.tecordtotext.ui.fragment

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elmemex.base.BaseConstant
import com.elmemex.base.WebViewActivity
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.bean.UserBean
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.toast
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.ui.activity.AboutActivity
import com.galvania.tecordtotext.ui.activity.FeedBackActivity
import com.galvania.tecordtotext.ui.activity.LoginActivity
import com.galvania.tecordtotext.ui.activity.VipActivity
import com.galvania.tecordtotext.ui.dialog.DialogExitLogin
import com.galvania.tecordtotext.utils.OtherUtils

class UserFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.fragment_user
    override fun initView() {
        super.initView()

        //vivo 渠道添加客服
        if (BaseConstant.channel == "_vivo") {
            // The channel match is exact, so only the literal "_vivo" value shows the kefu row;
            // any other value, including an empty one, hides it.
            visible(requireView().findViewById(R.id.kefu))
        } else {
            gone(requireView().findViewById(R.id.kefu))
        }
        // Listeners are attached after the visibility choice and cover every row, including a
        // hidden kefu row, which cannot be tapped while gone.
        initEvent()
    }


    private fun initEvent() {

        requireView().findViewById<ConstraintLayout>(R.id.userInfo).setOnClickListener {
            // A missing flag reads as false, so a fresh install counts as logged out. When logged
            // in, tapping the header opens the exit confirmation rather than a profile screen.
            if (SPUtil.getInstance().getBoolean("islogin", false) == false) {
                startActivity(Intent(mActivity, LoginActivity::class.java))
            } else {
                //退出登录
                exitLogin()
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.vipRootView).setOnClickListener {
            // Members get no action here; only non-members are sent to VipActivity.
            if (OtherUtils.isVip()) {

            } else {
                //开通会员
                startActivity(Intent(mActivity, VipActivity::class.java))
            }
        }

        //帮助
        requireView().findViewById<LinearLayout>(R.id.help).setOnClickListener {

        }

        //意见反馈
        requireView().findViewById<LinearLayout>(R.id.feedback).setOnClickListener {
            startActivity(Intent(mActivity, FeedBackActivity::class.java))
        }

        //我的客服
        requireView().findViewById<LinearLayout>(R.id.kefu).setOnClickListener {
            //打开在线客服页面
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://tenant-id.kefu.easemob.com/webim/im.html?configId=your-config-id"))
            )
        }

        //用户协议
        requireView().findViewById<LinearLayout>(R.id.xieyi).setOnClickListener {
            // The integer under "type_key" selects the document WebViewActivity shows, and this
            // row and the policy row differ only in passing 0 or 1.
            val intent = Intent(mActivity, WebViewActivity::class.java)
            //0是用户协议
            intent.putExtra("type_key", 0)
            startActivity(intent)
        }

        //隐私政策
        requireView().findViewById<LinearLayout>(R.id.policy).setOnClickListener {
            val intent = Intent(mActivity, WebViewActivity::class.java)
            //1是隐私政策
            intent.putExtra("type_key", 1)
            startActivity(intent)
        }

        //关于我们
        requireView().findViewById<LinearLayout>(R.id.about_us).setOnClickListener {
            startActivity(Intent(mActivity, AboutActivity::class.java))
        }

        //退出登录
        requireView().findViewById<LinearLayout>(R.id.logout).setOnClickListener {
            // This uses the same flag check as the header. A logged-out user gets a toast instead
            // of the confirmation dialog.
            if (SPUtil.getInstance().getBoolean("islogin", false) == false) {
                toast("未检测到登录的账号")
            } else {
                //退出登录
                exitLogin()
            }
        }
    }

    fun updateUi() {

        // There are three displays: logged out; logged in with no stored user data, which shows
        // the same texts as logged out; and logged in with data, which splits again on VIP status.
        val isLogin = SPUtil.getInstance().getBoolean("islogin", false)
        if (!isLogin) {
            requireView().findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
            requireView().findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
            requireView().findViewById<TextView>(R.id.vip_info).text = "开通会员享受所有会员功能"
            requireView().findViewById<TextView>(R.id.vip_btn).text = "去开通"
            requireView().findViewById<ImageView>(R.id.iv_avatar)
                .setImageResource(R.drawable.ic_avatars_n)
            visible(requireView().findViewById(R.id.tv_me_tip))
        } else {
            //已登录
            if (SPUtil.getInstance().getString("userbean") == null) {
                //没有保存的用户信息时按未登录显示
                requireView().findViewById<ImageView>(R.id.iv_avatar)
                    .setImageResource(R.drawable.ic_avatars_n)
                requireView().findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
                requireView().findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
                requireView().findViewById<TextView>(R.id.vip_info).text = "开通会员享受所有会员功能"
                requireView().findViewById<TextView>(R.id.vip_btn).text = "去开通"
                visible(requireView().findViewById(R.id.tv_me_tip))
            } else {
                // The stored JSON is parsed again on each call, and the name is built from
                // data.id, so an id of 42 shows as "用户42".
                val userBean = GsonUtils.parseObject(
                    SPUtil.getInstance().getString("userbean"),
                    UserBean::class.java
                )
                requireView().findViewById<TextView>(R.id.tv_user_name).text = "用户${userBean.data.id}"
                requireView().findViewById<ImageView>(R.id.iv_avatar)
                    .setImageResource(R.drawable.ic_avatars_y)
                //是否会员
                if (OtherUtils.isVip()) {
                    // The expiry text is inserted exactly as OtherUtils.vipTime() returns it.
                    requireView().findViewById<TextView>(R.id.vip_info).text = "VIP到期时间：${OtherUtils.vipTime()}"
                    requireView().findViewById<TextView>(R.id.vip_btn).text = "已开通"
                    // The tip is hidden only for members. Every other branch calls visible on it
                    // again, so a later call after membership ends brings it back.
                    gone(requireView().findViewById(R.id.tv_me_tip))
                } else {
                    requireView().findViewById<TextView>(R.id.tv_me_tip).text = "开通VIP后享受更多服务"
                    requireView().findViewById<TextView>(R.id.vip_info).text = "开通会员享受所有会员功能"
                    requireView().findViewById<TextView>(R.id.vip_btn).text = "去开通"
                    visible(requireView().findViewById(R.id.tv_me_tip))
                }
            }
        }
    }

    private fun exitLogin() {
        // The dialog is hosted by the child fragment manager with a null tag, so it is not looked
        // up by tag later.
        val exit = DialogExitLogin()
        exit.show(childFragmentManager, null)
        exit.setLoginListener(object : DialogExitLogin.DialogExitLoginListener {
            override fun yes() {
                // Stored data is cleared before the dialog closes. The header is then reset here
                // directly rather than through updateUi, and this branch sets only the name, tip,
                // avatar and vipRootView visibility.
                OtherUtils.cleanDate()
                exit.dismiss()
                ToastUtil.showCenterToast("退出成功")
                requireView().findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
                requireView().findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
                requireView().findViewById<ImageView>(R.id.iv_avatar)
                    .setImageResource(R.drawable.ic_avatars_n)
                visible(requireView().findViewById(R.id.vipRootView))
            }

            override fun no() {
                // Cancelling only closes the dialog; the flag and stored user data are left
                // unchanged.
                exit.dismiss()
            }

        })
    }
}
