/*
 * Text view whose paint gets a top-to-bottom gradient, from a fixed colour through main's two gold
 * shades.
 */
package tv.lanvevio.vipn

import android.graphics.LinearGradient
import android.graphics.Shader

class BrandText(private val main: Main) : Txt(main) {
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // The gradient spans the new height, so it is rebuilt on every resize.
        paint.shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
            intArrayOf(hex("#fff3c4"), main.gold2, main.gold), null, Shader.TileMode.CLAMP)
    }
}
