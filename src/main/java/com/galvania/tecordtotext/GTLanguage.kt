/*
 * Two constants whose language string equals the constant's own name.
 */
package com.galvania.tecordtotext

enum class GTLanguage(val language: String) {
    zh("zh"),
    en("en")
}
