/*
 * Wraps one shared Gson instance for parsing and serializing.
 */
package com.elmemex.base.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtils {
    private val gson = Gson()

    @JvmStatic
    fun <T> parseObject(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)

    /**
     * A null json makes Gson return null, which becomes an empty list.
     */
    @JvmStatic
    fun <T> jsonToList(json: String?, clazz: Class<T>): List<T> =
        gson.fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, clazz).type) ?: emptyList()

    /**
     * Gives the same output as parseToJsonString.
     */
    @JvmStatic
    fun GsonString(obj: Any?): String = gson.toJson(obj)

    @JvmStatic
    fun parseToJsonString(obj: Any?): String = gson.toJson(obj)
}
