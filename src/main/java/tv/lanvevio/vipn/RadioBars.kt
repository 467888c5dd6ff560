package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.abs
import kotlin.math.sin

/** أعمدة مستوى الإذاعة: تتحرك وهي شغّالة (live)، وتقف منخفضة غير كده. */
class RadioBars(ctx: Context, private val bars: Int, private val bottomColor: Int, private val topColor: Int) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var live = false
        set(v) { field = v; invalidate() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        paint.shader = LinearGradient(0f, h.toFloat(), 0f, 0f, bottomColor, topColor, Shader.TileMode.CLAMP)
    }

    override fun onDraw(c: Canvas) {
        // Each bar takes one slot; a third of the slot is the gap.
        val slot = width / bars.toFloat(); val bw = slot * 0.66f; val h = height.toFloat()
        val t = SystemClock.uptimeMillis() / 1000.0
        for (i in 0 until bars) {
            // While live each bar swings at its own speed and phase between 20% and 100%.
            val f = if (live) 0.2f + 0.8f * abs(sin(t * (2.1 + (i * 7 % 5) * 0.6) + i * 1.3)).toFloat() else 0.2f
            val x = i * slot + (slot - bw) / 2f
            c.drawRoundRect(x, h - h * f, x + bw, h, bw / 2f, bw / 2f, paint)
        }
        if (live) postInvalidateDelayed(60)
    }
}
