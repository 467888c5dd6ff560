package tv.lanvevio.vipn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Core {
    private val io = CoroutineScope(Dispatchers.IO)

    companion object {
        // Swaps the file name, e.g. endpoint("recent.php") gives ".../tv/recent.php".
        fun endpoint(name: String): String =
            "https://service.example/tv/app_config.php".replace("app_config.php", name)
    }

    @Volatile var sess: Sess? = null
        private set
    // Version handle of the last recent batch merged into the cache. It is sent to
    // recent.php so the server can answer "same" when nothing newer exists.
    // Kept in memory only.
    private var recentH: String? = null

    private fun rows(a: JSONArray?): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        // A null array gives an empty list; entries that are not objects are dropped.
        if (a != null) for (i in 0 until a.length()) a.optJSONObject(i)?.let { out.add(it) }
        return out
    }

    private val loadedAt = HashMap<String, Long>()

    suspend fun latest(kind: String, n: Int): List<Item> = withContext(Dispatchers.IO) {
        load(kind)
        store.list(kind, sort = "new", size = n).items
    }

    suspend fun freshen(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        if (sess == null) return@withContext false
        var changed = false
        for (k in listOf("vod", "series")) {
            if (!store.has(k)) load(k)
            if (!store.has(k)) continue
            // Skip kinds that were loaded within the last 45 s unless forced
            if (!force && System.currentTimeMillis() - (loadedAt[k] ?: 0L) < 45_000L) continue
            if (bgRefresh(k, true).await()) changed = true
        }
        // freshLive() sits on the left of || so the live refresh runs even when a catalogue kind
        // already changed.
        freshLive() || changed
    }

    /**
     * The default minAge of 600_000 ms is 10 minutes.
     */
    suspend fun freshLive(minAge: Long = 600_000L): Boolean = withContext(Dispatchers.IO) {
        if (sess == null) return@withContext false
        if (!store.has("live")) {
            load("live")
            // A first load of live is not reported as a change; the age check applies only once
            // live is cached.
            return@withContext false
        }
        if (System.currentTimeMillis() - (loadedAt["live"] ?: 0L) < minAge) return@withContext false
        try {
            bgRefresh("live", true).await()
        } catch (e: Exception) {
            false
        }
    }

    suspend fun recent(): Boolean = withContext(Dispatchers.IO) {
        val s = sess ?: return@withContext false
        try {
            val r = net.getText(
                endpoint("recent.php") + "?u=" + enc(s.user) + "&h=" + enc(recentH) +
                    "&t=" + System.currentTimeMillis().toString(36),
                "Player-Web",
                4000
            )
            if (r.status != 200) return@withContext false
            val o = JSONObject(r.text)
            // "none" and "same" mean nothing new, so recentH is left as is and the next call
            // resends the same handle.
            if (!truthy(o, "ok") || truthy(o, "none") || truthy(o, "same")) return@withContext false
            recentH = o.optString("h")
            val series = store.mergeRecent("series", rows(o.optJSONArray("series")))
            val movies = store.mergeRecent("vod", rows(o.optJSONArray("movies")))
            series || movies
        } catch (e: Exception) {
            false
        }
    }

    fun refreshAll(): List<Deferred<Res>> =
        listOf("live", "vod", "series").map { k -> io.async { load(k, true) } }

    fun info(): JSONObject? = sess?.info

    suspend fun cats(kind: String): List<Cat> = withContext(Dispatchers.IO) {
        load(kind)
        store.cats(kind)
    }

    suspend fun list(kind: String, cat: String?, sort: String, page: Int, size: Int): Store.Page =
        withContext(Dispatchers.IO) {
            load(kind)
            store.list(kind, cat, sort, null, page, size)
        }
}
