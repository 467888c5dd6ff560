/*
 * Central controller for the app. It pulls the backend's remote config and applies the server,
 * alternate hosts, user agent and maintenance flags. It logs into the playlist server with host
 * and user-agent fallback and keeps the account in `sess`. It serves live, vod and series lists
 * from memory, then from per-account disk cache, then from the network, with one in-flight load
 * per kind and background refreshes on a single low-priority thread. It keeps per-user favourites,
 * resume positions and history in `kv`, and fetches details, badges, actor works, notifications
 * and a speed test. Config sync should run before login, because login reads `server`, `alts` and
 * `ua`, and `resetLists` must follow every session change.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Store kinds used by actorWorks and its helpers; they match the "vod" and "series" keys of TTL.
 */
private const val VOD = "vod"
private const val SERIES = "series"

class Core(private val ctx: Context) {

    companion object {
        /** The app backend; -Dlx.backend=http://127.0.0.1:PORT points it elsewhere (tests, stand-in). */
        val BACKEND: String get() = System.getProperty("lx.backend", "https://app.example")
        /**
         * A getter rather than a stored value, so a change to the backend property is picked up on
         * the next access.
         */
        val CONFIG_URL get() = "$BACKEND/app/api/tv/app_config.php"
        val REQUESTS_URL get() = "$BACKEND/app/api/app_requests.php"
        const val SERVER = "http://server.example"
        const val UA = "Vendor-Web"
        const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"

        /**
         * Freshness windows in milliseconds: live 10 minutes, vod and series 15 minutes. load and
         * load0 read TTL[kind]!!, so kind must be one of these three keys.
         */
        val TTL: Map<String, Long> = mapOf("live" to 600_000L, "vod" to 900_000L, "series" to 900_000L)
        /**
         * Tried in order after the session's own user agent when packageSets fetches the M3U
         * playlist.
         */
        val PLAYLIST_UAS_REST: List<String> = listOf(
            VLC_UA,
            "VENDOR-TV/3.0",
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
        )
        /**
         * Matches only lowercase colon-separated six-byte MACs, so deviceMac lowercases every
         * candidate before testing it.
         */
        val MAC_RE = Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")

        /**
         * Swaps the config file name for another in the same directory. endpoint("recent.php")
         * gives the recent.php URL next to app_config.php, and endpoint("") gives the directory
         * with its trailing slash, which actorWorks uses as a base.
         */
        fun endpoint(name: String): String = CONFIG_URL.replace("app_config.php", name)
    }

    val kv = Kv(ctx)
    val secure = Secure(ctx)
    val net = Net(ctx)
    val store = Store()

    /**
     * SupervisorJob keeps one failing async (a refresh, an ack, an analytics ping) from cancelling
     * the other children of this scope.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Sent as the `a` parameter of every config request.
     */
    val appVer = "android-3.5.2"

    /**
     * Fallback host used whenever the remote config names no server.
     */
    private val BUILTIN = Xtream.normalizeServer(SERVER)
    /**
     * Replaced only by apply; every login and list request goes to this host or to one of `alts`.
     */
    @Volatile var server = BUILTIN
        private set
    /**
     * Up to five distinct normalized hosts that differ from `server`, filled by apply.
     */
    @Volatile private var alts: List<String> = emptyList()
    @Volatile private var ua = UA
    /**
     * Null while logged out. ukey, pkey, packageSets and getJsonR read it with !!, so they may
     * only run while a session exists.
     */
    @Volatile var sess: Sess? = null
        private set
    // Version handle of the last recent batch merged into the cache. It is sent to
    // recent.php so the server can answer "same" when nothing newer exists.
    // Kept in memory only.
    private var recentH = ""
    /**
     * Epoch ms per kind: the time of the last network fetch, or the saved "t" when the list came
     * from disk. load, freshen and freshLive compare it against TTL or their own windows.
     */
    internal val loadedAt = HashMap<String, Long>()
    /* In-flight load deferreds per kind. Kept until the load finishes, so
       concurrent callers join one fetch instead of each starting their own;
       removed by identity so a finished entry can't evict a newer load's. */
    private val loading = HashMap<String, Deferred<Res>>()
    /* Background-refresh deferreds per kind — a refresh joins one in
       flight instead of double-fetching. */
    private val bgBusy = HashMap<String, Deferred<Boolean>>()
    /**
     * Created once by warm and never cleared, so the cached config is applied at most once per
     * instance.
     */
    private var warmed: Deferred<Boolean>? = null
    /**
     * Set only by a fast remembered login and cleared by logout; verifyLogin awaits it.
     */
    private var verifying: Deferred<Res>? = null
    /**
     * Set by apply when the server host actually changes; syncConfig0 resets it at the start and
     * returns it.
     */
    private var changed = false
    private var badgeMem: JSONObject? = null              // loaded once per process
    private var yearMem: JSONObject? = null
    /**
     * Token for request(); kept until a reply carries code AUTH, which triggers a new auth.
     */
    private var rtoken: String? = null
    /**
     * Start time of the playlist fetch paired with its deferred; packageSets reuses it for two
     * minutes.
     */
    private var setsMemo: Pair<Long, Deferred<PackageSets?>>? = null

    val remote = Remote()
    /**
     * The config sync in flight, or null. syncConfig clears it in a finally block when the sync
     * ends.
     */
    private var syncing: Deferred<Boolean>? = null

    private var macTag: String? = null   // device MAC, sent as the mac query parameter
    /**
     * Label sent as `m`. For example, a TV whose manufacturer is "Acme" and model "Box 1" gives
     * "TV | Acme Box 1", while a model that already starts with the manufacturer is not prefixed
     * twice. Screens of 600dp or more count as tablets, and the label is cut to 60 characters.
     */
    val device: String by lazy {
        val isTv = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val swdp = ctx.resources.configuration.smallestScreenWidthDp
        val kind = if (isTv) "TV" else if (swdp >= 600) "Tablet" else "Phone"
        val man = (Build.MANUFACTURER ?: "").trim()
        var mod = (Build.MODEL ?: "").trim()
        if (man.isNotEmpty() && !mod.lowercase().startsWith(man.lowercase())) mod = "$man $mod"
        "$kind | $mod".take(60)
    }

    // single low-priority background thread for refresh work
    private val bgDisp: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread({
            // Failure to set the background priority is ignored.
            try { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) } catch (_: Throwable) {}
            // Priority is lowered inside the new thread before the task runs, so only this refresh
            // thread is affected.
            r.run()
        }, "lx-refresh")
    }.asCoroutineDispatcher()

    internal val castCache = HashMap<String, JSONArray>()

    /**
     * Derives runtime settings from a normalized config object. A blank "server" reverts to
     * BUILTIN, so the builtin host comes back when the backend stops naming one. Alternates are
     * normalized and deduplicated, and the current server is left out: servers [A, A, S, B] with S
     * current gives [A, B].
     */
    private fun apply(c: JSONObject) {
        val s = if (c.optString("server").isNotEmpty()) Xtream.normalizeServer(c.optString("server")) else BUILTIN
        // normalizeServer may return an empty string, and in that case the current server is kept.
        if (s.isNotEmpty() && s != server) {
            server = s
            changed = true
        }
        val arr = c.optJSONArray("servers") ?: JSONArray()
        val list = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val a = Xtream.normalizeServer(arr.optString(i))
            if (a.isNotEmpty() && a != server && !list.contains(a)) list.add(a)
        }
        alts = list.take(5)
        val u = c.optString("ua").trim()
        // only printable ASCII user agents of sane length are accepted
        ua = if (!Regex("^[\\x20-\\x7E]{2,150}$").matches(u)) UA else u
        // A missing "tv" object leaves the previous one in place, while notice and maintenance are
        // always overwritten.
        c.optJSONObject("tv")?.let { remote.tv = it }
        remote.notice = c.optString("notice").take(300)
        val m = c.optJSONObject("maint")
        // "on" is accepted either as a non-zero number or as boolean true.
        remote.maintOn = m != null && (m.optInt("on", 0) != 0 || m.optBoolean("on", false))
        remote.maintMsg = (m?.optString("msg") ?: "").take(300)
    }

    /**
     * One-shot start from the persisted config. The lock guards only creation of the deferred; the
     * await runs outside it. The cache is applied only while no sync has run yet (remote.at == 0),
     * and `changed` is reset afterwards because restoring the cached server is not a change. The
     * result is whether a tv object is now present.
     */
    private suspend fun warm(): Boolean {
        return synchronized(this) {
            warmed ?: io.async {
                val c = kv.obj("appcfg")
                if (c != null && remote.at == 0L) {
                    apply(c)
                    changed = false
                    remote.app = remote.app ?: kv.obj("appapp")
                    remote.update = remote.update ?: kv.obj("appupd")
                }
                remote.tv != null
            }.also { warmed = it }
        }.await()
    }

    /**
     * Single-flight: a caller arriving while a sync runs gets that same deferred, and its own
     * `force` flag has no effect. The finally block clears `syncing` under the same lock, so the
     * next call starts a new sync.
     */
    fun syncConfig(force: Boolean): Deferred<Boolean> {
        return synchronized(this) {
            syncing ?: io.async {
                try { syncConfig0(force) } finally { synchronized(this@Core) { syncing = null } }
            }.also { syncing = it }
        }
    }

    /**
     * A non-forced call within 60s of the last sync attempt returns at once. On success it returns
     * whether apply switched the server. On failure it falls back to the cache and sets remote.at
     * back 50s, so the next non-forced attempt is allowed after about 10s.
     */
    private suspend fun syncConfig0(force: Boolean): Boolean {
        if (!force && System.currentTimeMillis() - remote.at < 60_000) return false
        changed = false
        try {
            val st = kv.obj("appcfgst") ?: JSONObject()
            // The device tag is created when missing, but it is persisted only on a successful
            // sync, when appcfgst is saved below.
            if (st.optString("d").isEmpty()) st.put("d", newDeviceTag())
            // Looked up once per instance; a failure stores "" so it is not retried.
            if (macTag == null) macTag = try { deviceMac().first } catch (e: Exception) { "" }
            val ack = kv.long("ctlack")

            // builds the config request URL for the given version
            fun q(v: Long, extra: String = ""): String {
                // The user name comes from the live session, then from the remembered settings,
                // then defaults to empty.
                val user = sess?.user ?: kv.obj("settings")?.optString("user") ?: ""
                // The base-36 timestamp in `t` makes every request URL unique.
                return "$CONFIG_URL?t=${System.currentTimeMillis().toString(36)}&mac=${enc(macTag ?: "")}" +
                        "&ack=$ack&d=${st.optString("d")}&v=$v&a=${enc(appVer)}&s=${enc(server)}" +
                        "&u=${enc(user)}&x=${sess?.info?.optLong("expDate") ?: 0L}&m=${enc(device)}" + extra
            }

            val v = st.optLong("v")
            val res = net.getText(q(v), UA, 6_000)
            if (res.status == 200) {
                val j = JSONObject(res.text)
                if (truthy(j, "ok")) {
                    // Rebuilt into the same shape apply reads ("maintenance" becomes "maint"),
                    // then persisted as appcfg so warm and offline starts can re-apply it.
                    val n = JSONObject()
                        .put("server", j.optString("server"))
                        .put("servers", j.optJSONArray("servers") ?: JSONArray())
                        .put("ua", j.optString("ua"))
                        .put("notice", j.optString("notice"))
                        .put("maint", j.optJSONObject("maintenance") ?: JSONObject())
                    j.optJSONObject("tv")?.let { n.put("tv", it) }
                    apply(n)
                    remote.at = System.currentTimeMillis()
                    remote.live = true
                    remote.v = j.optLong("v")
                    remote.srvAt = j.optLong("server_at")
                    remote.ctl = j.optJSONObject("ctl")
                    j.optJSONObject("app")?.let { remote.app = it; kv.set("appapp", it) }
                    remote.sig = j.optString("sig")
                    // An update is kept only with a positive code and a non-empty url. Otherwise
                    // it becomes null, and that null is persisted as well.
                    remote.update = j.optJSONObject("update")?.let { it.takeIf { u -> it.optLong("code") > 0 && u.optString("url").isNotEmpty() } }
                    kv.set("appupd", remote.update)
                    kv.set("appcfg", n)
                    // acknowledge the new config version in the background
                    val sv = j.optLong("v")
                    // A new non-zero version is written into st before st is saved, so the next
                    // request reports it as v. The extra request with ack=1 confirms the version
                    // in the background.
                    if (sv != 0L && sv != st.optLong("v")) {
                        st.put("v", sv)
                        io.launch {
                            try { net.getText(q(sv, "&ack=1"), UA, 6_000) } catch (_: Exception) {}
                        }
                    }
                    kv.set("appcfgst", st)
                    return changed
                }
            }
        } catch (e: Exception) {}
        // Offline or config unreachable: fall back to the cached config.
        if (remote.at == 0L) {
            // Only before any sync has succeeded; later failures keep the settings already in
            // memory.
            kv.obj("appcfg")?.let { apply(it) }
            remote.app = remote.app ?: kv.obj("appapp")
            remote.update = kv.obj("appupd")
        }
        remote.live = false
        // For example, a failure at time T sets at = T-50,000, and the 60,000ms check in the next
        // non-forced call passes from T+10,000 on.
        remote.at = System.currentTimeMillis() - 50_000
        return changed
    }

    /** Random 10-hex-digit prefix followed by the last 6 hex digits of the current time. */
    internal fun newDeviceTag(): String {
        // A negative random long gives 16 hex digits and a small one fewer; take(10) followed by
        // padStart always yields exactly 10, and with the 6 time digits the tag is 16 characters.
        val r = java.lang.Long.toHexString(Random.nextLong())
        val t = java.lang.Long.toHexString(System.currentTimeMillis())
        return (r.take(10).padStart(10, '0') + t.takeLast(6))
    }

    /**
     * Callers get an empty object rather than null before any config with a tv section has been
     * applied.
     */
    fun tv(): JSONObject = remote.tv ?: JSONObject()

    // ===== Namespaced settings =====
    // u|<server>|<user>|<f> -> per-account keys;
    // p|<user>|<f>          -> per-user keys;
    // settings              -> global row.
    private fun ukey(f: String) = "u|${sess!!.server}|${sess!!.user}|$f"
    /**
     * Per-user keys leave out the server, so favourites, resume and history follow the user across
     * hosts, whereas ukey keys are tied to one host.
     */
    private fun pkey(f: String) = "p|${sess!!.user}|$f"

    /**
     * Default when nothing is saved: no user, remember on.
     */
    private fun settings(): JSONObject =
        kv.obj("settings") ?: JSONObject().put("user", "").put("remember", true)

    /** Syncs remote config, then reports the remembered user and whether
     *  both a user and a password are stored. */
    suspend fun saved(): Saved = withContext(Dispatchers.IO) {
        // The config sync runs first, so a caller showing the login screen also sees maintenance
        // state.
        syncQuick()
        val st = settings()
        val pass = secure.get("pass")
        Saved(
            st.optString("user"),
            pass.isNotEmpty() && st.optString("user").isNotEmpty(),
        )
    }

    /** Arabic "expired Nd ago" label from the server expiry timestamp. */
    private fun expiredMsg(en: Long): String {
        // `en` is in seconds. Days are floored: an expiry 36 hours ago gives d = 1. Days 0, 1 and
        // 2 have fixed phrases; from 3 on the number is shown, with one noun form up to 10 and
        // another above.
        val ms = System.currentTimeMillis() - en * 1000L
        val d = (ms / 86_400_000L).toInt()
        return when {
            d < 1 -> "الكود منتهي اليوم"
            d == 1 -> "الكود منتهي منذ يوم"
            d == 2 -> "الكود منتهي منذ يومين"
            else -> "الكود منتهي منذ $d" + if (d <= 10) " أيام" else " يوم"
        }
    }

    private fun maintRes(): Res = Res(false, "MAINT",
        remote.maintMsg.ifEmpty { "التطبيق في صيانة حالياً، نعود قريباً" })

    /** Returns a blocking result for an expired, disabled or banned account,
     *  or null when the account is usable. */
    private fun badState(info: JSONObject): Res? {
        // Order matters: a past expDate reports the dated message even when the status also says
        // expired.
        val st = info.optString("status").lowercase()
        val exp = info.optLong("expDate")
        // An expDate of 0 or less means no expiry date and is skipped.
        if (exp > 0 && exp * 1000L < System.currentTimeMillis())
            return Res(false, "EXPIRED", expiredMsg(exp))
        if (st == "expired")
            return Res(false, "EXPIRED", "الكود انتهى اشتراكه")
        if (st == "disabled" || st == "banned")
            return Res(false, "DISABLED", "الكود موقوف، تواصل مع الدعم")
        return null
    }

    // ===== Xtream login: on failure retries once with the VLC user agent,
    // unless the error is AUTH or BAD_JSON or that agent was already used. =====
    private fun xlogin(srv: String, user: String, pass: String, ua0: String): Pair<JSONObject, String> =
        try {
            // Returns the account info together with the user agent that succeeded, so the session
            // can keep using it.
            Xtream.login(net, srv, user, pass, ua0) to ua0
        } catch (e: Xtream.XErr) {
            if (ua0 == VLC_UA || e.code == "AUTH" || e.code == "BAD_JSON") {
                throw e
            }
            Xtream.login(net, srv, user, pass, VLC_UA) to VLC_UA
        }

    /** Pending post-login check; without one (or without a result) the login counts as ok. */

    suspend fun verifyLogin(): Res = verifying?.await() ?: Res(true)

    /** Re-checks a session against the remote config and the Xtream server. */
    internal suspend fun verifyNow(sess: Sess): Res {
        // Forgets the persisted session and passes the result through.
        fun bad(res: Res): Res {
            kv.del("lastsess")
            return res
        }

        // Captured so later checks can tell whether a new login replaced this session during the
        // awaits below.
        val s = sess
        // Best-effort config refresh, capped at 6s.
        withTimeoutOrNull(6000) { syncConfig(false).await() }
        // When another login or a logout replaced the session, this check neither fails nor
        // touches stored state.
        if (this.sess !== s) return Res(true) // session replaced meanwhile
        if (remote.maintOn) return maintRes()
        // Move the session to the current server unless its host is that
        // server or one of the alternates.
        if (server.isNotEmpty() && server != s.server && s.server !in alts) {
            // Mutates the shared Sess in place; its lists belonged to the old host and are
            // dropped.
            s.server = server
            resetLists() // account changed host -> its cached lists are stale
        }
        val (info, ua) = try {
            try {
                xlogin(s.server, s.user, s.pass, s.ua)
            } catch (e: Xtream.XErr) {
                // Retry once after 1.5s unless the error is AUTH, BAD_JSON or HTTP 403.
                if (e.code == "AUTH" || e.code == "BAD_JSON" || e.status == 403) {
                    throw e
                }
                // With xlogin's own user-agent retry, a check can make up to four login requests.
                delay(1500)
                xlogin(s.server, s.user, s.pass, s.ua)
            }
        } catch (e: Xtream.XErr) {
            // Only AUTH drops the persisted session. Network and other server errors leave the
            // fast login standing.
            return if (e.code == "AUTH") {
                bad(Res(false, "AUTH", "اسم المستخدم أو كلمة المرور غير صحيحة"))
            } else Res(true) // other errors keep the login
        } catch (_: Exception) {
            return Res(true)
        }
        badState(info)?.let { return bad(it) } // expired/disabled kills a persisted login
        if (this.sess === s) { // don't clobber a concurrent user login
            s.info = info; s.ua = ua
            // Refreshed info is persisted so the next fast login starts from the current expiry
            // and status.
            kv.set("lastsess", JSONObject().put("user", s.user)
                .put("server", s.server).put("ua", s.ua).put("info", s.info))
        }
        return Res(true, info = info)
    }

    /** Drops all cached lists and load bookkeeping. */
    private fun resetLists() {
        // Store and in-flight loads are cleared under their own locks; the playlist memo and
        // timestamps are cleared after them.
        synchronized(store) {
            store.k.clear()
            store.rec.clear()
        }
        synchronized(loading) {
            loading.clear()
        }
        setsMemo = null
        loadedAt.clear()
    }

    /** Quick config sync: after a successful warm start of in-memory defaults
     *  with no maintenance, starts a background sync; otherwise waits up to
     *  2.5s for a sync. */
    suspend fun syncQuick() {
        // Before any sync: when the cached config restores a tv section and no maintenance, the
        // sync runs in the background and this returns at once. Otherwise, including every later
        // call, it waits at most 2.5s, and within the 60s throttle that sync returns at once.
        if (remote.at == 0L) {
            if (warm() && !remote.maintOn) {
                syncConfig(false); return
            }
        }
        withTimeoutOrNull(2500) { syncConfig(false).await() }
    }

    suspend fun login(user0: String, pass0: String, remember: Boolean, useSaved: Boolean = false): Res =
        withContext(Dispatchers.IO) {
            syncQuick()
            // A maintenance flag from the cached or freshly synced config blocks login before any
            // credential is checked.
            if (remote.maintOn) return@withContext maintRes()
            val st = settings()
            var user = user0.trim(); var pass = pass0
            // With useSaved and no password typed, the stored password is used, and the remembered
            // user name too when the user field is blank.
            if (pass.isEmpty() && useSaved) { pass = secure.get("pass"); if (user.isEmpty()) user = st.optString("user") }
            if (server.isEmpty()) return@withContext Res(false, "SERVER", "إعداد السيرفر غير صحيح")
            if (user.isEmpty() || pass.isEmpty()) return@withContext Res(false, "EMPTY", "أدخل اسم المستخدم وكلمة المرور")

            // a remembered session skips the network entirely: the session is restored
            // instantly and the creds are verified in the background (verifyLogin).
            if (useSaved) kv.obj("lastsess")?.let { ls ->
                val linfo = ls.optJSONObject("info")
                // Fast path only when the saved session belongs to the same user, was on the
                // current server or one of the alternates, and its saved info is neither expired
                // nor disabled.
                if (linfo != null && ls.optString("user") == user &&
                    (ls.optString("server") == server || alts.contains(ls.optString("server"))) &&
                    badState(linfo) == null) {
                    val ms = Sess(ls.optString("server"), user, pass, linfo,
                        if (ls.optString("ua") == VLC_UA) VLC_UA else ua)
                    sess = ms; resetLists()
                    verifying = io.async { verifyLogin(this@Core, ms) }
                    // The result is marked `fast`; the credential check runs in `verifying` and
                    // can still revoke the login.
                    return@withContext Res(true, info = linfo, fast = true)
                }
            }

            // connect: saved server first, then each alt. On a single known host a failure that is
            // not auth, bad reply or 403 is retried once after a short pause; auth and bad-reply
            // errors stop the search, any other failure moves on to the next host.
            val pick = kv.str("srvpick")
            // Host order: current server, then alternates, with the last working host moved to the
            // front. For example, server A, alts [B, C] and srvpick C give [C, A, B]; a srvpick
            // not in the list is ignored.
            val order = ArrayList<String>().apply { add(server); addAll(alts); if (pick.isNotEmpty() && contains(pick)) { remove(pick); add(0, pick) } }
            var info: JSONObject? = null; var used = server; var lastEx: Exception? = null; var uaUsed = ua
            try {
                outer@ for ((idx, srv) in order.withIndex()) {
                    used = srv
                    try { val (i, u) = xlogin(srv, user, pass, ua); info = i; uaUsed = u; lastEx = null; break@outer } catch (e: Exception) {
                        lastEx = e
                        // The one-retry pause applies only when the server is the single host to
                        // try; with alternates the loop moves on to the next host instead.
                        if (e is Xtream.XErr && e.code != "AUTH" && e.code != "BAD_JSON" && e.status != 403 && idx <= 0 && order.size <= 1) {
                            try { delay(1500); val (i2, u2) = xlogin(srv, user, pass, ua); info = i2; uaUsed = u2; lastEx = null; break@outer } catch (e2: Exception) { lastEx = e2 }
                        }
                        val last = lastEx
                        // Bad credentials or an unreadable reply stop the search. A 403 or a
                        // network error tries the next host.
                        if (last is Xtream.XErr && (last.code == "AUTH" || last.code == "BAD_JSON")) break@outer
                    }
                }
                // A lastEx surviving the loop means every host failed; the last error decides the
                // message below.
                lastEx?.let { throw it }
                // Remembered only after success, so the next login tries the working host first.
                kv.set("srvpick", used)
            } catch (e: Exception) {
                val err = e as? Xtream.XErr
                return@withContext when {
                    err?.code == "AUTH" -> Res(false, "AUTH", "اسم المستخدم أو كلمة المرور غير صحيحة")
                    err?.code == "BAD_JSON" -> Res(false, "SERVER", "الرد من السيرفر غير مفهوم")
                    err != null && err.status == 403 -> Res(false, "BLOCKED", "السيرفر رفض الاتصال (403)")
                    else -> Res(false, "NET", "تعذر الاتصال بالسيرفر – تأكد من الإنترنت")
                }
            }
            // Non-null here: lastEx is null only after a break that set info, and the order always
            // holds at least the server.
            val okInfo = info!!
            badState(okInfo)?.let { return@withContext it }
            // Gives a config sync that is still running up to 2.5s, so maintenance announced
            // meanwhile still blocks the login.
            syncing?.let { withTimeoutOrNull(2500) { it.await() } }
            if (remote.maintOn) return@withContext maintRes()
            // resetLists runs right after the new session is set, so no lists from a previous
            // account stay in memory.
            sess = Sess(used, user, pass, okInfo, uaUsed); resetLists()
            // Without remember, any earlier remembered session is deleted so it cannot be restored
            // quickly later.
            if (remember) kv.set("lastsess", JSONObject().put("user", user).put("server", used).put("ua", uaUsed).put("info", okInfo)) else kv.del("lastsess")
            if (remember) { st.put("user", user); secure.set("pass", pass) } else { st.put("user", ""); secure.del("pass") }
            st.put("remember", remember); kv.set("settings", st)
            // Zeroing at bypasses the 60s throttle, and the forced sync reports the new user and
            // expiry to the backend.
            remote.at = 0L; syncConfig(true)
            return@withContext Res(true, info = okInfo)
        }

    /**
     * Keeps the saved user name but turns remember off and deletes the password, the fast-login
     * record and the recent-batch handle.
     */
    suspend fun logout() { withContext(Dispatchers.IO) { verifying = null; kv.del("lastsess"); sess = null; resetLists(); recentH = ""; val st = settings(); st.put("remember", false); secure.del("pass"); kv.set("settings", st) } }

    /**
     * Returns a MAC and whether it is the hardware address. The hardware MAC is preferred. Next
     * comes a device fingerprint in MAC form, persisted as vmac. Last comes the stored vmac,
     * created on first use as "02:" followed by five random bytes. A leading 02 marks the address
     * as locally administered.
     */
    fun deviceMac(): Pair<String, Boolean> {
        val due = net.realMac().lowercase()
        if (MAC_RE.matches(due)) return due to true
        val fp = net.deviceFp().lowercase()
        if (MAC_RE.matches(fp)) { if (kv.str("vmac") != fp) kv.set("vmac", fp); return fp to false }
        var sm = kv.str("vmac")
        if (!MAC_RE.matches(sm)) { sm = "02:" + (0 until 5).joinToString(":") { "%02x".format(Random.nextInt(256)) }; kv.set("vmac", sm) }
        return sm to false
    }

    /* Control-flow companion: login, caching, M3U-set filter, parallel cold load. */

    fun lastActCode(): String = kv.obj("actcode")?.optString("code") ?: ""
    val lastDnsLog get() = net.lastDnsLog

    /**
     * The work runs on the IO dispatcher and is delegated to activateCoroutine.
     */
    suspend fun activate(code0: String): Res = withContext(Dispatchers.IO) { activateCoroutine(code0, this@Core) }

    /* ---------- M3U package filtering ---------- */

    /* Single in-flight fetch of the package's own playlist, memoized for two
       minutes unless forced; the result is null on any failure. */
    internal fun packageSets(force: Boolean): Deferred<PackageSets?> {
        // Requires a session. A non-forced call within 120,000ms of the last fetch start returns
        // the memoized deferred, even one that is still running or that finished with null.
        val s = sess!!
        val memo = setsMemo
        if (!force && memo != null && System.currentTimeMillis() - memo.first < 120_000)
            return memo.second
        // The playlist URL carries the account credentials as query parameters.
        val url = s.server + "/get.php?username=" + enc(s.user) + "&password=" +
            enc(s.pass) + "&type=m3u_plus&output=ts"
        /* Session UA first, then the remaining playlist UAs. */
        val uas = listOf(s.ua) + PLAYLIST_UAS_REST.filter { it != s.ua }
        // Any exception becomes a null result, which load0 treats as no package filter available.
        val deferred = io.async { try { net.playlist(url, uas) } catch (e: Exception) { null } }
        // The memo timestamp is taken when the fetch starts, so the two minutes count from the
        // request and not from its answer.
        setsMemo = System.currentTimeMillis() to deferred
        return deferred
    }

    /* ---------- disk/mem cache (v2 compact lists) ---------- */

    /* itemsFrom: map raw API rows to compact list items, skipping rows that
       don't compact. */
    private fun itemsFrom(kind: String, arr: JSONArray): List<Item> {
        // Non-object entries are skipped by the continue inside the let.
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
        // Writes the whole list under one key together with the save time "t", which load0 later
        // uses as the list's age.
        val ia = JSONArray(); items.forEach { ia.put(it.toJson()) }
        kv.set(key, JSONObject()
            .put("t", System.currentTimeMillis()).put("cats", cats).put("items", ia)
            .put("filtered", filtered).put("f", 2))
    }

    /**
     * Returns save time, categories and items, or null when the entry is missing, not in format 2
     * or without an items array.
     */
    private fun diskList(key: String): Triple<Long, JSONArray, List<Item>>? {
        val o = kv.obj(key) ?: return null
        // Entries in any other format are treated as absent and get fetched again.
        if (o.optInt("f") != 2) return null
        val a = o.optJSONArray("items") ?: return null
        val items = ArrayList<Item>(a.length())
        for (i in 0 until a.length()) a.optJSONArray(i)?.let { items.add(Item.fromJson(it)) }
        return Triple(o.optLong("t"), o.optJSONArray("cats") ?: JSONArray(), items)
    }

    /**
     * A list already in memory returns at once, with a background refresh started once it is past
     * its TTL. Otherwise callers share one load per kind: a caller joining a running load gets
     * that load's result, and its own `force` is ignored.
     */
    suspend fun load(kind: String, force: Boolean = false): Res {
        val s = sess ?: return Res(false, "NOT_LOGGED_IN")
        /* Already in memory: serve it, refreshing in background past the TTL. */
        if (store.has(kind) && !force) {
            // For example, vod stored at time T returns immediately at T+900,001 and also starts
            // bgRefresh("vod").
            if (System.currentTimeMillis() - (loadedAt[kind] ?: 0L) > TTL[kind]!!) bgRefresh(kind)
            return Res(true)
        }
        val d = synchronized(loading) {
            val en = loading[kind]
            // A completed deferred is not active, so one that was left behind is replaced by a new
            // load instead of being returned.
            if (en != null && en.isActive) en
            else io.async { load0(s, kind, force) }.also { loading[kind] = it }
        }
        // Removal happens only for this exact deferred and only once it completes, so a newer load
        // stored under the same kind survives.
        try { return d.await() } finally { synchronized(loading) { if (loading[kind] === d && d.isCompleted) loading.remove(kind) } }
    }

    private suspend fun load0(s: Sess, kind: String, force: Boolean): Res {
        /* Disk cache first unless forced; refresh in background only past
           the TTL. */
        val diskKey = "u|" + s.server + "|" + s.user + "|list:" + kind
        // A corrupt or unreadable disk entry counts as a miss instead of failing the load.
        val hit = runCatching { diskList(diskKey) }.getOrNull()
        if (hit != null && !force) {
            // loadedAt takes the save time, so the TTL runs from the original fetch and not from
            // this read.
            store.set(kind, hit.second, hit.third); loadedAt[kind] = hit.first
            if (System.currentTimeMillis() - hit.first >= TTL[kind]!!)
                bgRefresh(kind)
            return Res(true)
        }
        // On failure the stale disk copy, if any, is served even when forced; a forced load still
        // reports the failure.
        return try {
            /* Fetch the list, retrying once after a short pause on failure. */
            val (raw, items) = try {
                // A first failure waits 1.5s and fetches once more; a second failure goes to the
                // outer catch.
                fetchItems(s, kind, force)
            } catch (e: Exception) { delay(1500); fetchItems(s, kind, force) }
            /* The package set (null if the playlist fetch failed). */
            val sets: PackageSets? = packageSets(force).await()
            /* Apply the package set. */
            val filtered = M3u.filter(kind, items, sets)
            store.set(kind, raw, filtered); loadedAt[kind] = System.currentTimeMillis()
            // The flag records whether the package set was present when this list was filtered.
            saveList(diskKey, raw, filtered, sets != null)
            Res(true)
        } catch (e: Exception) {
            /* Fall back to the disk copy when there is one. */
            hit?.let { store.set(kind, it.second, it.third); Res(true).takeIf { !force } }
                ?: Res(false, "NET", "تعذر تحميل القائمة من السيرفر")
        }
    }

    /* fetchItems — fetch one kind's categories and compact items from the
       server. */
    @Throws(InterruptedException::class)
    internal fun fetchItems(s: Sess, kind: String, forceSets: Boolean): Pair<JSONArray, List<Item>> {
        // Categories are returned raw; the rows become compact items through itemsFrom.
        val (raw, items) = Xtream.fetchKind(net, s.server, s.user, s.pass, kind, s.ua)
        return raw to itemsFrom(kind, items)
    }

    /* Background re-validation — returns the Deferred. Joins a refresh
       already in flight for the kind; without a session it just yields
       false; otherwise it runs on the background dispatcher. */
    fun bgRefresh(kind: String, quick: Boolean = false): Deferred<Boolean> {
        // An active refresh for the kind is returned as is. Finished entries stay in bgBusy until
        // replaced. The no-session result is not recorded.
        synchronized(bgBusy) {
            bgBusy[kind]?.let { if (it.isActive) return it }
            val s = sess ?: return io.async { bgRefreshNoop() }
            val diskKey = ukey("list:" + kind)
            // bgDisp has one thread, so refreshes of different kinds run one after another at
            // background priority.
            return io.async(bgDisp) { bgRefreshCheck(this@Core, quick, s, kind, diskKey) }.also { bgBusy[kind] = it }
        }
    }

    /* Parallel cold load. */
    suspend fun loadAll(): List<Res> = withContext(Dispatchers.IO) {
        // Each kind goes through load, so this joins loads already running instead of duplicating
        // them.
        listOf("live", "vod", "series").map { async { load(it) } }.awaitAll()
    }

    /**
     * Non-object entries and a null array both give fewer or no rows.
     */
    private fun rows(a: JSONArray?): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        if (a != null) for (i in 0 until a.length()) a.optJSONObject(i)?.let { out.add(it) }
        return out
    }

    suspend fun latest(kind: String, n: Int): List<Item> = withContext(Dispatchers.IO) {
        // The result of load is not checked; a failed load leaves the store empty and the page
        // empty.
        load(kind)
        store.list(kind, sort = "new", size = n).items
    }

    suspend fun freshen(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        if (sess == null) return@withContext false
        var changed = false
        for (k in listOf("vod", "series")) {
            // A kind that is still missing after load failed to load and is skipped.
            if (!store.has(k)) load(k)
            if (!store.has(k)) continue
            // Skip kinds that were loaded within the last 45 s unless forced
            if (!force && System.currentTimeMillis() - (loadedAt[k] ?: 0L) < 45_000L) continue
            // A quick refresh; the kind counts as changed only when the refresh reports true.
            if (bgRefresh(k, true).await()) changed = true
        }
        // freshLive is the left operand, so the live check runs on every call whatever the vod and
        // series results were.
        freshLive() || changed
    }

    /**
     * Refreshes live only when older than minAge (10 minutes by default). A first load returns
     * false, because nothing was refreshed.
     */
    suspend fun freshLive(minAge: Long = 600_000L): Boolean = withContext(Dispatchers.IO) {
        if (sess == null) return@withContext false
        if (!store.has("live")) {
            load("live")
            return@withContext false
        }
        // For example, live loaded 300,000ms ago with the default minAge returns false without a
        // request.
        if (System.currentTimeMillis() - (loadedAt["live"] ?: 0L) < minAge) return@withContext false
        try {
            bgRefresh("live", true).await()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Asks the backend for newly added titles since the batch handle recentH. Replies marked none
     * or same, errors and non-200 statuses leave the store and the handle unchanged.
     */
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
            if (!truthy(o, "ok") || truthy(o, "none") || truthy(o, "same")) return@withContext false
            // The handle advances only when new rows arrive; logout clears it, so the next session
            // starts from scratch.
            recentH = o.optString("h")
            // Both merges run before the `||`, so movies are merged even when series already
            // changed.
            val series = store.mergeRecent("series", rows(o.optJSONArray("series")))
            val movies = store.mergeRecent("vod", rows(o.optJSONArray("movies")))
            series || movies
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Starts forced reloads of all three kinds and returns without waiting; callers await the
     * deferreds.
     */
    fun refreshAll(): List<Deferred<Res>> =
        listOf("live", "vod", "series").map { k -> io.async { load(k, true) } }

    fun info(): JSONObject? = sess?.info

    suspend fun cats(kind: String): List<Cat> = withContext(Dispatchers.IO) {
        load(kind)
        store.cats(kind)
    }

    suspend fun list(kind: String, cat: String?, sort: String?, page: Int, size: Int): Store.Page =
        withContext(Dispatchers.IO) {
            load(kind)
            // The list is loaded first, so the first page of a kind can trigger a network fetch.
            store.list(kind, cat, sort, null, page, size)
        }

    /**
     * الـ API: البحث + التفاصيل.
     */
    suspend fun search(q: String): Map<String, Store.Page> = withContext(Dispatchers.IO) {
        // All three kinds are made available before the store is queried, and each section is
        // capped at 12 results.
        listOf("live", "vod", "series")
            .map { section -> async { searchLoad(this@Core, section) } }.awaitAll()
        mapOf("live" to store.list("live", q = q, size = 12),
              "vod" to store.list("vod", q = q, size = 12),
              "series" to store.list("series", q = q, size = 12))
    }

    /** يعيد المحاولة مرة واحدة بعد مهلة قصيرة عند الفشل. */
    private suspend fun getJsonR(url: String): Any? {
        // One retry after 1.2s; a second failure propagates to the caller. The session is read
        // again for each attempt.
        try { return Xtream.getJson(net, url, sess!!.ua, 30000) } catch (e: Exception) { delay(1200) }
        return Xtream.getJson(net, url, sess!!.ua, 30000)
    }

    /** تفاصيل المحتوى. kind = vod | series */
    suspend fun detail(kind: String, id: Int): Detail? = withContext(Dispatchers.IO) {
        // Any exception returns null. A reply that is not a JSON object becomes an empty object
        // and gives a Detail with empty fields.
        val s = sess ?: return@withContext null
        try {
            if (kind == "vod") {
                val u = Xtream.apiUrl(s.server, s.user, s.pass, "get_vod_info", mapOf("vod_id" to id.toString()))
                val j = getJsonR(u) as? JSONObject ?: JSONObject()
                val info = j.optJSONObject("info") ?: JSONObject()
                val movieData = j.optJSONObject("movie_data") ?: JSONObject()
                Detail(
                    kind = "vod", id = id,
                    name = pick(info, "name").ifEmpty { pick(movieData, "name") },
                    icon = pick(info, "movie_image", "cover_big"),
                    backdrop = info.optJSONArray("backdrop_path")?.optString(0) ?: "",
                    trailer = pick(info, "youtube_trailer"),
                    plot = pick(info, "plot", "description"),
                    genre = pick(info, "genre"),
                    year = pick(info, "releasedate", "release_date"),
                    rating = pick(info, "rating"),
                    duration = pick(info, "duration"),
                    cast = pick(info, "cast", "actors"),
                    director = pick(info, "director"),
                    ext = pick(movieData, "container_extension"),
                    codec = info.optJSONObject("video")?.optString("codec_name")?.lowercase().orEmpty(),
                    tm = pick(info, "tmdb_id", "tmdb").ifEmpty { pick(movieData, "tmdb_id") }.toIntOrNull() ?: 0,
                    seasons = LinkedHashMap(),
                )
            } else {
                val u = Xtream.apiUrl(s.server, s.user, s.pass, "get_series_info", mapOf("series_id" to id.toString()))
                val j = getJsonR(u) as? JSONObject ?: JSONObject()
                val info = j.optJSONObject("info") ?: JSONObject()
                val seasonsMap = LinkedHashMap<String, List<Ep>>()
                // Episodes arrive either as an object keyed by season or as an array with one
                // entry per season.
                val eps = j.opt("episodes")
                if (eps is JSONObject) {
                    // Season names are the object's own keys, in the order the parsed object
                    // yields them.
                    eps.keys().forEach { season ->
                        seasonsMap[season] = episodesOf(eps.opt(season)).map { e ->
                            val pi = e.optJSONObject("info") ?: JSONObject()
                            val eid = e.optString("id").toIntOrNull() ?: 0
                            val epno = e.optString("episode_num")
                            // A missing title falls back to a label built from episode_num, and a
                            // missing extension to "mp4".
                            Ep(eid, epno, e.optString("title").ifEmpty { "الحلقة ${e.optString("episode_num")}" },
                                e.optString("container_extension").ifEmpty { "mp4" },
                                pi.optString("movie_image"), pi.optString("duration"),
                                pi.optJSONObject("video")?.optString("codec_name")?.lowercase().orEmpty())
                        }
                    }
                } else if (eps is JSONArray) {
                    for (si in 0 until eps.length()) {
                        // Array seasons are named by 1-based position: index 0 becomes season "1".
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
                // Series replies carry no duration, extension or codec at series level, so these
                // stay empty.
                Detail(
                    kind = "series", id = id,
                    name = pickAlt(info, "name"),
                    icon = pickAlt(info, "cover"),
                    backdrop = info.optJSONArray("backdrop_path")?.optString(0) ?: "",
                    trailer = pickAlt(info, "youtube_trailer"),
                    plot = pickAlt(info, "plot"),
                    genre = pickAlt(info, "genre"),
                    year = pickAlt(info, "releaseDate", "release_date"),
                    rating = pickAlt(info, "rating"),
                    duration = "",
                    cast = pickAlt(info, "cast"),
                    director = pickAlt(info, "director"),
                    ext = "",
                    codec = "",
                    tm = pickAlt(info, "tmdb_id", "tmdb").toIntOrNull() ?: 0,
                    seasons = seasonsMap,
                )
            }
        } catch (e: Exception) { null }
    }

    /**
     * Returns the first key whose value is present, not JSON null and non-empty as text; numbers
     * come back in their string form. For example, pick(info, "movie_image", "cover_big") uses
     * cover_big only when movie_image is absent or empty.
     */
    private fun pick(o: JSONObject, vararg keys: String): String {
        for (k in keys) {
            val v = o.opt(k)
            if (v != null && v != JSONObject.NULL) { val s = v.toString(); if (s.isNotEmpty()) return s }
        }
        return ""
    }

    /**
     * Same lookup rule as pick, applied to the series fields.
     */
    private fun pickAlt(o: JSONObject, vararg keys: String): String {
        for (k in keys) {
            val v = o.opt(k)
            if (v != null && v != JSONObject.NULL) { val s = v.toString(); if (s.isNotEmpty()) return s }
        }
        return ""
    }

    /**
     * Accepts an array or an object of episode objects; any other value, and any non-object entry,
     * is dropped.
     */
    private fun episodesOf(v: Any?): List<JSONObject> = when (v) {
        is JSONArray -> (0 until v.length()).mapNotNull { v.optJSONObject(it) }
        is JSONObject -> v.keys().asSequence().mapNotNull { v.optJSONObject(it) }.toList()
        else -> emptyList()
    }

    /** Release year of one item from the provider's get_vod_info,
     *  cached per item. Null without a session or when the request fails. */
    suspend fun itemYear(id: Int): String? = withContext(Dispatchers.IO) {
        // The year map is read from disk once and then kept in yearMem. An id already cached
        // returns its stored value, even an empty one, without a request. A failed request caches
        // nothing and returns null.
        val s = sess ?: return@withContext null
        val m = yearMem ?: (kv.obj(ukey("years")) ?: JSONObject()).also { yearMem = it }
        val k = "v$id"
        if (m.has(k)) return@withContext m.optString(k)
        try {
            val info = Xtream.getJson(
                net, Xtream.apiUrl(s.server, s.user, s.pass, "get_vod_info", mapOf("vod_id" to "$id")), s.ua, 30_000,
            ) as? JSONObject
            val i = info?.optJSONObject("info") ?: JSONObject()
            // Several spellings of the release field are passed, plus a plain year.
            val y = Item.yearOf(i.opt("releasedate"), i.opt("release_date"), i.opt("releaseDate"), i.opt("year"))
            m.put(k, y)
            // The whole map is rewritten on every new year.
            kv.set(ukey("years"), m)
            y
        } catch (_: Exception) { null }
    }

    /** Seasons / episodes / year of a series from one get_series_info,
     *  cached for 6h per id. */
    suspend fun seriesBadge(id: Int): Triple<Int, Int, String>? = withContext(Dispatchers.IO) {
        val s = sess ?: return@withContext null
        // A cached badge is reused for 21,600,000ms (6 hours); an older one is fetched again.
        val m = badgeMem ?: (kv.obj(ukey("badges")) ?: JSONObject()).also { badgeMem = it }
        val hit = m.optJSONObject("$id")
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
            // The current season's episodes may again be an array or an object of objects.
            val latest = if (maxSeason > 0) {
                when (val arr = eps.opt("$maxSeason")) {
                    is JSONArray -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    is JSONObject -> arr.keys().asSequence().mapNotNull { arr.optJSONObject(it) }.toList()
                    else -> emptyList()
                }
            } else emptyList()
            // Highest episode_num of the current season; fall back to its
            // entry count when no number is positive.
            val nums = latest.map { it.optString("episode_num").toIntOrNull() ?: 0 }
            // For example, episode_num values "1", "2", "8" give 8. When no number is positive the
            // entry count is used, and an empty season gives 0.
            val epCount = nums.maxOrNull()?.takeIf { it > 0 } ?: latest.size
            val meta = info.optJSONObject("info") ?: JSONObject()
            val year = Item.yearOf(
                meta.opt("releaseDate"), meta.opt("release_date"), meta.opt("releasedate"), meta.opt("year"),
            )
            // Stored with a timestamp so the six-hour window can be checked on the next call.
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
        // Null means nothing changed: no session, or an id of 0 or less.
        if (sess == null || id <= 0) return null
        val all = favs()
        var at = -1
        for (i in 0 until all.length()) {
            val f = all.optJSONObject(i) ?: continue
            // A favourite is identified by kind and id together, so a movie and a series with the
            // same id are separate entries.
            if (f.optString("kind") == kind && f.optInt("id") == id) { at = i; break }
        }
        val out = JSONArray()
        // Removal keeps the order of the remaining entries.
        if (at >= 0) for (i in 0 until all.length()) { if (i != at) out.put(all[i]) }
        else {
            // A new favourite goes first, with name, icon and extension trimmed to fixed lengths.
            out.put(
                JSONObject().put("kind", kind).put("id", id)
                    .put("name", name.take(200)).put("icon", icon.take(500)).put("ext", ext.take(8))
                    .put("t", System.currentTimeMillis()),
            )
            // At most 1999 older entries follow the new one, so the array holds at most 2000.
            for (i in 0 until min(all.length(), 1999)) out.put(all[i])
        }
        kv.set(pkey("favs"), out)
        // True when the item was added, false when it was removed.
        return at < 0
    }

    // ── resume + progress ────────────────────────────────────────
    /** Stored playback positions, keyed "kind:id". */
    fun resumeMap(): JSONObject =
        if (sess == null) JSONObject() else (kv.obj(pkey("resume2")) ?: JSONObject())

    /** Stored position of one item, or 0 when there is none or it was finished. */
    fun resumeAt(kind: String, id: Int): Long {
        // A finished item reports 0, so playback starts from the beginning.
        val r = resumeMap().optJSONObject("$kind:$id") ?: return 0L
        if (r.optInt("done") != 0) return 0L
        return r.optLong("pos")
    }

    fun progress(kind: String, id: Int, pos0: Long, dur0: Long) {
        // Only vod and series positions are stored; live, a missing session and ids of 0 or less
        // are ignored.
        if (sess == null || id <= 0 || kind != "vod" && kind != "series") return
        val pos = max(0L, pos0)
        val dur = max(0L, dur0)
        // A duration of 0, or a position more than 5s past the duration, is rejected.
        if (dur == 0L || pos > dur + 5_000) return
        val m = resumeMap()
        val key = "$kind:$id"
        // Done when less than 90s remain or more than 95% is played. For example, dur 600,000 and
        // pos 520,000 leave 80,000ms, so the item counts as done at about 87% and is saved with
        // pos = dur.
        val done = dur - pos < 90_000 || pos.toDouble() / dur > 0.95
        val prev = m.optJSONObject(key)
        if (pos >= 15_000 || (prev != null && prev.optLong("pos") > pos)) {   // recorded past 15s, or when moving back before a stored position
            m.put(
                key, JSONObject()
                    .put("pos", if (done) dur else pos).put("dur", dur).put("done", if (done) 1 else 0)
                    .put("t", System.currentTimeMillis()),
            )
        }
        // For example, 1503 entries drop the 3 with the smallest "t"; entries without a "t" count
        // as 0 and go first.
        if (m.length() > 1500) {
            // drop the oldest entries beyond 1500
            for (k in m.keys().asSequence().toList().sortedBy { m.optJSONObject(it)?.optLong("t") ?: 0L }.take(m.length() - 1500)) m.remove(k)
        }
        // The map is saved on every call, even when no entry changed.
        kv.set(pkey("resume2"), m)
    }

    // ── history ──
    fun history(): List<JSONObject> {
        // History entries are rebuilt with their current playback state from the resume map;
        // stored pos and dur are removed first, so entries without progress carry none.
        if (sess == null) return emptyList()
        val arr = kv.arr(pkey("history")) ?: JSONArray()
        val prog = resumeMap()
        val out = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            // Entries of any other kind, or with an id of 0 or less, are left out.
            if (e.optString("kind") !in listOf("live", "vod", "series") || e.optInt("id") <= 0) continue
            e.remove("pos"); e.remove("dur")
            val p = when {
                e.optString("kind") == "vod" -> prog.optJSONObject("vod:${e.optInt("id")}")
                // Episode entries read progress under their episode id, because resume keys use
                // the id that was played.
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
        // A blank kind writes an empty history instead of filtering.
        if (kind.isNullOrEmpty()) { kv.set(pkey("history"), JSONArray()); return }
        val arr = kv.arr(pkey("history")) ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            if (e.optString("kind") != kind) out.put(e)
        }
        kv.set(pkey("history"), out)
    }

    /**
     * Records history, sends a play event and builds the stream URL. Failures in the first two are
     * swallowed, so they never prevent playback.
     */
    fun play(kind: String, id: Int, title0: String, icon: String, ext: String,
             showId: Int, showName: String, showIcon: String): Play? {
        val s = sess ?: return null
        val live = kind == "live"
        val nm = title0.take(160)
        try { // history (sep by kind:id → movie and episode with the same id don't collide)
            val hk = pkey("history")
            val arr = kv.arr(hk) ?: JSONArray()
            // An episode is recorded under its show's id, name and icon, with the episode title
            // and id kept in ep and epId.
            val isep = kind == "series" && showId > 0
            val oid = if (isep) showId else id
            val o = JSONArray()
            o.put(JSONObject().put("kind", kind).put("id", oid)
                .put("name", (if (isep) showName.ifEmpty { nm } else nm).take(160)).put("icon", (if (isep) showIcon.ifEmpty { icon } else icon).take(500))
                .put("ext", ext.take(8)).put("show", if (isep) 1 else 0).put("ep", if (isep) nm else "")
                .put("epId", if (isep) id else 0).put("t", System.currentTimeMillis()))
            // The previous entry with the same kind and id is dropped and the list is capped at
            // 200 entries, the new one included.
            for (i in 0 until arr.length()) { val k = arr.optJSONObject(i) ?: continue
                if ((k.optString("kind") != kind || k.optInt("id") != oid) && o.length() < 200) o.put(k) }
            kv.set(hk, o) }
        catch (_: Exception) {}
        try { // analytics
            // The event is sent only when a device tag has been saved by a successful config sync.
            val st = kv.obj("appcfgst"); if (st != null && st.optString("d").isNotEmpty()) {
                val isep = kind == "series" && showId > 0
                val url = endpoint("app_stats.php") + "?d=" + st.optString("d") + "&u=" + enc(s.user) +
                    "&k=" + kind + "&i=" + (if (isep) showId else id) + "&n=" + enc((if (isep) showName else nm).take(150))
                // Fire-and-forget; errors are ignored.
                io.launch { try { net.getText(url, "Player-Web", 6000) } catch (_: Exception) {} } } }
        catch (_: Exception) {}
        // Live streams always use "ts", others the given extension.
        return Play(url = Xtream.streamUrl(s.server, s.user, s.pass, kind, id, if (live) "ts" else ext),
            ua = s.ua, live = live, title = nm)
    }

    /**
     * The saved radio reply is sent back as its hash `h`. A new ok reply that is not marked same
     * replaces the saved copy. A same reply, an error or a non-200 status returns the saved copy,
     * which is null before the first success.
     */
    suspend fun radio(): JSONObject? = withContext(Dispatchers.IO) {
        val last = kv.obj("radio")
        try { val j = net.getText(endpoint("radio.php") + "?h=" + enc(last?.optString("h") ?: ""), "Player-Web", 12000)
            if (j.status == 200) { val o = JSONObject(j.text)
                if (truthy(o, "ok") && (!truthy(o, "same") || last == null) && !truthy(o, "same")) { kv.set("radio", o); return@withContext o } }
        } catch (_: Exception) {}
        last
    }

    suspend fun epg(): JSONObject? = withContext(Dispatchers.IO) {
        // ?t= changes every five minutes
        try { val r = net.getText(endpoint("epg.php") + "?t=" + (System.currentTimeMillis() / 300000).toString(36), "Player-Web", 12000)
            // A fresh ok reply is stamped with "got", the local fetch time, and saved.
            if (r.status == 200) { val o = JSONObject(r.text); if (truthy(o, "ok")) { o.put("got", System.currentTimeMillis()); kv.set("epg", o); return@withContext o } }
        } catch (_: Exception) {}
        // The cached copy is returned only when it was itself an ok reply.
        kv.obj("epg")?.takeIf { truthy(it, "ok") }
    }

    suspend fun cast(kind: String, name: String, year: String, tm: Int): JSONArray? =
        withContext(Dispatchers.IO) { castFetch(this@Core, name, tm, kind, year) }

    /** Movies and series in the store crediting the person [id]; the item [originKind]/[originId]
     *  is moved to the front of its list. */

    suspend fun actorWorks(id: Int, originKind: String?, originId: Int): Works = withContext(Dispatchers.IO) {
        // Without a session or with an id of 0 or less, the result has ok false and empty lists.
        if (sess == null || id <= 0) return@withContext Works(false, emptyList(), emptyList())
        return@withContext try {
            // The backend directory with a trailing slash, used as a prefix for person.php.
            val base = endpoint("")
            // The backend lookup starts before the two loads, so both run at the same time.
            val rwDef = async { personWorksFetch(this@Core, base, id) }
            // Both lists must be in the store, because every match below resolves items through
            // it.
            load(VOD); load(SERIES)
            // A failed or unreadable answer falls through to person.php.
            val ob = try { JSONObject(rwDef.await()?.text ?: "{}") } catch (_: Exception) { null }
            // A ready reply lists store ids; they are resolved through pick, and the credit
            // matching below is skipped.
            if (ob != null && truthy(ob, "ok") && truthy(ob, "ready")) return@withContext withOrigin(
                originKind, originId, this@Core, pick(this@Core, VOD, ob.optJSONArray("movies")), pick(this@Core, SERIES, ob.optJSONArray("series"))
            )
            // Fallback source: a list of the person's credits, each matched against the store by
            // TMDb id or by title.
            val md = net.getText("${base}person.php?id=$id", "Tvapp-Web", 15000).text.ifEmpty { "{}" }
            val arr = JSONObject(md).optJSONArray("credits") ?: JSONArray()
            // Quality, format and language tags removed from titles before they are compared.
            val strip = "4k uhd fhd hd sd hdr hevc x264 x265 1080p 720p 480p 2160p bluray brrip webrip webdl dvdrip hdtv dubbed multi sub subbed arabic english مدبلج مترجم مترجمه مدبلجه".split(" ").toHashSet()
            // Reduces a title to its comparable core. For example, "AR | Some Film [4K] (2019)"
            // keeps "Some Film" before normalization, and a trailing " - 2019" is removed the same
            // way; tokens in the strip set are then dropped.
            fun core(s: String): String {
                // Title identity: last '|' segment, without bracket tags, years or noise words.
                var x = s; val bar = x.lastIndexOf('|'); if (bar >= 0) x = x.substring(bar + 1)
                x = x.replace(Regex("\\[[^\\]]*\\]"), " ")
                x = x.replace(Regex("\\((19|20)\\d{2}\\)"), " ")
                x = x.replace(Regex("\\s[-–]\\s*(19|20)\\d{2}\\s*$"), " ")
                return Store.norm(x).split(' ').filter { it.isNotEmpty() && it !in strip }.joinToString(" ")
            }
            // Per-category indexes are built lazily, at most once each, by title core and by TMDb
            // id.
            val titleIndex = HashMap<String, HashMap<String, MutableList<Item>>>()
            val tmIndex = HashMap<String, HashMap<Int, MutableList<Item>>>()
            val found = mapOf("movie" to ArrayList<Item>(), "tv" to ArrayList<Item>())
            val have = mapOf("movie" to HashSet<Int>(), "tv" to HashSet<Int>())
            // Keys of the form kind|core|year, so the same title and year is taken at most once
            // even across different store ids.
            val exact = HashSet<String>()
            // Titles whose core is shorter than two characters are not indexed and cannot match by
            // title.
            fun build(cat: String) = titleIndex.getOrPut(cat) {
                val out = HashMap<String, MutableList<Item>>()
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
                // Any credit type other than "tv" is treated as a movie.
                val kind = if (r.optString("t") == "tv") "tv" else "movie"
                val cat = if (kind == "tv") SERIES else VOD
                val titleMap = build(cat)
                val yr = r.optString("year").toIntOrNull() ?: 0
                val tm = r.optString("id").toIntOrNull() ?: 0
                val tmHits = if (tm > 0) byTm(cat)[tm] else null
                if (!tmHits.isNullOrEmpty()) {
                    // Items carrying the credit's TMDb id are taken without a year check.
                    for (c in tmHits) {
                        val eg = "$kind|${core(c.name)}|${c.year.toIntOrNull() ?: 0}"
                        // Each item is added at most once per kind, even when several credits
                        // share its TMDb id.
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
                        // The item's year, else the first 19xx or 20xx in its name, else 0.
                        val rel = c.year.toIntOrNull() ?: (Regex("(19|20)\\d{2}").find(c.name)?.value?.toIntOrNull() ?: 0)
                        // Known years must be close: at most 2 years apart for series and 1 for
                        // movies, so a 2015 film matches items from 2014 to 2016. Without a year
                        // on either side, only title cores of six or more characters are accepted.
                        val ok = if (yr > 0 && rel > 0) abs(yr - rel) <= (if (kind == "tv") 2 else 1)
                                 else k.length >= 6
                        if (!ok || !exact.add("$kind|${core(c.name)}|$rel")) continue
                        if (have[kind]!!.add(c.id)) { found[kind]!!.add(c); added++ }
                    }
                    // The first title variant that adds any item ends the search for this credit;
                    // the original and local titles are tried only when it adds none.
                    if (added > 0) break@etl
                }
            }
            withOrigin(originKind, originId, this@Core, found["movie"]!!, found["tv"]!!)
        } catch (_: Exception) { Works(false, emptyList(), emptyList()) }
    }

    /** Moves the store item [kind]/[id] to the front of its list. */
    private fun withOrigin(kind: String?, id: Int, c: Core, vod: MutableList<Item>, ser: MutableList<Item>): Works {
        // The origin item is moved to the front, and it is inserted even when no credit matched
        // it, as long as the store holds it.
        if (kind != null && id > 0) {
            val cat = if (kind == "series") SERIES else VOD
            c.store.get(cat, id)?.let { o ->
                val s = if (kind == "series") ser else vod
                s.removeAll { it.id == o.id }; s.add(0, o)
            }
        }
        return Works(true, vod, ser)
    }

    /** Store items for the ids in [a], deduplicated by name and year, newest first. */
    private fun pick(c: Core, cat: String, a: JSONArray?): MutableList<Item> {
        // Ids are resolved against the store; missing ones are skipped. Duplicates by normalized
        // name and year are dropped, and the rest are sorted by year descending, with unknown
        // years treated as 0 and placed last.
        val dc = HashSet<String>(); val out = ArrayList<Item>()
        for (i in 0 until (a?.length() ?: 0)) c.store.get(cat, a!!.optString(i).toIntOrNull() ?: 0)?.let {
            if (dc.add(Store.norm(it.name) + "|" + (it.year.toIntOrNull() ?: 0))) out.add(it) }
        if (out.size > 1) out.sortWith { x, y -> (y.year.toIntOrNull() ?: 0).compareTo(x.year.toIntOrNull() ?: 0) }
        return out
    }

    /**
     * Returns the saved activation code and its label, or two empty strings when no session
     * exists.
     */
    fun actCode(): Pair<String, String> {
        val o = kv.obj("actcode")
        val u = sess?.user ?: ""
        // Only the code saved for the current user is returned.
        return if (o != null && (o.optString("code").length > 0) && u.isNotEmpty() && o.optString("user") == u)
            o.optString("code") to o.optString("label") else "" to ""
    }

    // POST with app=tv added to the form fields.
    @Throws(IOException::class)
    private fun post(o: Map<String, String>): JSONObject? = net.postForm(REQUESTS_URL, mapOf("app" to "tv") + o)

    // ===== HTTP =====
    /** POST مُوقَّع بـ rtoken؛ يعيد المصادقة عند AUTH — لا يحقن user/pass */
    suspend fun request(action: String, params: Map<String, String> = emptyMap()): JSONObject? = withContext(Dispatchers.IO) {
        // Authenticates first when no token is held. A reply with code AUTH triggers one re-auth
        // and one retry. When that re-auth fails, its own reply is returned. Any exception gives
        // null.
        val s = sess ?: return@withContext null
        fun auth(): JSONObject? {
            val r = post(mapOf("action" to "auth", "username" to s.user, "password" to s.pass))
            // The token is replaced only by a non-empty one from an ok reply.
            if (r != null && r.truthy("ok")) { val t=r.optString("token"); if (t.isNotEmpty()) rtoken = r.optString("token") }
            return r
        }
        try {
            if (rtoken == null) { val a = auth(); if (a == null || !a.truthy("ok")) return@withContext a }
            val r = post(params + mapOf("action" to action, "token" to (rtoken ?: "")))
            if (r != null && r.optString("code") == "AUTH") {
                var a = auth()
                if (a != null && a.truthy("ok")) a = post(params + mapOf("action" to action, "token" to (rtoken ?: "")))
                return@withContext a
            }
            r
        } catch (_: Exception) { null }
    }

    // ===== الإشعارات =====
    suspend fun notifs(read: Boolean): Pair<List<Notif>, Int>? {
        // Null when the request fails, the reply is not ok, or the session ended meanwhile.
        val r = request("notifs") ?: return null
        // A session ended while the fetch ran (the admin's sign-out) has nothing left to count.
        if (!r.truthy("ok") || sess == null) return null
        // Highest announcement and personal-message ids already seen by this user.
        val annSeen = kv.long(pkey("annSeen"))
        val mineSeen = kv.long(pkey("mineSeen"))
        val out = ArrayList<Notif>()
        var unread = 0; var annMax = annSeen; var mineMax = mineSeen
        r.optJSONArray("announcements")?.let { a ->
            for (i in 0 until a.length()) { val x = a.optJSONObject(i) ?: continue; val id = x.optLong("id")
                // An announcement is unread when its id is above the last one seen.
                val u = id > annSeen; if (u) unread += 1; if (id > annMax) annMax = id
                out += Notif("a$id", "ann", "إعلان", x.optString("message"), x.optString("created_at"), u) }
        }
        r.optJSONArray("mine")?.let { a ->
            for (i in 0 until a.length()) { val x = a.optJSONObject(i) ?: continue; val id = x.optLong("id")
                if (id > mineMax) mineMax = id
                // A personal message also needs the server's is_read flag to be 0 to count as
                // unread.
                val u = x.optInt("is_read") == 0 && id > mineSeen; if (u) unread += 1
                out += Notif("n$id", "mine", x.optString("title"), x.optString("message"), x.optString("created_at"), u) }
        }
        // Sorted by the created_at text, which gives newest first only when every date has the
        // same sortable format.
        out.sortByDescending { it.date }
        // Marking as read stores the highest ids, tells the server only when it reports unread
        // items, and returns every entry as read with a count of 0.
        return if (read) {
            kv.set(pkey("annSeen"), annMax); kv.set(pkey("mineSeen"), mineMax)
            if ((r.optInt("unread")) > 0) request("notifs_read")
            out.forEach { it.unread = false }; out to 0
        } else out to unread
    }

    // (ping بالملّي ثانية، السرعة بالميغابت، هل قيست على بث مباشر)
    suspend fun speedTest(onPing: ((Long) -> Unit)? = null, onNow: ((Double) -> Unit)? = null): Triple<Long, Double, Boolean>? = withContext(Dispatchers.IO) {
        // Returns ping in ms, speed in Mbit/s, and whether the speed came from a live stream; null
        // without a session or when the ping call fails.
        val s = sess ?: return@withContext null
        val pingStart = System.currentTimeMillis()
        // The ping is the time of one player API call made without an action.
        try { Xtream.getJson(net, Xtream.apiUrl(s.server, s.user, s.pass), s.ua, 15000) } catch (_: Exception) { return@withContext null }
        val ping = System.currentTimeMillis() - pingStart
        onPing?.invoke(ping)
        // Lists are loaded so there are streams to measure; a failure just leaves fewer URLs.
        try { load("vod"); load("live") } catch (_: Exception) {}
        val vod = store.list("vod", size = 5).items
        val live = store.list("live", size = 5).items
        // Up to three vod streams are tried first, then one live stream.
        val urls = vod.take(3).map { val e = it.ext.ifEmpty { "mp4" }; Xtream.streamUrl(s.server, s.user, s.pass, "vod", it.id, e) } +
                   live.take(1).map { Xtream.streamUrl(s.server, s.user, s.pass, "live", it.id, "ts") }
        if (urls.isEmpty()) return@withContext Triple(ping, 0.0, false)
        // URLs are tried in order until one delivers at least 64 KiB.
        for ((i, u) in urls.withIndex()) {
            try {
                val t = System.currentTimeMillis(); var tot = 0L
                var lastNow = t
                net.open(u, s.ua, 8000).use { r ->
                    val st = r.body?.byteStream() ?: return@use
                    val buf = ByteArray(65536); var n = 0
                    // Each stream is read for at most 7s or until it ends.
                    while (System.currentTimeMillis() - t < 7000 && st.read(buf).also { n = it } > 0) {
                        tot += n
                        val cur = System.currentTimeMillis()
                        if (onNow != null && cur - lastNow >= 250) {
                            lastNow = cur
                            val sec = (cur - t) / 1000.0
                            // Progress reports come at most every 250ms. bits/s ÷ 100,000,
                            // rounded, then ÷ 10 gives Mbit/s with one decimal: 5,000,000 bytes in
                            // 4s is 10,000,000 bit/s, so 100 ÷ 10 = 10.0.
                            onNow(Math.round(tot * 8.0 / sec / 100000.0) / 10.0)
                        }
                    }
                }
                // At least 1ms, so a very fast read never divides by zero.
                val sec = max(1L, System.currentTimeMillis() - t) / 1000.0
                // The live flag is true only for the URL past the vod ones. With two vod items,
                // for example, the URLs are [v0, v1, live] and i = 2 is not less than min(3, 2).
                if (tot >= 65536) return@withContext Triple(ping, Math.round(tot * 8.0 / sec / 100000.0) / 10.0, i >= minOf(3, vod.size))
            } catch (_: Exception) {}
        }
        // No stream delivered enough data; the flag is true only when there were no vod items to
        // try.
        Triple(ping, 0.0, vod.isEmpty())
    }

    /** Saved login: user name and whether a password is stored. */
    class Saved(val user: String, val hasPass: Boolean)

    /** A section result: ok flag plus movie and series lists. */
    class Works(val ok: Boolean, val movies: List<Item>, val series: List<Item>)

    /** A playable stream: url, the user-agent to send, live flag, title. */
    class Play(val url: String, val ua: String, val live: Boolean, val title: String)

    /** Remote settings. */
    class Remote {
        /**
         * Holds the state of the last config sync, written by syncConfig0, apply and warm.
         */
        var update: JSONObject? = null
        var ctl: JSONObject? = null
        /**
         * True only while the last sync actually reached the backend.
         */
        var live: Boolean = false
        var tv: JSONObject? = null
        var app: JSONObject? = null
        var notice: String = ""
        /**
         * `at` is the time of the last sync attempt, or 0 before any; syncQuick, warm and
         * syncConfig0 test it to decide whether to sync again.
         */
        var v: Long = 0; var at: Long = 0; var maintOn: Boolean = false; var maintMsg: String = ""
        var srvAt: Long = 0
        var sig: String = ""
    }

    // ---- Filmography detail ----
    class Detail(val kind: String, val id: Int, val name: String, val icon: String,
                 val backdrop: String, val trailer: String, val plot: String, val genre: String,
                 val year: String, val rating: String, val duration: String, val cast: String,
                 val director: String, val ext: String, val codec: String,
                 val tm: Int, val seasons: LinkedHashMap<String, List<Ep>>)
    /**
     * One episode row built by detail: id, episode number text, title, extension, image, duration
     * and lowercase codec.
     */
    class Ep(val id: Int, val num: String, val title: String, val ext: String,
             val icon: String, val duration: String, val codec: String)

    // ---- In-app notifications ----
    class Notif(val key: String, val kind: String, val title: String, val message: String,
                val date: String, var unread: Boolean)

}
