package tv.lanvevio.vipn

import org.json.JSONObject

// True for boolean true, non-zero numbers and non-empty strings other than "0" and "false".
fun JSONObject.truthy(k: String): Boolean { val o = opt(k); return o == true || (o is Number && o.toDouble() != 0.0) || (o is String && o.isNotEmpty() && o != "0" && o != "false") }
@JvmName("truthyOf") fun truthy(o: JSONObject, k: String): Boolean = o.truthy(k)
