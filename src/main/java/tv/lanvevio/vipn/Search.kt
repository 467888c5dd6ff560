/*
 * Builds the search screen and runs its searches. The field's text watcher and the keyboard's
 * search key both end in viewSearchRun. viewSearchRun clears the output column and starts one
 * core.search job, then fills the column with one posterRow per kind that has results. The Refs
 * created in viewSearch (pending timer, running job, last text) are the only state shared between
 * those callers. posterRow is also used by other pages: a header over a horizontal RecyclerView of
 * posters.
 */
package tv.lanvevio.vipn

import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// row label per kind, also the poster tag
private val KIND_TAG = mapOf("live" to "LIVE", "vod" to "MOVIE", "series" to "SERIES")

/* ---- shared poster row of the pages: header (title, count, extra view) over a horizontal list ---- */
internal fun Main.posterRow(title: String, items: List<Pair<Item, String>>, w: Float, extra: View? = null,
                            onOpen: ((Item, String) -> Unit)? = null, progOf: ((Item) -> Int)? = null): LinearLayout {
    // The header shows the translated title and the item count; the list below is w wide and a
    // fixed 182 tall, in ui units.
    val c = col()
    val head = row(12)
    head.addView(txt(t(title), 20, 800, hex("#f3efe6")).one())
    head.addView(txt(fmtN(items.size), 15, 600, hex("#9a9588")))
    if (extra != null) head.addView(extra)
    c.addView(head, llp(-1, -2).apply { leftMargin = ui(6); rightMargin = ui(6) })
    val rv = RecyclerView(this)
    rv.noClip(); rv.itemAnimator = null; rv.overScrollMode = View.OVER_SCROLL_NEVER
    // The list is forced left-to-right, so posters run from the left even when the locale is
    // right-to-left.
    rv.layoutDirection = View.LAYOUT_DIRECTION_LTR
    rv.setPadding(ui(6), ui(8), ui(6), ui(4))
    rv.layoutManager = FocusLayoutManager(this, rv)
    // The tag lambda maps each item's kind to its poster label, and any kind missing from KIND_TAG
    // shows as "MOVIE".
    val ad = PosterAdapter(this, true, 100f, { _, k -> (KIND_TAG[k] ?: "MOVIE") to null }, onOpen, progOf)
    rv.adapter = ad
    rv.setTag(R.id.lx_cls, "hrow")
    ad.set(items)
    c.addView(rv, LinearLayout.LayoutParams(ui(w), ui(182)))
    return c
}

/* ============================== SEARCH SCREEN ============================== */
fun Main.viewSearch(v: V, q: Int) {
    val m = main ?: return
    // Content width is the screen width less a 44 margin on each side; for example, SW 960 gives
    // 872. The bar and the rows use this width.
    val w = SW - 2 * 44f
    val page = FrameLayout(this).noClip() as FrameLayout
    m.addView(page, FrameLayout.LayoutParams(-1, -1))
    val input = field("ابحث عن قناة أو فيلم أو مسلسل", false)
    input.imeOptions = input.imeOptions or EditorInfo.IME_ACTION_SEARCH
    input.textDirection = View.TEXT_DIRECTION_ANY_RTL
    input.setTag(R.id.lx_key, "search:in")
    val bar = row(12)
    bar.addView(ico("search", gold2), llp(26, 26))
    bar.addView(input, LinearLayout.LayoutParams(0, -2, 1f))
    page.addView(bar, lp(w, -2, 44, 14))
    val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; noClip() }
    val out = col(10).apply { setPadding(0, ui(6), 0, ui(30)) }
    scroll.addView(out)
    // Results start 80 below the top, under the bar. The left margin of 38 is 44 less the rows'
    // own 6 padding, so the posters line up with the bar.
    page.addView(scroll, FrameLayout.LayoutParams(-1, -1).apply { topMargin = ui(80); leftMargin = ui(44f - 6) })
    // the Refs are shared with SearchWatcher: one pending timer, one running search, the last text run
    val tj = Ref.ObjectRef<Job?>(); val job = Ref.ObjectRef<Job?>()
    // last starts empty, so the first non-empty text always differs from it and runs.
    val last = Ref.ObjectRef<String>(); last.element = ""
    input.addTextChangedListener(SearchWatcher(tj, this, input, last, v, out, job, q, w))
    input.setOnEditorActionListener { _, a, _ ->
        // the keyboard's search key runs at once, without the debounce
        if (a == EditorInfo.IME_ACTION_SEARCH) { tj.element?.cancel(); viewSearchRun(input, last, v, out, this, job, q, w); true } else false
    }
    // back() puts focus on the remembered result once the restored text has searched again
    if (v.q.isNotEmpty()) input.setText(v.q)
    // The on-screen keyboard opens by itself only on TV and only when there is no restored query
    // to show.
    input.requestFocus()
    if (v.q.isEmpty() && Kb.isTv(this)) Kb.open(this, input)
}

/** Runs the search for the field's text (SearchWatcher after its pause, or the search key): one row per kind. */
fun viewSearchRun(input: EditText, last: Ref.ObjectRef<String>, v: V, out: LinearLayout, main: Main,
                  job: Ref.ObjectRef<Job?>, q: Int, w: Float) {
    val s = input.text.toString().trim()
    // Nothing happens if main.alive no longer accepts this page's q, or if the trimmed text equals
    // the last run. Text that differs only in outer spaces therefore does not search again.
    if (!main.alive(q) || s == last.element) return
    last.element = s; v.q = s
    // The earlier search is cancelled before a new one starts, so its late answer cannot fill the
    // column over newer results.
    job.element?.cancel()
    out.removeAllViews()
    // Empty text leaves the column empty, with no spinner and no message.
    if (s.isEmpty()) return
    out.addView(Spinner(main, main.gold), LinearLayout.LayoutParams(main.ui(38), main.ui(38)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = main.ui(40) })
    job.element = main.scope.launch {
        // Any exception from core.search becomes null and shows the retry box.
        val r = try { main.core.search(s) } catch (e: Exception) { null }
        if (!main.alive(q)) return@launch
        out.removeAllViews()
        if (r == null) {
            // Retry resets last to empty, so the same text gets past the duplicate check and
            // searches again.
            out.addView(main.emptyBox("تعذر البحث. تأكد من الإنترنت.", retry = { last.element = ""; viewSearchRun(input, last, v, out, main, job, q, w) }, top = 30))
            return@launch
        }
        // Rows always come in the order live, movies, series. Kinds with no items get no row, and
        // if every kind is empty the no-results box is shown.
        for ((k, title) in listOf("live" to "Live TV", "vod" to "أفلام", "series" to "مسلسلات")) {
            val items = r[k]?.items.orEmpty()
            if (items.isNotEmpty()) out.addView(main.posterRow(title, items.map { it to k }, w))
        }
        if (out.childCount == 0) out.addView(main.emptyBox("لا توجد نتائج لـ «$s»", icon = "search", top = 30))
    }
}
