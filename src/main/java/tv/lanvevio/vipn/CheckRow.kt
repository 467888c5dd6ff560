/*
 * A checkbox row that draws its own square mark beside a text label inside a bordered Box. Tapping
 * anywhere flips checked, which repaints the mark, then hands the new value to onToggle.
 */
package tv.lanvevio.vipn

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class CheckRow(val m: Main, label: String) : Box(m) {
    /**
     * Starts true. Setting it from code also repaints the mark, but only a tap fires onToggle.
     */
    var checked: Boolean = true
        set(v) { field = v; mark.invalidate() }
    var onToggle: ((Boolean) -> Unit)? = null

    private val mark = object : View(m) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(c: Canvas) {
            val s = width.toFloat()
            // Every coordinate is a fraction of the width, so the mark scales with its layout
            // size.
            val r = s * 0.18f
            if (checked) {
                p.style = Paint.Style.FILL
                p.color = m.gold
                c.drawRoundRect(0f, 0f, s, s, r, r, p)
                // Тёмная галочка на золоте.
                p.style = Paint.Style.STROKE
                p.strokeWidth = s * 0.12f
                p.color = 0xFF000000.toInt()
                p.strokeCap = Paint.Cap.ROUND
                val path = Path().apply {
                    moveTo(s * 0.25f, s * 0.52f)
                    lineTo(s * 0.43f, s * 0.7f)
                    lineTo(s * 0.76f, s * 0.32f)
                }
                c.drawPath(path, p)
            } else {
                p.style = Paint.Style.STROKE
                p.strokeWidth = s * 0.08f
                p.color = hex("#767676")
                // Inset by 4% on each side, because half of the 8% stroke falls outside the
                // outline and would otherwise be clipped.
                c.drawRoundRect(s * 0.04f, s * 0.04f, s * 0.96f, s * 0.96f, r, r, p)
            }
        }
    }

    init {
        st = Sty(radius = m.u(9), bw = m.u(1).coerceAtLeast(1f), bc = 0)
        fst = st.copy { bc = m.gold2 }
        val row = m.row(10).apply {
            gravity = Gravity.CENTER
            // With right-to-left order, the mark, added first, sits to the right of the label.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            addView(mark, m.llp(22, 22))
            addView(m.txt(label, 17, 400, hex("#cfcabd")))
            setPadding(m.ui(12), m.ui(4), m.ui(12), m.ui(4))
        }
        addView(row, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Строка целиком — тач-цель.
        clickable {
            // Flip before the callback so onToggle receives the new state.
            checked = !checked
            onToggle?.invoke(checked)
        }
    }
}
