/*
 * Draws a gradient over the view's lower half, from transparent (colour 0) at mid-height to
 * withA(Color.BLACK, 0.78f) at the bottom.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/** تدريج أسود شفّاف يتلاشى من منتصف الشاشة للأسفل. */
class BottomShade(ctx: Context) : View(ctx) {
    private val p = Paint()
    override fun onDraw(c: Canvas) {
        // The shader is rebuilt on every draw so it follows the current height.
        p.shader = LinearGradient(0f, height * 0.5f, 0f, height.toFloat(), 0, withA(Color.BLACK, 0.78f), Shader.TileMode.CLAMP)
        c.drawRect(0f, height * 0.5f, width.toFloat(), height.toFloat(), p)
    }
}
