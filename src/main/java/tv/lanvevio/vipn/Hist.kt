/*
 * Shows the watch history newest first, one poster row per kind with each card's watched percent,
 * or an empty box when there is none. Both clear buttons wipe entries through core.clearHistory
 * and rebuild the screen with navTo("hist"). Focus returns to v.focus, else to the newest entry's
 * card.
 */
package tv.lanvevio.vipn

import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView

/* ============================== WATCH HISTORY SCREEN ============================== */
// newest first, one row per kind with the watched share on each card; clearing one kind or all
fun Main.viewHist(v: V, q: Int) {
    val m = main ?: return
    // Newest first by t; entries without t count as 0 and end up last.
    val all = core.history().sortedByDescending { it.optLong("t") }
    val w = SW - 2 * 44f
    val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; noClip() }
    val out = col(10).apply { setPadding(ui(44f - 6), ui(14), 0, ui(30)) }
    scroll.addView(out)
    m.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    if (all.isEmpty()) {
        out.addView(emptyBox("سجل المشاهدة فارغ.", icon = "clock"))
        return
    }
    val head = row(12)
    head.addView(txt(t("Watch History"), 26, 900, -1).one())
    // A null kind clears every kind at once.
    head.addView(btn("مسح الكل", null, "bad", 15, 6, 14) { core.clearHistory(null); navTo("hist") }
        .apply { setTag(R.id.lx_key, "hist:clear") })
    out.addView(head, llp(-1, -2).apply { leftMargin = ui(6); rightMargin = ui(6) })
    for ((k, title) in listOf("live" to "Live TV", "vod" to "أفلام", "series" to "مسلسلات")) {
        val rows = all.filter { it.optString("kind") == k }
        if (rows.isEmpty()) continue
        // Built in the rows' order, so items[i] belongs to rows[i] in the loop below.
        val items = rows.map { Item(it.optInt("id"), it.optString("name"), it.optString("icon"), "", "", 0L, it.optString("ext")) }
        // percent watched from the resume map that history() joins in; finished counts as 100
        val pct = HashMap<Item, Int>()
        rows.forEachIndexed { i, e ->
            val dur = e.optLong("dur")
            // Only done equal to 1 counts as finished; pos 1200000 with dur 4800000 gives 25, and
            // no duration gives 0.
            pct[items[i]] = if (e.optInt("done") == 1) 100 else if (dur > 0) (e.optLong("pos") * 100 / dur).toInt() else 0
        }
        val clear = btn("مسح", null, "bad", 14, 4, 12) { core.clearHistory(k); navTo("hist") }
            .apply { setTag(R.id.lx_key, "hist:clear:$k") }
        out.addView(posterRow(title, items.map { it to k }, w, clear,
            onOpen = { i, kd -> if (kd == "live") playLive(i, items) else openItem(i, kd) },
            progOf = { pct[it] ?: 0 }))
    }
    // The fallback key is built from the newest entry as k:kind:id, for example k:vod:42 for a vod
    // with id 42.
    out.post { if (alive(q)) focusFirst(out, findKey(out, v.focus) ?: findKey(out, "k:" + all[0].optString("kind") + ":" + all[0].optInt("id"))) }
}
