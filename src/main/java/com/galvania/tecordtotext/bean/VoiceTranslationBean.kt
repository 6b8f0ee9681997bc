/*
 * isFromLanguage is fixed at construction; both texts start null and are assigned later.
 */
package com.galvania.tecordtotext.bean

class VoiceTranslationBean(val isFromLanguage: Boolean) {
    var fromText: String? = null
    var toText: String? = null
}
