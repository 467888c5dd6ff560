/*
 * Paints a darkening overlay in colours from th.baseA, with every alpha scaled by th.dim: when sub
 * is true one even fill, otherwise three clamped gradients stacked from bottom, left and top.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/** Затемняющая виньетка поверх фона; сила задаётся th.dim. */
class Veil(ctx: Context, val th: Th, val sub: Boolean) : View(ctx) {
    private val paint = Paint()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val d = th.dim
        // The paint is reused, so a shader left from the last draw is cleared first.
        paint.shader = null
        if (sub) {
            // Внутри раздела — равномерная заливка
            paint.color = th.baseA(d * 0.84f)
            c.drawRect(0f, 0f, w, h, paint)
            return
        }
        // Основа: снизу
        paint.shader = LinearGradient(
            0f, h, 0f, h - h * 0.34f,
            th.baseA(0.90f * d), th.baseA(0f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, paint)
        // Левая часть; при d>1 остаток ширины заливается сплошным цветом
        val sw = 0.12f * (d - 1)
        paint.shader = LinearGradient(
            0f, 0f, w * 0.58f, 0f,
            th.baseA(0.6f * d), th.baseA(sw), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w * 0.58f, h, paint)
        if (d > 1f) {
            paint.shader = null; paint.color = th.baseA(sw)
            c.drawRect(w * 0.58f, 0f, w, h, paint)
        }
        // Верхняя полоса
        paint.shader = LinearGradient(
            0f, 0f, 0f, h * 0.22f,
            th.baseA(0.55f * d), th.baseA(0f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h * 0.22f, paint)
    }
}
