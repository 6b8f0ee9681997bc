package com.galvania.tecordtotext.bean

/**
 * id为0是标题行；value为格式(String)或数值(Int)
 */
class ConversionBean(val id: Int, val title: String, val value: Any, var isSelect: Boolean)
