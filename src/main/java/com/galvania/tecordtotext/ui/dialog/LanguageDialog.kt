/*
 * Shows a full-width dialog anchored to the bottom for choosing among the Chinese, English and
 * Cantonese values of Language. onCreate shows or hides the Cantonese row, resolves the language
 * string to a Language and calls updateUI. A row click changes selectLanguage and redraws, and
 * only confirm passes the selection to LanguageCallback before dismissing.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galvania.tecordtotext.Language
import com.galvania.tecordtotext.R

class LanguageDialog(
    val mContext: Context,
    private val language: String,
    var callback: LanguageCallback,
    private val hasCantonese:Boolean=false
) : Dialog(mContext, R.style.MyDialog) {
    /**
     * This holds only a placeholder until onCreate resolves the language argument.
     */
    private var selectLanguage: Language = Language.Chinese

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_language)
        //获取arrts对象
        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params?.gravity = Gravity.BOTTOM
        setCanceledOnTouchOutside(true)

        if (hasCantonese){
            findViewById<TextView>(R.id.cantoneseLanguage).visibility= View.VISIBLE
            findViewById<View>(R.id.line).visibility= View.VISIBLE
        }else{
            findViewById<TextView>(R.id.cantoneseLanguage).visibility= View.GONE
            findViewById<View>(R.id.line).visibility= View.GONE
        }

        // Takes the first Language whose language field equals the argument; a string matching no
        // constant falls back to Chinese. A Cantonese match is kept even when hasCantonese is
        // false and that row is hidden, and confirm then reports Cantonese.
        selectLanguage = Language.values().firstOrNull { it.language == language }?: Language.Chinese
        updateUI()

        findViewById<TextView>(R.id.chineseLanguage).setOnClickListener {
            selectLanguage = Language.Chinese
            updateUI()
        }
        findViewById<TextView>(R.id.englishLanguage).setOnClickListener {
            selectLanguage = Language.English
            updateUI()
        }
        findViewById<TextView>(R.id.cantoneseLanguage).setOnClickListener {
            selectLanguage=Language.Cantonese
            updateUI()
        }

        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            callback.selectLanguage(selectLanguage)
            dismiss()
        }
    }

    /**
     * All three rows are first set to the unselected color, so only the row for selectLanguage
     * ends up in the selected color after the when branch.
     */
    private fun updateUI() {
        findViewById<TextView>(R.id.chineseLanguage).setTextColor(Color.parseColor("#FF9D9D9D"))
        findViewById<TextView>(R.id.englishLanguage).setTextColor(Color.parseColor("#FF9D9D9D"))
        findViewById<TextView>(R.id.cantoneseLanguage).setTextColor(Color.parseColor("#FF9D9D9D"))
        when (selectLanguage) {
            Language.Chinese -> {
                findViewById<TextView>(R.id.chineseLanguage).setTextColor(Color.parseColor("#FF19AC59"))
            }
            Language.English -> {
                findViewById<TextView>(R.id.englishLanguage).setTextColor(Color.parseColor("#FF19AC59"))
            }
            Language.Cantonese->{
                findViewById<TextView>(R.id.cantoneseLanguage).setTextColor(Color.parseColor("#FF19AC59"))
            }
        }
    }

    interface LanguageCallback {
        fun selectLanguage(language: Language)
    }
}
