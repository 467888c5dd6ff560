package tv.lanvevio.vipn

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class DotView(private val main: Main, private val box: Box, private val mute: Int) : View(main) {
    val pp = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(cv: Canvas) {
        // The radius comes from the width alone and is reused for the y centre, so the view is
        // assumed square.
        val r = width / 2f
        pp.style = Paint.Style.STROKE
        pp.strokeWidth = main.u(2)
        pp.color = if (box.on) main.gold else mute
        // Inset by half the 2-unit stroke so the ring isn't clipped.
        cv.drawCircle(r, r, r - main.u(1), pp)
        if (box.on) {
            pp.style = Paint.Style.FILL
            pp.color = main.gold
            cv.drawCircle(r, r, r * .45f, pp)
        }
    }
}
