/*
 * Fetches the cast for a title from the cast endpoint and caches non-empty results under a key
 * built from kind, name, year and tm.
 */
package tv.lanvevio.vipn

import org.json.JSONArray
import org.json.JSONObject

/** يجلب طاقم عمل من الموقع ويخزّنه مؤقتاً. */
suspend fun castFetch(core: Core, name: String, tm: Int, kind: String, year: String): JSONArray {
    if (name.isEmpty() && tm == 0) return JSONArray()
    val key = "$kind|$name|$year|$tm"
    core.castCache[key]?.let { return it }
    return try {
        val t = if (kind == "series") "tv" else "movie"
        val q = name.take(120).enc()
        val url = Core.endpoint("cast.php") + "?t=$t&q=$q&y=${year.enc()}" +
                if (tm > 0) "&id=$tm" else ""
        // An empty body becomes "{}", so parsing yields an empty array instead of throwing.
        val raw = core.net.getText(url, "Lanvevio-Web", 9000).text.ifEmpty { "{}" }
        val arr = JSONObject(raw).optJSONArray("cast") ?: JSONArray()
        // Empty results are not cached, so a later call retries the request.
        if (arr.length() > 0) core.castCache[key] = arr
        arr
    } catch (e: Exception) { JSONArray() }
}
