package com.galvania.tecordtotext.bean.event

/** 上传完成 */
class PutBos
