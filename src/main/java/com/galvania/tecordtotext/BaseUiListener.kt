/*
 * Turns the openid from a QQ login into a passport.loginThird request, saves the reply and login
 * details in preferences when the server answers OK, and shows an error toast otherwise. Every
 * callback here, on success or failure, ends by sending the WxLoginBroadcast intent, which carries
 * no extras; a success is recorded only in preferences.
 */
package com.galvania.tecordtotext

import android.content.Context
import android.content.Intent
import com.elmemex.base.bean.UserBean
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.bean.DataBean
import com.galvania.tecordtotext.utils.HttpUtils
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject
import java.util.TreeMap

/**
 * QQ登录回调：用openid登录后台，保存用户信息后通知登录页
 */
class BaseUiListener(private val context: Context) : IUiListener {

    override fun onComplete(response: Any?) {
        // A non-JSON response or a missing openid gives an empty string and counts as a failure.
        val openId = (response as? JSONObject)?.optString("openid").orEmpty()
        if (openId.isEmpty()) {
            ToastUtil.showCenterToast("登录失败")
            loginBroadcast()
            return
        }
        // TreeMap keeps the parameters ordered by key.
        val map = TreeMap<String, String>()
        map["openId"] = openId
        map["type"] = LOGIN_TYPE_QQ
        HttpUtils.getData(map, "passport.loginThird", object : HttpUtils.RequestCallback {
            override fun onSuccess(response: String) {
                LogUtils.e("QQ登录------------>$response")
                try {
                    // Success is decided by msg alone; any other msg is parsed again as DataBean
                    // to show its message.
                    if (GsonUtils.parseObject(response, UserBean::class.java).msg == "OK") {
                        SPUtil.getInstance()
                            .putString("userbean", response)
                            .putString("openid", openId)
                            .putString("logintype", LOGIN_TYPE_QQ)
                            .putBoolean("isloginbythird", true)
                    } else {
                        ToastUtil.showCenterToast(GsonUtils.parseObject(response, DataBean::class.java).msg)
                    }
                } catch (e: Exception) {
                    // A reply that is not valid JSON for these classes lands here.
                    ToastUtil.showCenterToast("登录失败")
                }
                loginBroadcast()
            }

            override fun onFailure(msg: String?, e: Exception?) {
                ToastUtil.showCenterToast("无法连接到服务器")
                loginBroadcast()
            }
        })
    }

    override fun onError(error: UiError?) {
        LogUtils.e("QQ登录出错------------>${error?.errorCode} ${error?.errorMessage}")
        // An empty or absent error message falls back to the generic failure text.
        ToastUtil.showCenterToast(error?.errorMessage?.takeIf { it.isNotEmpty() } ?: "登录失败")
        loginBroadcast()
    }

    override fun onCancel() {
        loginBroadcast()
    }

    private fun loginBroadcast() {
        context.sendBroadcast(Intent(MConstant.WxLoginBroadcast))
    }

    companion object {
        const val LOGIN_TYPE_QQ = "qq"
    }
}
