package com.elmemex.base.util

import java.security.MessageDigest

object MD5Utlis {
    /** 32 lower-case hex characters of the UTF-8 bytes */
    @JvmStatic
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
