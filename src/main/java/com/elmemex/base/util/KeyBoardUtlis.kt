/*
 * Hides the soft keyboard for the window that holds the given EditText, using the input method
 * service.
 */
package com.elmemex.base.util

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyBoardUtlis {
    @JvmStatic
    fun autoDismissKeyBoard(editText: EditText) {
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
