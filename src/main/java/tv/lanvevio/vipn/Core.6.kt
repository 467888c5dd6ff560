package tv.lanvevio.vipn

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * الـ API: البحث + التفاصيل.
 */
class Core {
    private val net = Net()
    /**
     * Volatile so a session set on one thread is seen by IO-dispatcher threads.
     */
    @Volatile
    private var sess: Sess? = null

    suspend fun search(q: String): Map<String, Store.Page> = withContext(Dispatchers.IO) {
        // awaitAll rethrows the first failure, so one failing section makes the whole search fail.
        listOf("live", "vod", "series")
            .map { section -> async { searchSection(section) } }.awaitAll()
        mapOf("live" to store.list("live", search = q, limit = 12),
              "vod" to store.list("vod", search = q, limit = 12),
              "series" to store.list("series", search = q, limit = 12))
    }

    /** يعيد المحاولة مرة واحدة بعد مهلة قصيرة عند الفشل. */
    private suspend fun getJsonR(url: String): Any? {
        // A failure on the first try is swallowed and retried once after 1200 ms; an exception
        // from the second try reaches the caller.
        try { return Xtream.getJson(net, url, sess!!.ua, 30000) } catch (e: Exception) { delay(1200) }
        return Xtream.getJson(net, url, sess!!.ua, 30000)
    }

    /** تفاصيل المحتوى. kind = vod | series */
    suspend fun detail(kind: String, id: Int): Detail? = withContext(Dispatchers.IO) {
        // Without a session there is nothing to query, so the result is null.
        val s = getSess() ?: return@withContext null
        try {
            if (kind == "vod") {
                val u = Xtream.apiUrl(s.server, s.user, s.pass, "get_vod_info", mapOf("vod_id" to id.toString()))
                // A missing or non-object response is treated as an empty object, so a Detail with
                // empty fields is still returned.
                val j = getJsonR(u) as? JSONObject ?: JSONObject()
                val info = j.optJSONObject("info") ?: JSONObject()
                val movieData = j.optJSONObject("movie_data") ?: JSONObject()
                Detail(
                    kind = "vod", id = id,
                    name = pick(info, "name").ifEmpty { pick(movieData, "name") },
                    cover = pick(info, "movie_image", "cover_big"),
                    backdrop = info.optJSONArray("backdrop_path")?.optString(0) ?: "",
                    youtubeTrailer = pick(info, "youtube_trailer"),
                    plot = pick(info, "plot", "description"),
                    genre = pick(info, "genre"),
                    releaseDate = pick(info, "releasedate", "release_date"),
                    rating = pick(info, "rating"),
                    duration = pick(info, "duration"),
                    cast = pick(info, "cast", "actors"),
                    director = pick(info, "director"),
                    containerExtension = pick(movieData, "container_extension"),
                    videoCodec = info.optJSONObject("video")?.optString("codec_name")?.lowercase().orEmpty(),
                    tmdbId = pick(info, "tmdb_id", "tmdb").ifEmpty { pick(movieData, "tmdb_id") }.toIntOrNull() ?: 0,
                    seasons = LinkedHashMap(),
                )
            } else {
                val u = Xtream.apiUrl(s.server, s.user, s.pass, "get_series_info", mapOf("series_id" to id.toString()))
                val j = getJsonR(u) as? JSONObject ?: JSONObject()
                val info = j.optJSONObject("info") ?: JSONObject()
                val seasonsMap = LinkedHashMap<String, List<Ep>>()
                val eps = j.opt("episodes")
                // The server may send episodes as an object keyed by season, or as an array. In
                // the array form seasons are named by position, so index 0 becomes "1".
                if (eps is JSONObject) {
                    eps.keys().forEach { season ->
                        seasonsMap[season] = episodesOf(eps.opt(season)).map { e ->
                            val pi = e.optJSONObject("info") ?: JSONObject()
                            // A missing or non-numeric id becomes 0.
                            val eid = e.optString("id").toIntOrNull() ?: 0
                            val epno = e.optString("episode_num")
                            Ep(eid, epno, e.optString("title").ifEmpty { "الحلقة ${e.optString("episode_num")}" },
                                e.optString("container_extension").ifEmpty { "mp4" },
                                pi.optString("movie_image"), pi.optString("duration"),
                                pi.optJSONObject("video")?.optString("codec_name")?.lowercase().orEmpty())
                        }
                    }
                } else if (eps is JSONArray) {
                    for (si in 0 until eps.length()) {
                        seasonsMap[(si + 1).toString()] = episodesOf(eps.opt(si)).map { e ->
                            val pi = e.optJSONObject("info") ?: JSONObject()
                            val epno = e.optString("episode_num")
                            Ep(e.optString("id").toIntOrNull() ?: 0, epno,
                                e.optString("title").ifEmpty { "الحلقة ${e.optString("episode_num")}" },
                                e.optString("container_extension").ifEmpty { "mp4" },
                                pi.optString("movie_image"), pi.optString("duration"),
                                pi.optJSONObject("video")?.optString("codec_name")?.lowercase().orEmpty())
                        }
                    }
                }
                Detail(
                    kind = "series", id = id,
                    name = pickAlt(info, "name"),
                    cover = pickAlt(info, "cover"),
                    backdrop = info.optJSONArray("backdrop_path")?.optString(0) ?: "",
                    youtubeTrailer = pickAlt(info, "youtube_trailer"),
                    plot = pickAlt(info, "plot"),
                    genre = pickAlt(info, "genre"),
                    releaseDate = pickAlt(info, "releaseDate", "release_date"),
                    rating = pickAlt(info, "rating"),
                    duration = "",
                    cast = pickAlt(info, "cast"),
                    director = pickAlt(info, "director"),
                    containerExtension = "",
                    videoCodec = "",
                    tmdbId = pickAlt(info, "tmdb_id", "tmdb").toIntOrNull() ?: 0,
                    seasons = seasonsMap,
                )
            }
        } catch (e: Exception) { null }
    }

    /**
     * Returns the first key whose value is present, not JSON null and not empty. Non-string values
     * are stringified, so a rating of 7.5 gives "7.5". Returns "" if no key matches.
     */
    private fun pick(o: JSONObject, vararg keys: String): String {
        for (k in keys) {
            val v = o.opt(k)
            if (v != null && v != JSONObject.NULL) { val s = v.toString(); if (s.isNotEmpty()) return s }
        }
        return ""
    }

    /**
     * Same lookup rule as pick: the first non-null, non-empty value wins, else "".
     */
    private fun pickAlt(o: JSONObject, vararg keys: String): String {
        for (k in keys) {
            val v = o.opt(k)
            if (v != null && v != JSONObject.NULL) { val s = v.toString(); if (s.isNotEmpty()) return s }
        }
        return ""
    }

    /**
     * Accepts either an array or an object of episodes. Entries that are not JSON objects are
     * dropped, and any other value gives an empty list.
     */
    private fun episodesOf(v: Any?): List<JSONObject> = when (v) {
        is JSONArray -> (0 until v.length()).mapNotNull { v.optJSONObject(it) }
        is JSONObject -> v.keys().asSequence().mapNotNull { v.optJSONObject(it) }.toList()
        else -> emptyList()
    }
}
