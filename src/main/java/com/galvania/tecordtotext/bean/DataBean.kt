package com.galvania.tecordtotext.bean

/**
 * 服务器通用返回，msg为"OK"表示成功
 */
class DataBean(val msg: String = "")
