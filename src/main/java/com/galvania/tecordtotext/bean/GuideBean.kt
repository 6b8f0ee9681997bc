/*
 * Immutable holder of three strings, each fixed through the constructor.
 */
package com.galvania.tecordtotext.bean

class GuideBean(val img: String, val text1: String, val text2: String)
