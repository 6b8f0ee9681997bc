/*
 * Mutable holder; because every property has a default, Kotlin also generates a no-argument
 * constructor.
 */
package com.galvania.tecordtotext.bean

class VipItemBean(
    var name: String = "",
    var old_price: Double = 0.0,
    var new_price: Double = 0.0,
    var day: Int = 0,
    var select: Boolean = false,
    var vipType: String = "",
    var subject: String = "",
    var body: String = ""
)
