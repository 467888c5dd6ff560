/*
 * Builds the app's main screen shell and runs its navigation, the home page and the background
 * loops that keep home current. Module-level variables hold the views and jobs of the current
 * shell; showShell replaces them on each rebuild and cancels the old jobs before it relaunches
 * them. Navigation goes through go, back and navTo: the current page is pushed onto stack, seq is
 * bumped as a page token, shellMode and markNav adjust the chrome, and render paints the page into
 * the main layer. Focus is carried across pages by the lx_key tag that findKey searches for. The
 * clock, home-timer and remote-config loops repaint home only when home is the current view and no
 * overlay is on top.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// topnav — built once per shell
private var topnav: LinearLayout? = null
/**
 * Reload icon of the most recent home page; refreshLists spins it while a refresh runs.
 */
private var refreshIco: Ico? = null
/**
 * Set while a manual refresh is in flight, so a second refreshLists call returns at once; cleared
 * when that refresh's coroutine completes.
 */
private var refreshing = false
/**
 * Clock and date texts of the last built home page; tickClock writes through null-safe calls, so
 * ticks before the first home page do nothing.
 */
private var clk: Txt? = null
private var dtv: Txt? = null
/**
 * Unread badge on the home bell; drawBell writes its count and visibility.
 */
private var bellDot: Txt? = null
private var shellBg: ImageView? = null
/**
 * Replaced, not changed, by shellMode on every navigation.
 */
private var shellVeil: Veil? = null
/**
 * Cancelled before each relaunch, so a rebuilt shell keeps one clock loop.
 */
private var tickJob: Job? = null
/**
 * Same cancel-then-relaunch rule as tickJob, for the remote-config loop.
 */
private var cfgJob: Job? = null
// home-only periodic refresh of the recently-added row
private var homeTimers: Job? = null
/**
 * Time in milliseconds of the last freshHome attempt; 0 lets the first call pass the 180 s gate.
 */
private var lastFresh = 0L

/**
 * False whenever home or a bare page is showing, because shellMode sets the bar to GONE there.
 */
fun isTopnav(v: View): Boolean {
    val nav = topnav
    return nav != null && nav.visibility == View.VISIBLE && NavRoot.isInside(v, nav)
}

/**
 * Rebuilds the whole shell from scratch; cycleTheme calls it again after a theme change, so every
 * view reference and loop below is replaced.
 */
fun Main.showShell() {
    stage.removeAllViews()
    toastReset()
    // remote init failures must never block the shell
    try { remoteInit() } catch (e: Throwable) {}
    // ORs a full alpha byte into th.base so the root fill is opaque whatever alpha that value
    // carries.
    val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt() or th.base); noClip() }
    // theme background image, then a single veil above it
    root.addView(ImageView(this).also { themeBg(it); shellBg = it }, FrameLayout.LayoutParams(-1, -1))
    shellVeil = Veil(this, th, false)
    root.addView(shellVeil, FrameLayout.LayoutParams(-1, -1))

    topnav = buildTopnav()
    root.addView(topnav, FrameLayout.LayoutParams(-1, ui(50)))

    // Pages are added to this layer; it clips them to its own bounds.
    val mainLayer = FrameLayout(this).apply { clipChildren = true; clipToPadding = true }
    root.addView(mainLayer, FrameLayout.LayoutParams(-1, -1))
    // topnav stays painted above the content
    topnav!!.bringToFront()
    // main and shell must be set before go runs below, since render, markNav and findKey read
    // main.
    main = mainLayer
    shell = root
    stage.addView(root, FrameLayout.LayoutParams(-1, -1))

    attachPlayerLayer()

    // a fresh shell starts with an empty nav history
    stack.clear()
    loadFavs()
    // With reset, go skips remember, clears the stack again and paints home as the only page.
    go(V("home"), reset = true)
    // clock tick every 20 s
    tickJob?.cancel()
    tickJob = scope.launch {
        while (isActive) { delay(20_000); tickClock() }
    }
    // Both starters cancel their previous job first, so a repeated showShell does not stack
    // duplicate loops.
    startHomeTimers()
    checkCfgLoop()

    firstSpeedCheck()

    // push messages are handled on the UI thread
    Push.register(this)
    // The push callback may arrive off the UI thread; the count refresh runs first so the bell
    // badge is current when the message box opens.
    Push.onMsg = { t, b -> runOnUiThread { scope.launch {
        core.notifs(false)?.let { unread = it.second; drawBell() }
        msgBox(t, b, "")
    } } }
    // pending notification: the first unread one is shown after the home
    // page paints, then all are marked read
    scope.launch {
        // A failed fetch leaves the badge as it is and shows nothing.
        val r = core.notifs(false) ?: return@launch
        unread = r.second; drawBell()
        val n = r.first.firstOrNull { it.unread } ?: return@launch
        // Skipped when an overlay is on top after the delay, or once signed out; the notifications
        // then stay unread, since the mark-read call below is not reached.
        delay(2200); if (topLayer() !== stage || info == null) return@launch
        // Announcements get a fixed heading; other kinds use their own title, or a default heading
        // when the title is empty.
        msgBox(if (n.kind == "ann") "إشعار من NOVIRA" else n.title.ifEmpty { "إشعار" }, n.message, n.date)
        core.notifs(true); unread = 0; drawBell()
    }
}

// favorites cache as "kind:id" keys
fun Main.loadFavs() {
    // Builds one "kind:id" key per favorite; for example {"kind":"vod","id":12} gives "vod:12".
    // Null entries are dropped, a missing id reads as 0, and duplicates collapse in the set.
    val a = core.favs()
    favs = (0 until a.length()).map { a.optJSONObject(it) }
        .filterNotNull().map { it.optString("kind") + ":" + it.optInt("id") }.toHashSet()
}

// shellMode — called from go/back BEFORE render
fun Main.shellMode(home: Boolean, bare: Boolean = false) {
    // The veil is rebuilt with the !home flag and reinserted at the same child index, so it stays
    // between the background image and the top bar.
    shellVeil?.let {
        val parent = it.parent as ViewGroup
        val idx = parent.indexOfChild(it)
        parent.removeView(it)
        shellVeil = Veil(this, th, !home)
        parent.addView(shellVeil, idx, FrameLayout.LayoutParams(-1, -1))
    }
    topnav?.visibility = if (home || bare) View.GONE else View.VISIBLE
    (main?.layoutParams as? FrameLayout.LayoutParams)?.let {
        // The main layer starts under the 50-high bar on ordinary pages and at 0 on home and bare
        // pages, where the bar is hidden.
        val want = if (home || bare) 0 else ui(50)
        it.topMargin = want
        main?.layoutParams = it
    }
}

// top navigation bar: back, tabs, search / favorites / settings and logo
fun Main.buildTopnav(): LinearLayout {
    // Forced left-to-right, so tab order does not flip under a right-to-left locale; the fill is a
    // 70% dark layer over a transparent gradient.
    val row = row(6).apply {
        // never mirrored
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        background = LayerDrawable(arrayOf(
            ColorDrawable(rgba(8, 8, 10, 0.70f)),
            GradientDrawable().apply { setColor(Color.TRANSPARENT) }
        ))
        setPadding(ui(12), ui(6), ui(12), ui(6))
    }
    // hidden divider
    row.addView(View(this).apply { setBackgroundColor(withA(Color.WHITE, 0.08f)); visibility = View.GONE })
    // back chevron
    row.addView(navButton("chev", null, flip = true) { if (!back()) navTo("home") }, llp(36, 36))
    // one focusable box per tab
    for ((k, label, icon) in TABS) {
        // The onSt style gives the active tab its gold fill and border; markNav switches it by
        // setting on.
        val tab = box().apply {
            st = Sty(radius = u(12), bw = u(1).coerceAtLeast(1f), bc = 0)
            onSt = Sty(bg = withA(gold, 0.16f), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = gold)
            fst = st.copy { bc = gold2; ring = u(2); ringC = withA(gold, 0.60f) }
        }
        val inner = row(6).apply { setPadding(ui(11), ui(6), ui(11), ui(6)) }
        val ic = ico(icon, hex("#cfc9ba"))
        // narrow screens show text only
        if (!narrow) inner.addView(ic, llp(20, 20))
        val txt = txt(t(label), 16, 700, hex("#d9d4c7")).one()
        inner.addView(txt)
        if (k == "radio") {
            // animated bars mark the radio tab
            val bars = radioIndicator(this).also { radioTabBars = it }
            inner.addView(bars, llp(16, 14))
        }
        tab.addView(inner, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        // markNav finds the active tab by this tag, and viewHome finds the radio tab by it to
        // change its visibility.
        tab.setTag(R.id.lx_key, "nav:$k")
        // tint follows the on state
        tab.onChange = {
            txt.setTextColor(if (tab.on) gold2 else hex("#d9d4c7"))
            ic.color = if (tab.on) gold else hex("#cfc9ba")
        }
        // Each tab resets the stack through navTo, so tabs are top-level destinations.
        tab.clickable { navTo(k) }
        // the radio tab stays hidden while no radio is available
        if (k == "radio" && !Radio.has) tab.visibility = View.GONE
        row.addView(tab, llp(-2, -2))
    }
    // The weighted spacer takes all spare width, pushing the next buttons to the far end.
    row.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))   // spacer
    // right cluster
    row.addView(navButton("search", "search") { val q = V("search"); q.nav = "search"; go(q) }, llp(36, 36))
    row.addView(navButton("star", "fav") { navTo("fav") }, llp(36, 36))
    row.addView(navButton("gear", "set") { navTo("set") }, llp(36, 36))
    // logo only on wide screens
    if (!narrow) row.addView(logoView(200, 36).apply { scaleType = ImageView.ScaleType.FIT_CENTER },
        llp(-2, 36).apply { marginStart = ui(8) })
    return row
}

/**
 * key null (the back chevron) leaves the button untagged, so markNav skips it.
 */
private fun Main.navButton(icon: String, key: String?, flip: Boolean = false, onTap: () -> Unit): Box =
    box().apply {
        st = glass(18).copy { pill = true }
        fst = st.copy { bc = gold2; ring = u(2); ringC = withA(gold, 0.60f) }
        onSt = st.copy { bc = gold }
        val ic = ico(icon, -1).apply { flipX = flip }
        addView(ic, FrameLayout.LayoutParams(ui(19), ui(19), Gravity.CENTER))
        if (key != null) setTag(R.id.lx_key, "nav:$key")
        // The icon is gold2 only while the button is marked on and not focused; otherwise it stays
        // white (-1).
        onChange = { ic.color = if (!on || isFocused) -1 else gold2 }
        clickable(onTap)
    }

// markNav — marks the tab matching the current route
fun Main.markNav(k: String) {
    // navKey is stored even when no bar exists, since go and back fall back to it.
    navKey = k
    val row = topnav ?: return
    for (i in 0 until row.childCount) {
        // The spacer, logo and divider are not Box views and are skipped; every tagged Box other
        // than the match is turned off.
        val b = row.getChildAt(i) as? Box ?: continue
        val t = b.getTag(R.id.lx_key) as? String ?: continue
        b.on = t == "nav:$k"
    }
}

// remember / refocus — capture BEFORE push, restore AFTER render
fun Main.remember(v: V?) {
    // The focus key is recorded only when focus is inside the main layer; focus in the top bar or
    // an overlay leaves v.focus unchanged.
    if (v == null) return
    val f = currentFocus ?: return
    val m = main ?: return
    if (!NavRoot.isInside(f, m)) return
    (f.getTag(R.id.lx_key) as? String)?.let { v.focus = it }
}

// depth-first search for a focusable view carrying the given key
fun Main.findKey(root: View?, key: String?): View? {
    if (root == null || key == null) return null
    // Pre-order search returning the first match; a view with the key that is not focusable is
    // passed over in favor of a later one.
    if (root.getTag(R.id.lx_key) == key && root.isFocusable) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) {
        findKey(root.getChildAt(i), key)?.let { return it }
    }
    return null
}

// render — paints view v into the main layer under token q
fun Main.render(v: V, q: Int) {
    // pageBd is detached from wherever it was attached, so a page-level view does not carry over
    // into the next page; an unknown v.t leaves the main layer empty.
    val m = main ?: return
    m.removeAllViews()
    pageBd?.let { (it.parent as? ViewGroup)?.removeView(it) }
    pageBd = null
    when (v.t) {
        "home" -> viewHome(v, q)
        "radio" -> viewRadio(v, q)
        "browse" -> viewBrowse(v, q)
        "detail" -> viewDetail(v, q)
        "actor" -> viewActor(v, q)
        "fav" -> viewFav(v, q)
        "hist" -> viewHist(v, q)
        "set" -> viewSet(v, q)
        "search" -> viewSearch(v, q)
        "radioplay" -> viewRadioPlay(v, q)
    }
    // only the radio pages keep their page callback
    if (v.t != "radio" && v.t != "radioplay") Radio.onPage = null
    // radio mini-player strip on every screen
    radioMini()
}

fun Main.go(v: V, reset: Boolean = false) {
    // Order matters: the outgoing page records its focus before it is pushed, and seq is bumped
    // before render so the new page gets a fresh token.
    stopPreview()
    if (!reset) remember(view)
    if (reset) stack.clear() else view?.let { stack.add(it) }
    view = v
    seq++
    shellMode(v.t == "home", v.t == "radioplay")
    // An explicit v.nav wins; home, fav and set map to themselves, and any other page keeps the
    // current navKey, so a detail page opened from Movies leaves the Movies tab marked.
    markNav(v.nav ?: when (v.t) { "home" -> "home"; "fav" -> "fav"; "set" -> "set"; else -> navKey })
    render(v, seq)
}

// back — true = consumed, false = stack empty (caller exits)
fun Main.back(): Boolean {
    // Like go but pops instead of pushing and does not call remember; restoring is set before
    // render so the page builder can see it.
    stopPreview()
    if (stack.isEmpty()) return false
    val a = stack.removeAt(stack.size - 1)
    view = a; seq++
    val bseq = seq
    shellMode(a.t == "home", a.t == "radioplay")
    markNav(a.nav ?: navKey)
    a.restoring = true
    render(a, bseq)
    // restore focus once the page has painted
    scope.launch {
        // Up to 12 tries 250 ms apart, about 3 s in all, because pages may fill their content
        // asynchronously; the loop stops at the first success or once the token is stale.
        repeat(12) {
            if (!alive(bseq)) return@launch
            findKey(main, a.focus)?.let { it.requestFocus(); return@launch }
            delay(250)
        }
    }
    return true
}

// NAV — remembers home focus when leaving home
fun Main.navTo(k: String) {
    // Leaving home stores its focus key in homeFocus, so a later return to home can restore it.
    if (view?.t == "home" && k != "home") { remember(view); homeFocus = view?.focus }
    when (k) {
        "home" -> { go(V("home"), reset = true); homeFocus?.let { hf ->
                val bseq = seq
                // viewHome first focuses a default; this loop then moves focus to the remembered
                // key, up to 10 tries 200 ms apart, and gives up once any later navigation has
                // changed seq.
                scope.launch { repeat(10) {
                    if (seq != bseq) return@launch
                    findKey(main, hf)?.let { it.requestFocus(); return@launch }; delay(200) } } } }
        "radio" -> { val q = V("radio"); q.nav = "radio"; go(q, reset = true) }
        "fav" -> go(V("fav"), reset = true)
        "set" -> go(V("set"), reset = true)
        "new" -> { val q = V("browse").apply { nav = "new"; title = "Recently Added"; tile = true; seg = true
            cats = mutableListOf(CatRef("vod", "all", "أفلام", null, "new"), CatRef("series", "all", "مسلسلات", null, "new")) }
                   go(q, reset = true) }
        "hist" -> { val q = V("hist"); q.nav = "hist"; go(q, reset = true) }
        else -> { val q = V("browse"); q.nav = k; q.kinds = listOf(k); go(q, reset = true) }
    }
}

// top-nav tabs: key, label, icon
private val TABS = listOf(
        Triple("home", "Home", "home"), Triple("live", "Live TV", "tv"),
        Triple("vod", "Movies", "film"), Triple("series", "Series", "clap"),
        Triple("new", "Recently Added", "plus"), Triple("hist", "Watch History", "clock"),
        Triple("radio", "Radio", "radio"))

fun Main.tickClock() {
    val now = Date()
    // The fixed US and UK locales keep the time and the day and month names in English whatever
    // the device language is.
    clk?.text = SimpleDateFormat("hh:mm a", Locale.US).format(now)
    dtv?.text = SimpleDateFormat("EEE dd MMM yyyy", Locale.UK).format(now)
}

// unread badge on the home bell button
fun Main.drawBell() { bellDot?.let { it.text = unread.toString(); it.visibility = if (unread > 0) View.VISIBLE else View.GONE } }

// feature switch from the remote app config; only an explicit 0 turns it off
fun Main.feat(k: String): Boolean {
    // A value that is not a number reads as the default 1 through optInt, so it also leaves the
    // feature on.
    val f = core.remote.app?.optJSONObject("feat")
    return !(f != null && f.has(k) && f.optInt(k, 1) == 0)
}

// place — applies the configured layout offset / scale for a home block
private fun Main.place(v: View, key: String, right: Boolean, widen: Boolean = false) {
    // With no layout entry for key the view is left untouched. x and y are clamped to ±1000 with
    // NaN read as 0; s is a percent clamped to 40..220 and divided by 100, with 0, a negative
    // value or NaN read as 100. Offsets are scaled by 0.7778, so {"x":100,"s":150} gives a
    // translation of u(77.78) and a scale of 1.5.
    val cfg = core.tv().optJSONObject("layout")?.optJSONObject(key) ?: return
    val x = cfg.optDouble("x", 0.0).let { if (it.isNaN()) 0.0 else it }.coerceIn(-1000.0, 1000.0)
    val y = cfg.optDouble("y", 0.0).let { if (it.isNaN()) 0.0 else it }.coerceIn(-1000.0, 1000.0)
    val s = cfg.optDouble("s", 100.0).let { if (it.isNaN() || it <= 0.0) 100.0 else it }.coerceIn(40.0, 220.0) / 100.0
    val tx = x * 0.7778
    v.translationX = u(tx)
    v.translationY = u(y * 0.7778)
    v.scaleX = s.toFloat()
    v.scaleY = s.toFloat()
    // scale from the top corner on the anchored side
    v.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
        view.pivotX = if (right) view.width.toFloat() else 0f
        view.pivotY = 0f
    }
    if (widen) {
        val lp = v.layoutParams as? ViewGroup.MarginLayoutParams
        // Stores the offset, the scale and the margin params in the view's tag for later readers;
        // views without margin params get nothing.
        if (lp != null) v.tag = Triple(tx, s, lp)
    }
}

// configured size for key k, d when unset
private fun Main.sz(k: String, d: Int): Int {
    // A missing, zero or negative entry gives the default; for example {"logo_w":0} still yields
    // 360.
    val n = core.tv().optJSONObject("size")?.optInt(k, 0) ?: 0
    return if (n > 0) n else d
}

fun Main.viewHome(v: V, q: Int) {
    // The cached radio list is parsed once, so the radio tab and button can be decided before any
    // fetch.
    if (!Radio.parsed) Radio.parse(core.kv.obj("radio"))
    // radio list refresh at most every 10 minutes
    if (System.currentTimeMillis() - Radio.fetchedAt > 600_000L) {
        Radio.fetchedAt = System.currentTimeMillis()
        // After a refetch the tab's visibility follows Radio.has; if availability flipped while
        // home is on top, home is redrawn so the round radio button appears or goes away.
        scope.launch {
            val had = Radio.has
            Radio.parse(core.radio())
            topnav?.let { nav ->
                for (i in 0 until nav.childCount) {
                    val c = nav.getChildAt(i)
                    if (c.getTag(R.id.lx_key) == "nav:radio") c.visibility = if (Radio.has) View.VISIBLE else View.GONE
                }
            }
            if (had != Radio.has && view?.t == "home" && topLayer() === stage) redrawHomeKeepFocus()
        }
    }
    val m = main ?: return
    val tv = core.tv()
    // SW less a 44 margin on each side, the same 44 left offset the blocks below use.
    val w = SW - 2 * 44f
    val page = FrameLayout(this).noClip() as FrameLayout
    m.addView(page, FrameLayout.LayoutParams(-1, -1))
    val logoW = sz("logo_w", 360)
    val logoH = sz("logo_h", 100)
    // The content starts at least 112 down, or 12 below a taller logo: logo_h 140 gives 152.
    val top = maxOf(112, logoH + 12)
    val logo = logoView(logoW, logoH)
    page.addView(logo, lp(-2, -2, 44f, 6))
    place(logo, "logo", false)
    // notice banner
    if (notice.isNotEmpty()) {
        val nt = txt(notice, 17, 700, hex("#1a1204")).one()
        nt.textDirection = View.TEXT_DIRECTION_RTL
        nt.maxWidth = ui(SW * 0.44f)
        nt.setPadding(ui(16), ui(4), ui(16), ui(4))
        nt.background = StyDrawable(Sty(bg = withA(gold, 0.92f), radius = u(20)))
        page.addView(nt, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = ui(8) })
    }
    // round buttons bar, laid out from the right edge
    val bar = FrameLayout(this).noClip() as FrameLayout
    page.addView(bar, FrameLayout.LayoutParams(-1, ui(46)).apply {
        topMargin = ui(8); leftMargin = ui(44f); rightMargin = ui(44f)
    })
    // rt starts at 0 and each viewHomeRound adds 56, so buttons line up leftward from the right
    // edge: power at 0, radio at 56, gear at 112 when both are shown.
    val rt = Ref.FloatRef()
    if (feat("exit")) viewHomeRound(bar, rt, "power", "power", true) { askExit() }
    if (Radio.has) {
        val rb = viewHomeRound(bar, rt, "radio", "radio") {
            // With radio already playing this opens the player page on top of the stack; otherwise
            // it goes to the radio list.
            if (Radio.active) { val r = V("radioplay"); r.nav = "radio"; go(r) } else navTo("radio")
        }
        val bars = radioIndicator(this)
        radioRoundBars = bars
        rb.addView(bars, FrameLayout.LayoutParams(ui(14), ui(8), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = ui(4) })
    }
    viewHomeRound(bar, rt, "gear", "set") { navTo("set") }
    val bell = viewHomeRound(bar, rt, "bell", "bell") { showNotifs(false) }
    // Badge pinned past the bell's top-end corner by negative margins; drawBell below gives it the
    // current count.
    val badge = txt("", 11, 800, -1).center()
    badge.background = StyDrawable(Sty(bg = hex("#e5484d"), radius = u(9)))
    badge.minWidth = ui(17)
    badge.setPadding(ui(4), 0, ui(4), 0)
    bellDot = badge
    bell.addView(badge, FrameLayout.LayoutParams(-2, ui(17), Gravity.TOP or Gravity.END).apply {
        topMargin = -ui(3); rightMargin = -ui(3)
    })
    drawBell()
    viewHomeRound(bar, rt, "star", "fav") { navTo("fav") }
    viewHomeRound(bar, rt, "search", "search") { val s = V("search"); s.nav = navKey; go(s) }
    if (feat("theme")) {
        val tb = box()
        viewHomeGbSty(tb)
        tb.fst = tb.st.copy {
            outline = u(1.2f); outlineC = withA(-1, 0.9f); outlineOff = u(3)
            bc = -1; ring = u(7); ringC = withA(gold, 0.45f); grad = null; bg = gold
        }
        // theme swatch dot
        val dot = object : View(this@viewHome) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun onDraw(canvas: Canvas) {
                // Focused, the dot shows the current theme's base color made opaque; at rest it is
                // gold. onChange invalidates it so focus changes repaint it.
                paint.color = if (tb.isFocused) th.base or 0xFF000000.toInt() else gold
                canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
            }
        }
        tb.addView(dot, FrameLayout.LayoutParams(ui(34), ui(34), Gravity.CENTER))
        tb.onChange = { dot.invalidate() }
        tb.setTag(R.id.lx_key, "top:theme")
        tb.clickable { cycleTheme() }
        // Placed at a fixed margin of 280 instead of using rt.
        bar.addView(tb, FrameLayout.LayoutParams(ui(46), ui(46), Gravity.END).apply { rightMargin = ui(280) })
        place(tb, "theme", true)
    }
    // content refresh button
    val rf = box()
    viewHomeGbSty(rf)
    // Square-cornered rather than a pill, unlike the round buttons sharing the base style.
    rf.st = rf.st.copy { pill = false; radius = u(12) }
    rf.fst = Sty(bg = gold, radius = u(12), bw = u(1).coerceAtLeast(1f), bc = -1, ring = u(7),
        ringC = withA(gold, 0.45f), outline = u(1.2f), outlineC = withA(-1, 0.9f), outlineOff = u(3))
    val rr = row(9)
    rr.gravity = Gravity.CENTER
    rr.setPadding(ui(16), 0, ui(16), 0)
    val ri = ico("reload", -1)
    refreshIco = ri
    val rl = txt(t("Update Content"), 17, 700, -1).one()
    rr.addView(ri, llp(21, 21))
    rr.addView(rl)
    rf.addView(rr, FrameLayout.LayoutParams(-2, -1, Gravity.CENTER))
    // Icon and label turn dark on the gold focused fill and white at rest.
    rf.onChange = {
        val c = if (rf.isFocused) hex("#111111") else -1
        ri.color = c
        rl.setTextColor(c)
    }
    rf.setTag(R.id.lx_key, "top:refresh")
    rf.clickable { refreshLists() }
    bar.addView(rf, FrameLayout.LayoutParams(-2, ui(46), Gravity.END).apply { rightMargin = ui(336) })
    place(rf, "refresh", true)
    // clock + date
    val clock = col()
    clock.gravity = Gravity.END
    val ct = txt("", 24, 700, hex("#f3efe6")).shadow(u(8), u(2), Color.BLACK).lh(1.1f)
    ct.letterSpacing = 0.02f
    ct.gravity = Gravity.END
    clk = ct
    val dt = txt("", 14, 400, hex("#d6d0c2")).shadow(u(8), u(2), Color.BLACK).lh(1.25f)
    dt.gravity = Gravity.END
    dtv = dt
    clock.addView(ct)
    clock.addView(dt)
    // The clock sits 54 from the right edge and the subscription pill 48, below it at top 109.
    val edge = 44f + 4
    val gap = 6f
    page.addView(clock, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
        topMargin = ui(60); rightMargin = ui(edge + gap)
    })
    place(clock, "clock", true)
    tickClock()
    subPill()?.let { sp ->
        page.addView(sp, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
            topMargin = ui(109); rightMargin = ui(edge)
        })
        place(sp, "sub", true)
    }
    // smart tiles row
    val y0 = top.toFloat()
    val tiles = tv.optJSONArray("tiles")
    val tilesH: Float
    if (tiles != null && tiles.length() > 0) {
        // Tile size comes from the size config (104 by 46 by default), and the tiles block's own
        // scale and x offset are read here as well.
        val tw = sz("tile_w", 104)
        var tileH = sz("tile_h", 46)
        val tl = tv.optJSONObject("layout")?.optJSONObject("tiles")
        val ts0 = tl?.optDouble("s", 100.0) ?: 100.0
        val ts = (if (!ts0.isNaN() && ts0 > 0.0) ts0 else 100.0).coerceIn(40.0, 220.0) / 100
        val tx = (tl?.optDouble("x", 0.0) ?: 0.0) * 0.7778
        val hs = HorizontalScrollView(this)
        hs.isHorizontalScrollBarEnabled = false
        hs.noClip()
        hs.overScrollMode = View.OVER_SCROLL_NEVER
        hs.isFillViewport = false
        val tr = row(10)
        tr.setPadding(ui(6), ui(8), ui(6), ui(8))
        tr.layoutDirection = View.LAYOUT_DIRECTION_LTR
        for (i in 0 until tiles.length()) {
            val x = tiles.optJSONObject(i) ?: continue
            tr.addView(tile(x, tw, tileH), llp(tw, tileH))
        }
        hs.addView(tr)
        // The viewport width is divided by the tile scale because place will scale the view by the
        // same factor; with w = 1000, tx = 0 and ts = 1.25 it is 809.6, which shows 1012 wide
        // after scaling.
        val hw = ((12 + w - tx) / ts).toFloat()
        // Adds the 8 top and 8 bottom padding of the tile row.
        tileH += 16
        // Starts at 38, so the row's 6 left padding lines the first tile up with the other blocks
        // at 44.
        page.addView(hs, lp(hw, tileH, 44f - gap, y0))
        place(hs, "tiles", false)
        tilesH = tileH.toFloat()
    } else {
        // Without tiles the recent row sits just 8 below the top line.
        tilesH = 8f
    }
    // recently added row
    val y1 = y0 + tilesH
    val rlay = tv.optJSONObject("layout")?.optJSONObject("recent")
    val rs0 = rlay?.optDouble("s", 100.0) ?: 100.0
    val rs = (if (!rs0.isNaN() && rs0 > 0.0) rs0 else 100.0).coerceIn(40.0, 220.0) / 100
    // Same scale handling as the tiles row, without the extra 12.
    val rw = ((w - (rlay?.optDouble("x", 0.0) ?: 0.0) * 0.7778) / rs).toFloat()
    val rec = FrameLayout(this).noClip() as FrameLayout
    val more = box()
    more.st = Sty(radius = u(9), bw = u(1).coerceAtLeast(1f), bc = 0)
    more.fst = Sty(bg = withA(gold, 0.18f), radius = u(9), bw = u(1).coerceAtLeast(1f), bc = gold2, ring = u(2),
        ringC = withA(gold, 0.5f), outline = u(1.2f), outlineC = withA(-1, 0.9f), outlineOff = u(2))
    val ml = txt(t("View All ›"), 17, 700, gold2).shadow(u(8), u(2), Color.BLACK).one()
    ml.setPadding(ui(14), ui(3), ui(14), ui(3))
    more.addView(ml, FrameLayout.LayoutParams(-2, -2))
    more.setTag(R.id.lx_key, "more")
    more.clickable { navTo("new") }
    rec.addView(more, FrameLayout.LayoutParams(-2, -2))
    val rh = txt(t("RECENTLY ADDED"), 15, 700, hex("#e6dfd0")).shadow(u(8), u(2), Color.BLACK).one()
    rh.letterSpacing = 0.12f
    rec.addView(rh, FrameLayout.LayoutParams(-2, -2, Gravity.END).apply { topMargin = ui(5) })
    val rv = RecyclerView(this)
    rv.noClip()
    rv.itemAnimator = null
    rv.overScrollMode = View.OVER_SCROLL_NEVER
    rv.layoutDirection = View.LAYOUT_DIRECTION_LTR
    rv.setPadding(ui(6), ui(8), ui(6), ui(4))
    // Instead of the default minimal scroll, the focused poster is scrolled to the row's start: a
    // child at left 400 with padding 6 scrolls by 394. The method returns false when it is already
    // aligned and true once a smooth scroll has started.
    rv.layoutManager = object : LinearLayoutManager(this@viewHome, RecyclerView.HORIZONTAL, false) {
        // keep the focused poster at the start of the row
        override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect,
                                                   immediate: Boolean, focusedChildVisible: Boolean): Boolean {
            val dx = child.left - rv.paddingLeft
            if (dx == 0) return false
            rv.smoothScrollBy(dx, 0)
            return true
        }
    }
    // The adapter starts empty; loadRecentRow fills it once the list is loaded.
    val ad = PosterAdapter(this, true)
    rv.adapter = ad
    rv.setTag(R.id.lx_cls, "hrow")
    // 12 wider than the block and shifted 6 left, so the 6 side paddings keep posters aligned with
    // the header; top 37 plus height 182 fills the 219-high block.
    rec.addView(rv, FrameLayout.LayoutParams(ui(12 + rw), ui(182)).apply {
        topMargin = ui(37); leftMargin = -ui(6)
    })
    page.addView(rec, lp(rw, 219, 44f, y1))
    place(rec, "recent", false)
    loadRecentRow(ad, q)
    // dock of big cards
    val y2 = y1 + 219f + 6f
    val dock = row(10)
    dock.layoutDirection = View.LAYOUT_DIRECTION_LTR
    dock.setPadding(ui(6), ui(8), ui(6), ui(4))
    val dcfg = tv.optJSONObject("dock") ?: JSONObject()
    val cards = listOf(
        Triple("live", "Live TV", R.drawable.card_live),
        Triple("vod", "Movies", R.drawable.card_vod),
        Triple("series", "Series", R.drawable.card_series),
        Triple("fav", "Favorites", R.drawable.card_fav),
        Triple("hist", "Watch History", R.drawable.card_hist))
    // The theme tint is applied only to the built-in card art, not to configured images.
    val filter = Themes.filter(th.filt)
    var liveCard: Box? = null
    for ((k, label, res) in cards) {
        val c = dcfg.optJSONObject(k) ?: JSONObject()
        val card = box()
        card.st = Sty(radius = u(18))
        card.fst = Sty(radius = u(18), ring = u(1.5f), ringC = withA(gold2, 0.9f),
            outline = u(1.2f), outlineC = withA(-1, 0.9f), outlineOff = u(2))
        card.focusScale = 1.07f
        card.clipRound = false
        val iv = ImageView(this)
        iv.scaleType = ImageView.ScaleType.FIT_XY
        // A configured image replaces the built-in drawable, which is also handed to img as res.
        val url = Img.sec(c.optString("img"))
        if (url.isNotEmpty()) {
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            img(iv, url, true, res)
        } else {
            iv.setImageResource(res)
            if (filter != null) iv.colorFilter = filter
        }
        card.addView(iv, FrameLayout.LayoutParams(-1, -1))
        // A truthy nolabel drops the caption row, for art that carries its own text.
        if (!truthy(c, "nolabel")) {
            val lr = row(6)
            lr.gravity = Gravity.CENTER
            lr.layoutDirection = View.LAYOUT_DIRECTION_LTR
            lr.addView(txt(t(label), 16, 700, -1).shadow(u(6), u(2), withA(Color.BLACK, 0.85f)).one().lh(1.1f))
            lr.addView(txt("›", 16, 800, withA(-1, 0.9f)).shadow(u(6), u(2), withA(Color.BLACK, 0.85f)).lh(1.1f))
            card.addView(lr, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                leftMargin = ui(9.96f); rightMargin = ui(9.96f); bottomMargin = ui(8.302f)
            })
        }
        card.setTag(R.id.lx_key, "big:$k")
        card.clickable { navTo(k) }
        dock.addView(card, llp(166, 118.6f))
        // The Live TV card is the fallback focus when the page's remembered key is not found.
        if (k == "live") liveCard = card
    }
    page.addView(dock, lp(-2, -2, 44f, y2))
    place(dock, "dock", false)
    // round-clip each card image
    for (i in 0 until dock.childCount) {
        val b = dock.getChildAt(i) as? Box ?: continue
        val inner = b.getChildAt(0) ?: continue
        // Each card's first child, its image, is clipped to the same 18 radius as the card's
        // style.
        inner.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(vv: View, o: Outline) {
                o.setRoundRect(0, 0, vv.width, vv.height, u(18))
            }
        }
        inner.clipToOutline = true
    }
    // Each home render also checks the recent list and content freshness; freshHome itself
    // enforces its 180 s gate.
    recentHome()
    freshHome(q, false)
    (findKey(page, v.focus) ?: liveCard)?.requestFocus()
}

// round home button look: gradient pill at rest, filled accent with ring and outline gap on focus
private fun Main.viewHomeGbSty(z: Box, red: Boolean = false) {
    z.st = Sty(grad = intArrayOf(th.hiA(0.20f), th.baseA(th.dim * 0.60f)), pill = true,
        bw = u(1).coerceAtLeast(1f), bc = th.bdA(0.55f), shadowC = withA(-1, 0.25f))
    // red changes only the focused look, a red fill and red ring instead of gold; the power button
    // is the only red caller.
    z.fst = if (red)
        Sty(bg = hex("#e5484d"), pill = true, bw = u(1).coerceAtLeast(1f), bc = -1, ring = u(7), ringC = rgba(229, 72, 77, 0.40f), outline = u(1.2f), outlineC = withA(-1, 0.9f), outlineOff = u(3))
    else Sty(bg = gold, pill = true, bw = u(1).coerceAtLeast(1f), bc = -1, ring = u(7), ringC = withA(gold, 0.45f), outline = u(1.2f), outlineC = withA(-1, 0.9f), outlineOff = u(3))
}

// round home button, placed right to left; rt holds the running right margin
private fun Main.viewHomeRound(layout: FrameLayout, rt: Ref.FloatRef, icon: String, id: String, red: Boolean = false, onTap: () -> Unit): Box {
    val z = box()
    viewHomeGbSty(z, red)
    val iconRest = if (red) hex("#ff9b9b") else -1
    val ic = ico(icon, iconRest)
    z.addView(ic, FrameLayout.LayoutParams(ui(23), ui(23), Gravity.CENTER))
    // The icon rests pink on the red button and white elsewhere; on focus it is white on red and
    // near-black on gold.
    z.onChange = { ic.color = if (!z.isFocused) iconRest else if (red) -1 else hex("#111111") }
    z.setTag(R.id.lx_key, "top:$id")
    z.clickable(onTap)
    layout.addView(z, FrameLayout.LayoutParams(ui(46), ui(46), Gravity.END).apply { rightMargin = ui(rt.element) })
    rt.element += 56f
    return z
}

// ── subscription pill ──
private fun Main.subPill(): Txt? {
    // No subscription info, a zero or negative expiry, or a null day count shows no pill.
    val e = info?.optLong("expDate") ?: 0L
    if (e <= 0) return null    // no expiry → nothing
    val left = Xtream.daysLeft(e) ?: return null
    val st = core.tv().optJSONObject("subtxt") ?: JSONObject()
    val lang = if (Lang.en) "en" else "ar"
    // Language keys "en"/"ar" are used while days remain and "xen"/"xar" after expiry. With 5 days
    // left and {"en":"{n} days"} the pill reads "5 days" in warning colors, since 5 ≤ 7.
    val b = if (left > 0) lang else "x$lang"
    // configured text with {n} = days left, else the built-in sentence
    val r = st.optString(b)
    val base = if (r.isNotEmpty()) r.replace("{n}", maxOf(0, left).toString())
    else t(if (left > 0)
        "الاشتراك ينتهي بعد " + subPillDw(left) else "الاشتراك منتهي")
    // Warning colors from 7 days down, which includes an expired subscription.
    val warn = left <= 7
    val pill = txt(base, 13, 700, if (warn) hex("#ffb4b4") else -1).one().lh(1f)
    pill.background = StyDrawable(Sty(bg = withA(Color.BLACK, 0.5f), pill = true,
        bw = u(1).coerceAtLeast(1f), bc = if (warn) hex("#e5484d") else gold))
    pill.setPadding(ui(12), ui(4), ui(12), ui(4))
    pill.textDirection = View.TEXT_DIRECTION_ANY_RTL
    return pill
}
/**
 * 1 and 2 have their own words; 3 to 10 use one plural form and larger counts another.
 */
private fun subPillDw(n: Int): String = when (n) {
    1 -> "يوم"
    2 -> "يومين"
    else -> if (n <= 10) "$n أيام" else "$n يوم"
}

// ── theme cycle — skips themes hidden by the remote config ──
private fun Main.cycleTheme() {
    val hide = core.remote.app?.optJSONArray("thHide")
    // Scanning starts at the next theme and makes at most one pass, skipping hidden ids; if every
    // theme is hidden, the loop wraps back to the theme right after the current one.
    var t = (Themes.idx(this) + 1) % Themes.ALL.size
    for (i in Themes.ALL.indices) {
        val id = Themes.ALL[t].id
        if (hide == null || (0 until hide.length()).none { hide.optString(it) == id }) break
        t = (t + 1) % Themes.ALL.size
    }
    Themes.set(this, Themes.ALL[t].id); th = Themes.ALL[t]
    // showShell resets the stack, so a theme change always lands on home; focus returns to the
    // theme button 80 ms later.
    homeFocus = "top:theme"; showShell()
    scope.launch { delay(80); findKey(main, "top:theme")?.requestFocus() }
    toast("الثيم: " + Themes.ALL[t].name)
}

// ── smart tile ──
private fun Main.tile(x: JSONObject, tw: Int, thh: Int): Box {
    val z = box()
    z.st = glass(12)
    z.focusScale = 1.07f; z.clipRound = true
    z.fst = z.st.copy { bc = -1; ring = u(2); ringC = withA(gold2, 0.85f); outline = u(1.2f); outlineC = withA(-1, 0.9f); outlineOff = u(2) }
    // The tile name is the fallback whenever there is no image or it fails to load.
    val fallback = txt(x.optString("name"), 15, 800, gold2).center()
    fallback.setPadding(ui(6), 0, ui(6), 0); fallback.maxLines = 2; fallback.textDirection = View.TEXT_DIRECTION_ANY_RTL
    val iu = Img.sec(x.optString("img"))
    if (iu.isEmpty()) { z.addView(fallback, FrameLayout.LayoutParams(-1, -1)); }
    else {
        val iv = ImageView(this)
        // a crop box places the bitmap inside the tile; otherwise a
        // contained logo with optional zoom / offset
        val crop = x.optJSONArray("box"); val zoom = x.optDouble("zoom", 100.0); val sc = if (zoom > 0) zoom / 100.0 else 1.0
        val cx = x.optDouble("dx", 0.0); val cy = x.optDouble("dy", 0.0)
        val pxw = u(tw); val pxh = u(thh)
        // The crop path needs four numbers with a positive width and height in entries 2 and 3;
        // the 1×1 invisible image waits for TileTarget, which gets the crop, size, zoom, offsets,
        // tile and fallback.
        if (crop != null && crop.length() == 4 && crop.optDouble(2) > 0 && crop.optDouble(3) > 0) {
            iv.scaleType = ImageView.ScaleType.FIT_XY
            iv.alpha = 0f   // invisible until the bitmap is placed
            z.addView(iv, FrameLayout.LayoutParams(1, 1))
            Glide.with(iv).asBitmap().load(GlideUrl(iu, LazyHeaders.Builder()
                .addHeader("User-Agent", "Mozilla/5.0 (SMART-TV; LINUX; Tizen 6.0) AppleWebKit/537.36 (KHTML, like Gecko) 76.0.3809.146/6.0 TV Safari/537.36").build()))
                .into(TileTarget(crop, pxw, pxh, sc, iv, cx, cy, z, fallback))
        } else {
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            iv.setPadding(ui(12), ui(9), ui(12), ui(9))
            // Offsets move the logo by a share of the tile: dx 10 shifts it right by a tenth of
            // the tile's width.
            if (sc != 1.0 || cx != 0.0 || cy != 0.0) { iv.scaleX = sc.toFloat(); iv.scaleY = sc.toFloat(); iv.translationX = (pxw * cx / 100.0).toFloat(); iv.translationY = (cy * pxh / 100.0).toFloat() }
            z.addView(iv, FrameLayout.LayoutParams(-1, -1))
            img(iv, iu, false, onFail = { z.removeAllViews(); z.addView(fallback, FrameLayout.LayoutParams(-1, -1)) })
        }
    }
    // A tile without an id gets the key "tile:0".
    z.setTag(R.id.lx_key, "tile:" + x.optInt("id"))
    z.clickable { openTile(x) }
    return z
}

// openTile — resolves each category ref of the tile (by id, then exact
// normalized name, then partial name), drops duplicates and opens a
// mixed browse page; a tile with go=radio opens the radio page
private fun Main.openTile(x: JSONObject) = scope.launch {
    if (x.optString("go") == "radio") { navTo("radio"); return@launch }
    val refs = x.optJSONArray("cats") ?: JSONArray()
    // Each distinct kind's category list is loaded once: refs for vod, vod and series cost two
    // core.cats calls.
    val touched = (0 until refs.length()).map { refs.optJSONObject(it)?.optString("k") }
        .filterNotNull().distinct()
    val lists = touched.associateWith { core.cats(it) }
    val picks = ArrayList<CatRef>()
    for (i in 0 until refs.length()) {
        val p = refs.optJSONObject(i) ?: continue
        val list = lists[p.optString("k")] ?: continue
        // An id that is given but not found falls through to name matching; partial name matches
        // need a normalized name longer than 2 characters, and refs that stay unresolved are
        // skipped.
        val c = p.optString("id").takeIf { it.isNotEmpty() }?.let { id ->
            list.firstOrNull { it.id == p.optString("id") }
        } ?: p.optString("n").takeIf { it.isNotEmpty() }?.let { name ->
            val n = Store.norm(p.optString("n"))
            list.firstOrNull { Store.norm(it.name) == n }
                ?: list.firstOrNull { n.length > 2 && Store.norm(it.name).contains(n) }
        } ?: continue
        // The same category reached by two refs is kept once, in first-ref order.
        if (picks.any { it.kind == p.optString("k") && it.id == c.id }) continue
        picks.add(CatRef(p.optString("k"), c.id, c.name, c.count))
    }
    val q = V("browse")
    q.nav = "home"; q.title = x.optString("name"); q.cats = picks
    q.mixed = true; q.tile = true
    // Without reset, home is pushed, so back returns to it; nav "home" keeps the Home tab marked.
    go(q)
}

// recently-added row — loaded off the main thread, dropped if the page changed
private fun Main.loadRecentRow(ad: PosterAdapter, q: Int) = scope.launch {
    // The list is loaded on the IO dispatcher and dropped if the page token has gone stale
    // meanwhile.
    val recent = withContext(Dispatchers.IO) { loadRecentAll(this@loadRecentRow) }
    if (!alive(q)) return@launch
    ad.set(recent)
}

// manual refresh — spinner runs until every refresh has finished
fun Main.refreshLists() {
    if (refreshing) return
    refreshing = true
    val icon = refreshIco
    // 36000 degrees over 100 s is one turn per second; the animation is cancelled and the rotation
    // reset once every refresh has returned.
    icon?.animate()?.rotationBy(36000f)?.setDuration(100_000)?.setInterpolator(LinearInterpolator())?.start()
    toast("جارٍ تحديث المحتوى…")
    scope.launch {
        // Waits for every refresh job; a single failed result gives the failure toast.
        val r = core.refreshAll().map { it.await() }
        icon?.animate()?.cancel(); icon?.rotation = 0f
        toast(if (r.any { !it.ok }) "تعذر تحديث المحتوى" else "تم تحديث المحتوى")
        if (view?.t == "home") go(V("home"), reset = true)  // re-render
    }.invokeOnCompletion { refreshing = false }   // when it ends, also when the screen closes mid-refresh
}

// home timers — every 20 s while home is on top: recent row check;
// every 30th beat also a freshness check
private fun Main.startHomeTimers() {
    // The first check comes 20 s after start. Each beat calls recentHome, and every 30th beat,
    // about every 10 minutes, calls freshHome, which is still subject to its own 180 s gate. Beats
    // pass without work while signed out, off home or under an overlay.
    homeTimers?.cancel()
    homeTimers = scope.launch {
        if (!isActive) return@launch
        delay(20_000)
        var beat = 0
        while (true) { beat++
            if (info != null && view?.t == "home" && topLayer() === stage) {
                recentHome()
                if (beat % 30 == 0) freshHome(null, force = false)
            }
            if (!isActive) return@launch
            delay(20_000)
        }
    }
}

// re-render home in place, restoring focus by lx_key
private fun Main.redrawHomeKeepFocus() {
    // The key is read before go replaces the page; the 400 ms delay gives the new page time to
    // build.
    val key = currentFocus?.getTag(R.id.lx_key) as? String
    go(V("home"), reset = true)
    // The restore keeps to its callers' rule: an overlay opened meanwhile keeps the focus.
    if (key != null) scope.launch { delay(400); if (topLayer() === stage) findKey(main, key)?.requestFocus() }
}

// recent check — repaints home when the recent list changed
fun Main.recentHome() = scope.launch {
    // Redraws only when core.recent reports a change and home is still on top.
    if (core.recent()) {
        if (view?.t == "home" && topLayer() === stage) redrawHomeKeepFocus()
    }
}

// freshHome — freshness check at most every 180 s unless forced;
// repaints home when content changed and the page token is still alive
fun Main.freshHome(q: Int?, force: Boolean) {
    // lastFresh is set before the check runs, so a failed check also holds the gate. A call at 0 s
    // runs, one at 100 s returns, and one at 200 s runs again.
    if (!force && System.currentTimeMillis() - lastFresh < 180_000L) return
    lastFresh = System.currentTimeMillis()
    scope.launch {
        if (core.freshen(force)) {
            // A null q, as from the timers, skips the token check; a page token must still be
            // current.
            if (view?.t == "home" && (q == null || alive(q))
                && topLayer() === stage) redrawHomeKeepFocus()
        }
    }
}

// confirm-before-quitting overlay
fun Main.askExit() {
    // Focus opens on the cancel button; quitting closes the overlay, stops preview and finishes
    // every activity of the task.
    val panel = card(520); val col = col().apply { gravity = Gravity.CENTER_HORIZONTAL }
    col.addView(txt(t("الخروج من التطبيق؟"), 26, 700, -1).center(), llp(-1, -2).apply { bottomMargin = ui(10) })
    col.addView(txt(t("هيتقفل التطبيق بالكامل، ولما تفتحه تاني هتلاقي كل حاجة زي ما هي."), 17, 400, hex("#cfcabd")).center().apply { setLineSpacing(0f, 1.25f) }, llp(-1, -2))
    val r = row(12).apply { gravity = Gravity.CENTER }
    val quit = btn("خروج", "power", "pri") { closeOverlay(); stopPreview(); finishAffinity() }
    val stay = btn("إلغاء") { closeOverlay(); findKey(main, "top:power")?.requestFocus() }
    r.addView(quit); r.addView(stay)
    col.addView(r, llp(-1, -2).apply { topMargin = ui(16) }); panel.addView(col)
    overlay(panel); stay.requestFocus()
}

// remote config loop — every 60 s; the first fetch is only a baseline,
// later tv-layout / notice changes repaint home
private fun Main.checkCfgLoop() {
    cfgJob?.cancel()
    cfgJob = scope.launch {
        // The first pass only records a baseline, so changes already present at launch do not
        // cause a redraw.
        val first = Ref.BooleanRef(); first.element = true
        while (isActive) {
            // Snapshots taken before the fetch, compared with the values after it to detect
            // changes; the tv config is compared by its string form.
            val tv0 = core.remote.tv?.toString()
            val n0 = core.remote.notice
            withContext(Dispatchers.IO) { checkCfgLoopTimeout(this@checkCfgLoop, first) }
            // a torn-down session stops the loop
            if (info == null) return@launch
            // Maintenance clears the session and ends the loop, so no later pass runs.
            if (core.remote.maintOn) {   // maintenance: log out and show the message
                stopPreview()
                info = null
                core.logout()
                showMaint(core.remote.maintMsg); return@launch
            }
            // Device control is applied before the notice is copied, on every pass including the
            // first.
            applyCtl()
            notice = core.remote.notice
            if (!first.element) {
                val tv1 = core.remote.tv
                if ((tv0 != tv1?.toString() || n0 != notice) && view?.t == "home"
                    && topLayer() === stage) redrawHomeKeepFocus()
            }
            val up = core.remote.update     // remote update offer
            // Checked on every pass, so the offer recurs each 60 s while a higher version code is
            // published.
            if (up != null && up.optLong("code") > BuildConfig.VERSION_CODE)
                offerUpdate(up)
            first.element = false
            delay(60_000)
        }
    }
}

// remote device control: a blocked device gets a lock screen; otherwise
// a one-shot command, acted on once per cid
private fun Main.applyCtl() {
    val c = core.remote.ctl ?: return
    // A blocked device gets the lock panel and returns before any command is read, so commands
    // wait until the block is lifted.
    if (truthy(c, "blocked")) {
        stopPreview(); closeOverlay()
        val panel = card(560); val col = col().also { it.gravity = Gravity.CENTER_HORIZONTAL }
        col.addView(txt(t("الجهاز ده موقوف"), 26, 700, -1).center())
        col.addView(txt(c.optString("bmsg").ifEmpty { t("تواصل مع الدعم لو محتاج مساعدة.") }, 18, 400, hex("#f4efe2")).center(),
            llp(-1, -2).apply { topMargin = ui(10) })
        val out = btn("خروج", "power") { finishAffinity() }
        col.addView(out, llp(-2, -2).apply { topMargin = ui(16) }); panel.addView(col)
        overlay(panel, true, "blocked"); out.requestFocus(); return
    }
    val cid = c.optLong("cid"); if (cid <= 0) return
    val prefs = getSharedPreferences("lx_ui", Context.MODE_PRIVATE)
    // The last handled cid is stored in shared preferences and acknowledged before acting: with 5
    // stored, cid 5 is skipped and cid 6 runs and stores 6. An unknown command, or a msg command
    // with an empty text, still uses up its id.
    if (cid <= prefs.getLong("ctl", 0)) return        // act once per id
    prefs.edit().putLong("ctl", cid).apply(); core.kv.set("ctlack", cid)
    when (c.optString("cmd")) {
        "logout" -> scope.launch {
            stopPreview()
            info = null; core.logout()
            showLogin(c.optString("msg").ifEmpty { "تم تسجيل خروجك من الإدارة" })
        }
        "refresh" -> refreshLists()
        "msg" -> if (c.optString("msg").isNotEmpty())
            msgBox("رسالة من NOVIRA", c.optString("msg"), "")
    }
}
