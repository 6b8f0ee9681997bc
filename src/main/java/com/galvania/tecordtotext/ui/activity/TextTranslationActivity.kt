/*
 * Lets the user pick source and target languages, swap them, translate typed text with
 * BaiduApi.translation and copy the result to the clipboard. The two language fields are the
 * shared state: the pickers and the swap button write them, and each translation request reads
 * them. Each write also updates the matching label. Only users for whom OtherUtils.isVip() is true
 * can translate; everyone else is sent to VipActivity. The translation callbacks switch to the UI
 * thread before they touch any view.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.toast
import com.galvania.tecordtotext.Language
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.https.BaiduApi
import com.galvania.tecordtotext.ui.dialog.LanguageDialog
import com.galvania.tecordtotext.utils.OtherUtils

class TextTranslationActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_text_translation
    }

    /**
     * Source and target languages for the next request. Only the two pickers and the swap button
     * change them.
     */
    private var currentFromLanguage: Language = Language.Chinese
    private var currentToLanguage: Language = Language.English

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.fromLanguage).setOnClickListener {
            // Each click builds a new dialog and passes it the current language's display name.
            // Choosing a language updates both the field and its label.
            val languageDialogFrom = LanguageDialog(this@TextTranslationActivity,
                currentFromLanguage.language,object : LanguageDialog.LanguageCallback {
                    override fun selectLanguage(language: Language) {
                        currentFromLanguage = language
                        findViewById<TextView>(R.id.currentFromCountryLabel).text = language.language
                    }
                })
            languageDialogFrom.show()
        }

        findViewById<LinearLayout>(R.id.toLanguage).setOnClickListener {
            val languageDialogTo = LanguageDialog(this@TextTranslationActivity,
                currentToLanguage.language,object : LanguageDialog.LanguageCallback {
                    override fun selectLanguage(language: Language) {
                        currentToLanguage = language
                        findViewById<TextView>(R.id.currentToCountryLabel).text = language.language
                    }
                })
            languageDialogTo.show()
        }
        findViewById<ImageView>(R.id.swopLanguage).setOnClickListener {
            // Example: Chinese→English saves Chinese, sets from=English and to=Chinese. The two
            // helper calls then reassign those same values and refresh both labels.
            val language = currentFromLanguage
            currentFromLanguage = currentToLanguage
            currentToLanguage = language
            setCurrentTo(language)
            setCurrentFrom(currentFromLanguage)
        }
        findViewById<LinearLayout>(R.id.copy).setOnClickListener {
            // Copying an empty result field shows a toast and leaves the clipboard unchanged.
            if (findViewById<EditText>(R.id.translation_body).text.isNullOrEmpty()) {
                toast("翻译内容为空")
                return@setOnClickListener
            }
            val text =  findViewById<EditText>(R.id.translation_body).text.toString()
            val clipboardManager: ClipboardManager = this@TextTranslationActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip is given an empty label; only its text matters here.
            val mClipData: ClipData = ClipData.newPlainText("", text)
            clipboardManager.setPrimaryClip(mClipData)
            toast("复制成功")
        }
        findViewById<LinearLayout>(R.id.translation).setOnClickListener {
            // The VIP check runs before the input check, so a non-VIP user goes to VipActivity
            // even when the input is empty.
            if (!OtherUtils.isVip()) {
                startActivity(Intent(this@TextTranslationActivity, VipActivity::class.java))
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.original_body).text.isNullOrEmpty()) {
                toast("请输入需要翻译的内容")
                return@setOnClickListener
            }
            // The loading dialog is shown before the asynchronous call, and both callbacks dismiss
            // it.
            loadingDialog.show()
            // A new buffer is made for each click. The success callback ignores its first array
            // and joins every piece of the second with no separator, so ["Hello.", "World."]
            // becomes "Hello.World.".
            val stringBuffer = StringBuffer()
            BaiduApi.translation(findViewById<EditText>(R.id.original_body).text.toString(),
                currentFromLanguage.abbreviation,currentToLanguage.abbreviation,
                { _: Array<String>, list: Array<String> ->
                    list.forEach {
                        stringBuffer.append(it)
                    }
                    runOnUiThread {
                        loadingDialog.dismiss()
                        findViewById<EditText>(R.id.translation_body).setText(stringBuffer)
                    }
                },
                { it: String ->
                    runOnUiThread {
                        // On failure the message string passed to the callback is shown as a
                        // toast.
                        loadingDialog.dismiss()
                        toast(it)
                    }
                })
        }
    }

    /**
     * Sets the field and refreshes its label; the safe call skips the label when the view is
     * missing.
     */
    private fun setCurrentFrom(language: Language) {
        currentFromLanguage = language
        findViewById<TextView>(R.id.currentFromCountryLabel)?.text = language.language
    }
    private fun setCurrentTo(language: Language) {
        currentToLanguage = language
        findViewById<TextView>(R.id.currentToCountryLabel)?.text = language.language
    }

    override fun onResume() {
        super.onResume()
        // This also runs on return from VipActivity, so the tag hides once the user becomes VIP.
        // Nothing here shows it again.
        if (OtherUtils.isVip()) {
            gone(findViewById<TextView>(R.id.vip_tag))
        }
    }


}
