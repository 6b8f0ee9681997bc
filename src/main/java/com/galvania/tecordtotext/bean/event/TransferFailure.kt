package com.galvania.tecordtotext.bean.event

/** 转写失败 */
class TransferFailure
