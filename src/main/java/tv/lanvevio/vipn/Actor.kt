/*
 * Builds the actor page: a header with the photo over a star placeholder and the name, then a body
 * that load() fills from core.actorWorks. Each load shows a spinner, drops the answer if alive(q)
 * says the screen changed, and otherwise adds movie and series rows, an empty box, or an error box
 * whose retry calls load() again.
 */
package tv.lanvevio.vipn

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import kotlinx.coroutines.launch

/* ============================== ACTOR SCREEN ============================== */
// the person's works found in the catalogue: movies and series rows, the title the page
// was opened from first in its row
fun Main.viewActor(v: V, q: Int) {
    val m = main ?: return
    // Row width: the screen width less a 44-unit margin on each side.
    val w = SW - 2 * 44f
    val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; noClip() }
    val out = col(10).apply { setPadding(ui(44f - 6), ui(14), 0, ui(30)) }
    scroll.addView(out)
    m.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    val head = row(16)
    val ph = Box(this).apply { st = Sty(bg = withA(-1, 0.08f), pill = true); clipRound = true }
    ph.addView(ico("star", withA(-1, 0.3f)), FrameLayout.LayoutParams(ui(34), ui(34), Gravity.CENTER))
    // The star is added first, so this image, filling the circle above it, hides it; with no photo
    // only the star shows.
    if (v.actorPhoto.isNotEmpty()) ph.addView(ImageView(this).also { img(it, v.actorPhoto) }, FrameLayout.LayoutParams(-1, -1))
    head.addView(ph, llp(84, 84))
    head.addView(txt(v.actorName, 30, 900, -1).one().apply { textDirection = View.TEXT_DIRECTION_ANY_RTL })
    out.addView(head, llp(-1, -2).apply { leftMargin = ui(6); rightMargin = ui(6); bottomMargin = ui(6) })
    val body = col(10)
    out.addView(body, llp(-1, -2))

    fun load() {
        body.removeAllViews()
        body.addView(Spinner(this, gold), llp(38, 38).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = ui(40) })
        scope.launch {
            // Without an origin the kind goes as null and the id as 0.
            val r = core.actorWorks(v.actorId, v.origin?.first, v.origin?.second ?: 0)
            if (!alive(q)) return@launch
            body.removeAllViews()
            if (!r.ok) { body.addView(emptyBox("تعذر تحميل أعمال الممثل.", retry = { load() }, top = 30)); return@launch }
            if (r.movies.isNotEmpty()) body.addView(posterRow("أفلام", r.movies.map { it to "vod" }, w))
            if (r.series.isNotEmpty()) body.addView(posterRow("مسلسلات", r.series.map { it to "series" }, w))
            if (body.childCount == 0) { body.addView(emptyBox("لا توجد أعمال لهذا الممثل في المكتبة.", icon = "film", top = 30)); return@launch }
            // Posted so focus is set after the rows are laid out; alive(q) is checked again
            // because the screen may have changed meanwhile.
            body.post { if (alive(q)) focusFirst(body, findKey(body, v.focus)) }
        }
    }
    load()
}
