package tv.lanvevio.vipn

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/* Control-flow companion: login, caching, M3U-set filter, parallel cold load. */
class Core(val net: Net, private val store: Store,
           private val kv: Kv) {

    /**
     * Empty string when no code has been stored.
     */
    fun lastActCode(): String = kv.obj("actcode")?.optString("code") ?: ""
    val lastDneLog get() = net.lastDneLog

    suspend fun activate(code0: String): Res = withContext(Dispatchers.IO) { activateBody(code0, this@Core) }

    /* ---------- M3U package filtering ---------- */

    private var setsMemo: Pair<Long, kotlinx.coroutines.Deferred<PackageSets?>>? = null

    /* Single in-flight fetch of the package's own playlist, memoized for two
       minutes unless forced; the result is null on any failure. */
    internal fun packageSets(force: Boolean): kotlinx.coroutines.Deferred<PackageSets?> {
        // Throws if called without a session; callers check sess first.
        val s = sess!!
        val memo = setsMemo
        // 120_000 ms is two minutes. A null result is memoized too, so a failed playlist fetch is
        // not retried for two minutes unless forced.
        if (!force && memo != null && System.currentTimeMillis() - memo.first < 120_000)
            return memo.second
        val url = s.server + "/get.php?username=" + enc(s.user) + "&password=" +
            enc(s.pass) + "&type=m3u_plus&output=ts"
        /* Session UA first, then the remaining playlist UAs. */
        val uas = listOf(s.ua) + PLAYLIST_UAS_REST.filter { it != s.ua }
        // Any exception becomes null, so awaiting this deferred never throws and callers proceed
        // unfiltered.
        val deferred = io.async { try { net.playlist(url, uas) } catch (e: Exception) { null } }
        setsMemo = System.currentTimeMillis() to deferred
        return deferred
    }

    /* ---------- disk/mem cache (v2 compact lists) ---------- */

    /* itemsFrom: map raw API rows to compact list items, skipping rows that
       don't compact. */
    private fun itemsFrom(kind: String, arr: JSONArray): List<Item> {
        val out = ArrayList<Item>(arr.length())
        for (i in 0 until arr.length()) {
            Item.compact(kind, arr.optJSONObject(i) ?: continue)?.let { out.add(it) }
        }
        return out
    }

    /* saveList — shape {t,cats,items,filtered,f:2}; `filtered` records
       whether a package set was available when this list was built;
       `f:2` = compact items. */
    @Throws(JSONException::class)
    internal fun saveList(key: String, cats: JSONArray, items: List<Item>, filtered: Boolean) {
        val ia = JSONArray(); items.forEach { ia.put(it.toJson()) }
        kv.set(key, JSONObject()
            .put("t", System.currentTimeMillis()).put("cats", cats).put("items", ia)
            .put("filtered", filtered).put("f", 2))
    }

    private fun diskList(key: String): Triple<Long, JSONArray, List<Item>>? {
        val o = kv.obj(key) ?: return null
        // Only the f:2 compact shape is accepted; any other stored shape is a miss and gets
        // refetched.
        if (o.optInt("f") != 2) return null
        val a = o.optJSONArray("items") ?: return null
        val items = ArrayList<Item>(a.length())
        // Entries that are not arrays are skipped.
        for (i in 0 until a.length()) a.optJSONArray(i)?.let { items.add(Item.fromJson(it)) }
        return Triple(o.optLong("t"), o.optJSONArray("cats") ?: JSONArray(), items)
    }

    internal val loadedAt = HashMap<String, Long>()

    /* In-flight load deferreds per kind. Kept until the load finishes, so
       concurrent callers join one fetch instead of each starting their own;
       removed by identity so a finished entry can't evict a newer load's. */
    private val loading = HashMap<String, kotlinx.coroutines.Deferred<Res>>()
    /* Background-refresh deferreds per kind — a refresh joins one in
       flight instead of double-fetching. */
    private val bgBusy = HashMap<String, kotlinx.coroutines.Deferred<Boolean>>()

    suspend fun load(kind: String, force: Boolean = false): Res {
        val s = sess ?: return Res(false, "NOT_LOGGED_IN")
        /* Already in memory: serve it, refreshing in background past the TTL. */
        if (store.has(kind) && !force) {
            // A kind with no loadedAt entry counts as time 0, so it is always past the TTL. A kind
            // missing from TTL throws here.
            if (System.currentTimeMillis() - (loadedAt[kind] ?: 0L) > TTL[kind]!!) bgRefresh(kind)
            return Res(true)
        }
        val d = synchronized(loading) {
            val en = loading[kind]
            // A completed or cancelled entry is never reused; a new load replaces it.
            if (en != null && en.isActive) en
            else io.async { load0(s, kind, force) }.also { loading[kind] = it }
        }
        // Removes the entry only if it is still this exact deferred and it has finished. If this
        // caller was cancelled while the load runs on, the entry stays so later callers still join
        // it.
        try { return d.await() } finally { synchronized(loading) { if (loading[kind] === d && d.isCompleted) loading.remove(kind) } }
    }

    private suspend fun load0(s: Sess, kind: String, force: Boolean): Res {
        /* Disk cache first unless forced; refresh in background only past
           the TTL. */
        val diskKey = "u|" + s.server + "|" + s.user + "|list:" + kind
        // A disk entry that fails to parse is treated as a cache miss.
        val hit = runCatching { diskList(diskKey) }.getOrNull()
        if (hit != null && !force) {
            store.set(kind, hit.second, hit.third); loadedAt[kind] = hit.first
            if (System.currentTimeMillis() - hit.first >= TTL[kind]!!)
                bgRefresh(kind)
            return Res(true)
        }
        // On failure the stale disk copy, if any, is served even when forced.
        return try {
            /* Fetch the list, retrying once after a short pause on failure. */
            val (raw, items) = try {
                fetchFiltered(s, kind, force)
            } catch (e: Exception) { kotlinx.coroutines.delay(1500); fetchFiltered(s, kind, force) }
            /* The package set (null if the playlist fetch failed). */
            val sets: PackageSets? = packageSets(force).await()
            /* Apply the package set. */
            val filtered = M3u.filter(kind, items, sets)
            store.set(kind, raw, filtered); loadedAt[kind] = System.currentTimeMillis()
            // Records whether a package set was applied, e.g. false when the playlist fetch
            // failed.
            saveList(diskKey, raw, filtered, sets != null)
            Res(true)
        } catch (e: Exception) {
            /* Fall back to the disk copy when there is one. */
            hit?.let { store.set(kind, it.second, it.third); Res(true) }
                ?: Res(false, "NET", "تعذر تحميل القائمة من السيرفر")
        }
    }

    /* fetchFiltered — fetch one kind's categories and compact items from the
       server. */
    @Throws(InterruptedException::class)
    internal fun fetchFiltered(s: Sess, kind: String, forceSets: Boolean): Pair<JSONArray, List<Item>> {
        val (raw, items) = Xtream.fetchKind(net, s.server, s.user, s.pass, kind, s.ua)
        return raw to itemsFrom(kind, items)
    }

    /* Background re-validation — returns the Deferred. Joins a refresh
       already in flight for the kind; without a session it just yields
       false; otherwise it runs on the background dispatcher. */
    fun bgRefresh(kind: String, quick: Boolean = false): kotlinx.coroutines.Deferred<Boolean> {
        synchronized(bgBusy) {
            // An active refresh is returned as-is; a finished one is replaced.
            bgBusy[kind]?.let { if (it.isActive) return it }
            // Without a session the false result is not recorded in bgBusy, so nothing is joined
            // later.
            val s = sess ?: return io.async { false }
            val diskKey = ukey("list:" + kind)
            return io.async(bgDisp) { try {
                /* Fetch the kind while the package set loads, then re-filter
                   the new catalog with that set. */
                val fetched = coroutineScope {
                    // The package-set fetch runs alongside the kind fetch, and its failure is
                    // swallowed so it cannot fail the refresh.
                    val st = launch { runCatching { packageSets(false).await() } }
                    val r = runCatching { Xtream.fetchKind(net, s.server, s.user, s.pass, kind, s.ua) }
                    // Waits for the set before rethrowing a fetch error, so no child is left
                    // running when this scope ends.
                    st.join()
                    r.getOrThrow()
                }
                // Within the two-minute window this reuses the deferred launched above rather than
                // fetching again.
                val items = M3u.filter(kind, itemsFrom(kind, fetched.second), packageSets(false).await())
                store.set(kind, fetched.first, items); loadedAt[kind] = System.currentTimeMillis()
                saveList(diskKey, fetched.first, items, packageSets(false).await() != null)
                true
            } catch (e: Exception) { false } }.also { bgBusy[kind] = it }
        }
    }

    /* Parallel cold load. */
    suspend fun loadAll(): List<Res> = withContext(Dispatchers.IO) {
        listOf("live", "vod", "series").map { async { load(it) } }.awaitAll()
    }

}
