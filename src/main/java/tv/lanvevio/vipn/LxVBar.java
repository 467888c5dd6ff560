/*
 * A vertical slider view: a thin track drawn from the bottom up to the current level, a round knob
 * at that point, and an icon string centred above the track. Every touch event sets the level from
 * the finger's height and reports it to one listener.
 */
package tv.lanvevio.vipn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class LxVBar extends View {
    private float level = 0.5f;
    private final String icon;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLevel listener;

    public interface OnLevel {
        void on(float level);
    }

    public LxVBar(Context c, String icon) {
        super(c);
        this.icon = icon;
        setClickable(true);
    }

    public void setOnLevel(OnLevel l) {
        this.listener = l;
    }

    /**
     * Clamps to 0..1 and redraws, but does not call the listener.
     */
    public void setLevel(float v) {
        this.level = Math.max(0f, Math.min(1f, v));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        float top = 30 * d, bottom = h - 4f * d;
        float x = w / 2f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x4DFFFFFF);
        float tw = 3 * d;
        c.drawRoundRect(new RectF(x - tw / 2, top, x + tw / 2, bottom), tw / 2, tw / 2, p);
        // Level 0 puts the knob at the bottom and 1 at the top; with top 30 and bottom 200, level
        // 0.5 gives y 115.
        float y = bottom - (bottom - top) * level;
        p.setColor(0xF2FFFFFF);
        c.drawRoundRect(new RectF(x - tw / 2, y, x + tw / 2, bottom), tw / 2, tw / 2, p);
        p.setColor(0xFFFFFFFF);
        c.drawCircle(x, y, 5 * d, p);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(16 * d);
        c.drawText(icon, x, 22 * d, p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float d = getResources().getDisplayMetrics().density;
        float top = 30f * d, bottom = getHeight() - 4f * d;
        // Keeps parent views from taking over the gesture once a drag starts.
        if (e.getAction() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        // The max(1, …) avoids dividing by zero on a very short view; touches above or below the
        // track are clamped by setLevel.
        setLevel(1f - (e.getY() - top) / Math.max(1f, bottom - top));
        if (listener != null) listener.on(level);
        return true;
    }
}
