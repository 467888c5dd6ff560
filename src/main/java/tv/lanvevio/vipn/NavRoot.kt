package tv.lanvevio.vipn

import android.content.Context
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class NavRoot(ctx: Context) : FrameLayout(ctx) {

    /** Layer-ul activ in care se cauta focusul; implicit acest view. */
    var layer: () -> ViewGroup = { this }

    /** true => view de chrome; folosit doar ca fallback cand focusul curent nu e pe chrome. */
    var chrome: ((View) -> Boolean)? = null

    /** Unit in px pentru pragul de overlap pe aceeasi linie. */
    var unitPx: Float = 1f

    /**
     * Hook special: returneaza un view pentru a forta tinta.
     * Returneaza null => foloseste cautarea generica.
     */
    var special: ((cur: View, direction: Int) -> View?)? = null

    init {
        clipChildren = false
        clipToPadding = false
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // Doar sageti
        val dir = when (direction) {
            View.FOCUS_LEFT -> intArrayOf(-1, 0)
            View.FOCUS_RIGHT -> intArrayOf(1, 0)
            View.FOCUS_UP -> intArrayOf(0, -1)
            View.FOCUS_DOWN -> intArrayOf(0, 1)
            else -> null
        } ?: return super.focusSearch(focused, direction)

        val root = layer()

        val cur = focused
        // Focus that is missing or outside the active layer restarts at the layer's first shown
        // focusable.
        if (cur == null || !isInside(cur, root)) return firstByTab(root)

        // Hook special
        special?.let { f -> f(cur, direction)?.let { return it } }

        // 0) pass rapid (vecin consecutiv)
        quickNeighborPass(cur, dir)?.let { return it }

        // 1) colectez candidati eligibili
        val focusables = ArrayList<View>(64)
        root.addFocusables(focusables, direction, View.FOCUSABLES_ALL)

        val curR = bounds(cur)
        val vertical = (dir[0] == 0)
        val cx0 = curR.centerX()
        val cy0 = curR.centerY()

        // A: aceeasi linie, B: diagonala
        var bestA: View? = null; var bestScoreA = 1e12f
        var bestB: View? = null; var bestScoreB = 1e12f
        // A2/B2: aceleasi bucket-uri pentru candidatii chrome
        var bestA2: View? = null; var bestScoreA2 = 1e12f
        var bestB2: View? = null; var bestScoreB2 = 1e12f

        val isCurChrome = chrome?.invoke(cur) == true
        for (cand in focusables) {
            // candidatii chrome se separa doar cand focusul curent nu e pe chrome
            val candIsChrome = !isCurChrome && chrome?.invoke(cand) == true
            if (cand === cur) continue
            // Ancestors and descendants of the current view are never targets.
            if (isInside(cand, cur) || isInside(cur, cand)) continue
            if (!cand.isShown) continue
            val r = bounds(cand)
            if (r.width() < 4f || r.height() < 4f) continue

            val cx = r.centerX(); val cy = r.centerY()
            val primary = if (vertical) (cy - cy0) * dir[1] else (cx - cx0) * dir[0]
            // Direction is judged center to center, so a center at most 2 px ahead is rejected.
            if (primary <= 2f) continue   // strict in directie

            // interval pe axa secundara + gap pe axa primara
            val gap: Float
            val overlap: Float
            if (vertical) {
                gap = if (dir[1] > 0) (r.top - curR.bottom) else (curR.top - r.bottom)
                overlap = minOf(r.right, curR.right) - maxOf(r.left, curR.left)
            } else {
                gap = if (dir[0] > 0) (r.left - curR.right) else (curR.left - r.right)
                overlap = minOf(r.bottom, curR.bottom) - maxOf(r.top, curR.top)
            }
            // Boxes that overlap along the primary axis have a negative gap. It is clamped to 0 so
            // they score no better than touching boxes.
            val gapPos = max(0f, gap)

            // distanta intre centre pe axa secundara
            val centerDist = if (vertical) abs(cx - cx0) else abs(cy - cy0)

            // bucket "aceeasi linie" (overlap suficient) vs diagonala
            val overlapNeed = min(
                unitPx * 8f,
                min(
                    if (vertical) r.width() else r.height(),
                    if (vertical) curR.width() else curR.height()
                ) / 3f
            )
            // A candidate counts as same-line when its cross-axis overlap exceeds the smaller of 8
            // units and a third of the narrower extent. With unitPx 2 and widths 120 and 30, the
            // need is min(16, 10) = 10 px.
            val sameLine = overlap > overlapNeed
            if (sameLine) {
                // Same-line example: gap 8 and centerDist 20 score 18. Any same-line pick still
                // outranks every diagonal pick because of the bucket order below.
                val score = gapPos + centerDist * 0.5f // usor centrat = preferat
                if (candIsChrome) {
                    if (score < bestScoreA2) { bestScoreA2 = score; bestA2 = cand }
                } else {
                    if (score < bestScoreA) { bestScoreA = score; bestA = cand }
                }
                continue
            }

            // diagonal orizontal: ignora candidatii prea departe pe verticala
            if (!vertical && centerDist > curR.height() * 1.2f + r.height() / 2) continue

            // Diagonal candidates pay heavily for cross-axis offset. Gap 10, primary 100 and
            // centerDist 50 score 10 + 30 + 120 = 160.
            val score = gapPos + primary * 0.3f + centerDist * 2.4f
            if (candIsChrome) {
                if (score < bestScoreB2) { bestScoreB2 = score; bestB2 = cand }
            } else {
                if (score < bestScoreB) { bestScoreB = score; bestB = cand }
            }
        }

        // prioritate: A ne-chrome, apoi B ne-chrome; apoi chrome A, apoi chrome B
        return bestA ?: bestB ?: bestA2 ?: bestB2 ?: cur
    }

    // --- helpers ---
    private fun quickNeighborPass(cur: View, d: IntArray): View? {
        val p = cur.parent as? ViewGroup ?: return null
        // RecyclerView children skip the sibling shortcut and go through the geometric search.
        if (p is RecyclerView) return null // cardurile le iau din geometrie
        val idx = p.indexOfChild(cur)
        if (idx < 0) return null

        val targets = when {
            // Vertical moves try one sibling only. The progress check below rejects a sibling
            // lying the wrong way.
            d[1] > 0 -> listOf(idx + 1)
            d[1] < 0 -> listOf(idx - 1)
            else -> listOf(idx + 1, idx - 1) // LEFT/RIGHT: vecin imediat (+1 apoi -1)
        }

        val curR = bounds(cur)
        if (curR.width() < 4f || curR.height() < 4f) return null

        for (i in targets) {
            if (i < 0 || i >= p.childCount) continue
            val c = p.getChildAt(i)
            if (!c.isFocusable || !c.isShown || !c.isEnabled) continue
            val r = bounds(c)
            if (r.width() < 4f || r.height() < 4f) continue

            if (d[1] != 0) {
                // vecinul trebuie sa avanseze in directie
                val progress = if (d[1] > 0) r.top - curR.top else curR.bottom - r.bottom
                if (progress <= 2f) continue
                // gap vertical limitat
                val gap = if (d[1] > 0) r.top - curR.bottom else curR.top - r.bottom
                // Example: a 100 px tall view tolerates a gap of up to 86 px.
                val maxGap = curR.height() * 0.8f + 6
                if (gap > maxGap) continue
                // overlap orizontal suficient
                val xOverlap = minOf(r.right, curR.right) - maxOf(r.left, curR.left)
                // The sibling must overlap at least 60% of the narrower width.
                if (xOverlap < min(r.width(), curR.width()) * 0.6f) continue
            } else {
                val progress = if (d[0] > 0) r.left - curR.left else curR.right - r.right
                if (progress <= 2f) continue
                val gap = if (d[0] > 0) r.left - curR.right else curR.left - r.right
                val maxGap = curR.width() * 0.5f + 6
                if (gap > maxGap) continue
                val yOverlap = minOf(r.bottom, curR.bottom) - maxOf(r.top, curR.top)
                if (yOverlap < min(r.height(), curR.height()) * 0.6f) continue
            }
            return c
        }
        return null
    }

    private fun bounds(v: View): RectF {
        v.getLocationInWindow(loc)
        val w = v.width * v.scaleX
        val h = v.height * v.scaleY
        return RectF(loc[0].toFloat(), loc[1].toFloat(), loc[0] + w, loc[1] + h)
    }

    /**
     * This buffer is shared. bounds reads it right after filling it, so every returned RectF is
     * independent.
     */
    private val loc = IntArray(2)

    private fun firstByTab(root: ViewGroup): View? {
        val list = ArrayList<View>()
        root.addFocusables(list, View.FOCUS_DOWN, View.FOCUSABLES_ALL)
        return list.firstOrNull { it.isShown }
    }

    companion object {
        fun isInside(v: View, root: View): Boolean {
            var p: View? = v
            while (p != null) {
                if (p === root) return true
                p = p.parent as? View
            }
            return false
        }
    }
}
