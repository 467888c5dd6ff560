/*
 * Shows one movie or series: viewDetail fetches core.detail behind a spinner, drops the answer if
 * alive(q) says the screen changed, shows a retry box on failure and otherwise hands it to
 * drawDetail. drawDetail lays a dim backdrop under the page, then poster and facts, play buttons,
 * a favourite toggle, for series the season tabs with their episode cards, and a cast row loaded
 * on its own. For series, smartOf reads the history and the resume map to pick what the main
 * button plays. Buttons and cards carry R.id.lx_key keys, and v.focus and v.season hold the
 * focused key and the shown season, so a redraw can restore both.
 */
package tv.lanvevio.vipn

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Locale
import kotlinx.coroutines.launch

/** 75000 ms -> "1:15", 3725000 ms -> "1:02:05". */
private fun fmtPos(ms: Long): String {
    // Integer division drops the milliseconds; under an hour the minutes are not wrapped, so
    // 3599000 ms gives "59:59".
    val s = ms / 1000
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

/**
 * Where a series goes on: the last episode played (its history entry, else the newest progress
 * key by ProgressComparator); finished, the episode after it (next = true), else that episode
 * at its stored position. Null when nothing of it was played.
 */
private fun Main.smartOf(d: Core.Detail): Smart? {
    val map = core.resumeMap()
    // Pairs each episode with its season key in map order, so the episode after a season's last
    // one is the next season's first.
    val all = d.seasons.flatMap { (sn, eps) -> eps.map { sn to it } }
    // The first history entry of this series wins; a missing or zero epId falls through to the
    // progress keys, and with neither the series counts as unplayed.
    val last = core.history().firstOrNull { it.optString("kind") == "series" && it.optInt("id") == d.id }
        ?.optInt("epId")?.takeIf { it > 0 }
        ?: all.map { "series:" + it.second.id }.filter { map.has(it) }
            .maxWithOrNull(ProgressComparator(map))?.substringAfter(':')?.toIntOrNull()
        ?: return null
    val i = all.indexOfFirst { it.second.id == last }
    // A remembered episode that is no longer among the seasons also counts as unplayed.
    if (i < 0) return null
    val r = map.optJSONObject("series:$last")
    if (r != null && r.optInt("done") != 0) {
        // When the finished episode is the last of the last season there is no next one, so null,
        // and drawDetail then offers to play the first episode.
        val n = all.getOrNull(i + 1) ?: return null
        return Smart(n.second, n.first, true, 0L)
    }
    // No resume record for the episode gives position 0.
    return Smart(all[i].second, all[i].first, false, r?.optLong("pos") ?: 0L)
}

/* ============================== DETAIL SCREEN ============================== */
fun Main.viewDetail(v: V, q: Int) {
    val m = main ?: return
    val it0 = v.item ?: return
    fun load() {
        m.removeAllViews()
        m.addView(Spinner(this, gold), FrameLayout.LayoutParams(ui(38), ui(38), Gravity.CENTER_HORIZONTAL).apply { topMargin = ui(70) })
        scope.launch {
            val d = core.detail(v.kind, it0.id)
            // Drops the result if the screen changed while the details were loading.
            if (!alive(q)) return@launch
            m.removeAllViews()
            if (d == null) {
                m.addView(emptyBox("تعذر تحميل التفاصيل. تأكد من الإنترنت.", retry = { load() }), FrameLayout.LayoutParams(-1, -2))
                return@launch
            }
            drawDetail(v, q, it0, d)
        }
    }
    load()
}

private fun Main.drawDetail(v: V, q: Int, it0: Item, d: Core.Detail) {
    val m = main ?: return
    val kind = v.kind
    // The list item's name and icon stand in when the details have none.
    val name = d.name.ifEmpty { it0.name }
    val icon = d.icon.ifEmpty { it0.icon }
    // backdrop: in the shell just under the page layer; render() takes it away with the page
    shell?.let { sh ->
        val bd = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.3f }
        // Inserting at the page layer's own index puts the backdrop just below it, so it shows
        // behind the page.
        sh.addView(bd, sh.indexOfChild(m), FrameLayout.LayoutParams(-1, -1))
        pageBd = bd
        img(bd, d.backdrop.ifEmpty { icon })
    }
    val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; noClip() }
    val page = col(14).apply { setPadding(ui(44), ui(18), ui(44), ui(30)) }
    scroll.addView(page)
    m.addView(scroll, FrameLayout.LayoutParams(-1, -1))

    // ---- poster and facts ----
    val top = row(28).apply { gravity = Gravity.TOP }
    // The border is kept at least one pixel wide, so it still shows where u(1) scales below that.
    val poster = box().apply { st = Sty(bg = withA(-1, 0.06f), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = th.bdA(.45f)); clipRound = true }
    poster.addView(ImageView(this).also { img(it, icon) }, FrameLayout.LayoutParams(-1, -1))
    top.addView(poster, llp(200, 300))
    val info = col(8)
    top.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
    fun line(s: String, size: Number, weight: Int, color: Int) = txt(s, size, weight, color).apply {
        gravity = Gravity.LEFT; textDirection = View.TEXT_DIRECTION_ANY_RTL
    }.also { info.addView(it, llp(-1, -2)) }
    line(name, 32, 800, -1).maxLines = 2
    // A rating that is not a number, is zero, or is above 10 shows no star; "8" shows as "★ 8.0".
    val r = d.rating.toDoubleOrNull() ?: 0.0
    val facts = listOf(yearOf(d.year).ifEmpty { yearOf(it0.year) },
        if (r > 0 && r <= 10) "★ " + "%.1f".format(Locale.US, r) else "", d.genre, d.duration)
        .filter { it.isNotEmpty() }.joinToString("  ·  ")
    if (facts.isNotEmpty()) line(facts, 16, 600, gold2)
    if (d.plot.isNotEmpty()) line(d.plot, 17, 400, hex("#d6d0c2")).apply { maxLines = 5; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.2f) }
    if (d.director.isNotEmpty()) line(t("إخراج") + ": " + d.director, 15, 400, hex("#b8b2a4"))
    val btns = row(12)
    info.addView(btns, llp(-2, -2).apply { topMargin = ui(10) })
    page.addView(top, llp(-1, -2))

    // ---- play / resume / from the beginning ----
    val eps = d.seasons.flatMap { (sn, l) -> l.map { sn to it } }
    // The player gets the whole season list and the episode's index in it; a season key missing
    // from the map plays nothing.
    fun playEp(sn: String, e: Core.Ep, fromStart: Boolean) {
        val l = d.seasons[sn] ?: return
        openPlayer(this, Item(e.id, e.title, e.icon.ifEmpty { icon }, "", "", 0L, e.ext), "series", fromStart,
            SeriesRef(d.id, name, icon, l, l.indexOf(e)))
    }
    var first: View? = null
    // Each button carries a key for restoring focus, and the first one made becomes the fallback
    // focus.
    fun play(label: String, icn: String, pri: Boolean, key: String, f: () -> Unit) =
        btn(label, icn, if (pri) "pri" else "", 18, 10, 18) { f() }.also { it.setTag(R.id.lx_key, key); btns.addView(it); if (first == null) first = it }
    if (kind == "series") {
        val s = smartOf(d)
        // Nothing played: play the first episode; last one finished: play the next; otherwise
        // resume it, with a from-the-start button only when a position is stored.
        when {
            s == null -> eps.firstOrNull()?.let { (sn, e) -> play("تشغيل", "play", true, "d:play") { playEp(sn, e, false) } }
            s.next -> play(t("التالي") + ": " + t("الحلقة ${s.e.num}"), "next", true, "d:play") { playEp(s.sn, s.e, false) }
            else -> {
                play(t("استكمال") + " " + t("الحلقة ${s.e.num}") + (if (s.pos > 0) "  " + fmtPos(s.pos) else ""), "play", true, "d:play") { playEp(s.sn, s.e, false) }
                if (s.pos > 0) play("من البداية", "reload", false, "d:start") { playEp(s.sn, s.e, true) }
            }
        }
    } else {
        // A stored position above zero gives a resume button with the time plus a from-the-start
        // button; otherwise there is a single play button.
        val pos = core.resumeAt("vod", it0.id)
        if (pos > 0) {
            play(t("استكمال") + "  " + fmtPos(pos), "play", true, "d:play") { openPlayer(this, it0, "vod", false) }
            play("من البداية", "reload", false, "d:start") { openPlayer(this, it0, "vod", true) }
        } else play("تشغيل", "play", true, "d:play") { openPlayer(this, it0, "vod", false) }
    }
    // favourite toggle: rebuilt in place so label and star follow the new state
    var fb: Box? = null
    fun favBtn(): Box {
        // Reads the favourites set on every build, so a rebuilt button shows the state after the
        // toggle.
        val on = favs.contains("$kind:${it0.id}")
        return btn(if (on) "في المفضلة" else "أضف للمفضلة", if (on) "starf" else "star", "", 18, 10, 18) {
            favToggle(it0, kind, null)
            // The new button takes the old one's index and then the focus, so the row keeps its
            // order and focus does not jump away.
            val i = btns.indexOfChild(fb); btns.removeView(fb)
            fb = favBtn(); btns.addView(fb, i); fb?.requestFocus()
        }.apply { setTag(R.id.lx_key, "d:fav") }
    }
    fb = favBtn(); btns.addView(fb)

    // ---- seasons and their episodes, with the watched share of each ----
    if (kind == "series" && d.seasons.isNotEmpty()) {
        // Read once here; the bars change only when the page is drawn again.
        val prog = core.resumeMap()
        val tabs = row(10)
        // Forced left to right so episodes run in order whatever the layout direction.
        val epRow = row(14).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR; setPadding(ui(4), ui(6), ui(4), ui(6)) }
        val epScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; noClip() }
        epScroll.addView(epRow)
        val chips = ArrayList<Pair<String, KindTab>>()
        fun fill(sn: String) {
            // Stored in v.season so a redraw reopens the same season.
            v.season = sn
            for ((k, c) in chips) c.on = k == sn
            epRow.removeAllViews()
            for (e in d.seasons[sn].orEmpty()) {
                val b = box().apply {
                    st = Sty(bg = withA(-1, 0.05f), radius = u(10), bw = u(1).coerceAtLeast(1f), bc = th.bdA(.35f))
                    fst = st.copy { bc = gold2; ring = u(2); ringC = withA(gold, 0.6f) }
                    focusScale = 1.05f
                }
                val c = col()
                val art = FrameLayout(this)
                art.addView(ImageView(this).also { it.scaleType = ImageView.ScaleType.CENTER_CROP; img(it, e.icon.ifEmpty { d.backdrop.ifEmpty { icon } }) },
                    FrameLayout.LayoutParams(-1, -1))
                val p = prog.optJSONObject("series:${e.id}")
                val dur = p?.optLong("dur") ?: 0L
                // Finished counts as full, else position over duration: pos 600000 with dur
                // 2400000 gives 0.25, a bar 52.5 units wide on the 210-unit card; no record or no
                // duration draws no bar.
                val pct = if (p == null) 0f else if (p.optInt("done") != 0) 1f else if (dur > 0) p.optLong("pos").toFloat() / dur else 0f
                if (pct > 0f) {
                    val bar = FrameLayout(this).apply { setBackgroundColor(withA(Color.WHITE, .2f)) }
                    bar.addView(View(this).apply { setBackgroundColor(gold) }, FrameLayout.LayoutParams(ui(210 * pct), -1))
                    art.addView(bar, FrameLayout.LayoutParams(-1, ui(4), Gravity.BOTTOM))
                }
                c.addView(art, llp(210, 118))
                val tt = col().apply { setPadding(ui(10), ui(6), ui(10), ui(8)) }
                tt.addView(txt(t("الحلقة ${e.num}"), 14, 800, gold2).one().apply { textDirection = View.TEXT_DIRECTION_ANY_RTL })
                tt.addView(txt(e.title, 14, 600, hex("#e6dfd0")).one().apply { textDirection = View.TEXT_DIRECTION_ANY_RTL })
                c.addView(tt, llp(-1, -2))
                b.addView(c, FrameLayout.LayoutParams(-1, -2))
                b.setTag(R.id.lx_key, "ep:${e.id}")
                b.clickable { playEp(sn, e, false) }
                epRow.addView(b, llp(210, -2))
            }
        }
        // One chip per season in the map's key order; clicking one refills the episode row.
        for (sn in d.seasons.keys) {
            val chip = KindTab(this, gold, false, false)
            val lab = txt(t("الموسم") + " " + sn, 17, 700, hex("#cfcabd")).one().apply { setPadding(ui(18), ui(8), ui(18), ui(8)) }
            chip.addView(lab, FrameLayout.LayoutParams(-2, -2))
            // The label turns white while the chip is selected or focused.
            chip.onChange = { lab.setTextColor(if (chip.on || chip.isFocused) -1 else hex("#cfcabd")) }
            chip.setTag(R.id.lx_key, "sn:$sn")
            chip.clickable { fill(sn) }
            chips.add(sn to chip)
            tabs.addView(chip, llp(-2, -2))
        }
        page.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; noClip(); addView(tabs) }, llp(-1, -2).apply { topMargin = ui(8) })
        page.addView(epScroll, llp(-1, -2))
        // The remembered season if it still exists, else the season smartOf resumes, else the
        // first key.
        fill(v.season?.takeIf { d.seasons.containsKey(it) } ?: smartOf(d)?.sn ?: d.seasons.keys.first())
    }

    // ---- cast: each member opens the actor page ----
    val castBox = col(8)
    // Added empty now so the cast, arriving later, lands below the seasons.
    page.addView(castBox, llp(-1, -2))
    scope.launch {
        val cast = core.cast(kind, name, yearOf(d.year).ifEmpty { yearOf(it0.year) }, d.tm)
        // A failed or empty answer, or a changed screen, leaves the box empty.
        if (!alive(q) || cast == null || cast.length() == 0) return@launch
        castBox.addView(txt(t("طاقم العمل"), 20, 800, hex("#f3efe6")), llp(-2, -2))
        val cr = row(14).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR; setPadding(ui(4), ui(6), ui(4), ui(6)) }
        for (i in 0 until cast.length()) {
            val p = cast.optJSONObject(i) ?: continue
            val b = box().apply {
                st = Sty(radius = u(12))
                fst = Sty(bg = withA(gold, 0.14f), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = gold2, ring = u(2), ringC = withA(gold, 0.5f))
                focusScale = 1.05f
            }
            val c = col(4).apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(ui(6), ui(8), ui(6), ui(8)) }
            val ph = box().apply { st = Sty(bg = withA(-1, 0.08f), pill = true); clipRound = true }
            ph.addView(ico("star", withA(-1, 0.3f)), FrameLayout.LayoutParams(ui(28), ui(28), Gravity.CENTER))
            val photo = p.optString("photo")
            // Inside launch this is the coroutine scope, so the activity is named outright.
            if (photo.isNotEmpty()) ph.addView(ImageView(this@drawDetail).also { img(it, photo) }, FrameLayout.LayoutParams(-1, -1))
            c.addView(ph, llp(84, 84))
            c.addView(txt(p.optString("name"), 14, 700, -1).center().one(), llp(-1, -2))
            c.addView(txt(p.optString("character"), 12, 400, hex("#a8a294")).center().one(), llp(-1, -2))
            b.addView(c, FrameLayout.LayoutParams(-1, -2))
            // A member without an id gets the key cast:0.
            b.setTag(R.id.lx_key, "cast:" + p.optInt("id"))
            b.clickable {
                val a = V("actor")
                a.actorId = p.optInt("id"); a.actorName = p.optString("name"); a.actorPhoto = photo
                // The origin is what the actor page passes on to core.actorWorks.
                a.origin = kind to it0.id
                go(a)
            }
            cr.addView(b, llp(120, -2))
        }
        castBox.addView(HorizontalScrollView(this@drawDetail).apply { isHorizontalScrollBarEnabled = false; noClip(); addView(cr) }, llp(-1, -2))
    }
    (findKey(page, v.focus) ?: first)?.requestFocus()
}
