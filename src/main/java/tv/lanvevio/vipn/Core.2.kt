package tv.lanvevio.vipn

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlin.random.Random

class Core {

    // ===== Core state =====
    @Volatile
    private var sess: Sess? = null
    private val store: Store
    private val kv: Kv

    @Volatile
    var server: String
        private set
    @Volatile
    private var alts: List<String>

    private val remote: Remote

    /** Random 10-hex-digit prefix followed by the last 6 hex digits of the current time. */
    internal fun newDeviceTag(): String {
        val r = java.lang.Long.toHexString(Random.nextLong())
        val t = java.lang.Long.toHexString(System.currentTimeMillis())
        return (r.take(10).padStart(10, '0') + t.takeLast(6))
    }

    private val net: Net
    private var setsMemo: Pair<Long, Deferred<PackageSets>>? = null

    internal val loadedAt: HashMap<String, Long>
    private val loading: HashMap<String, Deferred<Res>>

    fun tv(): JSONObject = remote.tv ?: JSONObject()

    // ===== Namespaced settings =====
    // u|<server>|<user>|<f> -> per-account keys;
    // p|<user>|<f>          -> per-user keys;
    // settings              -> global row.
    private fun ukey(f: String) = "u|${sess!!.server}|${sess!!.user}|$f"
    private fun pkey(f: String) = "p|${sess!!.user}|$f"

    private fun settings(): JSONObject =
        kv.obj("settings") ?: JSONObject().put("user", "").put("remember", true)

    /** Syncs remote config, then reports the remembered user and whether
     *  both a user and a password are stored. */
    suspend fun saved(): Saved = withContext(Dispatchers.IO) {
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
        val st = info.optString("status").lowercase()
        val exp = info.optLong("expDate")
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
            Xtream.login(net, srv, user, pass, ua0) to ua0
        } catch (e: Xtream.XErr) {
            if (ua0 == "VLC/3.0.20 LibVLC/3.0.20" || e.code == "AUTH" || e.code == "BAD_JSON") {
                throw e
            }
            Xtream.login(net, srv, user, pass, "VLC/3.0.20 LibVLC/3.0.20") to "VLC/3.0.20 LibVLC/3.0.20"
        }

    /** Pending post-login check; without one (or without a result) the login counts as ok. */
    private var verifying: Deferred<Res>? = null
    suspend fun verifyLogin(): Res = verifying?.await() ?: Res(true)

    /** Re-checks a session against the remote config and the Xtream server. */
    internal suspend fun verifyNow(sess: Sess): Res {
        // Forgets the persisted session and passes the result through.
        fun bad(res: Res): Res {
            kv.del("lastsess")
            return res
        }

        val s = sess
        // Best-effort config refresh, capped at 6s.
        withTimeoutOrNull(6000) { syncConfig(false).await() }
        if (this.sess !== s) return Res(true) // session replaced meanwhile
        if (remote.maintOn) return maintRes()
        // Move the session to the current server unless its host is that
        // server or one of the alternates.
        if (server.isNotEmpty() && server != s.server && s.server !in alts) {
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
                delay(1500)
                xlogin(s.server, s.user, s.pass, s.ua)
            }
        } catch (e: Xtream.XErr) {
            return if (e.code == "AUTH") {
                bad(Res(false, "AUTH", "اسم المستخدم أو كلمة المرور غير صحيحة"))
            } else Res(true) // other errors keep the login
        } catch (_: Exception) {
            return Res(true)
        }
        badState(info)?.let { return bad(it) } // expired/disabled kills a persisted login
        if (this.sess === s) { // don't clobber a concurrent user login
            s.info = info; s.ua = ua
            kv.set("lastsess", JSONObject().put("user", s.user)
                .put("server", s.server).put("ua", s.ua).put("info", s.info))
        }
        return Res(true, info = info)
    }

    /** Drops all cached lists and load bookkeeping. */
    private fun resetLists() {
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
        if (remote.at == 0L) {
            if (warm() && !remote.maintOn) {
                syncConfig(false); return
            }
        }
        withTimeoutOrNull(2500) { syncConfig(false).await() }
    }

    /** Remembered login: the user name and whether a password is stored. */
    class Saved(val user: String, val hasPass: Boolean)

}
