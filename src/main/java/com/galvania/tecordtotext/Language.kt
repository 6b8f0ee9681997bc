/*
 * Each constant bundles a display label, a language code and an integer pid.
 */
package com.galvania.tecordtotext

/**
 * language：显示名称，abbreviation：翻译语种代码，pid：识别模型
 */
enum class Language(val language: String, val abbreviation: String, val pid: Int) {
    Chinese("中文", "zh", 15372),
    English("英文", "en", 17372),
    Cantonese("粤语", "yue", 16372)
}
