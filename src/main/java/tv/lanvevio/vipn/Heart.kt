/*
 * Draws a red heart from path data on a 24-unit grid, scaled by the view's width only. The body is
 * drawn first, then a darker translucent shade over the right lobe, then a white oval highlight
 * rotated about the upper-left lobe.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

import androidx.core.graphics.PathParser

// red heart icon, drawn on a 24x24 grid
class Heart(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Parsed once at construction and reused on every draw.
     */
    private val outlinePath = PathParser.createPathFromPathData(
        "M12 21.2 2.9 12.6C.3 10.1.3 5.9 2.9 3.5 5.3 1.2 9.1 1.4 11.2 4L12 5l.8-1c2.1-2.6 5.9-2.8 8.3-.5 2.6 2.4 2.6 6.6 0 9.1z")
    private val shinePath = PathParser.createPathFromPathData(
        "M21.1 3.5c2.6 2.4 2.6 6.6 0 9.1L12 21.2l-2.2-2.1c5.6-3.6 10.4-8.6 11.3-15.6z")

    override fun onDraw(c: Canvas) {
        val s = width / 24f
        c.save(); c.scale(s, s)
        paint.color = hex("#ff1f4b"); c.drawPath(outlinePath, paint)        // heart body
        paint.color = withA(hex("#b0002a"), 0.55f); c.drawPath(shinePath, paint) // inner shade
        // crisp highlight on the upper-left lobe
        paint.color = withA(Color.WHITE, 0.75f)
        // The inner save confines the rotation to the highlight, and the outer restore undoes the
        // scale.
        c.save(); c.rotate(-35f, 7.2f, 6.6f)
        c.drawOval(4.5f, 5.0f, 9.9f, 8.2f, paint)
        c.restore()
        c.restore()
    }
}
