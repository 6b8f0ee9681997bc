/*
 * Translates text through an online translation API and reports the result on the main thread.
 * Each request is signed with an MD5 of app id, query, a time-based salt and the secret key, then
 * sent as a form. The reply's trans_result array is split into parallel source and target arrays.
 * Network errors, service errors and malformed replies each end in one onError call.
 */
package com.galvania.tecordtotext.https

import android.os.Handler
import android.os.Looper
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.MD5Utlis
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 百度通用翻译，回调在主线程
 */
object BaiduApi {
    private const val TRANSLATE_URL = "http://api.fanyi.baidu.com/api/trans/vip/translate"
    private const val APP_ID = "YOUR_FANYI_APP_ID"
    private const val SECRET_KEY = "YOUR_FANYI_SECRET"

    private val client = OkHttpClient()

    fun translation(
        q: String,
        from: String,
        to: String,
        onSuccess: (src: Array<String>, dst: Array<String>) -> Unit,
        onError: (String) -> Unit
    ) {
        // OkHttp runs callbacks on its own worker thread, so results are posted through this
        // main-looper Handler.
        val handler = Handler(Looper.getMainLooper())
        val salt = System.currentTimeMillis().toString()
        val body = FormBody.Builder()
            .add("q", q)
            .add("from", from)
            .add("to", to)
            .add("appid", APP_ID)
            .add("salt", salt)
            .add("sign", MD5Utlis.md5(APP_ID + q + salt + SECRET_KEY))
            .build()
        client.newCall(Request.Builder().url(TRANSLATE_URL).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("翻译失败", e.toString())
                handler.post { onError("网络连接失败") }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = JSONObject(response.body()!!.string())
                    val result = json.optJSONArray("trans_result")
                    // A missing trans_result means a service error; its error_msg is passed on
                    // when present.
                    if (result == null) {
                        val msg = json.optString("error_msg", "翻译失败")
                        handler.post { onError(msg) }
                        return
                    }
                    // src[i] and dst[i] come from the same element, so both arrays always have
                    // equal length.
                    val src = Array(result.length()) { result.getJSONObject(it).optString("src") }
                    val dst = Array(result.length()) { result.getJSONObject(it).optString("dst") }
                    handler.post { onSuccess(src, dst) }
                } catch (e: Exception) {
                    LogUtils.e("翻译失败", e.toString())
                    handler.post { onError("翻译失败") }
                }
            }
        })
    }
}
