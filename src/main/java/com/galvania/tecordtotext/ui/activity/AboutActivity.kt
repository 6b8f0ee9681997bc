/*
 * Shows the app's About screen: the version label, links to web pages and an account deletion
 * entry. The three web links start activities, and the deletion entry opens a confirmation dialog
 * only when the stored login flag is set. Confirming reads the user id from the stored user JSON
 * and sends one unregister request through HttpUtils. That request's callbacks close the shared
 * loading dialog and show a result toast on the UI thread.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elmemex.base.BaseConstant
import com.elmemex.base.WebViewActivity
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.bean.UserBean
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.DataBean
import com.galvania.tecordtotext.ui.dialog.DialogDeleteUser
import com.galvania.tecordtotext.utils.HttpUtils
import com.galvania.tecordtotext.utils.OtherUtils
import java.util.TreeMap

class AboutActivity: BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_about
    }

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        findViewById<TextView>(R.id.version).setText("V${BaseConstant.versionName}")
        findViewById<TextView>(R.id.email).setText("客服邮箱:service@mail.example")
        findViewById<ImageView>(R.id.barBack).setOnClickListener { finish() }
        // Both list entries start the same WebViewActivity and differ only in the integer passed
        // under "type_key".
        findViewById<LinearLayout>(R.id.private_list).setOnClickListener {
            val intent = Intent(this,WebViewActivity::class.java)
            intent.putExtra("type_key",5)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.sdk_list).setOnClickListener {
            val intent = Intent(this,WebViewActivity::class.java)
            intent.putExtra("type_key",4)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.delete_user).setOnClickListener {
            // The stored "islogin" flag alone decides whether the delete flow can start.
            if (SPUtil.getInstance().getBoolean("islogin")){
                deleteUser()
            }else{
                ToastUtil.showCenterToast("未登录")
            }
        }
        val beian = findViewById<TextView>(R.id.beian)
        beian.text = "粤CP备19028523号-18A"
        // Opens the web address with an implicit ACTION_VIEW intent, so whichever installed app
        // handles it shows the page.
        beian.setOnClickListener {
            startActivity(  Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn")))
        }
    }

    private fun deleteUser() {
        val dialog = DialogDeleteUser()
        dialog.show(supportFragmentManager,"注销")
        // The listener is attached after show(), so the dialog calls yes() or no() on it when the
        // user chooses.
        dialog.setZhuXiaoListener(object :DialogDeleteUser.DialogDeleteUserListener{
            override fun yes() {
                // Any failure here counts as not logged in and yields an empty id: missing stored
                // JSON, a parse error, or absent data.
                val id = try { "${ GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean::class.java).data.id}"
                } catch (e:Exception){ e.printStackTrace()
                    ""
                }
                if (id == ""){ loadingDialog.dismiss()
                    ToastUtil.showToast("未检测到登录的账号")
                    return
                }
                // A TreeMap keeps the request parameters sorted by key.
                val params = TreeMap<String,String>()
                params["id"] = id
                loadingDialog.setTitleText("注销中...")
                loadingDialog.show()
                // The work inside both callbacks is wrapped in runOnUiThread, so the UI changes do
                // not depend on the thread the callback arrives on.
                HttpUtils.getData(params,"passport.unregister",object :HttpUtils.RequestCallback{
                    override fun onSuccess(response: String) {
                        try {
                            val data = GsonUtils.parseObject(response, DataBean::class.java)
                            // Only a msg of exactly "OK" counts as success, and in that case
                            // cleanDate runs before the UI update is posted.
                            if (data.msg == "OK"){
                                OtherUtils.cleanDate()
                                runOnUiThread {
                                    loadingDialog.dismiss()
                                    ToastUtil.showCenterToast("注销成功")
                                }
                            } else {
                                runOnUiThread {
                                    loadingDialog.dismiss()
                                    ToastUtil.showCenterToast("注销失败")
                                }
                            }
                        } catch (e:Exception){ e.printStackTrace()
                            runOnUiThread {
                                loadingDialog.dismiss()
                                ToastUtil.showCenterToast("注销失败")
                            }
                        }
                    }
                    override fun onFailure(msg: String?, e: Exception?) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showCenterToast("连接服务器出错")
                        }
                    }
                })
                // The dialog is dismissed as soon as the request is issued, without waiting for a
                // callback, so only the loading dialog stays visible until the response.
                dialog.dismiss()
            }
            override fun no() {dialog.dismiss()}
        })
    }
}
