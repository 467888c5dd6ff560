package tv.lanvevio.vipn

import java.io.IOException
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val VOD = "vod"
private const val SERIES = "series"
private const val KL = "lanvevio_tv_v2"            // kv namespace

private const val CONFIG_URL = "https://backend.example/app/api/tv/app_config.php"

data class Sess(val entry: String, val user: String, val pass: String, val bundle: String, val kind: String) {
    private fun u() = if (bundle.isNotEmpty()) "?bundle=${enc(bundle)}" else ""
    private fun e() = entry + "/"
    /** Player URLs. Movies and live streams are path-style; episodes are query-style. */
    fun vodPlay(id: String) = "${e()}movie/$user/$pass/$id${u()}"
    fun streamPlay(id: String) = "${e()}stream/$user/$pass/$id${u()}"
    fun seriesPlay(id: String) = "${e()}series?id=${enc(id)}&user=$user&pass=$pass${if (bundle.isNotEmpty()) "&bundle=${enc(bundle)}" else ""}"
    /** Per-title series URL allowlist. */
    @Volatile var seriesAllow: Set<String>? = null
}

class Core(ctx: android.content.Context) {
    private val kv: Kv = Kv(ctx, KL)
    val net = Net(ctx)
    val store = Store(kv)
    @Volatile var sess: Sess? = null

    companion object {
        // endpoint("auth.php") => same directory as the config URL + auth.php.
        fun endpoint(name: String) =
            CONFIG_URL.replace("app_config.php", name)
    }

    /**
     * The order is stored as a JSON array under "seq". The default applies when none is saved.
     */
    var seq: List<String>
        get() = kv.obj("seq")?.let { o -> List(o.length()) { o.optString(it) } } ?: listOf("one", "live", VOD, SERIES)
        set(v) { val a = JSONArray(); v.forEach { a.put(it) }; kv.saveObj("seq", a) }

    // Playback base is entryUrl, falling back to primary.
    suspend fun auth(host: String, user: String, pass: String, ref: String = ""): Pair<Sess?, String> = withContext(Dispatchers.IO) {
        // Enrollment applies only when a session already exists and no user is given. Then host is
        // sent as the activation code instead of host, user and pass.
        val enroll = sess != null && user.isEmpty()
        val url = endpoint("auth.php")
        try {
            val r = post(enroll, if (enroll) "code=${enc(host)}&ref=${enc(ref)}" else "host=${enc(host)}&user=${enc(user)}&pass=${enc(pass)}&ref=${enc(ref)}")
            val j = JSONObject(r.text)
            // A reply without a truthy ok yields no session and the server's error, or
            // "auth_failed" when that is empty.
            if (!truthy(j[("ok")])) return@withContext null to (j.optString("error").ifEmpty { "auth_failed" })
            // When both fields are missing the entry is the empty string.
            val entry = j.optString("entryUrl").ifEmpty { j.optString("primary") }
            net.saveOrigin(entry)
            // User, pass and the rest come from the reply, not from the arguments.
            val s = Sess(entry, j.optString("user"), j.optString("pass"), j.optString("bundle"), j.optString("kind"))
            sess = s
            kv.saveObj("sess", JSONObject().apply { put("entry", s.entry); put("user", s.user); put("pass", s.pass); put("bundle", s.bundle); put("kind", s.kind) })
            s to ""
        } catch (e: Exception) { null to "network:" + sanitizeMsg(e.message) }
    }

    /** Verifies the saved session remotely (4s timeout). */
    suspend fun restore(): Boolean = withContext(Dispatchers.IO) {
        val s = kv.obj("sess") ?: return@withContext false
        val u = s.optString("user"); val p = s.optString("pass")
        if (u.isEmpty() || p.isEmpty()) return@withContext false
        try {
            // The _e timestamp changes the URL on every call.
            val r = net.getText("$CONFIG_URL?user=${enc(u)}&pass=${enc(p)}&kind=${s.optString("kind")}&_e=${System.currentTimeMillis()}",
                "Tvapp-Ext", 4000)
            val j = JSONObject(r.text); val cfg = j.optJSONObject("config")
            // Both the top-level ok and config.ok must be truthy.
            if (truthy(j[("ok")]) && truthy(cfg?.get("ok"))) {
                // Credentials come from the reply; entry, bundle and kind come from the saved
                // record.
                sess = Sess(s.optString("entry"), j.optString("user"), j.optString("pass"), s.optString("bundle"), s.optString("kind"))
                net.preloadFromConfig("${net.host(s.optString("entry"))}/xmltv.php?username=$u&password=$p", cfg)
                true
            } else if (r.code != 200) { net.preloadReady(null); sess != null }   // non-200: keep the known session
            else false
        } catch (_: Exception) { if (sess != null) { net.preloadReady(null); true } else false }
    }

    /**
     * A soft logout keeps other keys such as seq, beat and actcode. A hard logout wipes the whole
     * namespace.
     */
    suspend fun logout(hard: Boolean) { sess = null; net.clearPreload(); if (hard) kv.clearAll() else {
        kv.remove("sess"); kv.remove("cache"); kv.remove("vodGenres"); kv.remove("seriesGenres")
        store.kinds().forEach { k -> store.load(k); store.state[k]?.items?.clear(); store.state[k]?.byId?.clear() }
    } }

    fun bootstrap(reason: String) { CoroutineScope(Dispatchers.IO).launch { bootstrapNow(reason) } }
    private suspend fun bootstrapNow(reason: String) {
        val s = sess ?: return; val bundle = s.bundle; val beat = kv.int("beat", 0)
        val now = System.currentTimeMillis()
        // With beat at 10000 and now at 30000, 20000 < 25000, so only "launch" proceeds.
        if (bundle.isEmpty() || (reason != "launch" && now - beat < 25000)) return  // needs a bundle; throttled outside launch
        val cached = beat > 0 && now - beat < 25000
        val change = store.head("vod"); val series = store.head("series"); val id = store.lastXid
        var t = ""
        // Zero-padded to six digits, so 42 becomes "000042". It is added only on launch with no
        // beat in the last 25s.
        if (reason == "launch" && !cached) t = "&throw=${String.format("%06d", Random.nextInt(1_000_000))}"
        val url = endpoint("bootstrap.php") + "?bundle=${enc(bundle)}&change=$change&series=$series&id=$id&reason=$reason$t"
        try {
            val r = net.getText(url, "Tvapp-Bootstrap", 5000)
            val j = JSONObject(r.text)
            // A change flag forces a full reload, except after post_auth, where pushed deltas are
            // applied instead.
            if (truthy(j["ok"]) && truthy(j["change"]) && reason != "post_auth") {
                store.load(VOD, true); store.load(SERIES, true)              // forced reload
            } else {
                if (j.has("vod") && !j.isNull("vod")) store.applyPush(VOD, j.getJSONObject("vod"))
                if (j.has("series") && !j.isNull("series")) store.applyPush(SERIES, j.getJSONObject("series"))
            }
            // The beat is saved only after a parsed reply, so a failed call leaves the next one
            // unthrottled.
            kv.setBeat(now)
        } catch (_: Exception) {}
    }

    fun ping(category: String) { CoroutineScope(Dispatchers.IO).launch { store.load(category) } }

    fun resolve(c: Item): String? {
        val s = sess ?: return null
        // Without sid the id is the text after the last '_', so "xtream_123" becomes "123". An id
        // without '_' is used whole.
        val id = c.sid.ifEmpty { c.id.substringAfterLast('_') }
        val isTs = c.id.startsWith("xtream_") || c.sid.isNotEmpty()
        // Other categories play through the item's own url unless they have an xtream_ prefix or a
        // sid.
        return when (c.cat) { VOD -> s.vodPlay(id); SERIES -> s.seriesPlay(id); else -> if (isTs) s.streamPlay(id) else c.url }
    }

    /** Movies and series in the store crediting the person [id]; the item [originKind]/[originId]
     *  is moved to the front of its list. */
    class Works(val ok: Boolean, val movies: List<Item>, val series: List<Item>)
    suspend fun actorWorks(id: Int, originKind: String?, originId: Int): Works = withContext(Dispatchers.IO) {
        if (sess == null || id <= 0) return@withContext Works(false, emptyList(), emptyList())
        return@withContext try {
            val base = endpoint("")
            // The rw request runs while both catalogues load.
            val rwDef = async { rw(base, id) }
            load(VOD); load(SERIES)
            // A failed or unreadable answer falls through to person.php.
            val ob = try { JSONObject(rwDef.await()?.text ?: "{}") } catch (_: Exception) { null }
            if (ob != null && truthy(ob, "ok") && truthy(ob, "ready")) return@withContext withOrigin(
                originKind, originId, this@Core, pick(this@Core, VOD, ob.optJSONArray("movies")), pick(this@Core, SERIES, ob.optJSONArray("series"))
            )
            // An empty body reads as "{}". No credits then gives an ok result with empty lists.
            val md = net.getText("${base}person.php?id=$id", "Tvapp-Web", 15000).text.ifEmpty { "{}" }
            val arr = JSONObject(md).optJSONArray("credits") ?: JSONArray()
            val strip = "4k uhd fhd hd sd hdr hevc x264 x265 1080p 720p 480p 2160p bluray brrip webrip webdl dvdrip hdtv dubbed multi sub subbed arabic english مدبلج مترجم مترجمه مدبلجه".split(" ").toHashSet()
            fun core(s: String): String {
                // Title identity: last '|' segment, without bracket tags, years or noise words.
                var x = s; val bar = x.lastIndexOf('|'); if (bar >= 0) x = x.substring(bar + 1)
                x = x.replace(Regex("\\[[^\\]]*\\]"), " ")
                // For example, "X | Title [4K] (1999)" keeps only "Title" before normalisation.
                x = x.replace(Regex("\\((19|20)\\d{2}\\)"), " ")
                // Strips a trailing year after a dash, as in "Title - 2019".
                x = x.replace(Regex("\\s[-–]\\s*(19|20)\\d{2}\\s*$"), " ")
                return Store.norm(x).split(' ').filter { it.isNotEmpty() && it !in strip }.joinToString(" ")
            }
            // Each index is built at most once per call, and only for the categories credits
            // touch.
            val titleIndex = HashMap<String, HashMap<String, MutableList<Item>>>()
            val tmIndex = HashMap<String, HashMap<Int, MutableList<Item>>>()
            val found = mapOf("movie" to ArrayList<Item>(), "tv" to ArrayList<Item>())
            val have = mapOf("movie" to HashSet<Int>(), "tv" to HashSet<Int>())
            val exact = HashSet<String>()
            fun build(cat: String) = titleIndex.getOrPut(cat) {
                val out = HashMap<String, MutableList<Item>>()
                // Cores shorter than 2 characters are never indexed.
                store.k[cat]?.items?.forEach { c -> val k = core(c.name); if (k.length >= 2) out.getOrPut(k) { mutableListOf() }.add(c) }
                out
            }
            fun byTm(cat: String) = tmIndex.getOrPut(cat) {
                val out = HashMap<Int, MutableList<Item>>()
                store.k[cat]?.items?.forEach { c -> if (c.tm > 0) out.getOrPut(c.tm) { mutableListOf() }.add(c) }
                out
            }
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                // Any t other than "tv" counts as a movie.
                val kind = if (r.optString("t") == "tv") "tv" else "movie"
                val cat = if (kind == "tv") SERIES else VOD
                val titleMap = build(cat)
                val yr = r.optString("year").toIntOrNull() ?: 0
                val tm = r.optString("id").toIntOrNull() ?: 0
                val tmHits = if (tm > 0) byTm(cat)[tm] else null
                if (!tmHits.isNullOrEmpty()) {
                    // Items carrying the credit's TMDb id are taken without a year check.
                    for (c in tmHits) {
                        // The kind|core|year key stops the same title and year being taken twice
                        // across credits.
                        val eg = "$kind|${core(c.name)}|${c.year.toIntOrNull() ?: 0}"
                        if (eg !in exact && c.id !in have[kind]!!) {
                            exact += eg; have[kind]!!.add(c.id); found[kind]!!.add(c)
                        }
                    }
                    continue
                }
                // Otherwise match by title, with a year check.
                val keys = listOf(r.optString("title"), r.optString("orig"), r.optString("ar"))
                    .map(::core).filter { it.length >= 2 }
                etl@ for (k in keys) {
                    val hits = titleMap[k] ?: continue
                    var added = 0
                    for (c in hits) {
                        // Without a year field, the first 19xx or 20xx year in the name is used,
                        // else 0.
                        val rel = c.year.toIntOrNull() ?: (Regex("(19|20)\\d{2}").find(c.name)?.value?.toIntOrNull() ?: 0)
                        // The tolerance is ±2 years for tv and ±1 for movies, so a 2010 movie
                        // credit matches 2011 but not 2012. Without both years the key must be at
                        // least 6 characters.
                        val ok = if (yr > 0 && rel > 0) abs(yr - rel) <= (if (kind == "tv") 2 else 1)
                                 else k.length >= 6
                        // The exact key is recorded before the id check, so a second item with the
                        // same core and year is skipped.
                        if (!ok || !exact.add("$kind|${core(c.name)}|$rel")) continue
                        if (have[kind]!!.add(c.id)) { found[kind]!!.add(c); added++ }
                    }
                    // Later keys (orig, ar) are tried only if earlier ones added nothing.
                    if (added > 0) break@etl
                }
            }
            withOrigin(originKind, originId, this@Core, found["movie"]!!, found["tv"]!!)
        } catch (_: Exception) { Works(false, emptyList(), emptyList()) }
    }

    /** Moves the store item [kind]/[id] to the front of its list. */
    private fun withOrigin(kind: String?, id: Int, c: Core, vod: MutableList<Item>, ser: MutableList<Item>): Works {
        if (kind != null && id > 0) {
            // Only "series" selects SERIES. Any other non-null kind selects VOD.
            val cat = if (kind == "series") SERIES else VOD
            c.store.get(cat, id)?.let { o ->
                val s = if (kind == "series") ser else vod
                // Removing first means the origin appears once, and it is added even when it was
                // not matched.
                s.removeAll { it.id == o.id }; s.add(0, o)
            }
        }
        return Works(true, vod, ser)
    }

    /** Store items for the ids in [a], deduplicated by name and year, newest first. */
    private fun pick(c: Core, cat: String, a: JSONArray?): MutableList<Item> {
        val dc = HashSet<String>(); val out = ArrayList<Item>()
        // Non-numeric ids are looked up as 0.
        for (i in 0 until (a?.length() ?: 0)) c.store.get(cat, a!!.optString(i).toIntOrNull() ?: 0)?.let {
            if (dc.add(Store.norm(it.name) + "|" + (it.year.toIntOrNull() ?: 0))) out.add(it) }
        // Newest first, with missing years as 0 sorting last. The sort is stable, so ties keep
        // server order.
        if (out.size > 1) out.sortWith { x, y -> (y.year.toIntOrNull() ?: 0).compareTo(x.year.toIntOrNull() ?: 0) }
        return out
    }

    fun actCode(): Pair<String, String> {
        val o = kv.obj("actcode")
        val u = sess?.user ?: ""
        // Only the code saved for the current user is returned.
        return if (o != null && (o.optString("code").length > 0) && u.isNotEmpty() && o.optString("user") == u)
            o.optString("code") to o.optString("label") else "" to ""
    }

    // POST with app=tv added to the form fields.
    @Throws(IOException::class)
    private fun post(o: Map<String, String>): JSONObject = net.postForm("https://backend.example/app/api/app_requests.php", mapOf("app" to "tv") + o)

}
