package com.galvania.tecordtotext.bean

/**
 * 压缩/解压结果
 */
class ResultBean(val isSuccess: Boolean, val msg: String? = null)
