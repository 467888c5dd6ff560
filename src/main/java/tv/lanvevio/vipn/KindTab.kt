/*
 * Draws a tab whose style set is chosen once at construction, then paints accent marks over its
 * children in dispatchDraw. Segment tabs show the kc underline only when on or focused, plus a
 * focus frame and a one-pixel left divider unless firstSeg, while chip tabs always show it.
 */
package tv.lanvevio.vipn

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/** A filter chip / settings tab with a colored bottom underline (segment tabs show
 *  it only when active or focused). Segment tabs also get a focus border and a
 *  left divider unless they are the first segment. */
class KindTab(val m: Main, val kc: Int, val seg: Boolean,
              val firstSeg: Boolean) : Box(m) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init {
        if (seg) {
            st = Sty()
            onSt = Sty(grad = intArrayOf(hex("#1a1a20"), hex("#121216")))
            fst = Sty(bg = hex("#202026"))
        } else {
            st = Sty(bg = hex("#101014"), radius = m.u(11),
                bc = hex("#26262c"), bw = m.u(1).coerceAtLeast(1f))
            onSt = Sty(grad = intArrayOf(hex("#17171c"), hex("#101014")),
                radius = m.u(11), bc = kc, bw = m.u(1).coerceAtLeast(1f),
                shadowC = kc, shadow = m.u(1))
            fst = Sty(bg = hex("#1a1a1f"), radius = m.u(11), bc = kc,
                bw = m.u(1).coerceAtLeast(1f), shadowC = kc,
                shadow = m.u(2))
        }
    }

    override fun dispatchDraw(c: Canvas) {
        super.dispatchDraw(c)
        val w = width.toFloat(); val h = height.toFloat()
        if (!seg || on || isFocused) {
            paint.color = kc
            c.save()
            // Clipping to the chips' 11-unit corner radius makes the 3-unit underline follow the
            // rounded bottom; segments clip square.
            val r = if (seg) 0f else m.u(11)
            val p = Path()
            p.addRoundRect(0f, 0f, w, h, r, r, Path.Direction.CW)
            c.clipPath(p)
            c.drawRect(0f, h - m.u(3), w, h, paint)
            c.restore()
        }
        if (seg && isFocused) {
            // The color is still kc here, because focus also ran the underline block above.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = m.u(2)
            c.drawRect(m.u(1), m.u(1),
                w - m.u(1), h - m.u(1), paint)
            // The shared paint is reset to fill, or the divider and later underlines would draw as
            // outlines.
            paint.style = Paint.Style.FILL
        }
        if (seg && !firstSeg) {
            paint.color = hex("#26262c")
            c.drawRect(0f, 0f, 1f, h, paint)
        }
    }
}
