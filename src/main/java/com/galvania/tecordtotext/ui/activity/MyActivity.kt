/*
 * Account screen that shows login and VIP status and sends taps to login, VIP purchase, feedback,
 * about, the agreement pages, logout and account deletion. All state is read from the SPUtil store
 * by key, mainly islogin and userbean, with VIP status from OtherUtils. initView only wires click
 * handlers once. onResume redraws the header each time the screen returns, so changes made in
 * LoginActivity or VipActivity appear on return. Logout and deletion both confirm in a dialog,
 * wipe the store with cleanDate, then reset the header in place.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elmemex.base.WebViewActivity
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.bean.UserBean
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.DataBean
import com.galvania.tecordtotext.ui.dialog.DialogDeleteUser
import com.galvania.tecordtotext.ui.dialog.DialogExitLogin
import com.galvania.tecordtotext.utils.HttpUtils
import com.galvania.tecordtotext.utils.OtherUtils
import java.util.TreeMap

class MyActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_my
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent)
                .statusBarDarkFont(true)
                .init()
        //用户信息
        findViewById<ConstraintLayout>(R.id.userInfo).setOnClickListener {
            // The stored islogin flag picks the action: logged-out users go to LoginActivity, and
            // logged-in users get the logout confirmation instead.
            if (!SPUtil.getInstance().getBoolean("islogin", false)){
                startActivity(Intent(this,LoginActivity::class.java))
            }else{
                //退出登录
                exitLogin()
            }
        }
        //去开通VIP
        findViewById<ConstraintLayout>(R.id.vipRootView).setOnClickListener {
            startActivity(Intent(this,VipActivity::class.java))
        }
        //注销
        findViewById<RelativeLayout>(R.id.delete_user).setOnClickListener {
            if (SPUtil.getInstance().getBoolean("islogin")) deleteUser()
            else ToastUtil.showCenterToast("未登录")
        }
        //邮箱
        findViewById<LinearLayout>(R.id.email).setOnClickListener {
            //实例化剪贴板
            val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            //将文本内容放到系统剪贴板里
            val str = "contact@mail.example"
            // The success toast below is shown after the copy without any check.
            manager.setPrimaryClip(ClipData.newPlainText("text", str))
            if (manager.hasPrimaryClip()) {
                manager.primaryClip?.getItemAt(0)?.text
            }
            ToastUtil.showCenterToast("复制邮箱成功")
        }
        //意见反馈
        findViewById<LinearLayout>(R.id.feedback).setOnClickListener {
            startActivity(Intent(this,FeedBackActivity::class.java))
        }
        //关于我们
        findViewById<RelativeLayout>(R.id.about).setOnClickListener {
            startActivity(Intent(this,AboutActivity::class.java))
        }
        //用户协议
        findViewById<LinearLayout>(R.id.yhxy).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // Both agreement entries open the same WebViewActivity and differ only by type_key: 0
            // here, and 1 for the privacy-policy entry below.
            intent.putExtra("type_key", 0)
            startActivity(intent)
        }
        //隐私政策
        findViewById<LinearLayout>(R.id.yszc).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("type_key", 1)
            startActivity(intent)
        }
        //退出登录
        findViewById<TextView>(R.id.loginOut).setOnClickListener {
            exitLogin()
        }

    }

    override fun onResume() {
        super.onResume()
        // There are three cases: not logged in, logged in with a stored user record, and logged in
        // without one. The first and last draw the same logged-out header. This runs on every
        // return to the screen, so it picks up state changed by other activities.
        if (!SPUtil.getInstance().getBoolean("islogin",false)){
            findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
            findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
            visible(findViewById<ConstraintLayout>(R.id.vipRootView))
            gone(findViewById<TextView>(R.id.loginOut))
        }else if (SPUtil.getInstance().getString("userbean")!=null){
            // The stored JSON is parsed again on each resume. For a user id of 42, the name line
            // shows the user prefix followed by 42.
            val userBean: UserBean = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean::class.java)
            findViewById<TextView>(R.id.tv_user_name).text = "用户${userBean.data.id}"
            visible(findViewById<TextView>(R.id.loginOut))
            // VIP users see their expiry time and the VIP entry is hidden. Other users keep the
            // entry visible.
            if (OtherUtils.isVip()){
                findViewById<TextView>(R.id.tv_me_tip).text = "VIP到期时间：${OtherUtils.vipTime()}"
                gone(findViewById<ConstraintLayout>(R.id.vipRootView))
            }else{
                findViewById<TextView>(R.id.tv_me_tip).text = "开通VIP后享受更多服务"
                visible(findViewById<ConstraintLayout>(R.id.vipRootView))
            }
        }else{
            findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
            findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
            visible(findViewById<ConstraintLayout>(R.id.vipRootView))
            gone(findViewById<TextView>(R.id.loginOut))
        }
    }

    //退出登录
    private fun exitLogin() {
        val exitDialog = DialogExitLogin()
        exitDialog.show(supportFragmentManager, null)
        // yes clears the stored data first, then resets the header text and VIP entry here instead
        // of waiting for onResume.
        exitDialog.setLoginListener(object : DialogExitLogin.DialogExitLoginListener{
            override fun yes() {
                //清除个人信息
                cleanDate()
                //关闭dialog
                exitDialog.dismiss()
                //弹出退出成功
                ToastUtil.showCenterToast("退出成功")
                findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
                findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
                visible(findViewById<ConstraintLayout>(R.id.vipRootView))
            }

            override fun no() {
                exitDialog.dismiss()
            }
        })
    }
    //注销
    private fun deleteUser() {
        val deleteUserDialog = DialogDeleteUser()
        deleteUserDialog.show(supportFragmentManager,"注销")
        deleteUserDialog.setZhuXiaoListener(object : DialogDeleteUser.DialogDeleteUserListener{
            override fun yes() {
                var userid = ""
                // If the stored record is missing or fails to parse, the exception is swallowed
                // and the request goes out with an empty id.
                try { userid = SPUtil.getInstance().getString("userbean").let {
                    GsonUtils.parseObject(it, UserBean::class.java).data.id.toString()
                }
                } catch(e: Exception) {}
                // TreeMap keeps request parameters in key order. Only id is sent.
                val map: MutableMap<String?, String?> = TreeMap()
                map["id"] = userid
                //显示加载中
                loadingDialog.setTitleText("注销中...")
                loadingDialog.show()
                // The loading dialog stays up until one of the callbacks below dismisses it.
                HttpUtils.getData(map, "passport.unregister",object : HttpUtils.RequestCallback{
                    override fun onSuccess(response: String) {
                        try {
                            val dataBean: DataBean = GsonUtils.parseObject(response, DataBean::class.java)
                            // Only a msg of exactly OK counts as success. Any other message, or a
                            // response that fails to parse, ends in the failure toast.
                            if (dataBean.msg == "OK") {
                                //清除个人信息
                                cleanDate()
                                // UI work is posted through runOnUiThread so it runs on the main
                                // thread, whichever thread delivers the callback. cleanDate above
                                // runs on the callback's own thread.
                                runOnUiThread {
                                    //关闭加载中
                                    loadingDialog.dismiss()
                                    findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
                                    findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
                                    visible(findViewById<ConstraintLayout>(R.id.vipRootView))
                                    ToastUtil.showCenterToast("注销成功")
                                }
                            } else {
                                runOnUiThread {
                                    loadingDialog.dismiss()
                                    ToastUtil.showCenterToast("注销失败")
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            runOnUiThread {
                                //关闭加载中
                                loadingDialog.dismiss()
                                ToastUtil.showCenterToast("注销失败")
                            }
                        }
                    }

                    // Transport failures get a connection-error toast, which is separate from the
                    // toast for a rejected request.
                    override fun onFailure(msg: String?, e: Exception?) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showCenterToast("连接服务器出错")
                        }
                    }
                })
                // The confirmation dialog closes as soon as the request is sent, and the loading
                // dialog covers the wait.
                deleteUserDialog.dismiss()
            }
            override fun no() {
                deleteUserDialog.dismiss()
            }
        })

    }

    /**
     * Resets every login, remember-me, third-party-login and VIP key in the store. userbean
     * becomes an empty string rather than being removed, but with islogin false, onResume takes
     * its logged-out branch before userbean is read. Both logout and successful deletion call
     * this.
     */
    fun cleanDate(){
        SPUtil.getInstance()
            .putBoolean("islogin",false)
            .putBoolean("iscode",false)
            .putBoolean("isrememberpwd",false)
            .putBoolean("isrememberuser",false)
            .putBoolean("isloginbythird",false)
            .putBoolean("isvip",false)
            .putString("openid","")
            .putString("logintype","")
            .putString("userbean","")
            .putString("username","")
            .putString("userpwd","")
            .putString("othername","")
    }

}
