package tv.lanvevio.vipn

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class Core(private val ctx: Context) {

    companion object {
        const val CONFIG_URL = "https://app.example/app/api/tv/app_config.php"
        const val REQUESTS_URL = "https://app.example/app/api/app_requests.php"
        const val SERVER = "http://server.example"
        const val UA = "Vendor-Web"
        const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"

        /**
         * Milliseconds: live is 10 minutes, vod and series 15 minutes.
         */
        val TTL: Map<String, Long> = mapOf("live" to 600_000L, "vod" to 900_000L, "series" to 900_000L)
        val PLAYLIST_UAS_REST: List<String> = listOf(
            VLC_UA,
            "VENDOR-TV/3.0",
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
        )
        /**
         * Lowercase hex only, six colon-separated pairs.
         */
        val MAC_RE = Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")

        fun endpoint(name: String): String = CONFIG_URL.replace("app_config.php", name)
    }

    val kv = Kv(ctx)
    val secure = Secure(ctx)
    val net = Net(ctx)
    val store = Store()

    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val appVer = "android-3.5.2"

    private val BUILTIN = Xtream.normalizeServer(SERVER)
    @Volatile var server = BUILTIN
        private set
    @Volatile private var alts: List<String> = emptyList()
    @Volatile private var ua = UA
    @Volatile var sess: Sess? = null
        private set
    private var recentH = ""
    internal val loadedAt = HashMap<String, Long>()
    private val loading = HashMap<String, Deferred<Res>>()
    private val bgBusy = HashMap<String, Deferred<Boolean>>()
    private var warmed: Deferred<Boolean>? = null
    private var verifying: Deferred<Res>? = null
    private var changed = false
    private var badgeMem: JSONObject? = null
    private var yearMem: JSONObject? = null
    private var rtoken: String? = null
    private var setsMemo: Pair<Long, Deferred<PackageSets>>? = null

    val remote = Remote()
    private var syncing: Deferred<Boolean>? = null

    private var macTag: String? = null   // device MAC, sent as the mac query parameter
    val device: String by lazy {
        val isTv = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val swdp = ctx.resources.configuration.smallestScreenWidthDp
        val kind = if (isTv) "TV" else if (swdp >= 600) "Tablet" else "Phone"
        val man = (Build.MANUFACTURER ?: "").trim()
        var mod = (Build.MODEL ?: "").trim()
        // The manufacturer is prefixed unless the model already starts with it, ignoring case; the
        // result is capped at 60 characters.
        if (man.isNotEmpty() && !mod.lowercase().startsWith(man.lowercase())) mod = "$man $mod"
        "$kind | $mod".take(60)
    }

    // single low-priority background thread for refresh work
    private val bgDisp: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread({
            // 10 is Android's background priority; failure to set it is ignored.
            try { Process.setThreadPriority(10) } catch (_: Throwable) {}
            r.run()
        }, "lx-refresh")
    }.asCoroutineDispatcher()

    internal val castCache = HashMap<String, JSONArray>()

    private fun apply(c: JSONObject) {
        // An empty server falls back to the built-in one; changed is set only when the server
        // actually differs.
        val s = if (c.optString("server").isNotEmpty()) Xtream.normalizeServer(c.optString("server")) else BUILTIN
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
        // Alternates exclude the current server, are deduplicated and are capped at five.
        alts = list.take(5)
        val u = c.optString("ua").trim()
        // only printable ASCII user agents of sane length are accepted
        ua = if (!Regex("^[\\x20-\\x7E]{2,150}$").matches(u)) UA else u
        c.optJSONObject("tv")?.let { remote.tv = it }
        remote.notice = c.optString("notice").take(300)
        val m = c.optJSONObject("maint")
        // "on" counts as enabled when it is a nonzero int or boolean true.
        remote.maintOn = m != null && (m.optInt("on", 0) != 0 || m.optBoolean("on", false))
        remote.maintMsg = (m?.optString("msg") ?: "").take(300)
    }

    private suspend fun warm(): Boolean {
        return synchronized(this) {
            // The warm-up runs once per instance and its Deferred is never cleared. The cached
            // config is applied only if no live fetch has completed yet, and changed is reset so
            // loading it is not reported as a change.
            warmed ?: io.async {
                val c = kv.obj("appcfg")
                if (c != null && remote.at == 0L) {
                    apply(c)
                    changed = false
                    remote.app = remote.app ?: kv.obj("appapp")
                    remote.update = remote.update ?: kv.obj("appupd")
                }
                // Reports whether a tv block is available, from cache or from an earlier fetch.
                remote.tv != null
            }.also { warmed = it }
        }.await()
    }

    fun syncConfig(force: Boolean): Deferred<Boolean> {
        return synchronized(this) {
            syncing ?: io.async {
                // Callers during an in-flight sync share one Deferred, so a later force flag is
                // ignored until it finishes; clearing in finally lets the next call start a fresh
                // sync even after an exception.
                try { syncConfig0(force) } finally { synchronized(this@Core) { syncing = null } }
            }.also { syncing = it }
        }
    }

    private suspend fun syncConfig0(force: Boolean): Boolean {
        // Non-forced calls are skipped and return false while the last sync is under 60 seconds
        // old.
        if (!force && System.currentTimeMillis() - remote.at < 60_000) return false
        changed = false
        try {
            val st = kv.obj("appcfgst") ?: JSONObject()
            if (st.optString("d").isEmpty()) st.put("d", newDeviceTag())
            // Resolved once; a failure is cached as an empty string and not retried.
            if (macTag == null) macTag = try { deviceMac().first } catch (e: Exception) { "" }
            val ack = kv.long("ctlack")

            // builds the config request URL for the given version
            fun q(v: Long, extra: String = ""): String {
                val user = sess?.user ?: kv.obj("settings")?.optString("user") ?: ""
                return "$CONFIG_URL?t=${System.currentTimeMillis().toString(36)}&mac=${enc(macTag ?: "")}" +
                        "&ack=$ack&d=${st.optString("d")}&v=$v&a=${enc(appVer)}&s=${enc(server)}" +
                        "&u=${enc(user)}&x=${sess?.info?.optLong("expDate") ?: 0L}&m=${enc(device)}" + extra
            }

            val v = st.optLong("v")
            val res = net.getText(q(v), UA, 6_000)
            if (res.status == 200) {
                val j = JSONObject(res.text)
                if (truthy(j, "ok")) {
                    val n = JSONObject()
                        .put("server", j.optString("server"))
                        .put("servers", j.optJSONArray("servers") ?: JSONArray())
                        .put("ua", j.optString("ua"))
                        .put("notice", j.optString("notice"))
                        .put("maint", j.optJSONObject("maintenance") ?: JSONObject())
                    // tv is copied only when present, so apply keeps the previous remote.tv
                    // otherwise.
                    j.optJSONObject("tv")?.let { n.put("tv", it) }
                    apply(n)
                    remote.at = System.currentTimeMillis()
                    remote.live = true
                    remote.v = j.optLong("v")
                    remote.srvAt = j.optLong("server_at")
                    remote.ctl = j.optJSONObject("ctl")
                    j.optJSONObject("app")?.let { remote.app = it; kv.set("appapp", it) }
                    remote.sig = j.optString("sig")
                    // An update is kept only with a positive code and a non-empty url; otherwise
                    // null is stored, clearing any cached update.
                    remote.update = j.optJSONObject("update")?.let { it.takeIf { u -> it.optLong("code") > 0 && u.optString("url").isNotEmpty() } }
                    kv.set("appupd", remote.update)
                    kv.set("appcfg", n)
                    // acknowledge the new config version in the background
                    val sv = j.optLong("v")
                    // The version is acknowledged only when it is nonzero and new, and it is saved
                    // into st so the same version is not acknowledged twice.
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
            kv.obj("appcfg")?.let { apply(it) }
            remote.app = remote.app ?: kv.obj("appapp")
            remote.update = kv.obj("appupd")
        }
        remote.live = false
        // Backdating by 50 seconds against the 60-second window above lets a non-forced retry run
        // about 10 seconds after a failure, instead of a full minute later.
        remote.at = System.currentTimeMillis() - 50_000
        return changed
    }

}
