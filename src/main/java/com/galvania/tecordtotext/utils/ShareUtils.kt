/*
 * Shares text or media files out of the app. Text can go to WeChat through its SDK, to QQ through
 * an explicit share intent, or to any app through the system chooser. Files go through the chooser
 * behind a FileProvider Uri. Every entry point checks for empty input first and shows a toast
 * instead of sharing.
 */
package com.galvania.tecordtotext.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.PackageUtils
import com.elmemex.base.util.ToastUtil
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File

/**
 * 分享到微信、QQ或系统分享
 */
object ShareUtils {
    /**
     * The app id is used both to create the API object and to register the app before sending.
     */
    private const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
    private const val QQ_PACKAGE = "com.tencent.mobileqq"
    /**
     * This must match the FileProvider authority declared for the app. getUriForFile throws for
     * files outside that provider's configured paths.
     */
    private const val AUTHORITY = "com.galvania.tecordtotext.fileprovider"

    fun shareTextToWX(context: Context, text: String?) {
        if (text.isNullOrEmpty()) {
            ToastUtil.showToast("分享内容为空")
            return
        }
        // createWXAPI is created with false as its third argument. Sharing stops with a toast when
        // WeChat is not installed.
        val api = WXAPIFactory.createWXAPI(context, WX_APP_ID, false)
        if (!api.isWXAppInstalled) {
            ToastUtil.showToast("您的设备未安装微信客户端")
            return
        }
        api.registerApp(WX_APP_ID)
        val textObject = WXTextObject()
        textObject.text = text
        val message = WXMediaMessage()
        message.mediaObject = textObject
        message.description = text
        val req = SendMessageToWX.Req()
        // The transaction string is "text" plus the current millis, which gives each request its
        // own id.
        req.transaction = "text" + System.currentTimeMillis()
        req.message = message
        // WXSceneSession sends the text to a chat, not to Moments.
        req.scene = SendMessageToWX.Req.WXSceneSession
        api.sendReq(req)
    }

    fun shareTextToQQ(context: Context, text: String?) {
        if (text.isNullOrEmpty()) {
            ToastUtil.showToast("分享内容为空")
            return
        }
        if (!PackageUtils.isAppExist(context, QQ_PACKAGE)) {
            ToastUtil.showToast("您的设备未安装QQ客户端")
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The intent targets QQ's JumpActivity directly. If that activity cannot be started, the
        // exception is logged and a failure toast is shown.
        intent.setClassName(QQ_PACKAGE, "com.tencent.mobileqq.activity.JumpActivity")
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e("分享到QQ失败", e.toString())
            ToastUtil.showToast("分享失败")
        }
    }

    fun shareTextToAll(context: Context, text: String?) {
        if (text.isNullOrEmpty()) {
            ToastUtil.showToast("分享内容为空")
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // Unlike the other methods, this startActivity call has no try block around it.
        context.startActivity(Intent.createChooser(intent, "分享到"))
    }

    fun shareFileToAll(context: Context, path: String?) {
        val file = if (path.isNullOrEmpty()) null else File(path)
        if (file == null || !file.exists()) {
            ToastUtil.showToast("文件不存在")
            return
        }
        try {
            val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = if (file.name.endsWith(".mp4", true)) "video/*" else "audio/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content Uri without storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(intent, "分享到"))
        } catch (e: Exception) {
            LogUtils.e("分享文件失败", e.toString())
            ToastUtil.showToast("分享失败")
        }
    }
}
