package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

// Poster background: a linear gradient between two colours derived from the
// hue, or a dark radial gradient when marked.
class PosterBg(ctx: Context) : View(ctx) {

  /**
   * Setting the hue triggers a redraw.
   */
  var h = 0;        set(v) { field = v; invalidate() }
  var mark = true

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  private fun hsl(h: Float, s: Float, l: Float): Int {
    // Converts HSL to HSV for Android's HSVToColor.
    val v = l + s * minOf(l, 1 - l)            // brightness portion
    // HSV saturation from HSL. The zero guard covers l=0. Example: l=0.34, s=0.5 gives v=0.51 and
    // satHsv≈0.67.
    val satHsv = if (v != 0f) 2 * (1 - l / v) else 0f
    return Color.HSVToColor(floatArrayOf(h, satHsv, v))
  }

  override fun onDraw(c: Canvas) {
    val w = width.toFloat(); val hgt = height.toFloat()
    if (mark) {
      paint.shader = RadialGradient(w * 0.5f, hgt * 0.4f,
        maxOf(w, hgt) * 0.7f, intArrayOf(hex("#2a1209"), hex("#0e0605")), null, Shader.TileMode.CLAMP)
      c.drawRect(0f, 0f, w, hgt, paint)
      return
    }
    // Gradient from the top-left corner down towards the bottom edge.
    val c1 = hsl(h.toFloat(), 0.5f, 0.34f)
    // The second hue is 40° further on, wrapped past 360, e.g. 340 becomes 20.
    val c2 = hsl(((h + 40) % 360).toFloat(), 0.55f, 0.12f)
    paint.shader = LinearGradient(0f, 0f, w * 0.34f, hgt, c1, c2, Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, w, hgt, paint)
  }
}
