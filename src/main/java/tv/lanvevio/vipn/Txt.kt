/*
 * Text view with chainable setters that each return the view, plus an optional fixed line height:
 * once lh sets lineH above zero, single-line text is measured to that height and onDraw re-centres
 * any layout taller than the space left.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Canvas
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

open class Txt(ctx: Context) : TextView(ctx) {
    /**
     * Zero or less turns off both the measure override and the custom drawing.
     */
    var lineH = 0f

    init {
        includeFontPadding = false
        setTextColor(-790554)
    }

    /** Даёт однострочному тексту высоту ровно lineH·textSize пикселей (плюс отступы). */
    fun lh(x: Float) = apply {
        lineH = x
        requestLayout()
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        super.onMeasure(wSpec, hSpec)
        if (lineH <= 0f) return
        if (layout == null || layout.lineCount <= 1)
            // E.g. textSize 40 and lineH 1.2 give round(48.0) = 48 px plus top and bottom padding.
            setMeasuredDimension(measuredWidth, Math.round(textSize * lineH) + paddingTop + paddingBottom)
    }

    /** Если layout выше отведённой высоты, рисует его сам, центрируя по вертикали. */
    override fun onDraw(c: Canvas) {
        val l = layout
        if (lineH > 0f && l != null) {
            // Overflow beyond the content height; shifting up by half of it, e.g. 3 px for 54 in
            // 48, cuts equal parts top and bottom.
            val dy = l.height - (height - paddingTop - paddingBottom)
            if (dy > 0) {
                paint.color = currentTextColor
                paint.drawableState = drawableState
                c.save()
                c.translate(paddingLeft.toFloat(), paddingTop - dy / 2f)
                l.draw(c)
                c.restore()
                return
            }
        }
        super.onDraw(c)
    }

    fun size(px: Float) = apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, px) }
    fun weight(w: Int) = apply { typeface = Fonts.get(context, w) }
    fun color(c: Int) = apply { setTextColor(c) }
    fun one() = apply { setSingleLine(true); ellipsize = TextUtils.TruncateAt.END }
    fun center() = apply { gravity = Gravity.CENTER }
    fun shadow(r: Float, dy: Float, c: Int) = apply { setShadowLayer(r, 0f, dy, c) }
}
