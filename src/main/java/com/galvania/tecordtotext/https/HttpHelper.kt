/*
 * Uploads audio to object storage and runs speech-to-text jobs, reporting through EventBus and
 * saving results on FileBean rows. putObjectToBOS signs a PUT with a two-step HMAC-SHA256 and
 * returns the object's URL. createAudioToTextTask submits a URL and stores the returned task_id on
 * the row. Each queryAudioToTextTask call polls once on a new thread and, on success, writes the
 * transcript into data_text. The first two block on network I/O and must run off the main thread,
 * and both job calls share one cached access token.
 */
package com.galvania.tecordtotext.https

import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.bean.TextBean
import com.galvania.tecordtotext.bean.event.Complete
import com.galvania.tecordtotext.bean.event.Transfer
import com.galvania.tecordtotext.bean.event.TransferFailure
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.gen.FileBeanDao
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 百度对象存储上传 + 音频文件转写
 */
object HttpHelper {
    private const val BOS_ACCESS_KEY = "YOUR_BOS_ACCESS_KEY"
    private const val BOS_SECRET_KEY = "YOUR_BOS_SECRET_KEY"
    private const val BOS_HOST = "tecordtotext.bj.bcebos.com"
    private const val AIP_HOST = "http://aip.baidubce.com"

    private val client = OkHttpClient()
    private val JSON = MediaType.parse("application/json;charset=utf-8")
    private var accessToken: String? = null
    private var tokenExpires = 0L

    /**
     * 上传文件到百度对象存储，返回文件的公开地址，失败返回null
     */
    @JvmStatic
    fun putObjectToBOS(key: String, file: File): String? {
        return try {
            // Encodes the object key with slashes kept, e.g. "a b/c.mp3" becomes "/a%20b/c.mp3";
            // that same path is signed, requested and returned.
            val path = "/" + uriEncode(key, false)
            val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            val authPrefix = "bce-auth-v1/$BOS_ACCESS_KEY/$timestamp/1800"
            // Builds the canonical request from the method, the encoded path, an empty line and
            // the single signed header, host, whose value is encoded with slashes escaped.
            val canonical = "PUT\n$path\n\nhost:${uriEncode(BOS_HOST, true)}"
            // The hex HMAC of the prefix becomes the key that signs the canonical request.
            val signature = hmacSha256Hex(hmacSha256Hex(BOS_SECRET_KEY, authPrefix), canonical)
            val request = Request.Builder()
                .url("http://$BOS_HOST$path")
                .header("Authorization", "$authPrefix/host/$signature")
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build()
            client.newCall(request).execute().use {
                if (it.isSuccessful) "http://$BOS_HOST$path" else {
                    LogUtils.e("BOS上传失败", "${it.code()} ${it.body()?.string()}")
                    null
                }
            }
        } catch (e: Exception) {
            LogUtils.e("BOS上传失败", e.toString())
            null
        }
    }

    /**
     * 创建音频文件转写任务，保存task_id
     */
    @JvmStatic
    fun createAudioToTextTask(fileId: Long, url: String, format: String, pid: String, rate: String) {
        // Runs on the caller's thread and reports only through events: TransferFailure on any
        // error, or Transfer(taskId, false) once the id is stored.
        try {
            val token = token()
            val body = JSONObject()
                .put("speech_url", url)
                .put("format", format)
                .put("pid", pid.toInt())
                .put("rate", rate.toInt())
            val json = post("$AIP_HOST/rpc/2.0/aasr/v1/create?access_token=$token", body)
            val taskId = json.optString("task_id")
            if (taskId.isEmpty()) {
                LogUtils.e("创建转写任务失败", json.toString())
                EventBus.getDefault().post(TransferFailure())
                return
            }
            val fileDaoUtils = DaoUtilsStore.getInstance().fileDaoUtils
            // If no row has fileId, the next line throws and the catch posts TransferFailure, even
            // though the task was already created.
            val fileBean = fileDaoUtils.queryById(fileId)
            fileBean.setTask_id(taskId)
            fileDaoUtils.update(fileBean)
            EventBus.getDefault().post(Transfer(taskId, false))
        } catch (e: Exception) {
            LogUtils.e("创建转写任务失败", e.toString())
            EventBus.getDefault().post(TransferFailure())
        }
    }

    /**
     * 查询转写任务，完成后把结果写入data_text
     */
    @JvmStatic
    fun queryAudioToTextTask(taskId: String) {
        // Starts a new thread per call, so it may be called from the main thread; one call makes
        // one query.
        Thread {
            try {
                val body = JSONObject().put("task_ids", JSONArray().put(taskId))
                val json = post("$AIP_HOST/rpc/2.0/aasr/v1/query?access_token=${token()}", body)
                val info = json.optJSONArray("tasks_info")?.optJSONObject(0)
                // A missing tasks_info or task_status gives null, which falls to the else branch.
                when (info?.optString("task_status")) {
                    "Created", "Running" -> EventBus.getDefault().post(Transfer(taskId, false))
                    "Success" -> {
                        // Saving before posting means a subscriber reacting to Complete or
                        // Transfer(taskId, true) already finds data_text in the database.
                        saveResult(taskId, info.getJSONObject("task_result"))
                        EventBus.getDefault().post(Complete())
                        EventBus.getDefault().post(Transfer(taskId, true))
                    }
                    else -> {
                        LogUtils.e("转写失败", json.toString())
                        val fileDaoUtils = DaoUtilsStore.getInstance().fileDaoUtils
                        fileDaoUtils.queryByQueryBuilder(FileBeanDao.Properties.Task_id.eq(taskId)).forEach {
                            it.setTask_id(null)
                            fileDaoUtils.update(it)
                        }
                        EventBus.getDefault().post(TransferFailure())
                    }
                }
            } catch (e: Exception) {
                // Network, token and parse errors, and a Success without task_result, end here;
                // task_id is left as it was.
                LogUtils.e("查询转写任务失败", e.toString())
                EventBus.getDefault().post(TransferFailure())
            }
        }.start()
    }

    /**
     * Example: detailed_result
     * [{res:["ab"],begin_time:0,end_time:1200},{res:["cd"],begin_time:1200,end_time:2500}] yields
     * text "abcd" and two TextList entries.
     */
    private fun saveResult(taskId: String, result: JSONObject) {
        val textBean = TextBean()
        val text = StringBuilder()
        val lists = ArrayList<TextBean.TextList>()
        val detailed = result.optJSONArray("detailed_result") ?: JSONArray()
        for (i in 0 until detailed.length()) {
            val item = detailed.getJSONObject(i)
            val res = StringBuilder()
            val resArray = item.optJSONArray("res") ?: JSONArray()
            for (j in 0 until resArray.length()) res.append(resArray.optString(j))
            val textList = TextBean.TextList()
            textList.beginTime = item.optLong("begin_time")
            textList.endTime = item.optLong("end_time")
            textList.res = res.toString()
            lists.add(textList)
            text.append(res)
        }
        // Without timed sentences, the plain result strings are joined instead and textLists stays
        // empty.
        if (lists.isEmpty()) {
            val all = result.optJSONArray("result") ?: JSONArray()
            for (i in 0 until all.length()) text.append(all.optString(i))
        }
        textBean.text = text.toString()
        textBean.textLists = lists
        val fileDaoUtils = DaoUtilsStore.getInstance().fileDaoUtils
        // Every row carrying this task_id gets the same JSON; if no row matches, the result is
        // dropped.
        fileDaoUtils.queryByQueryBuilder(FileBeanDao.Properties.Task_id.eq(taskId)).forEach {
            it.setData_text(GsonUtils.parseToJsonString(textBean))
            fileDaoUtils.update(it)
        }
    }

    /**
     * Synchronized so that concurrent query threads share one token fetch instead of racing on the
     * cache fields.
     */
    @Synchronized
    private fun token(): String {
        accessToken?.let { if (System.currentTimeMillis() < tokenExpires) return it }
        val request = Request.Builder()
            .url("$AIP_HOST/oauth/2.0/token?grant_type=client_credentials&client_id=${VoiceConstants.API_KEY}&client_secret=${VoiceConstants.SECRET_KEY}")
            .post(RequestBody.create(null, ByteArray(0)))
            .build()
        val json = client.newCall(request).execute().use { JSONObject(it.body()!!.string()) }
        val token = json.optString("access_token")
        if (token.isEmpty()) throw IOException(json.optString("error_description", "获取access_token失败"))
        accessToken = token
        // Sets the expiry a minute early: expires_in 2592000 gives now + 2,592,000,000 − 60,000
        // ms. A missing expires_in gives a time already past, which forces a refetch on the next
        // call.
        tokenExpires = System.currentTimeMillis() + json.optLong("expires_in", 0) * 1000 - 60000
        return token
    }

    /**
     * Sends a blocking JSON POST; a non-JSON reply throws JSONException and a null body throws
     * too, and both are left to the caller's catch.
     */
    private fun post(url: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())).build()
        return client.newCall(request).execute().use { JSONObject(it.body()!!.string()) }
    }

    /**
     * Percent-encodes every UTF-8 byte outside A–Z, a–z, 0–9 and - . _ ~, keeping '/' only when
     * encodeSlash is false; e.g. "é" gives "%C3%A9".
     */
    private fun uriEncode(s: String, encodeSlash: Boolean): String {
        val sb = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = (b.toInt() and 0xff).toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '.' || c == '_' || c == '~' || (c == '/' && !encodeSlash)) {
                sb.append(c)
            } else {
                sb.append(String.format("%%%02X", b.toInt() and 0xff))
            }
        }
        return sb.toString()
    }

    private fun hmacSha256Hex(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The mask stops toInt sign extension, which would print a byte of -1 as ffffffff instead
        // of ff.
        return mac.doFinal(data.toByteArray(Charsets.UTF_8)).joinToString("") { String.format("%02x", it.toInt() and 0xff) }
    }
}
