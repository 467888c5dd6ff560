package tv.lanvevio.vipn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

// Part 7 of 11 of the Core class. This part holds the year and series-badge lookups,
// the favourites, resume positions and history. Members used here and declared elsewhere:
//   companion: val TTL: Map<String, Long>, val PLAYLIST_UAS_REST: List<String>, val MAC_RE: Regex
//   val net: Net
//   fun ukey(f: String): String
//   fun pkey(f: String): String
//   fun play(kind: String, id: Int, title0: String, icon: String, ext: String, showId: Int = 0, showName: String = "", showIcon: String = ""): Play
@Suppress("unused")
class Core(val kv: Kv) {

    class Play(val url: String, val ua: String, val live: Boolean, val title: String)

    companion object {
        /**
         * Only the file name is swapped. Example: "x.php" gives ".../api/tv/x.php".
         */
        fun endpoint(name: String) = "https://config.example/api/tv/app_config.php".replace("app_config.php", name)
    }

    @Volatile
    var sess: Sess? = null
        private set

    private var badgeMem: JSONObject? = null              // loaded once per process
    private var yearMem: JSONObject? = null

    /** Release year of one item from the provider's get_vod_info,
     *  cached per item. Null without a session or when the request fails. */
    suspend fun itemYear(id: Int): String? = withContext(Dispatchers.IO) {
        val s = sess ?: return@withContext null
        // The map is read from kv once, then mutated in memory and written back whole.
        val m = yearMem ?: (kv.obj(ukey("years")) ?: JSONObject()).also { yearMem = it }
        val k = "v$id"
        if (m.has(k)) return@withContext m.optString(k)
        try {
            val info = Xtream.getJson(
                net, Xtream.apiUrl(s.server, s.user, s.pass, "get_vod_info", mapOf("vod_id" to "$id")), s.ua, 30_000,
            ) as? JSONObject
            val i = info?.optJSONObject("info") ?: JSONObject()
            val y = Item.yearOf(i.opt("releasedate"), i.opt("release_date"), i.opt("releaseDate"), i.opt("year"))
            // Only an exception skips caching. A reply without an "info" object still stores
            // whatever yearOf returns, and cached years never expire.
            m.put(k, y)
            kv.set(ukey("years"), m)
            y
        } catch (_: Exception) { null }
    }

    /** Seasons / episodes / year of a series from one get_series_info,
     *  cached for 6h per id. */
    suspend fun seriesBadge(id: Int): Triple<Int, Int, String>? = withContext(Dispatchers.IO) {
        val s = sess ?: return@withContext null
        val m = badgeMem ?: (kv.obj(ukey("badges")) ?: JSONObject()).also { badgeMem = it }
        val hit = m.optJSONObject("$id")
        // 21,600,000 ms is 6 h. An entry without "t" reads as 0 and is always refetched.
        if (hit != null && System.currentTimeMillis() - hit.optLong("t") < 21_600_000L)
            return@withContext Triple(hit.optInt("s"), hit.optInt("e"), hit.optString("y"))
        try {
            val info = Xtream.getJson(
                net, Xtream.apiUrl(s.server, s.user, s.pass, "get_series_info", mapOf("series_id" to "$id")), s.ua, 30_000,
            ) as? JSONObject ?: JSONObject()
            val eps = info.optJSONObject("episodes") ?: JSONObject()
            // Episodes are keyed by season number; the highest positive key
            // is taken as the current season (0 when there is none).
            val maxSeason = eps.keys().asSequence()
                .mapNotNull { it.toIntOrNull() }
                .filter { it > 0 }
                .sorted().toList().lastOrNull() ?: 0
            val latest = if (maxSeason > 0) {
                // A season's episodes may arrive as an array or as an object keyed by episode.
                when (val arr = eps.opt("$maxSeason")) {
                    is JSONArray -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    is JSONObject -> arr.keys().asSequence().mapNotNull { arr.optJSONObject(it) }.toList()
                    else -> emptyList()
                }
            } else emptyList()
            // Highest episode_num of the current season; fall back to its
            // entry count when no number is positive.
            val nums = latest.map { it.optString("episode_num").toIntOrNull() ?: 0 }
            // Example: numbers [0, 0, 0] give 3, the entry count.
            val epCount = nums.maxOrNull()?.takeIf { it > 0 } ?: latest.size
            val meta = info.optJSONObject("info") ?: JSONObject()
            val year = Item.yearOf(
                meta.opt("releaseDate"), meta.opt("release_date"), meta.opt("releasedate"), meta.opt("year"),
            )
            m.put(
                "$id",
                JSONObject().put("s", maxSeason).put("e", epCount).put("y", year)
                    .put("t", System.currentTimeMillis()),
            )
            kv.set(ukey("badges"), m)
            Triple(maxSeason, epCount, year)
        } catch (_: Exception) { null }
    }

    // ── favorites: newest-first array capped at 2000 entries ──
    fun favs(): JSONArray = if (sess == null) JSONArray() else (kv.arr(pkey("favs")) ?: JSONArray())

    /** Toggle one favourite; returns true when now present. */
    fun toggleFav(kind: String, id: Int, name: String, icon: String, ext: String = ""): Boolean? {
        // Null means nothing was changed, as distinct from false, which means the favourite was
        // removed.
        if (sess == null || id <= 0) return null
        val all = favs()
        var at = -1
        for (i in 0 until all.length()) {
            val f = all.optJSONObject(i) ?: continue
            if (f.optString("kind") == kind && f.optInt("id") == id) { at = i; break }
        }
        val out = JSONArray()
        // Removal keeps the remaining entries in their order.
        if (at >= 0) for (i in 0 until all.length()) { if (i != at) out.put(all[i]) }
        else {
            out.put(
                JSONObject().put("kind", kind).put("id", id)
                    .put("name", name.take(200)).put("icon", icon.take(500)).put("ext", ext.take(8))
                    .put("t", System.currentTimeMillis()),
            )
            // 1999 older entries plus the new one at the front keep the list at 2000.
            for (i in 0 until min(all.length(), 1999)) out.put(all[i])
        }
        kv.set(pkey("favs"), out)
        return at < 0
    }

    // ── resume + progress ────────────────────────────────────────
    /** Stored playback positions, keyed "kind:id". */
    fun resumeMap(): JSONObject =
        if (sess == null) JSONObject() else (kv.obj(pkey("resume2")) ?: JSONObject())

    /** Stored position of one item, or 0 when there is none or it was finished. */
    fun resumeAt(kind: String, id: Int): Long {
        val r = resumeMap().optJSONObject("$kind:$id") ?: return 0L
        if (r.optInt("done") != 0) return 0L
        return r.optLong("pos")
    }

    fun progress(kind: String, id: Int, pos0: Long, dur0: Long) {
        // && binds tighter than ||, so this rejects every kind other than "vod" and "series".
        if (sess == null || id <= 0 || kind != "vod" && kind != "series") return
        val pos = max(0L, pos0)
        val dur = max(0L, dur0)
        // A zero duration means the length is unknown. A position more than 5 s past the end is
        // discarded rather than stored.
        if (dur == 0L || pos > dur + 5_000) return
        val m = resumeMap()
        val key = "$kind:$id"
        // Done when under 90 s remain or past 95 %. Example: dur 2,400,000 and pos 2,320,000 leave
        // 80,000, so it is done and stored as pos = dur; resumeAt then returns 0.
        val done = dur - pos < 90_000 || pos.toDouble() / dur > 0.95
        val prev = m.optJSONObject(key)
        // A rewind to under 15 s still overwrites a later stored position, so restarting from the
        // top is remembered.
        if (pos >= 15_000 || (prev != null && prev.optLong("pos") > pos)) {   // recorded past 15s, or when moving back before a stored position
            m.put(
                key, JSONObject()
                    .put("pos", if (done) dur else pos).put("dur", dur).put("done", if (done) 1 else 0)
                    .put("t", System.currentTimeMillis()),
            )
        }
        // Entries without "t" sort as 0 and are dropped first.
        if (m.length() > 1500) {
            // drop the oldest entries beyond 1500
            for (k in m.keys().asSequence().toList().sortedBy { m.optJSONObject(it)?.optLong("t") ?: 0L }.take(m.length() - 1500)) m.remove(k)
        }
        kv.set(pkey("resume2"), m)
    }

    // ── history ──
    fun history(): List<JSONObject> {
        if (sess == null) return emptyList()
        val arr = kv.arr(pkey("history")) ?: JSONArray()
        val prog = resumeMap()
        val out = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            // Unknown kinds and non-positive ids are skipped.
            if (e.optString("kind") !in listOf("live", "vod", "series") || e.optInt("id") <= 0) continue
            // Any pos/dur saved in the history entry are dropped, so the resume map is the only
            // source of progress.
            e.remove("pos"); e.remove("dur")
            val p = when {
                e.optString("kind") == "vod" -> prog.optJSONObject("vod:${e.optInt("id")}")
                // Series progress is keyed by the episode id, not the series id.
                e.optString("kind") == "series" && e.optInt("epId") > 0 ->
                    prog.optJSONObject("series:${e.optInt("epId")}")
                else -> null
            }
            if (p != null) { e.put("pos", p.optLong("pos")); e.put("dur", p.optLong("dur")); e.put("done", p.optInt("done")) }
            out.add(e)
        }
        return out
    }

    /** Null or "" clears everything, else only that kind. */
    fun clearHistory(kind: String?) {
        if (sess == null) return
        if (kind.isNullOrEmpty()) { kv.set(pkey("history"), JSONArray()); return }
        val arr = kv.arr(pkey("history")) ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            if (e.optString("kind") != kind) out.put(e)
        }
        kv.set(pkey("history"), out)
    }

}
