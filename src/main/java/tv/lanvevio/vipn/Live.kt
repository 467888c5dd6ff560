/*
 * Builds the live TV screen in two passes. The first pass, with no categories stored in v, fetches
 * them, prepends an "all" entry and calls viewLive again. The second pass builds the category
 * picker and hands the content area to loadLive. loadLive lays out the channel list, a 16:9
 * preview and the now/next guide. It pages channels in through loadLiveNext and the scroll
 * listener, which share Ref cells for page, busy, done and token. Stale results are dropped by
 * alive(q), by the gen counter inside okf, and by the token that every reload increments.
 * openSched lists the guide's upcoming programmes in an overlay.
 */
package tv.lanvevio.vipn

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/* ============================== LIVE SCREEN ============================== */
// Category picker ("dd" overlay) on top, then the channel list with the preview and now/next.
fun viewLive(main: Main, v: V, q: Int) { with(main) {
    // The property main (not the parameter) is the screen's root frame. Without it the call does
    // nothing.
    val root = this.main ?: return
    if (v.cats == null) {
        val spin = Spinner(this, gold)
        root.addView(spin, FrameLayout.LayoutParams(ui(38), ui(38), Gravity.CENTER_HORIZONTAL).apply { topMargin = ui(70) })
        scope.launch {
            // Any exception becomes null, so a failure shows the retry box instead of escaping the
            // coroutine.
            val cats = try { core.cats("live") } catch (e: Exception) { null }
            // The result is discarded unless alive(q) still holds for this q.
            if (!alive(q)) return@launch
            root.removeAllViews()
            if (cats == null) {
                root.addView(emptyBox("تعذر تحميل التصنيفات. تأكد من الإنترنت.", retry = { go(v, true) }),
                    FrameLayout.LayoutParams(-1, -2))
                return@launch
            }
            v.title = "Live TV"
            // Index 0 is the synthetic "all" entry with a null count. The server's categories
            // follow in order, so dd:i and v.active index this same list.
            v.cats = (listOf(CatRef("live", "all", "الكل", null)) + cats.map { CatRef("live", it.id, it.name, it.count) }).toMutableList()
            v.active = 0
            // The second call finds v.cats set and builds the screen under the same q.
            viewLive(main, v, q)
        }
        return
    }
    val cats = v.cats ?: return
    val pick = box().apply {
        st = Sty(bg = hex("#101014"), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = hex("#2a2a30"))
        fst = Sty(bg = hex("#1a1a1f"), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = gold2, ring = u(2), ringC = withA(gold, 0.5f))
    }
    val pickRow = row(10).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR; setPadding(ui(16), ui(8), ui(16), ui(8)) }
    val pickName = txt("", 18, 700, hex("#f3efe6")).one()
    pickRow.addView(ico("tv", gold), llp(20, 20)); pickRow.addView(pickName); pickRow.addView(ico("chev", hex("#9a9588")).apply { rotation = 90f }, llp(16, 16))
    pick.addView(pickRow, FrameLayout.LayoutParams(-2, -2))
    pick.setTag(R.id.lx_key, "catsel")
    root.addView(pick, lp(-2, -2, 22, 12))
    val content = FrameLayout(this)
    root.addView(content, FrameLayout.LayoutParams(-1, -1).apply { topMargin = ui(66) })

    // gen is bumped on each show(), and okf for that load is true only while its g is still the
    // latest. Example: show(2) then show(5) gives g=1 then g=2, so the first list's late pages
    // fail okf and are dropped.
    var gen = 0
    fun show(i: Int) {
        v.active = i
        pickName.text = if (cats[i].id == "all") t(cats[i].name) else cats[i].name
        // The running preview is stopped and the old list removed before the new category loads
        // into content.
        stopPreview(); content.removeAllViews()
        val g = ++gen
        loadLive(cats[i], content, v) { alive(q) && gen == g }
    }
    // the "dd" overlay lists the categories; choosing one loads it and focus goes back to the picker
    pick.clickable {
        holdFocus(this, pick)
        // The overlay is rebuilt from cats on every click, so the highlighted row always follows
        // v.active.
        val card = card(560)
        val list = col(4)
        var cur: View? = null
        cats.forEachIndexed { i, c ->
            val b = box().apply {
                st = Sty(radius = u(10)); onSt = Sty(bg = withA(gold, 0.16f), radius = u(10))
                fst = Sty(bg = hex("#1a1a1f"), radius = u(10), bw = u(1).coerceAtLeast(1f), bc = gold2)
            }
            val r = row(8).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR; setPadding(ui(14), ui(8), ui(14), ui(8)) }
            r.addView(txt(if (c.id == "all") t(c.name) else c.name, 17, 600, hex("#f3efe6")).one(), LinearLayout.LayoutParams(0, -2, 1f))
            c.count?.let { n -> r.addView(txt(fmtN(n), 14, 400, hex("#8d877a"))) }
            b.addView(r, FrameLayout.LayoutParams(-1, -2))
            b.on = i == v.active
            b.setTag(R.id.lx_key, "dd:$i")
            // Closes the overlay before show(i) replaces the list, then requests picker focus
            // again from a coroutine.
            b.clickable { closeOverlay(); holdFocus(this, null); show(i); scope.launch { openCatPickFocus(main) } }
            list.addView(b, llp(-1, -2))
            if (i == v.active) cur = b
        }
        val sc = ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(list) }
        card.addView(sc, FrameLayout.LayoutParams(-1, -2))
        overlay(card, false, "dd"); cur?.requestFocus()
    }
    // cats always holds the "all" entry, so the range is never empty, and a stale saved index is
    // clamped into it.
    show(v.active.coerceIn(0, cats.size - 1))
    // The picker gets focus only when no channel focus was saved in v.
    if (v.focus == null) scope.launch { openCatPickFocus(main) }
    scope.launch { viewLiveLoop(main, q, v) }
} }

/** The reload of the live list in v (set by loadLive), or null. */
fun getLiveReload(v: V): (() -> Unit)? = v.refresh

/* ---- channel list of category c in box, with the inline preview and now/next of the focused channel ---- */
fun Main.loadLive(c: CatRef, box: FrameLayout, v: V, okf: () -> Boolean) {
    // Left-to-right row: a list column 360 units wide, a one-pixel divider, and the preview side
    // taking the rest.
    val wrap = row(0).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR; gravity = Gravity.TOP }
    box.addView(wrap, FrameLayout.LayoutParams(-1, -1))
    val left = FrameLayout(this)
    wrap.addView(left, llp(360, -1))
    val head = row(10).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR; setPadding(ui(18), ui(6), ui(18), ui(6)) }
    val catCount = txt("", 14, 400, hex("#9a9588"))
    head.addView(txt(if (c.id == "all") t(c.name) else c.name, 20, 800, hex("#f3efe6")).one(), LinearLayout.LayoutParams(0, -2, 1f))
    head.addView(catCount)
    left.addView(head, FrameLayout.LayoutParams(-1, ui(40)))
    val rv = RecyclerView(this).apply {
        overScrollMode = View.OVER_SCROLL_NEVER; itemAnimator = null; isVerticalScrollBarEnabled = false
        clipToPadding = false; setPadding(ui(12), ui(4), ui(12), ui(24))
    }
    rv.layoutManager = LinearLayoutManager(this)
    val ad = LiveAdapter(this)
    rv.adapter = ad
    left.addView(rv, FrameLayout.LayoutParams(-1, -1).apply { topMargin = ui(40) })
    val spin = Spinner(this, gold)
    // Stays until the first page answers; loadLiveNext removes it.
    left.addView(spin, FrameLayout.LayoutParams(ui(38), ui(38), Gravity.CENTER_HORIZONTAL).apply { topMargin = ui(120) })
    wrap.addView(View(this).apply { setBackgroundColor(hex("#1d1d22")) }, LinearLayout.LayoutParams(1, -1))

    // right: 16:9 preview (440 wide at most), then the channel and its now/next
    val side = col(6).apply { setPadding(ui(22), ui(8), ui(22), ui(16)) }
    wrap.addView(side, LinearLayout.LayoutParams(0, -2, 1f))
    val prev = object : Box(this) {
        override fun onMeasure(w: Int, h: Int) {
            // Width is the offered size capped at ui(440), and height is exactly 9/16 of that
            // width. Example: if ui(440)=440 and 600 is offered, the box is 440×247.
            val pw = minOf(View.MeasureSpec.getSize(w), ui(440))
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(pw, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(pw * 9 / 16, View.MeasureSpec.EXACTLY))
        }
    }
    prev.st = Sty(bg = hex("#000000"), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = hex("#2a2a30"))
    prev.fst = Sty(bg = hex("#000000"), radius = u(12), bw = u(2), bc = gold2, ring = u(2), ringC = withA(gold, 0.5f))
    val ph = txt("", 16, 600, hex("#9a9588")).center()
    prev.addView(ph, FrameLayout.LayoutParams(-1, -1))
    prev.setTag(R.id.lx_key, "live:prev")
    side.addView(prev, llp(-1, -2))
    val chName = txt("", 22, 800, -1).one()
    val nowT = txt("", 17, 700, hex("#f3efe6")).one()
    val nowD = txt("", 14, 400, hex("#9a9588")).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    val nextT = txt("", 15, 400, hex("#b8b2a4")).one()
    side.addView(chName, llp(-1, -2).apply { topMargin = ui(6) }); side.addView(nowT, llp(-1, -2))
    side.addView(nowD, llp(-1, -2)); side.addView(nextT, llp(-1, -2))
    // The channel whose details are shown; the schedule button and a click on the preview act on
    // it.
    var cur: Item? = null
    val sched = btn("جدول البرامج", "clock", size = 16, padV = 8, padH = 16) { cur?.let { openSched(it) } }
    // Hidden until info() shows a channel with a guide.
    sched.setTag(R.id.lx_key, "live:sched"); sched.visibility = View.GONE
    side.addView(sched, llp(-2, -2).apply { topMargin = ui(6) })

    // The guide is looked up by channel name. With no running programme the now line shows the
    // no-guide text and the description and next lines are blank.
    fun info(it: Item) {
        cur = it
        chName.text = it.name
        val ch = Epg.forName(it.name)
        val cu = Epg.cur(ch)
        nowT.text = cu?.cur?.let { r -> Epg.hm(r.optLong(0)) + " - " + Epg.hm(r.optLong(1)) + "   " + Epg.title(r).first } ?: t("لا يوجد دليل برامج")
        nowD.text = cu?.cur?.let { r -> Epg.title(r).second } ?: ""
        nextT.text = cu?.next?.let { r -> t("التالي") + ": " + Epg.hm(r.optLong(0)) + "   " + Epg.title(r).first } ?: ""
        // The schedule button shows only when the channel's guide entry has a "p" array.
        sched.visibility = if (ch?.optJSONArray("p") != null) View.VISIBLE else View.GONE
    }
    // Highlights the channel by id, then rebinds every row.
    fun mark(it: Item) { ad.sel = it.id; ad.refreshAll() }

    // Ref cells let loadLiveNext and the scroll listener update the same state as this function.
    // done means no more pages, busy means a page is in flight, page is the last number requested,
    // and token is bumped per reload to void requests still in flight.
    val done = Ref.BooleanRef(); val busy = Ref.BooleanRef(); val all = ArrayList<Item>()
    val page = Ref.IntRef(); val token = Ref.IntRef(); val total = Ref.IntRef()
    val catRef = Ref.ObjectRef<CatRef>().apply { element = c }
    val emptyView = Ref.ObjectRef<View?>()
    var snap: List<Item> = emptyList()     // the zap list: one list object while nothing more is loaded

    // preview of it in prev, or straight to full screen; zapping there moves the list along
    fun preview(it: Item, full: Boolean) {
        // The snapshot is retaken only after the loaded count has changed, so the player keeps one
        // list object between pages.
        if (snap.size != all.size) snap = all.toList()
        ph.text = it.name; info(it); mark(it)
        playLive(it, snap, catRef.element.let { k -> if (k.id == "all") t(k.name) else k.name }, prev, full) { z ->
            info(z); mark(z); v.focus = "ch:${z.id}"; holdFocus(this, null)
            val i = all.indexOfFirst { x -> x.id == z.id }
            if (i >= 0) rv.scrollToPosition(i)
        }
        // Points the player's placeholder and error text at this preview box, so a failed channel
        // reports its error there.
        getPlayer(this)?.let { p -> p.ph = ph; p.showErr = { _ -> ph.text = t("تعذر تشغيل القناة") } }
    }
    fun choose(it: Item) {
        val p = getPlayer(this)
        // Choosing the channel that is already playing in the preview goes full screen instead of
        // restarting it. Any other channel starts playing at full screen.
        if (p != null && p.preview && p.on && p.id == it.id) { holdFocus(this, window.decorView.findFocus()); getHub(this).fullscreen(true) }
        else preview(it, true)
    }
    ad.onChoose = { choose(it) }
    prev.clickable { cur?.let { choose(it) } }
    // the focused channel shows its now/next at once and its picture after a short pause
    var pend: Job? = null
    // Each row gets a focus hook when attached. The hook reads the adapter position at focus time,
    // so recycled rows map to their current channel.
    rv.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(ch: View) {
            (ch as? Box)?.onFocus = { has ->
                val it = ad.items.getOrNull(rv.getChildAdapterPosition(ch))?.first
                if (has && it != null) {
                    v.focus = "ch:${it.id}"; info(it)
                    // Every focus cancels the previous pending preview, so only the row that keeps
                    // focus for 700 ms starts playing.
                    pend?.cancel()
                    pend = scope.launch {
                        delay(700)
                        // The preview is skipped if the load is stale, the row lost focus, or that
                        // channel is already playing.
                        if (okf() && ch.isFocused && getPlayer(this@loadLive)?.id != it.id) preview(it, false)
                    }
                }
            }
        }
        override fun onChildViewDetachedFromWindow(ch: View) {}
    })
    // Receives the same Ref cells, so pages it requests share busy, done and page with the first
    // request.
    rv.addOnScrollListener(LoadLiveScrollListener(done, busy, all, page, token, this, catRef, okf, left, spin, emptyView, total, ad, catCount, box, v))
    // reload of the chosen category (the live refresh loop calls it through getLiveReload)
    v.refresh = {
        if (okf()) {
            // The token bump voids any page in flight. busy is cleared so that page cannot block
            // the new request, and page 0 makes the next request page 1.
            token.element++; busy.element = false; done.element = false; page.element = 0
            // Rereads the chosen category, keeping the old one if v.active is out of range.
            catRef.element = v.cats?.getOrNull(v.active) ?: catRef.element
            all.clear(); ad.clear(); snap = emptyList()
            emptyView.element?.let { left.removeView(it) }; emptyView.element = null
            loadLiveNext(busy, done, page, token, this, catRef, okf, left, spin, emptyView, total, all, ad, catCount, box, v)
        }
    }
    loadLiveNext(busy, done, page, token, this, catRef, okf, left, spin, emptyView, total, all, ad, catCount, box, v)
    // When the guide arrives, the shown channel's now/next is redrawn if the load is still
    // current.
    scope.launch { Epg.load(this@loadLive, false); if (okf()) cur?.let { info(it) } }
}

/* ---- next page of the live list (60 channels) ---- */
fun loadLiveNext(busy: Ref.BooleanRef, done: Ref.BooleanRef, page: Ref.IntRef, token: Ref.IntRef, main: Main,
                 catRef: Ref.ObjectRef<CatRef>, okf: () -> Boolean, left: FrameLayout, spin: Spinner,
                 emptyView: Ref.ObjectRef<View?>, total: Ref.IntRef, all: ArrayList<Item>, ad: LiveAdapter,
                 catCount: Txt, box: FrameLayout, state: V) {
    // Allows at most one page in flight, and none after the end.
    if (busy.element || done.element) return
    // The page number is incremented before the request, so the first call asks for page 1.
    busy.element = true; page.element += 1
    // Token, category and page are captured now, so a reload during the request can be detected
    // afterwards.
    val tk = token.element; val c = catRef.element; val n = page.element
    main.scope.launch {
        val p = try { main.core.list("live", c.id, c.sort, n, 60) } catch (e: Exception) { null }
        // a reload (new token) has started over; a dead page only frees the flag
        if (tk != token.element) return@launch
        busy.element = false
        if (!okf()) return@launch
        left.removeView(spin)
        fun empty(msg: String, retry: (() -> Unit)?) {
            emptyView.element = main.emptyBox(msg, retry = retry, icon = "tv").also {
                left.addView(it, FrameLayout.LayoutParams(-1, -2).apply { topMargin = main.ui(50) }) }
            main.scope.launch { openCatPickFocus(main) }
        }
        // A failed page marks the list done, so scrolling stops asking. Retry rebuilds the whole
        // list in box with the same okf.
        if (p == null) { done.element = true
            empty("تعذر تحميل القنوات.") { box.removeAllViews(); main.loadLive(c, box, state, okf) }; return@launch }
        total.element = p.total
        // The insert position must be read from all.size before addAll.
        ad.add(p.items, all.size); all.addAll(p.items)
        state.loadedN = all.size
        catCount.text = fmtN(p.total) + " " + t("قناة")
        // Example: with a total of 130, pages of 60, 60 and 10 bring all to 130, which ends
        // paging. An empty page also ends it, whatever the total says.
        done.element = all.size >= p.total || p.items.isEmpty()
        // The empty message shows only when no channel was loaded at all.
        if (all.isEmpty()) empty("لا توجد قنوات في هذا التصنيف.", null)
    }
}

/* ---- programme schedule of a channel ("sched" overlay; back closes it) ---- */
private fun Main.openSched(it: Item) {
    // With no guide rows for the name, nothing opens.
    val rows = Epg.forName(it.name)?.optJSONArray("p") ?: return
    val card = card(720)
    val col = col(6)
    col.addView(txt(it.name, 24, 800, -1).one(), llp(-1, -2).apply { bottomMargin = ui(8) })
    val list = col(4)
    val now = Epg.now()
    var first: View? = null
    for (i in 0 until rows.length()) {
        val r = rows.optJSONArray(i) ?: continue
        if (r.optLong(1) <= now) continue
        val (ti, de) = Epg.title(r)
        val b = box().apply {
            st = Sty(radius = u(10)); onSt = Sty(bg = withA(gold, 0.14f), radius = u(10))
            fst = Sty(bg = hex("#1a1a1f"), radius = u(10), bw = u(1).coerceAtLeast(1f), bc = gold2)
            on = r.optLong(0) <= now; isFocusable = true
        }
        val c2 = col(2).apply { setPadding(ui(14), ui(8), ui(14), ui(8)) }
        c2.addView(txt(Epg.hm(r.optLong(0)) + " - " + Epg.hm(r.optLong(1)) + "   " + ti, 17, 700, -1).one())
        if (de.isNotEmpty()) c2.addView(txt(de, 14, 400, hex("#9a9588")).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        b.addView(c2, FrameLayout.LayoutParams(-1, -2))
        list.addView(b, llp(-1, -2))
        // The first remaining row, running or next, takes focus when the overlay opens.
        if (first == null) first = b
    }
    // Shown when every programme has ended or the guide is empty.
    if (first == null) list.addView(txt(t("لا يوجد دليل برامج"), 17, 400, hex("#9a9588")))
    col.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(list) }, llp(-1, -2))
    card.addView(col, FrameLayout.LayoutParams(-1, -2))
    overlay(card, false, "sched"); first?.requestFocus()
}
