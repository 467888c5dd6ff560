package tv.lanvevio.vipn

import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView

/* ============================== FAVOURITES SCREEN ============================== */
// one row per kind; live opens the player with the favourite channels as its zap list,
// a long press on a card (PosterAdapter -> favToggle) takes it out of the favourites
fun Main.viewFav(v: V, q: Int) {
    val m = main ?: return
    val a = core.favs()
    val all = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    val w = SW - 2 * 44f
    val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; noClip() }
    val out = col(10).apply { setPadding(ui(44f - 6), ui(14), 0, ui(30)) }
    scroll.addView(out)
    m.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    for ((k, title) in listOf("live" to "Live TV", "vod" to "أفلام", "series" to "مسلسلات")) {
        val items = all.filter { it.optString("kind") == k }
            .map { Item(it.optInt("id"), it.optString("name"), it.optString("icon"), "", "", 0L, it.optString("ext")) }
        if (items.isEmpty()) continue
        out.addView(posterRow(title, items.map { it to k }, w,
            onOpen = { i, kd -> if (kd == "live") playLive(i, items) else openItem(i, kd) }))
    }
    if (out.childCount == 0) {
        out.addView(emptyBox("لا يوجد شيء في المفضلة بعد.\nاضغط مطوّلاً على أي عنصر لإضافته.", icon = "star"))
        return
    }
    // after the rows are laid out: the remembered card, else the first one
    out.post { if (alive(q)) focusFirst(out, findKey(out, v.focus)) }
}
