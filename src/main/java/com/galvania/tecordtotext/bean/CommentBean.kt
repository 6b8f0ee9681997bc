/*
 * Immutable holder of five values describing one comment entry.
 */
package com.galvania.tecordtotext.bean

class CommentBean(val id: Int, val avatar: Int, val title: String, val tag: String, val body: String)
