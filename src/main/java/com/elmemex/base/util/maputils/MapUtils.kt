package com.elmemex.base.util.maputils

object MapUtils {
    /** a new mutable map ordered by value; equal values keep the order of the input */
    @JvmStatic
    fun sortMapByValue(map: Map<String, String>): MutableMap<String, String> =
        map.entries.sortedBy { it.value }.associateTo(LinkedHashMap()) { it.key to it.value }
}
