/*
 * Draws a speed dial in a fixed 220-unit design space that is scaled to the view's width. `to`
 * animates `shown` toward a target value, and each animation frame calls `invalidate`. `onDraw`
 * maps `shown` through `angleFor` onto a 270° arc, so the needle, the filled arc and the
 * highlighted ticks always agree. The large number comes from `text`, which is set separately from
 * `shown`, and the gradient shader is cached in `grad` until the width changes.
 */
package tv.lanvevio.vipn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.DecelerateInterpolator

/** Speed gauge: orange→gold arc, tick marks with labels, needle, value. */
class Gauge(ctx: Context, val m: Main) : View(ctx) {

    /**
     * Must stay ascending. Each adjacent pair gets an equal 270/8 = 33.75° slice, so the scale is
     * piecewise linear rather than uniform.
     */
    private val ticks = doubleArrayOf(0.0, 1.0, 5.0, 10.0, 20.0, 30.0, 50.0, 75.0, 100.0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val arcRect = RectF()

    /**
     * Only a display string, independent of `shown`; the setter redraws.
     */
    var text: String = "—"
        set(v) { field = v; invalidate() }

    private var shown = 0.0          // Mbps currently displayed
    private var anim: ValueAnimator? = null
    private var grad: Shader? = null
    /**
     * Starts at -1 so the first `onDraw` always builds the gradient.
     */
    private var lastWidth = -1

    /**
     * Starts from the current `shown`, so retargeting mid-animation continues smoothly from
     * wherever the needle is. Values above 100 still animate, but `angleFor` pins them at the end
     * of the arc.
     */
    fun to(v: Double, ms: Long = 600) {
        anim?.cancel()
        anim = ValueAnimator.ofFloat(shown.toFloat(), v.toFloat()).apply {
            duration = ms; interpolator = DecelerateInterpolator(1.6f)
            addUpdateListener { shown = (it.animatedValue as Float).toDouble(); invalidate() }
            start()
        }
    }
    /**
     * Jumps straight to zero without animating.
     */
    fun reset() { anim?.cancel(); shown = 0.0; invalidate() }

    /**
     * Stops the animator so its listener no longer updates or invalidates a detached view.
     */
    override fun onDetachedFromWindow() { anim?.cancel(); super.onDetachedFromWindow() }

    // value -> angle (deg); angle 0 = right, clockwise; starts at 7:30 (bottom-left)
    private fun angleFor(x: Double): Float {
        // Finds the last tick below x. For x=15 the loop passes 1, 5 and 10 and stops at 20,
        // giving seg=3, frac=0.5 and an angle of -225+3.5/8*270 = -106.875°. Above 100, seg
        // reaches 8 and frac is 0, which pins the angle at 45°.
        var seg = 0
        for (i in 0 until ticks.size - 1) if (x > ticks[i + 1]) seg = i + 1 else break
        val frac = if (seg >= ticks.size - 1) 0.0 else (x - ticks[seg]) / (ticks[seg + 1] - ticks[seg])
        return (-225 + (seg + minOf(1.0, frac)) / (ticks.size - 1) * 270).toFloat()
    }

    override fun onDraw(c: Canvas) {
        // Only width sets the scale, and nothing is drawn before layout gives the view a width.
        val f = width / 220f
        if (f <= 0) return
        c.save(); c.scale(f, f)
        val cx = 110f; val cy = 110f; val r = 86f

        arcRect.set(cx - r, cy - r, cx + r, cy + r)
        paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND; paint.strokeWidth = 14f
        paint.shader = null; paint.maskFilter = null
        paint.color = withA(Color.WHITE, 0.09f)
        c.drawArc(arcRect, -225f, 270f, false, paint)

        // Negative speeds are clamped so they land at the start angle of -225°.
        val ang = angleFor(shown.coerceAtLeast(0.0))
        // The gradient runs horizontally across the arc's bounds, so its colour follows the x
        // position rather than the progress along the arc.
        if (lastWidth != width) {   // gradient fixed in canvas space -> reuse until resize
            lastWidth = width
            grad = LinearGradient(cx - r, 0f, cx + r, 0f,
                intArrayOf(hex("#ff8a1f"), m.gold, hex("#fff1a8")), floatArrayOf(0f, .55f, 1f), Shader.TileMode.CLAMP)
        }
        // Skips the fill when the value is at or very near zero.
        if (ang > -224.5f) {   // filled arc (orange -> gold -> pale): blurred glow, then solid
            paint.shader = grad
            // The alpha modulates the shader for the blurred glow pass. The mask filter is cleared
            // afterwards so that later draws stay sharp.
            paint.alpha = 150
            paint.maskFilter = BlurMaskFilter(6f, BlurMaskFilter.Blur.NORMAL)
            c.drawArc(arcRect, -225f, ang + 225f, false, paint)
            paint.maskFilter = null
            paint.alpha = 255
            c.drawArc(arcRect, -225f, ang + 225f, false, paint)
            // Cleared so the ticks and needle use plain colours.
            paint.shader = null
        }

        // tick marks and labels, highlighted once reached
        textPaint.textSize = 10.5f; textPaint.typeface = Fonts.get(context, 700)
        paint.strokeWidth = 2f; paint.strokeCap = Paint.Cap.BUTT
        for (t in ticks) {
            val a = Math.toRadians(angleFor(t).toDouble())
            val cosA = Math.cos(a).toFloat(); val sinA = Math.sin(a).toFloat()
            // A tick lights once `shown` reaches it, with a 1e-6 tolerance for the float round
            // trip. Tick 0 stays dim while the value is zero.
            val reached = t <= shown + 1e-6 && shown > 0.0
            paint.color = if (reached) m.gold else withA(Color.WHITE, 0.35f)
            // Each tick runs radially inward from r-14 to r-22, and its label sits farther in at
            // r-34, nudged down 4 units.
            c.drawLine(cx + (r - 14) * cosA, cy + (r - 14) * sinA, cx + (r - 22) * cosA, cy + (r - 22) * sinA, paint)
            textPaint.color = if (reached) m.gold2 else hex("#9d917a")
            c.drawText(t.toInt().toString(), cx + (r - 34) * cosA, cy + (r - 34) * sinA + 4f, textPaint)
        }

        // needle (glow + white line + dark gold knob)
        val rad = Math.toRadians(ang.toDouble())
        // The needle tip sits at radius 56 (86-30).
        val nx = cx + (r - 30) * Math.cos(rad).toFloat()
        val ny = cy + (r - 30) * Math.sin(rad).toFloat()
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = 8f; paint.color = withA(m.gold, 0.35f)
        paint.maskFilter = BlurMaskFilter(4f, BlurMaskFilter.Blur.NORMAL)
        c.drawLine(cx, cy, nx, ny, paint); paint.maskFilter = null
        paint.strokeWidth = 4f; paint.color = Color.WHITE
        c.drawLine(cx, cy, nx, ny, paint)
        paint.style = Paint.Style.FILL; paint.color = hex("#1a1204"); c.drawCircle(cx, cy, 9f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = m.gold; c.drawCircle(cx, cy, 9f, paint)

        // center value
        textPaint.typeface = Fonts.get(context, 900); textPaint.textSize = 34f
        textPaint.color = Color.WHITE
        // Placed 98 units below the centre, inside the open bottom of the arc.
        c.drawText(text, cx, cy + 98f, textPaint)
        textPaint.typeface = Fonts.get(context, 400); textPaint.textSize = 12f
        textPaint.color = hex("#b8a988")
        c.drawText(if (Lang.en) "Mbps" else "ميجابت/ث", cx, cy + 118f, textPaint)

        // Matches the `save` before scaling.
        c.restore()
    }
}
