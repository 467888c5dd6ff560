/*
 * Builds the category browse screen and its paged poster grid. viewBrowse loads the category list
 * once per view, adding an "all" entry at the front, and hands off to drawBrowse. drawBrowse lays
 * out the category pills as a left column or a top strip and loads the active category into a
 * content frame through loadCat. loadCat fills a RecyclerView page by page from core.list, with a
 * full-width header row at adapter position 0. The view state V holds the active index, loaded
 * count and focus key, so returning to the screen can reload as many pages as were open before and
 * focus the same poster.
 */
package tv.lanvevio.vipn

import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import kotlinx.coroutines.launch

private val KIND_COL = mapOf("vod" to 0, "series" to hex("#4a8cf0"), "live" to hex("#e0485a"))
/**
 * Groups thousands with a fixed US locale regardless of device settings, e.g. 12345 becomes
 * "12,345".
 */
fun fmtN(n: Int) = String.format(Locale.US, "%,d", n)

/* ============================== BROWSE SCREEN ============================== */
fun Main.viewBrowse(v: V, q: Int) {
    val main = this.main ?: return
    // A view showing only live channels, and not mixed with other kinds, is drawn by viewLive
    // instead of this grid screen.
    if ((v.kinds.firstOrNull() == "live") && !v.mixed) { viewLive(this, v, q); return }

    if (v.cats == null) {
        val kind = v.kinds.firstOrNull() ?: "vod"
        val spin = Spinner(this, gold)
        main.addView(spin, FrameLayout.LayoutParams(ui(38), ui(38), Gravity.CENTER_HORIZONTAL).apply { topMargin = ui(70) })
        scope.launch {
            // Any fetch error becomes null so that it takes the error-box path below instead of
            // escaping the coroutine.
            val cats = try { core.cats(kind) } catch (e: Exception) { null }
            // alive(q) is checked after the suspension so that a result arriving after the user
            // has left this screen is discarded and does not draw into it.
            if (!alive(q)) return@launch
            main.removeAllViews()
            if (cats == null) {
                main.addView(emptyBox("تعذر تحميل التصنيفات. تأكد من الإنترنت.", retry = { go(v, true) }),
                    FrameLayout.LayoutParams(-1, -2))
                return@launch
            }
            val label = when (kind) { "live" -> "Live TV"; "vod" -> "Movies"; "series" -> "Series"; else -> "" }
            v.title = label
            // The synthetic "all" category is always index 0 and carries no count; its name goes
            // through t() when drawn, while server names are shown as they come.
            v.cats = (listOf(CatRef(kind, "all", "الكل", null)) + cats.map { CatRef(kind, it.id, it.name, it.count) }).toMutableList()
            v.active = 0
            drawBrowse(v, q)
        }
        return
    }
    drawBrowse(v, q)
}

private fun Main.drawBrowse(v: V, q: Int) {
    val main = this.main ?: return
    val cats = v.cats ?: return
    // Either flag switches from the left category column to a horizontal strip along the top.
    val bar = v.tile || v.seg
    val root = FrameLayout(this).noClip() as FrameLayout; main.addView(root, FrameLayout.LayoutParams(-1, -1))
    val content = FrameLayout(this).apply { clipChildren = true; clipToPadding = true }
    var barW = 0f
    val pills = mutableListOf<Box>()

    if (!bar) {
        // ---- left category column ----
        val name = Paint().apply { typeface = Fonts.get(this@drawBrowse, 600); textSize = u(16) }
        val cnt = Paint().apply { typeface = Fonts.get(this@drawBrowse, 400); textSize = u(13) }
        var mw = 0f
        for (c in cats) {
            val w = name.measureText(t(c.name)) + (if (c.count != null) cnt.measureText(fmtN(c.count)) + u(8) else 0f)
            if (w > mw) mw = w
        }
        // Column width is the widest label, divided by k, plus 46 for padding and border, clamped
        // to 170..290; for example a widest label of 100 after division gives 146, which is raised
        // to 170.
        barW = (mw / k + 24 + 2 + 20).coerceIn(170f, 290f)
        val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; noClip(); setBackgroundColor(hex("#070708")) }
        val list = col(1).apply { setPadding(ui(10), ui(12), ui(10), ui(12)) }
        // section header with the category count
        val head = FrameLayout(this)
        head.addView(txt(t(v.title).uppercase(), 13, 700, hex("#9a9588")).apply { letterSpacing = 0.08f }, FrameLayout.LayoutParams(-2, -2))
        head.addView(txt(cats.size.toString(), 13, 700, hex("#9a9588")), FrameLayout.LayoutParams(-2, -2, Gravity.END))
        list.addView(head, llp(-1, -2).apply { leftMargin = ui(8); rightMargin = ui(8); bottomMargin = ui(8) })

        for ((i, c) in cats.withIndex()) {
            val b = box().apply {
                st = Sty(radius = u(11), bw = u(1).coerceAtLeast(1f), bc = 0)
                onSt = Sty(radius = u(11), bw = u(1).coerceAtLeast(1f), bc = gold,
                    grad = intArrayOf(withA(gold, 0.22f), withA(gold, 0.05f)))
                fst = Sty(bg = hex("#1a1a1f"), radius = u(11), bw = u(1).coerceAtLeast(1f),
                    bc = gold2, ring = u(2), ringC = withA(gold, 0.5f))
            }
            val row = row(8).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR; setPadding(ui(12), ui(5), ui(12), ui(5)) }
            val nm = txt(if (c.id == "all") t(c.name) else c.name, 16, 600, hex("#ddd8cb")).apply { one(); lh(1.2f); gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL; textDirection = View.TEXT_DIRECTION_LTR; textAlignment = View.TEXT_ALIGNMENT_GRAVITY }
            row.addView(nm, LinearLayout.LayoutParams(0, -2, 1f))
            val cn = when {
                // In mixed views without tiles, the trailing label names the category's kind
                // instead of its title count.
                v.mixed && !v.tile -> txt(t(mapOf("live" to "LIVE", "vod" to "MOVIES", "series" to "SERIES")[c.kind] ?: ""), 13, 400, hex("#8d877a"))
                c.count != null -> txt(fmtN(c.count), 13, 400, hex("#8d877a"))
                else -> null
            }
            if (cn != null) { cn.lh(1.2f); row.addView(cn) }
            b.addView(row, FrameLayout.LayoutParams(-1, -2))
            // The label turns white while the pill is selected or focused; the count turns gold
            // only while it is selected.
            b.onChange = { nm.setTextColor(if (b.on || b.isFocused) -1 else hex("#ddd8cb")); cn?.setTextColor(if (b.on) gold2 else hex("#8d877a")) }
            // The "cat:index" key tags each pill so it can be found again by key.
            b.setTag(R.id.lx_key, "cat:$i")
            pills.add(b)
            list.addView(b, llp(-1, -2))
        }
        scroll.addView(list)
        root.addView(scroll, FrameLayout.LayoutParams(ui(barW), -1))
        root.addView(View(this).apply { setBackgroundColor(hex("#1d1d22")) }, FrameLayout.LayoutParams(1, -1).apply { leftMargin = ui(barW) })
        root.addView(content, FrameLayout.LayoutParams(-1, -1).apply { leftMargin = ui(barW) })
    } else {
        // ---- top: category tabs, or a segmented pill ----
        val pillH = if (v.seg) 58.800003f else 66.6f
        val scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; noClip() }
        val tabs = row(if (v.seg) 0 else 10).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            if (v.seg) {
                background = StyDrawable(Sty(bg = hex("#101014"), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = hex("#2a2a30")))
                // Clipping to the outline makes the children follow the same 12-unit rounded
                // corners as the background drawable.
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() { override fun getOutline(vv: View, o: Outline) { o.setRoundRect(0, 0, vv.width, vv.height, u(12)) } }
            }
        }
        for ((i, c) in cats.withIndex()) {
            val tint = KIND_COL[c.kind]?.takeIf { it != 0 } ?: gold
            val chip = KindTab(this, tint, v.seg, i == 0)
            val lab = txt(if (c.id == "all") t(c.name) else c.name, if (v.seg) 19 else 18, if (v.seg) 700 else 600, hex("#cfcabd"))
                .apply { one(); lh(1.2f); textDirection = View.TEXT_DIRECTION_RTL
                    setPadding(ui(if (v.seg) 26 else 18), ui(9), ui(if (v.seg) 26 else 18), ui(9)) }
            chip.addView(lab, FrameLayout.LayoutParams(-2, -2))
            chip.onChange = { lab.setTextColor(if (chip.on || chip.isFocused) -1 else hex("#cfcabd")) }
            chip.setTag(R.id.lx_key, "cat:$i")
            pills.add(chip)
            tabs.addView(chip, llp(-2, -2))
        }
        scroll.addView(tabs)
        val barHolder = FrameLayout(this).noClip() as FrameLayout
        // The segmented pill hugs its content and has no divider; the tab strip spans the full
        // width with a 1px line underneath.
        if (v.seg) {
            barHolder.addView(scroll, FrameLayout.LayoutParams(-2, -2).apply { leftMargin = ui(16); topMargin = ui(12); bottomMargin = ui(4) })
        } else {
            barHolder.addView(scroll, FrameLayout.LayoutParams(-1, -2).apply { leftMargin = ui(16); rightMargin = ui(16); topMargin = ui(12); bottomMargin = ui(12) })
            barHolder.addView(View(this).apply { setBackgroundColor(hex("#1d1d22")) }, FrameLayout.LayoutParams(-1, 1, Gravity.BOTTOM))
        }
        root.addView(barHolder, FrameLayout.LayoutParams(-1, ui(pillH)))
        root.addView(content, FrameLayout.LayoutParams(-1, -1).apply { topMargin = ui(pillH) })
    }

    // The fetched list always has "all" in front, so an empty list only arrives through a preset
    // v.cats.
    if (cats.isEmpty()) {
        content.addView(emptyBox("لا توجد تصنيفات متاحة هنا.\nاطلب من الإدارة تحديد التصنيفات لهذه الأيقونة.", icon = "film"),
            FrameLayout.LayoutParams(-1, -2))
        return
    }

    // Each pick bumps gen, and the loader's okf compares it with the value captured at that pick,
    // so pages still arriving for an earlier category are dropped.
    var gen = 0
    fun pick(idx: Int, toFirst: Boolean = false) {
        v.active = idx
        pills.forEachIndexed { i, p -> p.on = i == idx }
        val g = ++gen
        // The grid width excludes the left column when there is one.
        loadCat(cats[idx], content, v, if (!bar) SW - barW else SW, okf = { alive(q) && gen == g }, toFirst = toFirst)
    }
    pills.forEachIndexed { i, p ->
        p.clickable { pick(i, true) }
    }
    // The saved index is clamped in case the category list is now shorter.
    val active = v.active.coerceAtMost(cats.size - 1)
    pick(active)
    // The active pill takes focus only when nothing matching the saved focus key is on screen.
    pills.getOrNull(active)?.let { if (findKey(main, v.focus) == null) it.requestFocus() }
}

/* ---- shared empty state: centered message with optional icon and retry button ---- */
fun Main.emptyBox(msg: String, retry: (() -> Unit)? = null, icon: String? = null,
                  top: Number = 80, size: Number = 19): LinearLayout = col().apply {
    gravity = Gravity.CENTER_HORIZONTAL
    if (icon != null) addView(ico(icon, hex("#444444")), llp(56, 56).apply { bottomMargin = ui(12) })
    addView(txt(t(msg), size, 400, hex("#9a9588")).center().apply { setLineSpacing(0f, 1.2f); maxWidth = ui(460) },
        llp(-2, -2))
    // The retry button is tagged with lx_af.
    if (retry != null) addView(btn("إعادة المحاولة", "reload") { retry() }.apply { setTag(R.id.lx_af, true) },
        llp(-2, -2).apply { topMargin = ui(16) })
    setPadding(0, ui(top), 0, 0)
}

/* ============================== POSTER GRID ============================== */
fun Main.loadCat(c: CatRef, box: FrameLayout, v: V, widthUnits: Float,
                 okf: () -> Boolean, toFirst: Boolean = false) {
    // Any running preview is stopped and the old grid removed before a new category is shown.
    stopPreview()
    box.removeAllViews()
    if (c.kind == "live") { loadLive(c, box, v, okf); return }

    // 22 units are taken off each side to match the RecyclerView's horizontal padding set below.
    val w = widthUnits - 22f - 22f
    // Columns need 136 units plus a 14-unit gap each, with at least 5; width 1000 gives 1014/150 =
    // 6 columns, and width 600 gives 4, raised to 5.
    val cols = maxOf(5, ((w + 14f) / (136 + 14f)).toInt())
    val items = ArrayList<Pair<Item, String>>()   // item + its own kind
    // mixed views badge each poster with its own kind (MOVIE/SERIES)
    val mixed = v.mixed
    // Card width splits what remains after the gaps, e.g. (1000 - 5*14)/6 = 155. Only mixed views
    // get a MOVIE or SERIES badge.
    val adapter = PosterAdapter(this, false, (w - (cols - 1) * 14f) / cols, { _, kd ->
        Pair(if (mixed) (if (kd == "series") "SERIES" else "MOVIE") else null, null)
    })

    val rv = RecyclerView(this).apply {
        noClip(); overScrollMode = View.OVER_SCROLL_NEVER
        itemAnimator = null; layoutDirection = View.LAYOUT_DIRECTION_LTR
        isVerticalScrollBarEnabled = false
    }
    val lm = object : GridLayoutManager(this, cols) {
        override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
            // UP from the first grid row goes to the view above if there is one;
            // otherwise focus stays on the card.
            if (direction == View.FOCUS_UP) {
                val vh = rv.findContainingViewHolder(focused)
                // Adapter positions 1..cols form the first poster row, since position 0 is the
                // header.
                if (vh != null && vh.bindingAdapterPosition in 1..cols) {
                    val up = stage.focusSearch(focused, direction)
                    if (up == null || up == focused) return focused   // keep it on the card
                    return up
                }
            }
            // Returning null leaves every other focus move to the default search.
            return null
        }
    }
    rv.layoutManager = lm
    // Leading header row: title count and category name
    val countT = txt("", 16, 400, hex("#9a9588"))
    val nameT = txt(if (c.id == "all") t(c.name) else c.name, 30, 800, hex("#f3efe6")).apply { one() }
    val header = row(12).apply { gravity = Gravity.BOTTOM; layoutDirection = View.LAYOUT_DIRECTION_LTR
        addView(countT); addView(nameT) }
    val hadapter = HeaderAdapter(header, adapter, ui(72), ui(14f))
    lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // The header at position 0 spans all columns; every poster takes one span.
        override fun getSpanSize(position: Int) = if (position == 0) cols else 1
    }
    rv.adapter = hadapter
    rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(o: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val raw = parent.getChildAdapterPosition(view)
            // The header, and views no longer in the adapter (position -1), get no spacing.
            if (raw <= 0) return
            val pos = raw - 1
            val col = pos % cols
            val g = u(14f)
            // The gap is spread so each cell loses the same total width. With cols=5 and g=14,
            // column 0 gets 0/11, column 1 gets 3/8 and column 4 gets 11/0.
            o.left = Math.round(col * g / cols); o.right = Math.round(g - (col + 1) * g / cols)
            o.bottom = Math.round(g)
        }
    })
    val pad = Rect(ui(22f), ui(18), ui(22f), ui(24))
    rv.setPadding(pad.left, pad.top, pad.right, pad.bottom); rv.clipToPadding = false
    box.addView(rv, FrameLayout.LayoutParams(-1, -1))

    val spin = Spinner(this, gold)
    box.addView(spin, FrameLayout.LayoutParams(ui(38), ui(38), Gravity.CENTER_HORIZONTAL).apply { topMargin = ui(140) })

    var page = 0; var total = 0; var busy = false; var done = false
    // When restoring, the number of items loaded last time is reloaded; the flag is then cleared
    // so later loads start from the top.
    val scrollTo = if (v.restoring) v.loadedN else 0   // items to load again when restoring
    v.restoring = false

    fun next(after: (() -> Unit)? = null) {
        if (busy || done) return
        // busy stops scroll events from starting a second load while one is in flight. The page
        // number is incremented before the request starts.
        busy = true; page += 1
        scope.launch {
            // The "mix" category has its first page only; a later one is only marked done.
            if (c.id == "mix" && page > 1) { done = true; busy = false; return@launch }
            val p = try { core.list(c.kind, c.id, c.sort, page, 36) } catch (e: Exception) { null }
            // A stale result only releases the busy flag and is otherwise ignored.
            if (!okf()) { busy = false; return@launch }
            box.removeView(spin)
            // A failure marks the list done so scrolling stops requesting; the retry button
            // rebuilds the whole category through loadCat.
            if (p == null) { done = true; busy = false
                box.addView(emptyBox("تعذر تحميل المحتوى.", retry = { loadCat(c, box, v, widthUnits, okf) }),
                    FrameLayout.LayoutParams(-1, -2).apply { topMargin = ui(90) }); return@launch }
            total = p.total
            // each item keeps its kind
            val newItems = p.items.map { Pair(it, c.kind) }
            items.addAll(newItems)
            adapter.add(newItems)
            // Insert positions are shifted by one for the header, e.g. a second page of 36 is
            // inserted at 37 with count 36.
            hadapter.notifyItemRangeInserted(1 + items.size - newItems.size, newItems.size)
            v.loadedN = items.size   // remember how many items are loaded
            countT.text = t("${fmtN(total)} titles")
            // With total 80 and pages of 36, the third page brings 80 items and ends loading; an
            // empty page also ends it.
            done = items.size >= total || p.items.isEmpty()
            busy = false
            if (items.isEmpty()) box.addView(emptyBox("لا يوجد محتوى في هذا التصنيف."),
                FrameLayout.LayoutParams(-1, -2).apply { topMargin = ui(90) })
            // after runs only on a successful, non-stale load.
            after?.invoke()
        }
    }

    fun upTo(n: Int) {
        // load further pages until n items are in, then restore focus
        if (n > items.size && !done && okf()) {
            next { upTo(n) }; return
        }
        val f = findKey(box, v.focus)
        if (f != null) { f.requestFocus(); return }
        // the focused poster isn't laid out yet: scroll to it, then focus it
        val idx = items.indexOfFirst { "k:${it.second}:${it.first.id}" == v.focus }
        // The scroll position adds 1 for the header, and focus is posted so it is requested after
        // the scroll's layout pass.
        if (idx >= 0) { rv.scrollToPosition(idx + 1); rv.post { findKey(box, v.focus)?.requestFocus() } }
    }
    rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
            val last = lm.findLastVisibleItemPosition()
            // The next page is prefetched once the last visible position is within two rows of the
            // end; with 36 items and 6 columns that is position 24.
            if (!done && !busy && last >= items.size - cols * 2) next()
        }
    })
    next {
        if (toFirst && okf()) {
            // start focus on the first poster
            rv.scrollToPosition(0)
            // Posting waits for the first layout; adapter position 1 is the first poster after the
            // header.
            rv.post { rv.findViewHolderForAdapterPosition(1)?.itemView?.requestFocus() }
        } else {
            upTo(scrollTo)
        }
    }
}
