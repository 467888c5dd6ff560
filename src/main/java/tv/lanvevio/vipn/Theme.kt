/*
 * Color helpers; withA keeps a color's RGB and replaces its alpha with the fraction clamped to 0–1
 * and scaled to 0–255.
 */
package tv.lanvevio.vipn

import android.graphics.Color
import kotlin.math.roundToInt

fun withA(c: Int, a: Float): Int =
    (c and 0x00FFFFFF) or (((a.coerceIn(0f, 1f) * 255).roundToInt()) shl 24)

fun rgb(r: Int, g: Int, b: Int): Int = Color.rgb(r, g, b)
fun rgba(r: Int, g: Int, b: Int, a: Float): Int = withA(Color.rgb(r, g, b), a)
fun hex(s: String): Int = Color.parseColor(s)
