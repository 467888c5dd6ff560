/*
 * Draws an on/off switch: a track with corners rounded at half the height, gold when on and faint
 * white when off, under a round knob whose color and side both follow on.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** مفتاح تشغيل/إطفاء مرسوم: مسار + مقبض دائري. */
class Toggle(ctx: Context, val mm: Main, var on: Boolean) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val r = h / 2f
        // المسار
        p.color = if (on) mm.gold else withA(Color.WHITE, 0.14f)
        canvas.drawRoundRect(0f, 0f, w, h, r, r, p)
        // المقبض
        val kd = h - mm.u(6)
        val pad = mm.u(3)
        // The knob center is pad plus half the knob diameter in from the left edge when on, and in
        // from the right edge when off.
        val kx = if (on) pad + kd / 2f else w - pad - kd / 2f
        p.color = if (on) hex("#1a1204") else hex("#d9d4c7")
        canvas.drawCircle(kx, r, kd / 2f, p)
    }
}
