/*
 * Draws a small round indicator whose mode is chosen by whether a mute colour was passed: onDraw
 * hands off to ring when it is set, otherwise it paints a focus-dependent halo under a gold dot.
 */
package tv.lanvevio.vipn

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** 2 arguments: gold dot with a focus ring; 3 arguments: option ring filled when box.on, mute otherwise. */
class DotView(private val main: Main, private val box: Box, private val mute: Int? = null) : View(main) {
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    val pp = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        mute?.let { ring(c, it); return }
        val cx = width / 2f
        val cy = width / 2f
        val r = main.u(12)
        if (box.isFocused) {
            p.color = -1
            c.drawCircle(cx, cy, main.u(5) + r, p)
            // Drawing a dark disc 3u wider than the dot over a white one 5u wider leaves a 2u
            // white ring around a dark gap.
            p.color = hex("#111111")
            c.drawCircle(cx, cy, main.u(3) + r, p)
        } else {
            p.color = withA(-1, 0.28f)
            c.drawCircle(cx, cy, main.u(3) + r, p)
        }
        p.color = main.gold
        c.drawCircle(cx, cy, r, p)
    }
    private fun ring(cv: Canvas, mute: Int) {
        val r = width / 2f
        pp.style = Paint.Style.STROKE
        pp.strokeWidth = main.u(2)
        pp.color = if (box.on) main.gold else mute
        // Insetting by 1u, half the 2u stroke, keeps the outline inside the view bounds.
        cv.drawCircle(r, r, r - main.u(1), pp)
        if (box.on) {
            pp.style = Paint.Style.FILL
            pp.color = main.gold
            // The filled centre takes 45% of the radius, leaving a gap inside the outline.
            cv.drawCircle(r, r, r * .45f, pp)
        }
    }
}
