/*
 * Every constructor parameter has a default, so Kotlin adds a no-argument constructor and fields
 * absent from the reply keep those defaults.
 */
package com.galvania.tecordtotext.bean

/**
 * passport.queryFile 返回：{"msg":"OK","data":{"list":[...]}}
 */
class CloudFileBean(val msg: String? = null, val data: Data? = null) {
    class Data(val list: List<ListItem>? = null)

    class ListItem(
        val id: Int = 0,
        val file_name: String = "",
        val file_address: String = "",
        val file_size: Long = 0,
        val create_time: String = "",
        var isSelect: Boolean = false
    )
}
