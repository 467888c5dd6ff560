package tv.lanvevio.vipn

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class DotView(private val main: Main, private val box: Box) : View(main) {
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        var cx = width / 2f
        // Uses width too, so the dot sits width/2 from the top.
        var cy = width / 2f
        var r = main.u(12)
        // Focused draws a white ring around a dark ring, unfocused a faint white ring; the gold
        // core goes on top.
        if (box.isFocused) {
            p.color = -1
            c.drawCircle(cx, cy, main.u(5) + r, p)
            p.color = hex("#111111")
            c.drawCircle(cx, cy, main.u(3) + r, p)
        } else {
            p.color = withA(-1, 0.28f)
            c.drawCircle(cx, cy, main.u(3) + r, p)
        }
        p.color = main.gold
        c.drawCircle(cx, cy, r, p)
    }
}
