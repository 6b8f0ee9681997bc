package com.galvania.tecordtotext.bean.event

/** 转写完成 */
class Complete
