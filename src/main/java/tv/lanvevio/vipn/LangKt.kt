@file:JvmName("LangKt")

package tv.lanvevio.vipn

/** Translate a UI string to the active language. */
fun t(s: String): String = Lang.tr(s)
