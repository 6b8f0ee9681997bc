package com.elmemex.base.util

object RegularUtils {
    private val PHONE = Regex("^1[3-9]\\d{9}$")
    private val PASSWORD = Regex("^[A-Za-z0-9]{6,16}$")

    /** a mainland China mobile number */
    @JvmStatic
    fun validatePhoneNumber(phone: String): Boolean = PHONE.matches(phone)

    /** 6 to 16 letters or digits */
    @JvmStatic
    fun isPassword(password: String): Boolean = PASSWORD.matches(password)
}
