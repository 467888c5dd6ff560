package tv.lanvevio.vipn

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * مُغلِّف رسم خفيف: يرسم Sty في أي مستطيل بلا Views/عقد تخطيط.
 */
class StyDrawable(val s: Sty) : Drawable() {
    override fun draw(canvas: Canvas) {
        canvas.save()
        // StyPaint.draw gets only width and height, so the origin moves to the bounds corner first.
        // save/restore keeps that shift off the caller's canvas.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        StyPaint.draw(canvas, s, bounds.width().toFloat(), bounds.height().toFloat())
        canvas.restore()
    }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
}
