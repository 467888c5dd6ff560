package tv.lanvevio.vipn

import android.content.Context
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// Excerpt of the Core class. This part holds the login, logout and device MAC code.
// Members used here and declared in other parts:
//   val secure: Secure
//   val remote: Remote
//   fun syncConfig(force: Boolean): Deferred<Boolean>
//   suspend fun syncQuick()
//   private fun settings(): JSONObject
//   private fun maintRes(): Res
//   private fun badState(info: JSONObject): Res?
//   private fun xlogin(srv: String, user: String, pass: String, ua0: String): Pair<JSONObject, String>
//   private fun resetLists()
class Core(context: Context) {
    companion object {
        const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"
        private val MAC_RE = Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$")
    }

    val kv = Kv(context)
    val net = Net(context)
    private val io = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile private var sess: Sess? = null
    private var syncing: Deferred<Boolean>? = null
    private var verifying: Deferred<Res>? = null

    @Volatile var server = ""
        private set
    @Volatile private var alts: List<String> = emptyList()
    @Volatile private var ua = ""
    private var recentH = ""

    suspend fun login(user0: String, pass0: String, remember: Boolean, useSaved: Boolean): Res =
        withContext(Dispatchers.IO) {
            syncQuick()
            if (remote.maintOn) return@withContext maintRes()
            val st = settings()
            var user = user0.trim(); var pass = pass0
            if (pass.isEmpty() && useSaved) { pass = secure.get("pass"); if (user.isEmpty()) user = st.optString("user") }
            if (server.isEmpty()) return@withContext Res(false, "SERVER", "إعداد السيرفر غير صحيح")
            if (user.isEmpty() || pass.isEmpty()) return@withContext Res(false, "EMPTY", "أدخل اسم المستخدم وكلمة المرور")

            // a remembered session skips the network entirely: the session is restored
            // instantly and the creds are verified in the background (verifyLogin).
            if (useSaved) kv.obj("lastsess")?.let { ls ->
                val linfo = ls.optJSONObject("info")
                if (linfo != null && ls.optString("user") == user &&
                    (ls.optString("server") == server || alts.contains(ls.optString("server"))) &&
                    badState(linfo) == null) {
                    // Uses the stored server, which may be an alternate, and keeps VLC_UA only if
                    // the stored session used it.
                    val ms = Sess(ls.optString("server"), user, pass, linfo,
                        if (ls.optString("ua") == VLC_UA) VLC_UA else ua)
                    sess = ms; resetLists()
                    // logout clears verifying, dropping the reference to this background check.
                    verifying = io.async { verifyLogin(this@Core, ms) }
                    return@withContext Res(true, info = linfo, cached = true)
                }
            }

            // connect: saved server first, then each alt. On a single known host a failure that is
            // not auth, bad reply or 403 is retried once after a short pause; auth and bad-reply
            // errors stop the search, any other failure moves on to the next host.
            val pick = kv.str("srvpick")
            // Moves the last working host to the front while keeping the rest in order; server A,
            // alts [B, C] and srvpick C give [C, A, B]. A srvpick not in the list is ignored.
            val order = ArrayList<String>().apply { add(server); addAll(alts); if (pick.isNotEmpty() && contains(pick)) { remove(pick); add(0, pick) } }
            var info: JSONObject? = null; var used = server; var lastEx: Exception? = null; var uaUsed = ua
            try {
                outer@ for ((idx, srv) in order.withIndex()) {
                    used = srv
                    try { val (i, u) = xlogin(srv, user, pass, ua); info = i; uaUsed = u; lastEx = null; break@outer } catch (e: Exception) {
                        lastEx = e
                        // The retry after a pause happens only when order holds just one host;
                        // with alternates, the next host serves as the retry.
                        if (e is Xtream.XErr && e.code != "AUTH" && e.code != "BAD_JSON" && e.status != 403 && idx <= 0 && order.size <= 1) {
                            try { delay(1500); val (i2, u2) = xlogin(srv, user, pass, ua); info = i2; uaUsed = u2; lastEx = null; break@outer } catch (e2: Exception) { lastEx = e2 }
                        }
                        val last = lastEx
                        // AUTH and BAD_JSON end the search, so the other hosts are not tried with
                        // the same credentials.
                        if (last is Xtream.XErr && (last.code == "AUTH" || last.code == "BAD_JSON")) break@outer
                    }
                }
                lastEx?.let { throw it }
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
            // order always holds at least server, and lastEx is null here only after a successful
            // xlogin, so info is set.
            val okInfo = info!!
            badState(okInfo)?.let { return@withContext it }
            // Waits at most 2500 ms for a running config sync so the maintenance check below sees
            // fresh state.
            syncing?.let { withTimeoutOrNull(2500) { it.await() } }
            if (remote.maintOn) return@withContext maintRes()
            sess = Sess(used, user, pass, okInfo, uaUsed); resetLists()
            // Without remember, both the stored session and the saved password are removed, so the
            // next useSaved login has to go to the network.
            if (remember) kv.set("lastsess", JSONObject().put("user", user).put("server", used).put("ua", uaUsed).put("info", okInfo)) else kv.del("lastsess")
            if (remember) { st.put("user", user); secure.set("pass", pass) } else { st.put("user", ""); secure.del("pass") }
            st.put("remember", remember); kv.set("settings", st)
            remote.at = 0L; syncConfig(true)
            return@withContext Res(true, info = okInfo)
        }

    /**
     * Clears the saved password and remember, but the stored user name stays in settings.
     */
    suspend fun logout() { withContext(Dispatchers.IO) { verifying = null; kv.del("lastsess"); sess = null; resetLists(); recentH = ""; val st = settings(); st.put("remember", false); secure.del("pass"); kv.set("settings", st) } }

    /**
     * Returns the MAC and whether it is the real hardware address. Falls back to the device
     * fingerprint, then to a random address persisted in vmac so it stays stable across calls.
     */
    fun deviceMac(): Pair<String, Boolean> {
        val due = net.realMac().lowercase()
        if (MAC_RE.matches(due)) return due to true
        val fp = net.deviceFp().lowercase()
        if (MAC_RE.matches(fp)) { if (kv.str("vmac") != fp) kv.set("vmac", fp); return fp to false }
        var sm = kv.str("vmac")
        // The 02 first octet marks a locally administered unicast address.
        if (!MAC_RE.matches(sm)) { sm = "02:" + (0 until 5).joinToString(":") { "%02x".format(Random.nextInt(256)) }; kv.set("vmac", sm) }
        return sm to false
    }

}
