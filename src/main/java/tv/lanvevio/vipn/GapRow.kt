package tv.lanvevio.vipn

import android.content.Context
import android.widget.LinearLayout

// Row that puts `gap` as marginStart before every visible child except the first
// (marginStart keeps the spacing right in RTL too)
class GapRow(ctx: Context, val gap: Int) : LinearLayout(ctx) {
    override fun onMeasure(w: Int, h: Int) {
        if (gap > 0) {
            var first = true
            for (i in 0 until childCount) {
                val c = getChildAt(i)
                val lp = c.layoutParams as? MarginLayoutParams ?: continue
                // Gone children are skipped, so the first visible one gets no gap.
                if (c.visibility == GONE) continue
                val m = if (first) 0 else gap; first = false
                // Set before super.onMeasure so this pass uses them; resolving direction maps
                // start to left or right.
                if (lp.marginStart != m) { lp.marginStart = m; lp.resolveLayoutDirection(layoutDirection) }
            }
        }
        super.onMeasure(w, h)
    }
}
