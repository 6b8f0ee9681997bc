/*
 * Puts text taken from the activity's two text views on the clipboard as plain text and confirms
 * with a toast.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.ui.dialog.CopyDialog
import kotlinx.android.synthetic.main.activity_audio_to_text.*

/**
 * 0 复制原文，1 复制译文，2 复制原文和译文
 */
class CopyCallbackImpl(val activity: AudioToTextActivity) : CopyDialog.CopyCallback {
    override fun copyItem(position: Int) {
        // Any position other than 0 or 1 takes the combined branch, e.g. "ab" and "cd" become
        // "ab\n\ncd".
        val content = when (position) {
            0 -> activity.text.text.toString()
            1 -> activity.text2.text.toString()
            else -> activity.text.text.toString() + "\n\n" + activity.text2.text.toString()
        }
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("text", content))
        ToastUtil.showToast("复制成功")
    }
}
