/*
 * Paints a Sty's box onto a Canvas sized w by h, in back-to-front order: shadow, ring2, ring,
 * fill, top inset line, border, outline. One shared Paint and RectF are reused, so each layer
 * resets style, shader and colour before drawing, and concurrent calls would clash. A colour layer
 * is skipped when its alpha byte (colour ushr 24) is zero.
 */
package tv.lanvevio.vipn

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

object StyPaint {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()
    fun draw(c: Canvas, s: Sty, w: Float, h: Float) {
        // A pill uses half the height as its radius. For example, h = 40 gives 20, which makes
        // fully round ends.
        val rad = if (s.pill) h / 2 else s.radius
        if (s.shadow > 0f && (s.shadowC ushr 24) > 0) {
            p.style = Paint.Style.FILL; p.shader = null
            // Four expanding passes. With shadow = 8, the passes use e = 8, 6, 4 and 2, and each
            // is drawn at one fifth of shadowC's alpha, so overlapping passes build density near
            // the box.
            for (i in 4 downTo 1) {
                val e = s.shadow * i / 4
                p.color = withA(s.shadowC, (s.shadowC ushr 24) / 255f / 5)
                r.set(-e, -e + s.shadowY, w + e, h + e + s.shadowY)
                c.drawRoundRect(r, rad + e, rad + e, p)
            }
        }
        if (s.ring2 > 0f) {
            p.style = Paint.Style.STROKE; p.shader = null; p.color = s.ring2C; p.strokeWidth = s.ring2
            // A stroke is centred on its path. Growing the rect by half the width puts the ring
            // wholly outside the box, and the radius grows by the same amount to stay concentric.
            // ring is drawn after ring2, so it covers ring2 where they overlap.
            val o = s.ring2 / 2; r.set(-o, -o, w + o, h + o); c.drawRoundRect(r, rad + o, rad + o, p)
        }
        if (s.ring > 0f) {
            p.style = Paint.Style.STROKE; p.shader = null; p.color = s.ringC; p.strokeWidth = s.ring
            val o = s.ring / 2; r.set(-o, -o, w + o, h + o); c.drawRoundRect(r, rad + o, rad + o, p)
        }
        r.set(0f, 0f, w, h)
        p.style = Paint.Style.FILL
        val g = s.grad
        if (g != null) {
            // The gradient runs vertically from top to bottom. Paint alpha scales a shader, so the
            // colour is set to opaque white to show the gradient colours at full strength.
            p.shader = LinearGradient(0f, 0f, 0f, h, g, s.gradPos, Shader.TileMode.CLAMP)
            p.color = Color.WHITE; c.drawRoundRect(r, rad, rad, p); p.shader = null
        } else if ((s.bg ushr 24) > 0) {
            p.color = s.bg; c.drawRoundRect(r, rad, rad, p)
        }
        if ((s.insetTop ushr 24) > 0) {
            p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f; p.color = s.insetTop
            val o = s.bw + 0.6f
            // The stroke is inset by bw plus half its own 1.2 width, to sit inside the border.
            // Clipping to the top o + 2 pixels leaves only the upper arc, drawn as a highlight.
            c.save(); r.set(o, o, w - o, h - o); c.clipRect(0f, 0f, w, o + 2f)
            c.drawRoundRect(r, (rad - o).coerceAtLeast(0f), (rad - o).coerceAtLeast(0f), p); c.restore()
        }
        if (s.bw > 0f && (s.bc ushr 24) > 0) {
            p.style = Paint.Style.STROKE; p.strokeWidth = s.bw; p.color = s.bc; p.shader = null
            // The border is inset by half its width, so it stays inside the bounds. The reduced
            // radius is clamped at 0.
            val o = s.bw / 2; r.set(o, o, w - o, h - o); c.drawRoundRect(r, (rad - o).coerceAtLeast(0f), (rad - o).coerceAtLeast(0f), p)
        }
        if (s.outline > 0f) {
            p.style = Paint.Style.STROKE; p.strokeWidth = s.outline; p.color = s.outlineC; p.shader = null
            // The outline sits outlineOff further out than a plain outer stroke and is drawn last,
            // on top of every other layer.
            val o = s.outline / 2 + s.outlineOff; r.set(-o, -o, w + o, h + o); c.drawRoundRect(r, rad + o, rad + o, p)
        }
    }
}
