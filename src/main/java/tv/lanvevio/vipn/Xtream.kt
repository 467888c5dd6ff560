package tv.lanvevio.vipn

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Клиент Xtream Codes API: user/pass передаются в самом запросе, ответы JSON.
 */
object Xtream {
    /** kind → (действие категорий, действие потоков). */
    val ACTIONS = mapOf(
        "live"   to ("get_live_categories" to "get_live_streams"),
        "vod"    to ("get_vod_categories" to "get_vod_streams"),
        "series" to ("get_series_categories" to "get_series")
    )

    /**
     * Поле сервера → базовый адрес: схема, хост и порт (если он не по умолчанию).
     * Адреса с `user:pass@` и схемы кроме http/https отвергаются.
     */
    fun normalizeServer(input: String?): String {
        val raw0 = (input ?: "").trim()
        if (raw0.isEmpty()) return ""
        // The scheme check ignores case, and input without any scheme is treated as http.
        val raw = if (raw0.contains(Regex("^[a-z]+://", RegexOption.IGNORE_CASE))) raw0 else "http://$raw0"
        return try {
            val u = URI(raw)
            val scheme = u.scheme?.lowercase() ?: return ""
            if (scheme != "http" && scheme != "https") return ""
            // Credentials in the address are rejected. User and pass travel only in the request
            // itself.
            if (u.rawUserInfo != null) return ""
            val host = u.host?.lowercase(Locale.US) ?: return ""
            val portPart = if (u.port > 0 && !(scheme == "http" && u.port == 80) && !(scheme == "https" && u.port == 443)) ":${u.port}" else ""
            "$scheme://$host$portPart"
        } catch (_: Exception) { "" }
    }

    fun apiUrl(server: String, user: String, pass: String, action: String? = null, params: Map<String, String>? = null): String {
        val b = StringBuilder(server)
            .append("/player_api.php?username=").append(enc(user)).append("&password=").append(enc(pass))
        if (action != null) b.append("&action=").append(enc(action))
        // Extra params follow the map's iteration order, and each key and value is encoded.
        params?.forEach { (k, v) -> b.append('&').append(enc(k)).append('=').append(enc(v)) }
        return b.toString()
    }

    /**
     * Ссылка на поток: `/<live|series|movie>/<user>/<pass>/<id>.<ext>`. ext очищается
     * до букв и цифр; по умолчанию `ts` для live и `mp4` для остального.
     */
    fun streamUrl(server: String, user: String, pass: String, kind: String, id: Int, ext: String?): String {
        // Stripping non-alphanumerics keeps ext from adding path or query parts. For example,
        // "m3u8?x" becomes "m3u8x".
        val e = ext?.replace(Regex("[^a-zA-Z0-9]"), "").orEmpty()
        val ext1 = e.ifEmpty { if (kind == "live") "ts" else "mp4" }
        val seg = when (kind) {
            "live" -> "live"; "series" -> "series"; else -> "movie"
        }
        return "$server/$seg/${enc(user)}/${enc(pass)}/$id.$ext1"
    }

    fun getJson(net: Net, url: String, ua: String, timeoutMs: Int): Any {
        val r = try { net.getText(url, ua, timeoutMs) } catch (_: Exception) { throw XErr("NET") }
        // 3xx responses count as success, and their body is parsed as is.
        if (r.status !in 200..399) throw XErr("HTTP", r.status)
        val o = try { JSONTokener(r.text).nextValue() }
        catch (_: Exception) { throw XErr("BAD_JSON") }
        return o!!
    }

    class XErr(val code: String, val status: Int = 0) : Exception(code)

    /** Сколько дней до конца: timestamp истечения → остаток. null, если даты нет. */
    fun daysLeft(exp: Long): Int? {
        if (exp <= 0L) return null
        /**
         * exp is in seconds, hence the ×1000. Rounding up turns 1.2 days left into 2 and 1.5 days
         * past into -1.
         */
        val d = (exp * 1000.0 - System.currentTimeMillis()) / 86_400_000.0
        return kotlin.math.ceil(d).toInt()
    }

    /**
     * Проверка учётки: без `user_info` или при `auth == "0"` — ошибка AUTH.
     * Возвращает сводку по аккаунту.
     */
    fun login(net: Net, server: String, user: String, pass: String, ua: String): JSONObject = run {
        val j = getJson(net, apiUrl(server, user, pass), ua, 20000)
        val info = (j as? JSONObject)?.optJSONObject("user_info") ?: throw XErr("AUTH")
        if (info.optString("auth") == "0") throw XErr("AUTH")
        // exp_date — unix-время в секундах; пусто или не число → 0
        val expRaw = info.optString("exp_date", "")
        val exp = expRaw.toLongOrNull() ?: 0L
        // An empty username or status falls back to the entered user and "Active".
        JSONObject().put("username", info.optString("username", user).ifEmpty { user })
            .put("status", info.optString("status", "Active").ifEmpty { "Active" })
            .put("expDate", exp)
            .put("maxConnections", info.optString("max_connections", ""))
            .put("activeConnections", info.optString("active_cons", ""))
            .put("isTrial", info.optString("is_trial") == "1")
    }

    /** Категории грузятся в отдельном потоке параллельно со списком потоков;
     *  сбой категорий даёт пустой массив. */
    fun fetchKind(net: Net, server: String, user: String, pass: String, kind: String, ua: String): Pair<JSONArray, JSONArray> {
        // kind must be a key of ACTIONS, otherwise this throws NullPointerException.
        val (catAct, strAct) = ACTIONS[kind]!!
        var cats = JSONArray()
        val t = Thread {
            cats = try { (getJson(net, apiUrl(server, user, pass, catAct), ua, 60000) as? JSONArray) ?: JSONArray() }
            catch (_: Exception) { JSONArray() }
        }
        t.start()
        val streams = (getJson(net, apiUrl(server, user, pass, strAct), ua, 180000) as? JSONArray) ?: JSONArray()
        // This waits at most 60 s after the streams arrive and returns cats as the thread has left
        // it by then.
        t.join(60000)
        return cats to streams
    }
}
