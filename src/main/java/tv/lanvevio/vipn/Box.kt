/*
 * A focusable frame whose background is painted from a Sty picked by state: focus or lit selects
 * fst, otherwise on selects onSt, otherwise st is used. A focus change redraws the frame, can
 * animate its scale, raises translationZ and fires onChange and then onFocus. When longPress is
 * set, centre and Enter keys are handled here. Key down starts a 650 ms timer. Key up cancels the
 * timer and clicks only if the timer had not yet fired.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

open class Box(ctx: Context) : FrameLayout(ctx) {
    var st = Sty()
    var fst: Sty? = null
    var onSt: Sty? = null
    /** يُفعَّل عند on=true (مثل: العنصر المشغَّل حاليًا). له الأولوية على st. */
    var on = false
        set(v) { field = v; invalidate(); onChange?.invoke() }
    /** يضيء (تحديد مشغَّل) دون أن يكون الـfocus */
    var lit = false
        set(v) { field = v; invalidate() }
    /**
     * A null style falls through: a focused box with no fst still tries onSt and then st.
     */
    open fun cur(): Sty =
        (if (isFocused || lit) fst else null) ?: (if (on) onSt else null) ?: st
    /** يُستدعى عند تغيّر on أو الـfocus */
    var onChange: (() -> Unit)? = null
    /** رد فعل فوكس عام */
    var onFocus: ((Boolean) -> Unit)? = null
    /**
     * Exactly 1.0 skips the scale animation entirely.
     */
    var focusScale = 1.0f
    /**
     * Read only in onSizeChanged, so it must be set before the box is first sized.
     */
    var clipRound = false
    /** ضغطة مطوّلة. يدعم DPAD_CENTER/ENTER/NUMPAD_ENTER */
    var longPress: (() -> Unit)? = null
        set(v) { field = v; isLongClickable = v != null }
    private var downAt = 0L
    private var lpDone = false
    /**
     * Runs only while focused; setting lpDone makes the coming key up skip the normal click.
     */
    private val lpRun = Runnable { if (isFocused) { lpDone = true; longPress?.invoke() } }
    /**
     * Without setWillNotDraw(false) a FrameLayout may skip draw(), and the style background would
     * never be painted.
     */
    init { setWillNotDraw(false); clipChildren = false; clipToPadding = false }

    override fun draw(canvas: Canvas) {
        // The style is painted before the children so content stays on top of it.
        StyPaint.draw(canvas, cur(), width.toFloat(), height.toFloat())
        super.draw(canvas)
    }

    /** يجعل العنصر قابلاً للتركيز والنقر */
    fun clickable(f: () -> Unit): Box { isFocusable = true; isClickable = true; setOnClickListener { f() }; return this }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        invalidate()
        if (focusScale != 1.0f) animate().scaleX(if (gainFocus) focusScale else 1f)
            .scaleY(if (gainFocus) focusScale else 1f).setDuration(150).setInterpolator(android.view.animation.DecelerateInterpolator()).start()
        // ارتفاع فوق كل شيء عند التركيز
        if (gainFocus) { translationZ = 6f }
        else translationZ = 0f
        onChange?.invoke(); onFocus?.invoke(gainFocus)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        if (clipRound) {
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(v: View, o: android.graphics.Outline) {
                    // Uses st, not cur(); a pill shape takes half the height, so a 40 px tall box
                    // gets radius 20.
                    val r = if (st.pill) v.height / 2f else st.radius
                    o.setRoundRect(0, 0, v.width, v.height, r)
                }
            }
            clipToOutline = true
        }
    }

    // فصل الضغطة المطوّلة عن العادية
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (longPress != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            // Auto-repeat downs while the key is held are ignored, so the 650 ms timer is not
            // restarted.
            if (event.repeatCount == 0) {
                downAt = event.eventTime; lpDone = false; removeCallbacks(lpRun)
                postDelayed(lpRun, 650)
            }
            // Consuming the down event keeps the default handler from clicking on key down.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (longPress != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            removeCallbacks(lpRun)
            // A short press becomes a normal click; after a long press the release does nothing.
            if (!lpDone) performClick()
            lpDone = false
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
    override fun performLongClick(): Boolean {
        // Touch long presses also go to longPress when it is set.
        val lp = longPress ?: return super.performLongClick(); lp.invoke(); return true
    }
}
