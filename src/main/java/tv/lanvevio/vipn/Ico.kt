/*
 * Draws one named line glyph in the view's colour, on a grid centred in the view whose unit is a
 * twentieth of the shorter side, so the glyph spans about -10..10 units. onDraw resets the shared
 * Paint's style and width and then picks a shape by name. Each shape is built from a few local
 * helpers that map grid units to pixels. Setting color or flipX repaints the view, and a name with
 * no branch draws nothing.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * أيقونة مرسومة بالاسم بلون color. Geometry is in tenths of the radius, as in LxIcon (whose gear
 * is the same one); only the glyph is drawn, without LxIcon's round chip.
 */
class Ico(ctx: Context, private val name: String) : View(ctx) {
    /**
     * One Paint is shared by every shape. Some branches switch it to FILL or change its width, and
     * those changes last until the next onDraw resets them.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    /**
     * -1 as an ARGB int is opaque white.
     */
    var color = -1
        set(v) { field = v; invalidate() }
    /**
     * When true, the whole glyph is mirrored left to right about the view's centre.
     */
    var flipX = false
        set(v) { field = v; invalidate() }

    override fun onDraw(c: Canvas) {
        // Worked example: a 40×60 view gives a centre of (20,30) and r=2, so the grid point (5,-5)
        // lands at pixel (30,20).
        val cx = width / 2f; val cy = height / 2f; val r = minOf(width, height) / 20f
        // The mirror is applied before anything is drawn, so it covers every shape below.
        if (flipX) c.scale(-1f, 1f, cx, cy)
        // This reset is needed because the bell, gear, moon, next, prev, pause and starf branches
        // leave the Paint filled or at another width.
        p.color = color; p.style = Paint.Style.STROKE; p.strokeWidth = 1.6f * r
        fun x(v: Float) = cx + v * r
        fun y(v: Float) = cy + v * r
        // Takes x,y pairs: the first pair starts the path and each later pair extends it. The path
        // stays open, so a closed outline must repeat its first point.
        fun line(vararg v: Float) { val pa = Path(); pa.moveTo(x(v[0]), y(v[1])); for (i in 2 until v.size step 2) pa.lineTo(x(v[i]), y(v[i + 1])); c.drawPath(pa, p) }
        // Draws the same polyline filled, which closes it implicitly, then puts STROKE back so
        // later calls draw outlines again.
        fun fill(vararg v: Float) { p.style = Paint.Style.FILL; line(*v); p.style = Paint.Style.STROKE }
        // Corners are in grid units and rad defaults to 1.2 units. The current style decides
        // whether the rectangle is outlined or filled.
        fun rect(l: Float, t: Float, rr: Float, b: Float, rad: Float = 1.2f) = c.drawRoundRect(x(l), y(t), x(rr), y(b), rad * r, rad * r, p)
        // Builds ten points 36° apart, starting straight up, alternating between radius 6.8 (tips)
        // and 2.9 (notches). i=0 is (0,-6.8) and i=1 is at -54° on radius 2.9.
        fun star(): Path = Path().apply {
            for (i in 0 until 10) {
                val a = -Math.PI / 2 + i * Math.PI / 5; val d = if (i % 2 == 0) 6.8f else 2.9f
                val px = x(d * cos(a).toFloat()); val py = y(d * sin(a).toFloat())
                if (i == 0) moveTo(px, py) else lineTo(px, py)
            }
            close()
        }
        when (name) {
            "bell" -> {
                val pa = Path(); pa.moveTo(x(-5f), y(3.5f)); pa.lineTo(x(-5f), y(-0.5f))
                pa.cubicTo(x(-5f), y(-7.5f), x(5f), y(-7.5f), x(5f), y(-0.5f)); pa.lineTo(x(5f), y(3.5f)); c.drawPath(pa, p)
                line(-6.5f, 3.5f, 6.5f, 3.5f)
                p.style = Paint.Style.FILL; c.drawCircle(x(0f), y(5.8f), 1.4f * r, p)
            }
            "chev" -> line(-2f, -5.5f, 3f, 0f, -2f, 5.5f)
            "clap" -> {
                rect(-6.5f, -2f, 6.5f, 6f)
                rect(-6.5f, -6f, 6.5f, -2f, 0.6f)
                line(-2.5f, -6f, -4.5f, -2f); line(1.5f, -6f, -0.5f, -2f); line(5.5f, -6f, 3.5f, -2f)
            }
            "clock" -> { c.drawCircle(cx, cy, 6.8f * r, p); line(0f, -4.2f, 0f, 0f, 3f, 2f) }
            "film" -> {
                rect(-6f, -7f, 6f, 7f)
                line(-3f, -7f, -3f, 7f); line(3f, -7f, 3f, 7f); line(-3f, 0f, 3f, 0f)
                line(-6f, -3.5f, -3f, -3.5f); line(-6f, 3.5f, -3f, 3.5f); line(3f, -3.5f, 6f, -3.5f); line(3f, 3.5f, 6f, 3.5f)
            }
            "gear" -> {
                // LxIcon's gear (ring, 8 teeth from 4.4r to 5.6r, outer ring), 1.3 times larger without its chip.
                val g = 1.3f
                // With g=1.3 the inner ring has radius 2.86 units, the eight teeth run from 5.72
                // to 7.28 units at 45° steps, and the outer ring has radius 5.59 units.
                p.strokeWidth = 1.2f * r; c.drawCircle(cx, cy, 2.2f * g * r, p)
                p.strokeWidth = 1.8f * r
                for (i in 0 until 8) {
                    val a = i * Math.PI / 4; val co = cos(a).toFloat() * g; val si = sin(a).toFloat() * g
                    c.drawLine(x(4.4f * co), y(4.4f * si), x(5.6f * co), y(5.6f * si), p)
                }
                p.strokeWidth = 1.2f * r; c.drawCircle(cx, cy, 4.3f * g * r, p)
            }
            "home" -> { line(-7f, -0.5f, 0f, -7f, 7f, -0.5f); line(-4.8f, -2.5f, -4.8f, 6.5f, 4.8f, 6.5f, 4.8f, -2.5f) }
            "key" -> { c.drawCircle(x(-3.8f), cy, 2.8f * r, p); line(-1f, 0f, 7f, 0f); line(4.5f, 0f, 4.5f, 2.8f); line(7f, 0f, 7f, 2.8f) }
            "moon" -> {
                val a = Path().apply { addCircle(cx, cy, 6.5f * r, Path.Direction.CW) }
                // Subtracting a disc moved up and to the right from the main disc leaves a
                // crescent.
                a.op(Path().apply { addCircle(x(3.2f), y(-2.6f), 5.4f * r, Path.Direction.CW) }, Path.Op.DIFFERENCE)
                p.style = Paint.Style.FILL; c.drawPath(a, p)
            }
            "next" -> { fill(-5.5f, -6f, 2f, 0f, -5.5f, 6f); p.style = Paint.Style.FILL; rect(3.2f, -6f, 5.6f, 6f, 0.6f) }
            "prev" -> { fill(5.5f, -6f, -2f, 0f, 5.5f, 6f); p.style = Paint.Style.FILL; rect(-5.6f, -6f, -3.2f, 6f, 0.6f) }
            "out" -> { line(0f, -6.5f, -5.5f, -6.5f, -5.5f, 6.5f, 0f, 6.5f); line(-1.5f, 0f, 6.5f, 0f); line(3.5f, -3f, 6.5f, 0f, 3.5f, 3f) }
            "pause" -> { p.style = Paint.Style.FILL; rect(-5f, -6.5f, -1.6f, 6.5f, 0.8f); rect(1.6f, -6.5f, 5f, 6.5f, 0.8f) }
            "play" -> fill(-4.5f, -7f, 6.5f, 0f, -4.5f, 7f)
            "plus" -> { line(-6.5f, 0f, 6.5f, 0f); line(0f, -6.5f, 0f, 6.5f) }
            "power" -> {
                // The arc starts at -60° and sweeps 300° clockwise to -120°. This leaves a 60° gap
                // centred straight up, through which the stem runs from -8 to -1.
                c.drawArc(RectF(x(-6.5f), y(-6.5f), x(6.5f), y(6.5f)), -60f, 300f, false, p)
                line(0f, -8f, 0f, -1f)
            }
            "radio" -> {
                rect(-7.5f, -2.5f, 7.5f, 7f); line(-4f, -2.5f, 4f, -7.5f)
                c.drawCircle(x(-3.2f), y(2.2f), 2.2f * r, p); line(1.8f, 0.7f, 4.8f, 0.7f); line(1.8f, 3.7f, 4.8f, 3.7f)
            }
            "reload" -> {
                c.drawArc(RectF(x(-6.5f), y(-6.5f), x(6.5f), y(6.5f)), -60f, 300f, false, p)
                // Arrow head at the arc's end (the 10 o'clock point), pointing clockwise into the gap.
                fill(-1f, -6.9f, -4.6f, -7.9f, -2.6f, -3.4f)
            }
            "search" -> { c.drawCircle(x(-1.6f), y(-1.6f), 4.8f * r, p); line(2f, 2f, 6.5f, 6.5f) }
            "star" -> c.drawPath(star(), p)
            "starf" -> { p.style = Paint.Style.FILL_AND_STROKE; c.drawPath(star(), p) }
            "tv" -> { rect(-7.5f, -4f, 7.5f, 6.5f); line(-3.5f, -8f, 0f, -4f, 3.5f, -8f) }
        }
    }
}
