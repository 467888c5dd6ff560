package tv.lanvevio.vipn

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Core(ctx: Context, val net: Net, val kv: Kv) {
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    class Play(val url: String, val ua: String, val live: Boolean, val title: String)

    @Volatile private var sess: Sess? = null

    companion object {
        /**
         * For example, endpoint("radio.php") swaps only the file name in the base URL.
         */
        fun endpoint(name: String) = "https://api.example/app/api/tv/app_config.php".replace("app_config.php", name)
    }

    fun play(kind: String, id: Int, title0: String, icon: String, ext: String,
             showId: Int, showName: String, showIcon: String): Play? {
        val s = sess ?: return null
        val live = kind == "live"
        val nm = title0.take(160)
        try { // history (sep by kind:id → movie and episode with the same id don't collide)
            val hk = pkey("history")
            val arr = kv.arr(hk) ?: JSONArray()
            val isep = kind == "series" && showId > 0
            // Episodes are stored under the show id, so one show holds a single history entry that
            // records the latest episode.
            val oid = if (isep) showId else id
            val o = JSONArray()
            o.put(JSONObject().put("kind", kind).put("id", oid)
                .put("name", (if (isep) showName.ifEmpty { nm } else nm).take(160)).put("icon", (if (isep) showIcon.ifEmpty { icon } else icon).take(500))
                .put("ext", ext.take(8)).put("show", if (isep) 1 else 0).put("ep", if (isep) nm else "")
                .put("epId", if (isep) id else 0).put("t", System.currentTimeMillis()))
            for (i in 0 until arr.length()) { val k = arr.optJSONObject(i) ?: continue
                // Keeps the new entry first and drops older entries with the same kind and id, so
                // the list stays newest-first with no duplicates and at most 200 entries.
                if ((k.optString("kind") != kind || k.optInt("id") != oid) && o.length() < 200) o.put(k) }
            kv.set(hk, o) }
        catch (_: Exception) {}
        try { // analytics
            val st = kv.obj("appcfgst"); if (st != null && st.optString("d").isNotEmpty()) {
                val isep0 = kind == "series" && showId > 0
                val url = endpoint("app_stats.php") + "?d=" + st.optString("d") + "&u=" + enc(s.user) +
                    "&k=" + kind + "&i=" + (if (isep0) showId else id) + "&n=" + enc((if (isep0) showName else nm).take(150))
                // This is fire-and-forget, and any failure is ignored.
                io.launch { try { net.getText(url, "Player-Web", 6000) } catch (_: Exception) {} } } }
        catch (_: Exception) {}
        // Live streams always use "ts", whatever ext holds.
        return Play(url = Xtream.streamUrl(s.server, s.user, s.pass, kind, id, if (live) "ts" else ext),
            ua = s.ua, live = live, title = nm)
    }

    suspend fun radio(): JSONObject? = withContext(Dispatchers.IO) {
        val last = kv.obj("radio")
        // The cached "h" lets the server answer "same" when nothing changed.
        try { val j = net.getText(endpoint("radio.php") + "?h=" + enc(last?.optString("h") ?: ""), "Player-Web", 12000)
            if (j.status == 200) { val o = JSONObject(j.text)
                // The reply is cached and returned only when it has "ok" and lacks "same";
                // otherwise the stored copy is returned.
                if (truthy(o, "ok") && (!truthy(o, "same") || last == null) && !truthy(o, "same")) { kv.set("radio", o); return@withContext o } }
        } catch (_: Exception) {}
        last
    }

    suspend fun epg(): JSONObject? = withContext(Dispatchers.IO) {
        // ?t= changes every five minutes
        try { val r = net.getText(endpoint("epg.php") + "?t=" + (System.currentTimeMillis() / 300000).toString(36), "Player-Web", 12000)
            if (r.status == 200) { val o = JSONObject(r.text); if (truthy(o, "ok")) { o.put("got", System.currentTimeMillis()); kv.set("epg", o); return@withContext o } }
        } catch (_: Exception) {}
        kv.obj("epg")?.takeIf { truthy(it, "ok") }
    }

    suspend fun cast(kind: String, name: String, year: String, tm: Int): JSONArray? =
        withContext(Dispatchers.IO) { castArray(name, tm, kind, year) }

}
