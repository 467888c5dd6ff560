package tv.lanvevio.vipn

import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

class Core(private val kv: Kv) {

    @Volatile var sess: Sess? = null
        private set
    @Volatile var server: String = ""
        private set
    private var rtoken: String? = null

    // ===== HTTP =====
    /** POST مُوقَّع بـ rtoken؛ يعيد المصادقة عند AUTH — لا يحقن user/pass */
    suspend fun request(action: String, params: Map<String, String> = emptyMap()): JSONObject? = withContext(Dispatchers.IO) {
        val s = sess ?: return@withContext null
        fun auth(): JSONObject? {
            val r = post(mapOf("action" to "auth", "username" to s.user, "password" to s.pass))
            // An empty token leaves the previous rtoken in place.
            if (r != null && r.truthy("ok")) { val t=r.optString("token"); if (t.isNotEmpty()) rtoken = r.optString("token") }
            return r
        }
        try {
            if (rtoken == null) { val a = auth(); if (a == null || !a.truthy("ok")) return@withContext a }
            val r = post(params + mapOf("action" to action, "token" to (rtoken ?: "")))
            if (r != null && r.optString("code") == "AUTH") {
                var a = auth()
                // Only one re-authentication is tried; if it fails, the failed auth response is
                // returned instead of the original reply.
                if (a != null && a.truthy("ok")) a = post(params + mapOf("action" to action, "token" to (rtoken ?: "")))
                return@withContext a
            }
            r
        } catch (_: Exception) { null }
    }

    // ===== الإشعارات =====
    suspend fun notifs(read: Boolean): Pair<List<Notif>, Int>? {
        val r = request("notifs") ?: return null
        if (!r.truthy("ok")) return null
        val annSeen = kv.long(pkey("annSeen"))
        val mineSeen = kv.long(pkey("mineSeen"))
        val out = ArrayList<Notif>()
        var unread = 0; var annMax = annSeen; var mineMax = mineSeen
        r.optJSONArray("announcements")?.let { a ->
            for (i in 0 until a.length()) { val x = a.optJSONObject(i) ?: continue; val id = x.optLong("id")
                val u = id > annSeen; if (u) unread += 1; if (id > annMax) annMax = id
                out += Notif("a$id", "ann", "إعلان", x.optString("message"), x.optString("created_at"), u) }
        }
        r.optJSONArray("mine")?.let { a ->
            for (i in 0 until a.length()) { val x = a.optJSONObject(i) ?: continue; val id = x.optLong("id")
                if (id > mineMax) mineMax = id
                // Personal notices count as unread only if the server flags them unread and their
                // id is above the stored mark.
                val u = x.optInt("is_read") == 0 && id > mineSeen; if (u) unread += 1
                out += Notif("n$id", "mine", x.optString("title"), x.optString("message"), x.optString("created_at"), u) }
        }
        out.sortByDescending { it.ts }
        return if (read) {
            kv.set(pkey("annSeen"), annMax); kv.set(pkey("mineSeen"), mineMax)
            // The server is told only when it reports unread items itself.
            if ((r.optInt("unread")) > 0) request("notifs_read")
            out.forEach { it.unread = false }; out to 0
        } else out to unread
    }

    // (ping بالملّي ثانية، السرعة بالميغابت، هل قيست على بث مباشر)
    suspend fun speedTest(onPing: ((Long) -> Unit)? = null, onNow: ((Double) -> Unit)? = null): Triple<Long, Double, Boolean>? = withContext(Dispatchers.IO) {
        val s = sess ?: return@withContext null
        val pingStart = System.currentTimeMillis()
        try { Xtream.getJson(net, Xtream.apiUrl(s.server, s.user, s.pass), s.ua, 15000) } catch (_: Exception) { return@withContext null }
        val ping = System.currentTimeMillis() - pingStart
        onPing?.invoke(ping)
        try { load("vod"); load("live") } catch (_: Exception) {}
        val vod = store.list("vod", limit = 5).items
        val live = store.list("live", limit = 5).items
        val urls = vod.take(3).map { val e = it.ext.ifEmpty { "mp4" }; Xtream.streamUrl(s.server, s.user, s.pass, "vod", it.id, e) } +
                   live.take(1).map { Xtream.streamUrl(s.server, s.user, s.pass, "live", it.id, "ts") }
        if (urls.isEmpty()) return@withContext Triple(ping, 0.0, false)
        for ((i, u) in urls.withIndex()) {
            try {
                val t = System.currentTimeMillis(); var tot = 0L
                var lastNow = t
                net.open(u, s.ua, 8000).use { r ->
                    val st = r.body?.byteStream() ?: return@use
                    val buf = ByteArray(65536); var n: Int
                    // Each URL is read for at most 7 seconds or until the stream ends.
                    while (System.currentTimeMillis() - t < 7000 && st.read(buf).also { n = it } > 0) {
                        tot += n
                        val cur = System.currentTimeMillis()
                        // Live updates are throttled to one every 250 ms.
                        if (onNow != null && cur - lastNow >= 250) {
                            lastNow = cur
                            val sec = (cur - t) / 1000.0
                            // Bits per second divided by 100000, rounded, then divided by 10 gives
                            // megabits with one decimal; 8,750,000 bytes over 7 s gives 10.0.
                            onNow(Math.round(tot * 8.0 / sec / 100000.0) / 10.0)
                        }
                    }
                }
                // The 1 ms floor keeps the divisor non-zero when the stream ends at once.
                val sec = max(1L, System.currentTimeMillis() - t) / 1000.0
                // The third value is true when the successful stream sits at or past index
                // minOf(3, vod.size), which is where the single live URL follows up to three VOD
                // URLs; fewer than 65536 bytes moves on to the next URL.
                if (tot >= 65536) return@withContext Triple(ping, Math.round(tot * 8.0 / sec / 100000.0) / 10.0, i >= minOf(3, vod.size))
            } catch (_: Exception) {}
        }
        Triple(ping, 0.0, vod.isEmpty())
    }

    companion object {
        fun endpoint(name: String): String =
            "https://api.example/tv/app_config.php".replace("app_config.php", name)
    }

}
