/*
 * Draws a round chip whose fill and ring track the view's pressed and focused state, with one of
 * four line icons on top. The pressed and focus-change overrides only trigger a redraw, since
 * onDraw reads that state each time it paints. Every icon coordinate is a multiple of one tenth of
 * the chip radius, so the shapes scale with the view's size.
 */
package tv.lanvevio.vipn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Small vector icon drawn on a dark-glass round chip: kind 0 is a back arrow,
 * kind 1 an open padlock, kind 2 a closed padlock, any other kind a gear.
 */
public class LxIcon extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int kind;

  public LxIcon(Context ctx, int kind) {
    super(ctx);
    this.kind = kind;
    // Focusable and clickable so the view can take focus and clicks; the amber focus ring in
    // onDraw appears only while isFocused() is true.
    setFocusable(true);
    setClickable(true);
  }

  public void setKind(int k) {
    kind = k;
    invalidate();
  }

  @Override
  public void setPressed(boolean p) {
    super.setPressed(p);
    // onDraw picks the fill colour from isPressed(), so without this redraw the chip would keep
    // its old shade after a press changes.
    invalidate();
  }

  @Override
  protected void onFocusChanged(boolean f, int d, Rect r) {
    super.onFocusChanged(f, d, r);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas c) {
    float d = getResources().getDisplayMetrics().density;
    float w = getWidth(), h = getHeight();
    float cx = w / 2f, cy = h / 2f;
    // The 1dp inset keeps the outline stroke inside the view bounds; e.g. a 40x40 px view at
    // density 2 gives rad = 20 - 2 = 18 and r = 1.8.
    float rad = Math.min(w, h) / 2f - 1f * d;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(isPressed() ? 0xB3000000 : 0x8C0B0B0D);
    c.drawCircle(cx, cy, rad, paint);
    paint.setStyle(Paint.Style.STROKE);
    if (isFocused()) {
      paint.setStrokeWidth(2f * d);
      paint.setColor(0xFFF2A516);
    } else {
      paint.setStrokeWidth(1f * d);
      paint.setColor(0x4DFFFFFF);
    }
    c.drawCircle(cx, cy, rad, paint);
    paint.setColor(0xFFFFFFFF);
    paint.setStrokeWidth(2f * d);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    // All icon offsets below are multiples of r, so the back arrow's ±4.5r reach spans 90% of the
    // radius at any size.
    float r = rad / 10f;
    if (kind == 0) { // Back arrow: shaft + arrowhead pointing left
      Path p = new Path();
      p.moveTo(cx + 4.5f * r, cy);
      p.lineTo(cx - 4.5f * r, cy);
      p.moveTo(cx - 0.5f * r, cy - 4f * r);
      p.lineTo(cx - 4.5f * r, cy);
      p.lineTo(cx - 0.5f * r, cy + 4f * r);
      c.drawPath(p, paint);
      return;
    }
    if (kind != 1 && kind != 2) { // Settings gear: ring + teeth
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f * d);
      c.drawCircle(cx, cy, 2.2f * r, paint);
      paint.setStrokeWidth(2.6f * d);
      for (int i = 0; i < 8; i++) {
        // Eight teeth at 45° steps, each a radial stroke from 4.4r to 5.6r that crosses the 4.3r
        // outer ring.
        double a = i * Math.PI / 4;
        float x0 = 4.4f * r * (float) Math.cos(a), y0 = 4.4f * r * (float) Math.sin(a);
        float x1 = 5.6f * r * (float) Math.cos(a), y1 = 5.6f * r * (float) Math.sin(a);
        c.drawLine(cx + x0, cy + y0, cx + x1, cy + y1, paint);
      }
      paint.setStrokeWidth(1.8f * d);
      c.drawCircle(cx, cy, 4.3f * r, paint);
      return;
    }
    // Padlock: body + shackle (kind 2 closed, kind 1 open and shifted right)
    float bw = 8f * r, bh = 5.6f * r, by = cy - 0.4f * r;
    paint.setStyle(Paint.Style.FILL);
    c.drawRoundRect(new RectF(cx - bw / 2f, by, cx + bw / 2f, by + bh), 1.2f * r, 1.2f * r, paint);
    paint.setStyle(Paint.Style.STROKE);
    Path sh = new Path();
    // ax is the shackle's centre line; the open lock moves it 2.2r right of the body centre.
    float ax = kind == 2 ? cx : cx + 2.2f * r;
    float sx = ax - 2.4f * r, sy = by - 1.5f * r;
    if (kind == 2) {
      sh.moveTo(sx, by);
      sh.lineTo(sx, sy);
      // With a 180° start and 180° sweep, arcTo traces the top half of a 4.8r-wide oval, so the
      // shackle peaks at sy - 2.4r.
      sh.arcTo(new RectF(sx, sy - 2.4f * r, sx + 4.8f * r, sy + 2.4f * r), 180f, 180f);
      sh.lineTo(sx + 4.8f * r, by);
    } else {
      // The open shackle's left leg starts 1.2r above the body, leaving a visible gap.
      sh.moveTo(sx, by - 1.2f * r);
      sh.arcTo(new RectF(sx, sy - 2.4f * r, sx + 4.8f * r, sy + 2.4f * r), 180f, 180f);
      sh.lineTo(sx + 4.8f * r, sy + 0.3f * r);
    }
    c.drawPath(sh, paint);
  }
}
