package tv.lanvevio.vipn

import android.graphics.Color

/**
 * Sty — مواصفات رسم (خلفية، تدرّج، حدود، حلقات، ظل) يرسمها StyPaint.
 */
class Sty(
    var bg: Int = Color.TRANSPARENT,               // لون مصمت بسيط
    var grad: IntArray? = null,                    // تدرّج إن وُجد
    var gradPos: FloatArray? = null,
    var radius: Float = 0f,
    var pill: Boolean = false,
    var bw: Float = 0f,
    var bc: Int = Color.TRANSPARENT,
    var ring: Float = 0f,
    var ringC: Int = Color.TRANSPARENT,
    var ring2: Float = 0f,                         // حلقة ثانية
    var ring2C: Int = Color.TRANSPARENT,
    var outline: Float = 0f,                       // حدّ خارجي (outline)
    var outlineC: Int = Color.TRANSPARENT,
    var outlineOff: Float = 0f,                    // إزاحة (outline-offset)
    var insetTop: Int = 0,                         // لمحة علوية داخلية
    var shadow: Float = 0f,
    var shadowY: Float = 0f,
    var shadowC: Int = Color.TRANSPARENT,
) {
    /**
     * Returns a new Sty with every field carried over, then runs f on the copy so only the
     * differences need setting. The grad and gradPos arrays are shared with the original, not
     * duplicated.
     */
    fun copy(f: Sty.() -> Unit = {}) =
        Sty(bg, grad, gradPos, radius, pill, bw, bc,
            ring, ringC, ring2, ring2C, outline, outlineC, outlineOff, insetTop,
            shadow, shadowY, shadowC).apply(f)
}
