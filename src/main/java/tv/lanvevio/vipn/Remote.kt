package tv.lanvevio.vipn

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

// ريموت الموبايل: LanvevioRemotePlugin بيخدم صفحة assets/public/remote.html وبيسأل الـProvider ده.

/** The channels last sent to the phone (channelsJson); open() zaps within them. */
var rmtChans: List<Item> = emptyList()

private var rmt: LanvevioRemotePlugin? = null

/** "#rrggbb" of a colour, alpha dropped. */
fun hexC(c: Int): String = String.format("#%06x", c and 0xFFFFFF)

/** One item as remote.html reads it: id ("kind:id", sent back to /o), kind, t (title), img. */
fun itemJ(it: Item, kind: String): JSONObject =
    JSONObject().put("id", "$kind:${it.id}").put("kind", kind).put("t", it.name).put("img", it.icon)

/**
 * Sets the Provider and starts the server (one plugin per Main; a repeated call only reports).
 * Returns the plugin's start answer: ok, ip, port, token, url, seen.
 */
fun Main.remoteInit(): JSObject {
    val m = this
    LanvevioRemotePlugin.provider = object : LanvevioRemotePlugin.Provider {
        // Server threads wait here while the UI thread answers.
        override fun state() = runBlocking { onMain { stateJson(m) } as String }
        override fun search(q: String) = runBlocking { onMain { searchJson(m, q) } as String }
        override fun channels() = runBlocking { onMain { channelsJson(m) } as String }
        override fun open(id: String) = m.runOnUiThread { m.rmtOpen(id) }
        override fun seek(t: Long, rel: Boolean) { m.scope.launch { tv.lanvevio.vipn.seek(m, rel, t) } }
    }
    val p = rmt?.takeIf { it.activity === this } ?: LanvevioRemotePlugin().also {
        rmt?.destroy(); rmt = it; it.attach(this, hub) { _, _ -> }
    }
    var res = JSObject()
    p.start(PluginCall(JSONObject(), object : PluginCall.Done {
        override fun ok(r: JSObject) { res = r }
        override fun fail(msg: String?) {}
    }))
    return res
}

/** "live:12" plays the channel (zapping within the sent list), "vod:5" / "series:7" opens its page. */
private fun Main.rmtOpen(id: String) {
    val k = id.substringBefore(':'); val n = id.substringAfter(':').toIntOrNull() ?: return
    val it = rmtChans.find { k == "live" && it.id == n } ?: core.store.get(k, n) ?: return
    if (k == "live") playLive(it, if (it in rmtChans) rmtChans else listOf(it)) else openItem(it, k)
}
