package com.galvania.tecordtotext.bean.event

/** 转写任务状态，isOver为false时继续查询 */
class Transfer(val taskId: String, val isOver: Boolean)
