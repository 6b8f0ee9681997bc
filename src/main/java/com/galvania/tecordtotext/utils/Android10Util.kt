/*
 * Helpers for bringing files from content Uris into the app's file library. copyFile runs on a new
 * background thread. It picks a file name, copies the stream into destDir and inserts a FileBean
 * only if the copy produced a non-empty file. It can optionally show a toast with the result.
 * getFileName supplies the name when the caller passes an empty one.
 */
package com.galvania.tecordtotext.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import java.io.File
import java.io.FileOutputStream

object Android10Util {
    /**
     * This is true on API level 29 (Android 10) and above.
     */
    val isAndroidQ: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * 把分享来的文件复制到destDir并加入文件库；name为空时取Uri中的文件名，showToast为true时提示结果
     */
    fun copyFile(activity: Activity, uri: Uri, name: String, destDir: String, showToast: Boolean = false) {
        val context = activity.applicationContext
        Thread {
            var success = false
            try {
                // An empty name falls back to the Uri's display name. A name containing a dot is
                // then passed through OtherUtils.getFileName.
                var fileName = name.ifEmpty { getFileName(context, uri) }
                if (fileName.contains(".")) {
                    fileName = OtherUtils.getFileName(fileName)
                }
                val dir = File(destDir)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val file = File(dir, fileName)
                // An existing file with the same name is overwritten. If the resolver returns no
                // stream, nothing is copied and the size check below fails.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
                // Only a file that exists and has more than 0 bytes is registered, so a failed or
                // empty copy leaves success false.
                if (file.exists() && file.length() > 0) {
                    val fileBean = FileBean()
                    fileBean.file_name = file.name
                    fileBean.file_path = file.path
                    fileBean.file_size = file.length()
                    fileBean.save_time = file.lastModified()
                    fileBean.is_folder = false
                    fileBean.folder_id = 0L
                    fileBean.duration = OtherUtils.getVoiceLength(file.path)
                    // origin 4 marks imported files, alongside 1 in AudioRecorder and 5 in
                    // MainFragment.toAudio.
                    fileBean.origin = 4
                    success = DaoUtilsStore.getInstance().fileDaoUtils.insert(fileBean)
                }
            } catch (e: Exception) {
                LogUtils.e("Android10Util", e.toString())
            }
            if (showToast) {
                // This is reached after both success and exceptions, so with showToast set, the
                // user always gets one of the two messages.
                ToastUtil.showToast(if (success) "导入成功" else "导入失败")
            }
        }.start()
    }

    private fun getFileName(context: Context, uri: Uri): String {
        // Content Uris are asked for DISPLAY_NAME first, and a failed query falls through to the
        // path-based name.
        if (uri.scheme == "content") {
            try {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst() && !it.isNull(0)) {
                        return it.getString(0)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
            ?: System.currentTimeMillis().toString()
    }
}
