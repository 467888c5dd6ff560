/*
 * URL-encodes text as UTF-8, writing spaces as %20, not +.
 */
package tv.lanvevio.vipn

import java.net.URLEncoder

// URL-encode (المسافات تُكتب %20)
fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
@JvmName("encThis") fun String.enc(): String = enc(this)
