/*
 * Builds JSON strings for a remote client describing favourite or live channels, search results
 * and the current playback state, and moves the player position. Each function reads m.core,
 * m.player, m.hub or the Radio object and serializes the result with org.json. channelsJson also
 * stores the channels it sends in rmtChans, so code reading rmtChans sees the same list.
 */
package tv.lanvevio.vipn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs f on the main dispatcher and suspends the caller until f's result comes back.
 */
suspend fun onMain(f: suspend () -> Any?): Any? = withContext(Dispatchers.Main) { f() }
/** Favori canlı kanallar; favori yoksa canlı listesinden ilk kanallar,
 *  gerçek kimlik + logolarla. */
suspend fun channelsJson(m: Main): String {
    val fa = m.core.favs(); val live = mutableListOf<Item>()
    for (i in 0 until fa.length()) {
        val o = fa.optJSONObject(i) ?: continue
        if (o.optString("kind") == "live") live += Item(o.optInt("id"), o.optString("name"),
            o.optString("icon"), "", "", 0L, o.optString("ext"))
    }
    // Live favourites take priority; only when there are none does it fetch the first live page
    // (offset 0, up to 24 items).
    val src = live.ifEmpty { m.core.list("live", null, null, 0, 24).items }
    rmtChans = src.take(60)
    val arr = JSONArray(); for (it in rmtChans) arr.put(itemJ(it, "live"))
    return JSONObject().put("fav", live.isNotEmpty()).put("list", arr).toString()
}
/** Anlık arama; sonuçlar tür bilgisiyle. */
suspend fun searchJson(m: Main, q: String): String {
    val pages = m.core.search(q.trim()); val arr = JSONArray()
    // Results come in vod, series, live order, with at most 12 of each kind, so at most 36 in
    // total.
    for (k in listOf("vod", "series", "live")) for (it in pages[k]?.items.orEmpty().take(12))
        arr.put(itemJ(it, k))
    return arr.toString()
}
suspend fun seek(m: Main, rel: Boolean, ms: Long) {
    // Seeking does nothing with no player, a player that is off, or live content.
    val p = m.player ?: return; if (!p.on || p.kind == "live") return
    // A relative seek adds ms to the hub's position, or to 0 if the hub reports none, and is
    // clamped at zero; for example, pos 5000 with ms -8000 gives 0.
    m.hub.seekTo(maxOf(0L, if (rel) (m.hub.pos()?.optLong("pos") ?: 0L) + ms else ms))
}
/** Şu anki çalma durumu + tema + ağ — tek çağrıda. */
suspend fun stateJson(m: Main): String {
    val o = JSONObject()
    val th = m.th
    o.put("th", JSONObject().put("id", th.id).put("acc", hexC(th.acc))
        .put("acc2", hexC(th.acc2)).put("base", hexC(th.base))
        .put("hi", hexC(th.hi)).put("fg", hexC(th.fg))
        .put("mute", hexC(th.mute)))
    o.put("net", m.netInfo().ssid)
    val p = m.player
    // Radio is reported only when no non-preview player is on.
    if (p == null || !p.on || p.preview) {
        if (Radio.active) Radio.cur?.let { o.put("now", JSONObject()
            .put("kind", "radio").put("t", it.name).put("img", it.logo).put("live", true)
            .put("sub", Radio.title).put("playing", Radio.playing)) }
    } else {
        val now = JSONObject().put("kind", p.kind).put("t", p.title)
            .put("img", p.icon).put("live", p.kind == "live")
        // Konum — kısa zamanaşımlı; yanıt gelmezse konumsuz gönderilir.
        val pos = withTimeoutOrNull(700L) { m.hub.pos() }
        pos?.let { now.put("pos", it.optLong("pos")).put("dur", it.optLong("dur"))
            .put("playing", it.optBoolean("playing", true)) }
        o.put("now", now)
    }
    return o.toString()
}
