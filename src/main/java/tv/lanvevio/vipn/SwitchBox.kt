package tv.lanvevio.vipn

import android.graphics.Canvas
import android.graphics.Paint

/* ─── native widgets ─── */
class SwitchBox(private val main: Main) : Box(main) {
    val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun dispatchDraw(c: Canvas) {
        // Children are drawn first so the gold bar paints over them.
        super.dispatchDraw(c)
        if (!on) return
        // gold bar drawn just past the right edge while the box is on
        bar.color = withA(main.gold, .35f)
        // The wider faint bar is drawn first as a halo, then the narrower solid bar over it.
        c.drawRoundRect(width + main.u(2), main.u(7), width + main.u(10), height - main.u(7), main.u(4), main.u(4), bar)
        bar.color = main.gold
        c.drawRoundRect(width + main.u(4), main.u(10), width + main.u(8), height - main.u(10), main.u(2), main.u(2), bar)
    }
}
