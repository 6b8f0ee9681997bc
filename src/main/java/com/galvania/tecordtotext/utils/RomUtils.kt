/*
 * Detects the device maker by comparing Build.MANUFACTURER and Build.BRAND against fixed name
 * lists, ignoring case. Each is* function passes its own list to check.
 */
package com.galvania.tecordtotext.utils

import android.os.Build

object RomUtils {
    private fun check(vararg names: String): Boolean {
        val manufacturer = Build.MANUFACTURER ?: ""
        val brand = Build.BRAND ?: ""
        // Only whole names match. For example, brand "Redmi" makes isXiaomi true, while
        // "RedmiNote" would not. A null field is compared as an empty string.
        return names.any { manufacturer.equals(it, true) || brand.equals(it, true) }
    }

    fun isHuawei(): Boolean = check("huawei", "honor")

    fun isXiaomi(): Boolean = check("xiaomi", "redmi")

    fun isMeizu(): Boolean = check("meizu")

    fun isOppo(): Boolean = check("oppo", "realme", "oneplus")

    fun isVivo(): Boolean = check("vivo", "iqoo")

    fun isSamsung(): Boolean = check("samsung")
}
