/*
 * Silently logs the user in again at startup to refresh the stored user JSON. Both entry points do
 * nothing unless the "islogin" flag is set and their saved credentials are non-empty. They then
 * send a TreeMap of parameters through HttpUtils.getData and share one callback. That callback
 * overwrites "userbean" only when the response's msg is "OK", so a failed refresh keeps the old
 * stored data.
 */
package com.galvania.tecordtotext.utils

import com.elmemex.base.bean.UserBean
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.SPUtil
import com.galvania.tecordtotext.VoiceConstants
import java.util.TreeMap

/**
 * 启动时静默重新登录，刷新保存的用户信息（VIP状态）
 */
object LoginUtils {

    /** 第三方登录的用户 */
    fun otherLogin() {
        if (!SPUtil.getInstance().getBoolean("islogin")) return
        val openId = SPUtil.getInstance().getString(VoiceConstants.OPENID, "")
        val loginType = SPUtil.getInstance().getString(VoiceConstants.LOGIN_TYPE, "")
        // Either value missing ends the refresh with no request and no callback.
        if (openId.isNullOrEmpty() || loginType.isNullOrEmpty()) return
        // A TreeMap keeps the parameters ordered by key, whatever order they are added in.
        val map = TreeMap<String, String>()
        map["openId"] = openId
        map["type"] = loginType
        HttpUtils.getData(map, "passport.loginThird", callback)
    }

    /** 手机号登录的用户 */
    fun loginByMobile() {
        if (!SPUtil.getInstance().getBoolean("islogin")) return
        val userName = SPUtil.getInstance().getString(VoiceConstants.USER_NAME)
        val pwd = SPUtil.getInstance().getString(VoiceConstants.USER_PWD)
        // Unlike otherLogin, these reads pass no default. The null-or-empty check covers both a
        // missing key and an empty value.
        if (userName.isNullOrEmpty() || pwd.isNullOrEmpty()) return
        val map = TreeMap<String, String>()
        map["mobile"] = userName
        map["password"] = pwd
        HttpUtils.getData(map, "passport.loginMobile", callback)
    }

    /**
     * This is initialised with the object, before either login function can run, so it is never
     * null when passed to HttpUtils.
     */
    private val callback = object : HttpUtils.RequestCallback {
        override fun onSuccess(response: String) {
            LogUtils.e("刷新用户信息------------>$response")
            val msg = try {
                // A parse failure becomes an empty msg, which does not equal "OK", so unparsable
                // responses are never stored.
                GsonUtils.parseObject(response, UserBean::class.java).msg
            } catch (e: Exception) {
                ""
            }
            if (msg == "OK") {
                // The raw response string, not a re-serialised UserBean, is saved under
                // "userbean".
                SPUtil.getInstance().putString("userbean", response)
            }
        }

        override fun onFailure(msg: String?, e: Exception?) {
            LogUtils.e("刷新用户信息失败------------>$msg")
        }
    }
}
