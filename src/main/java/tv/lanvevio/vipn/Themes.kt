/*
 * Holds the fixed theme list, keeps the chosen theme id in private preferences, and turns a
 * theme's CSS-style filter strings into an Android color filter. idx and cur read the stored id on
 * every call and map it to a list position, so a value written by set shows up on the next read.
 * filter parses each name(value) term from left to right and chains their matrices in that order.
 * It returns null for a blank string or "none".
 */
package tv.lanvevio.vipn

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import kotlin.math.cos
import kotlin.math.sin

object Themes {

    /**
     * List order matters: idx returns positions in this list, and position 0 is the fallback. Each
     * entry's last two strings are the filter chains that filter() parses; "none" yields no
     * filter.
     */
    val ALL: List<Th> = listOf(
        Th("gold",   "ذهبي",     hex("#ffc53d"), hex("#fae68d"), parseRgb("30,14,5"),   parseRgb("250,214,120"), parseRgb("250,214,120"), hex("#fff6dc"), hex("#e2cc98"), 1f,
            "saturate(1.15) brightness(1.06)",
            "none"),
        Th("ice",    "جليدي",   hex("#7fd0ff"), hex("#e6f4ff"), parseRgb("6,16,32"),  parseRgb("214,236,255"), parseRgb("214,236,255"), hex("#f2f8ff"), hex("#b9d0e6"), 1f,
            "grayscale(1) sepia(0.35) hue-rotate(170deg) saturate(1.7) brightness(1.2)",
            "grayscale(1) sepia(0.35) hue-rotate(170deg) saturate(1.8) brightness(1.15)"),
        Th("steam",  "نحاسي",    hex("#ff9a3c"), hex("#7fe0b2"), parseRgb("12,18,15"), parseRgb("120,200,160"), parseRgb("214,140,80"),  hex("#f3efe2"), hex("#b9c7b4"), 1f,
            "sepia(0.25) hue-rotate(-14deg) saturate(1.35) brightness(0.95)",
            "sepia(0.25) hue-rotate(-10deg) saturate(1.25)"),
        Th("violet", "بنفسجي",   hex("#4ef0ff"), hex("#ff6fd0"), parseRgb("15,13,34"), parseRgb("170,140,255"), parseRgb("170,140,255"), hex("#f4f0ff"), hex("#bdb6dc"), 1f,
            "hue-rotate(228deg) saturate(1.25) brightness(1.05)",
            "hue-rotate(235deg) saturate(1.25)"),
        Th("ocean",  "محيطي",    hex("#5ff4f0"), hex("#caf5f8"), parseRgb("6,30,46"),  parseRgb("150,245,255"), parseRgb("150,245,255"), hex("#effdff"), hex("#a8d6e0"), 1f,
            "hue-rotate(148deg) saturate(1.3) brightness(1.08)",
            "hue-rotate(150deg) saturate(1.3) brightness(1.08)"),
        Th("forest", "زمردي",    hex("#3cf078"), hex("#ffd36b"), parseRgb("8,20,15"),  parseRgb("130,235,160"), parseRgb("130,235,160"), hex("#effff4"), hex("#b2d4bd"), 1f,
            "hue-rotate(92deg) saturate(1.2)",
            "hue-rotate(95deg) saturate(1.2)"),
        Th("storm",  "أسطوري",   hex("#ff9a45"), hex("#e3ba87"), parseRgb("14,15,17"), parseRgb("227,186,135"), parseRgb("201,138,74"),  hex("#f5ede2"), hex("#bfb2a2"), 1f,
            "grayscale(0.55) sepia(0.45) saturate(1.2) brightness(0.92) contrast(1.08)",
            "saturate(0.75) brightness(0.95)"),
        Th("snow",   "ثلجي",    hex("#4fc3ff"), hex("#ffffff"), parseRgb("22,42,64"), parseRgb("235,245,255"), parseRgb("235,245,255"), hex("#ffffff"), hex("#d6e6f5"), 1.35f,
            "grayscale(1) sepia(0.3) hue-rotate(170deg) saturate(1.6) brightness(1.25)",
            "grayscale(1) sepia(0.35) hue-rotate(170deg) saturate(1.8) brightness(1.15)"),
        Th("fire",   "ناري",    hex("#ff7a1f"), hex("#ffc23a"), parseRgb("24,8,6"),   parseRgb("255,150,70"), parseRgb("255,150,70"), hex("#fff2e6"), hex("#e2b8a2"), 1f,
            "hue-rotate(-22deg) saturate(1.5) brightness(1.05)",
            "none"),
    )

    /**
     * Takes "r,g,b" with optional spaces around the parts. Fewer than three parts, or a
     * non-integer part, throws while ALL is being built.
     */
    private fun parseRgb(s: String): Int {
        val p = s.split(",").map { it.trim().toInt() }
        return Color.rgb(p[0], p[1], p[2])
    }

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("lx_ui", Context.MODE_PRIVATE)

    /**
     * The stored id may be missing or match no entry. In both cases indexOfFirst gives -1, and the
     * index falls back to 0, the first theme.
     */
    fun idx(c: Context): Int {
        val p = prefs(c)
        val id = p.getString("theme2", null)
        val f = ALL.indexOfFirst { it.id == id }
        return if (f >= 0) f else 0 // الافتراضي = ذهبي
    }

    fun cur(c: Context): Th = ALL[idx(c)]

    /**
     * The id is not checked against ALL, but idx falls back for unknown ids. apply() writes to
     * disk in the background, while later reads in the same process already see the new value.
     */
    fun set(c: Context, id: String) { prefs(c).edit().putString("theme2", id).apply() }

    /** صورة الثيم الافتراضية (drawable) */
    fun localRes(id: String): Int = when (id) {
        "gold" -> R.drawable.theme_gold
        "ice" -> R.drawable.theme_ice
        "steam" -> R.drawable.theme_steam
        "violet" -> R.drawable.theme_violet
        "ocean" -> R.drawable.theme_ocean
        "forest" -> R.drawable.theme_forest
        "storm" -> R.drawable.theme_storm
        "snow" -> R.drawable.theme_snow
        "fire" -> R.drawable.theme_fire
        else -> R.drawable.theme_gold
    }

    // ---- محرّك فلاتر CSS -> ColorMatrixColorFilter ----
    // يدعم: saturate / grayscale / sepia / hue-rotate / brightness / contrast
    fun filter(css: String): ColorMatrixColorFilter? {
        // A blank string or the exact string "none" gives null instead of a matrix.
        if (css.isBlank() || css == "none") return null
        val m = ColorMatrix()
        // Matches a lowercase name with hyphens and a signed decimal in parentheses, with an
        // optional "deg" suffix. Terms with other units, such as a percent sign, are not matched
        // and are skipped.
        val re = "([a-z-]+)\\(([-0-9.]+)(deg)?\\)".toRegex()
        re.findAll(css).forEach { mm ->
            val name = mm.groupValues[1]
            // A value such as "1.2.3" still matches the pattern, but toFloat then throws
            // NumberFormatException.
            val v = mm.groupValues[2].toFloat()
            // Each term starts from a new identity matrix. A name not handled by the when below
            // leaves it as identity, so unknown terms change nothing.
            val cm = ColorMatrix().apply {
                // For contrast(1.2), t = (0.5 - 0.6) * 255 = -25.5. Mid-gray stays fixed, because
                // 127.5 * 1.2 - 25.5 = 127.5.
                when (name) {
                    "saturate" -> setSaturation(v)
                    "grayscale" -> { val a=v.coerceIn(0f,1f); set(floatArrayOf(0.2126f+0.7874f*(1-a),0.7152f-0.7152f*(1-a),0.0722f-0.0722f*(1-a),0f,0f, 0.2126f-0.2126f*(1-a),0.7152f+0.2848f*(1-a),0.0722f-0.0722f*(1-a),0f,0f, 0.2126f-0.2126f*(1-a),0.7152f-0.7152f*(1-a),0.0722f+0.9278f*(1-a),0f,0f, 0f,0f,0f,1f,0f)) }
                    "contrast" -> { val t = (0.5f - v * 0.5f) * 255f; set(floatArrayOf(v,0f,0f,0f,t, 0f,v,0f,0f,t, 0f,0f,v,0f,t, 0f,0f,0f,1f,0f)) }
                    "sepia" -> { val a=v.coerceIn(0f,1f); set(floatArrayOf(0.393f+0.607f*(1-a),0.769f-0.769f*(1-a),0.189f-0.189f*(1-a),0f,0f, 0.349f-0.349f*(1-a),0.686f+0.314f*(1-a),0.168f-0.168f*(1-a),0f,0f, 0.272f-0.272f*(1-a),0.534f-0.534f*(1-a),0.131f+0.869f*(1-a),0f,0f, 0f,0f,0f,1f,0f)) }
                    "hue-rotate" -> {
                        // At 0deg, cos is 1 and sin is 0, so the first row becomes 0.213 + 0.787 =
                        // 1, 0, 0. The matrix is then identity, and only nonzero angles shift
                        // hues.
                        val rad = Math.toRadians(v.toDouble()); val cos = cos(rad).toFloat(); val sin = sin(rad).toFloat()
                        set(floatArrayOf(
                            0.213f+cos*0.787f-sin*0.213f, 0.715f-cos*0.715f-sin*0.715f, 0.072f-cos*0.072f+sin*0.928f, 0f,0f,
                            0.213f-cos*0.213f+sin*0.143f, 0.715f+cos*0.285f+sin*0.140f, 0.072f-cos*0.072f-sin*0.283f, 0f,0f,
                            0.213f-cos*0.213f-sin*0.787f, 0.715f-cos*0.715f+sin*0.715f, 0.072f+cos*0.928f+sin*0.072f, 0f,0f,
                            0f,0f,0f,1f,0f))
                    }
                    "brightness" -> set(floatArrayOf(v,0f,0f,0f,0f, 0f,v,0f,0f,0f, 0f,0f,v,0f,0f, 0f,0f,0f,1f,0f))
                }
            }
            // postConcat applies cm after everything already in m. The terms therefore take effect
            // in the order they are written, so "sepia(...) hue-rotate(...)" tints first and
            // rotates second.
            m.postConcat(cm)
        }
        // If no term matched, m is still identity, and the filter leaves colors unchanged.
        return ColorMatrixColorFilter(m)
    }
}
