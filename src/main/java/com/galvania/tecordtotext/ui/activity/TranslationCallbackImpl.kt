/*
 * Handles the translate choice from TranslationDialog for AudioToTextActivity. After a VIP check,
 * it reads the transcript from the activity's fileBean and sends it to BaiduApi.translation. On
 * success, it writes the result back into the same bean, updates that database row and shows the
 * text in the translation panel. The activity's loadingDialog is shown before the request and
 * dismissed in both the success and the failure callback.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.Intent
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.Language
import com.galvania.tecordtotext.bean.TextBean
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.https.BaiduApi
import com.galvania.tecordtotext.ui.dialog.TranslationDialog
import com.galvania.tecordtotext.utils.OtherUtils
import kotlinx.android.synthetic.main.activity_audio_to_text.*

/**
 * 把转写文字翻译成中文（0）或英文（1），显示在译文面板并保存
 */
class TranslationCallbackImpl(val activity: AudioToTextActivity) : TranslationDialog.TranslationCallback {
    override fun translation(type: Int) {
        // Users who are not VIP are sent to VipActivity, and no request is made.
        if (!OtherUtils.isVip()) {
            activity.startActivity(Intent(activity, VipActivity::class.java))
            return
        }
        val fileBean = activity.fileBean
        // data_text holds TextBean JSON. A parse failure is logged and becomes null, so the blank
        // check below covers both broken JSON and empty text.
        val q = try {
            GsonUtils.parseObject(fileBean.data_text, TextBean::class.java).text
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (q.isNullOrBlank()) {
            ToastUtil.showCenterToast("未找到文字")
            return
        }
        // Only type 0 selects Chinese; every other value, such as 1 or 2, selects English. The
        // source language is always left to auto detection.
        val to = if (type == 0) Language.Chinese.abbreviation else Language.English.abbreviation
        activity.loadingDialog.setTitleText("翻译中...").show()
        BaiduApi.translation(q, "auto", to, { _, dst ->
            activity.loadingDialog.dismiss()
            // The translated segments in dst are joined one per line, and that single string is
            // both saved and displayed.
            val result = dst.joinToString("\n")
            fileBean.data_text_translation = result
            fileBean.translation_state = 1
            DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
            activity.text2.text = result
            activity.visible(activity.translationRootView)
        }, {
            activity.loadingDialog.dismiss()
            ToastUtil.showCenterToast("翻译失败：$it")
        })
    }
}
