package tv.lanvevio.vipn

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The series context of an episode being played: the show, its episodes in play order and this one's index. */
class SeriesRef(val id: Int, val name: String, val icon: String, val eps: List<Core.Ep>, val idx: Int) {
    val next: Core.Ep? get() = eps.getOrNull(idx + 1)
}

// One hub and one current player per Main; a new Main replaces the slot.
private class Slot(val hub: PlayerHub) {
    var p: P? = null
    var back: WeakReference<View>? = null          // where the page focus returns after the player
    var chFor: List<Item>? = null; var chArr: JSONArray? = null   // chList sent for that list
}
private var playerSlot: Slot? = null
private fun slot(main: Main): Slot = playerSlot?.takeIf { it.hub.m === main }
    ?: Slot(PlayerHub(main)).also { s -> playerSlot = s; s.hub.onState { onState(main, it) } }

fun getHub(main: Main): PlayerHub = slot(main).hub
fun getPlayer(main: Main): P? = slot(main).p

/** Keeps v as the view that gets focus back when the player or an overlay goes (null clears it). */
fun holdFocus(main: Main, v: View?) {
    val s = slot(main)
    if (v == null) s.back = null else if (!NavRoot.isInside(v, s.hub.layer)) s.back = WeakReference(v)
}

fun Main.attachPlayerLayer() {
    val l = getHub(this).layer
    (l.parent as? ViewGroup)?.removeView(l)
    shell?.addView(l, FrameLayout.LayoutParams(-1, -1))
}

/** {x, y, w, h, hidden} of v in dp relative to the stage, as the plugins' rect options. */
fun rectOf(main: Main, v: View): JSONObject {
    val a = IntArray(2); val b = IntArray(2)
    v.getLocationOnScreen(a); main.stage.getLocationOnScreen(b)
    val d = main.resources.displayMetrics.density.toDouble()
    return JSONObject().put("x", (a[0] - b[0]) / d).put("y", (a[1] - b[1]) / d)
        .put("w", v.width / d).put("h", v.height / d).put("hidden", !v.isShown)
}

/** Focus back on the page: the held view, else the page's remembered key, else its first focusable. */
fun pageFocusBack(main: Main) {
    val s = slot(main)
    // A player still full screen keeps the focus (ExoPlayer handing over to VLC goes through here).
    if (s.p?.let { it.on && it.full } == true) return
    val tl = main.topLayer()
    val f = main.window.decorView.findFocus()
    if (tl !== main.stage) { if (f == null || !NavRoot.isInside(f, tl)) main.focusFirst(tl); return }
    val back = s.back?.get()
    // With nothing held, focus already on the page stays where it is.
    if (back == null && f != null && f.isShown && !NavRoot.isInside(f, s.hub.layer)) return
    s.back = null
    main.focusFirst(main.main, (back ?: lastPageFocus)?.takeIf { it.isShown } ?: main.findKey(main.main, main.view?.focus))
}

/** Stops whatever plays at once (progress of a movie is saved by the player's own last report). */
fun stopPlayer(main: Main) {
    val s = slot(main)
    s.p?.let { it.on = false; it.posTimer?.cancel(); it.rt?.cancel() }
    s.hub.stop()
    s.p = null
}

/** Closes the player: its last position is saved, then the page gets focus back. */
fun closePlayer(main: Main) {
    val s = slot(main)
    val p = s.p ?: return
    p.on = false; p.posTimer?.cancel(); p.rt?.cancel()
    main.scope.launch {
        val r = s.hub.flushStop()
        if (s.p === p) s.p = null
        if (r != null && !r.optBoolean("live")) main.core.progress(p.kind, p.id, r.optLong("pos"), r.optLong("dur"))
        pageFocusBack(main)
    }
}

fun Main.stopPreview() { if (getPlayer(this) != null) stopPlayer(this) }

/** Plays a movie (kind "vod") or a series episode (kind "series", it the episode, with its series) full screen. */
fun openPlayer(main: Main, it: Item, kind: String, fromStart: Boolean = false, series: SeriesRef? = null) { with(main) {
    stopPlayer(this)
    val pl = core.play(kind, it.id, it.name, it.icon, it.ext, series?.id ?: 0, series?.name ?: "", series?.icon ?: "")
        ?: run { toast("تعذر التشغيل"); return }
    val p = P(kind, it.id, it.name, it.icon).also { n -> n.ext = it.ext; n.series = series; n.fromStart = fromStart; n.full = true }
    val startAt = if (fromStart) 0L else core.resumeAt(kind, it.id)
    val o = JSONObject().put("url", pl.url).put("ua", pl.ua).put("title", pl.title).put("live", pl.live)
        .put("startAt", startAt).put("full", true)
    if (series != null) o.put("next", series.next?.title ?: "").put("eps", JSONArray(series.eps.map { e -> e.title }))
        .put("epIndex", series.idx)
    startP(p, o) {
        p.posTimer = scope.launch { playProgress(main, p) }
        if (startAt > 0) scope.launch { playResume(main, p, startAt) }
    }
} }

// Episode i of the series s.
private fun Main.playEp(s: SeriesRef, i: Int) {
    val e = s.eps.getOrNull(i) ?: return
    openPlayer(this, Item(e.id, e.title, e.icon.ifEmpty { s.icon }, "", "", 0L, e.ext), "series", false,
        SeriesRef(s.id, s.name, s.icon, s.eps, i))
}

/**
 * Plays the live channel it with list as the zap list: full screen, or as the page's inline
 * preview inside box (back then leaves full screen first). onZap hears each channel zapped to.
 */
fun Main.playLive(it: Item, list: List<Item>, group: String = "", box: Box? = null, full: Boolean = true,
                  onZap: ((Item) -> Unit)? = null) {
    stopPlayer(this)
    val p = P("live", it.id, it.name, it.icon).also { n ->
        n.liveList = list; n.group = group; n.onZap = onZap; n.preview = box != null; n.vid = box; n.full = full
    }
    val o = liveOpts(p, it) ?: run { toast("تعذر التشغيل"); return }
    if (box != null) rectOf(this, box).let { r -> r.keys().forEach { k -> o.put(k, r.get(k)) } }
    startP(p, o) { if (box != null) p.rt = scope.launch { previewRect(this@playLive, p, box) } }
}

private fun Main.liveOpts(p: P, it: Item): JSONObject? {
    val pl = core.play("live", it.id, it.name, it.icon, "ts", 0, "", "") ?: return null
    val s = slot(this); val l = p.liveList
    if (s.chFor !== l) { s.chFor = l; s.chArr = JSONArray().also { a -> l.forEachIndexed { i, c ->
        a.put(JSONObject().put("n", chNum(c, i)).put("t", c.name).put("l", c.icon).put("e", Epg.native(c.name))) } } }
    val i = l.indexOfFirst { c -> c.id == it.id }
    return JSONObject().put("url", pl.url).put("ua", pl.ua).put("title", pl.title).put("live", true)
        .put("full", p.full).put("zap", true).put("chNum", chNum(it, i)).put("chGroup", p.group)
        .put("chLogo", it.icon).put("chEpg", Epg.native(it.name)).put("chList", s.chArr).put("chIdx", i)
}

// The number a channel shows: its own, else its place in the list (as LiveAdapter numbers it).
private fun chNum(c: Item, i: Int) = if (c.num > 0) c.num else i + 1

private fun Main.startP(p: P, o: JSONObject, then: () -> Unit) {
    slot(this).p = p
    if (p.full) holdFocus(this, window.decorView.findFocus())
    scope.launch {
        val (ok, msg) = getHub(this@startP).start(o)
        if (getPlayer(this@startP) !== p) return@launch
        if (!ok) {
            slot(this@startP).p = null; p.failed = true
            p.showErr?.invoke(msg ?: "") ?: toast("تعذر التشغيل"); pageFocusBack(this@startP); return@launch
        }
        p.on = true; p.onAt = System.currentTimeMillis(); then()
    }
}

// Zap by direction, channel number or list index; ExoPlayer changes in place, otherwise it starts again.
private fun Main.zap(p: P, s: JSONObject) {
    val l = p.liveList
    val i = when {
        s.has("idx") -> s.optInt("idx")
        s.has("num") -> l.indices.firstOrNull { chNum(l[it], it) == s.optInt("num") } ?: -1
        l.isEmpty() -> -1
        else -> ((l.indexOfFirst { it.id == p.id } + s.optInt("dir")) % l.size + l.size) % l.size
    }
    val it = l.getOrNull(i) ?: run { toast("القناة غير موجودة"); return }
    val np = P("live", it.id, it.name, it.icon).also { n ->
        n.liveList = l; n.group = p.group; n.onZap = p.onZap; n.preview = p.preview; n.vid = p.vid; n.full = p.full
        n.ph = p.ph; n.showErr = p.showErr
    }
    val o = liveOpts(np, it) ?: return
    p.on = false; p.rt?.cancel()
    val box = np.vid as? Box
    val rect: () -> Unit = { if (box != null) np.rt = scope.launch { previewRect(this@zap, np, box) } }
    if (getHub(this).zapTo(o)) { slot(this).p = np; np.on = true; np.onAt = System.currentTimeMillis(); rect() }
    else { stopPlayer(this); if (box != null) rectOf(this, box).let { r -> r.keys().forEach { k -> o.put(k, r.get(k)) } }; startP(np, o, rect) }
    np.onZap?.invoke(it)
}

private fun onState(main: Main, s: JSONObject) {
    val p = getPlayer(main) ?: return
    when (s.optString("state")) {
        "progress" -> main.core.progress(p.kind, p.id, s.optLong("pos"), s.optLong("dur"))
        "next" -> p.series?.let { main.playEp(it, it.idx + 1) }
        "episode" -> p.series?.let { main.playEp(it, s.optInt("idx")) }
        "zap" -> if (p.kind == "live") main.zap(p, s)
        "ready" -> p.failed = false
        "error" -> {
            p.failed = true
            val e = p.showErr
            if (e != null) { stopPlayer(main); e(s.optString("message")) }
            else main.toast("تعذر تشغيل الفيديو")
        }
        // A movie or the last episode closes at its end; an episode with a next one goes on through "next".
        "ended" -> if (p.kind != "live" && p.series?.next == null) closePlayer(main)
        "fullscreen" -> {
            p.full = s.optBoolean("on")
            // Back inline: the preview rect is sent again; a player that was only full screen closes.
            if (!p.full) { p.lastR = ""; if (p.preview) pageFocusBack(main) else if (p.on) closePlayer(main) }
        }
    }
}
