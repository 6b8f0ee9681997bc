/*
 * Formats a byte count as B, KB, MB or GB text, using powers of 1024 and two decimals.
 */
package com.galvania.tecordtotext.utils

import java.util.Locale

object SizeUtils {
    /**
     * 文件大小转为可读文本，例如 1536 -> 1.50KB
     */
    fun getDataSize(size: Long): String {
        if (size < 1024) {
            // Negative sizes are shown as "0B", and sizes below 1024 are shown as whole bytes.
            return "${if (size < 0) 0 else size}B"
        }
        val kb = size / 1024.0
        if (kb < 1024) {
            // Default-locale formatting can use a comma as the decimal separator. For example,
            // 5242880 bytes gives kb 5120, which fails this test and becomes "5.00MB".
            return String.format(Locale.getDefault(), "%.2fKB", kb)
        }
        val mb = kb / 1024.0
        if (mb < 1024) {
            return String.format(Locale.getDefault(), "%.2fMB", mb)
        }
        return String.format(Locale.getDefault(), "%.2fGB", mb / 1024.0)
    }
}
