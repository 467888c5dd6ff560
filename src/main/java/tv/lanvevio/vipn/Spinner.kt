package tv.lanvevio.vipn

import android.content.Context
import android.graphics.drawable.Animatable
import android.widget.ImageView

/** Loading spinner showing the animated lx_spin drawable; [c] is stored but
 *  not applied to the drawable. */
class Spinner(ctx: Context, val c: Int) : ImageView(ctx) {
    init {
        setImageDrawable(ctx.getDrawable(R.drawable.lx_spin))
        scaleType = ScaleType.FIT_CENTER
    }
    /**
     * The animation runs only while attached to a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (drawable as? Animatable)?.start()
    }
    /**
     * Stopped before the superclass detach so the drawable doesn't keep animating off-window.
     */
    override fun onDetachedFromWindow() {
        (drawable as? Animatable)?.stop()
        super.onDetachedFromWindow()
    }
}
