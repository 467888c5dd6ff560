package tv.lanvevio.vipn;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Overlay that shows the video quality: resolution (and a family
 * label), frame-rate, codec and download throughput. It is driven by a [Source]
 * so the host decides where the numbers come from.
 *
 * Drawn as a pill in the top-right corner: dark translucent fill with a thin
 * light outline.
 *
 * Updates itself once a second while it is visible and is completely inert
 * (no timer) while it is hidden.
 */
public final class LxStats {

    /**
     * Plain data holder filled by the Source on each draw; zero or null fields mean the value is
     * unknown.
     */
    public static final class Info {
        public int w, h;
        public float fps;            // 0 = unknown
        public String codec;         // e.g. "video/hevc", may be null
        public long bytes;           // running byte counter
        public long dur, pos;
    }

    public interface Source { Info read(); }

    private final TextView textView;
    private final Source src;
    private final Handler ui;
    private long lastBytes = -1, lastAt = 0, hideAt = 0;
    private double mbps = 0;
    private boolean on = false;

    /**
     * Parented directly to the given [FrameLayout] so it can be brought to
     * the front of its siblings when shown.
     */
    public LxStats(Context ctx, FrameLayout host, Handler h, float dp, Source s) {
        ui = h;
        src = s;
        textView = new TextView(ctx);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(14f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLineSpacing(0, 1.15f);
        textView.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        int px = (int) (12 * dp);
        // Horizontal padding is 1.5 times the vertical one, e.g. dp 2 gives 24 px top and bottom
        // and 36 px on the sides.
        textView.setPadding(px + px / 2, px, px + px / 2, px);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(14 * dp);
        gd.setColor(0xC8101014);
        gd.setStroke((int) Math.max(1, dp), 0x66FFFFFF);
        textView.setBackground(gd);

        // Starts hidden, matching on == false, so no tick runs until show() is called.
        textView.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp
                = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        lp.topMargin = lp.rightMargin = (int) (18 * dp);
        host.addView(textView, lp);
    }

    /** Show for [ms] (then auto-hide); 0 hides immediately. */
    public void show(long ms) {
        if (ms <= 0) {
            hideAt = 0;
            on = false;
            textView.setVisibility(View.GONE);
            ui.removeCallbacks(tick);
            return;
        }
        hideAt = SystemClock.uptimeMillis() + ms;
        // Only a hidden-to-shown change starts the tick chain. A repeated show() just pushes
        // hideAt later. The removeCallbacks keeps two chains from running at once.
        if (!on) {
            on = true;
            draw();
            ui.removeCallbacks(tick);
            ui.postDelayed(tick, 1000);
        }
        textView.setVisibility(View.VISIBLE);
        textView.bringToFront();
    }

    public boolean shown() {
        return on;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick already queued when show(0) ran returns here without reposting.
            if (!on) return;
            if (SystemClock.uptimeMillis() >= hideAt) {
                show(0);
                return;
            }
            draw();
            ui.postDelayed(this, 1000);
        }
    };

    private void draw() {
        // A Source that throws or returns null is treated as an empty Info, so the overlay shows
        // its placeholder instead of failing.
        Info inf = null;
        try {
            inf = src.read();
        } catch (Throwable ignored) {
        }
        if (inf == null) inf = new Info();

        // Live throughput from the byte delta.
        long now = SystemClock.uptimeMillis();
        // Rate is computed only with a previous sample, a counter that did not go backward, and
        // elapsed time. Otherwise the last rate is kept. Example: 2,500,000 bytes in 1000 ms gives
        // 20 Mbps.
        if (lastBytes >= 0 && inf.bytes >= lastBytes && now > lastAt)
            mbps = (inf.bytes - lastBytes) * 8.0 / ((now - lastAt) / 1000.0) / 1e6;
        // The baseline moves even after a counter drop, so the next tick measures from the new
        // value.
        lastBytes = inf.bytes;
        lastAt = now;

        StringBuilder sb = new StringBuilder();
        if (inf.w > 0 && inf.h > 0) {
            sb.append(label(inf.w, inf.h));
            sb.append("  ·  ").append(inf.w).append("×").append(inf.h);
            // fps of 0 means unknown, and anything up to 1 is not shown.
            if (inf.fps > 1) sb.append("  ·  ").append(Math.round(inf.fps)).append(" fps");
        } else {
            sb.append(LxLang.en ? "Quality: reading…" : "الجودة: جاري القراءة…");
        }
        String codec = codec(inf.codec);
        if (codec != null) sb.append("\n").append(codec);

        // Megabits per second go back to kilobytes per second for display. Example: 20 Mbps gives
        // 20e6 / 8 / 1024, about 2441 KB/s, shown as "2,441 KB/s".
        sb.append("\n⬇  ").append(lastAt == 0 || mbps <= 0 ? "…"
                : String.format(java.util.Locale.US, "%,d KB/s", Math.round(mbps * 1e6 / 8 / 1024)));

        textView.setText(sb.toString());
    }

    // ---------------- helpers ----------------

    /** "4K UHD" / "FHD" style label from the short and long edge, robust to
     * portrait/landscape and ultra-wide. */
    static String label(int w, int h) {
        // Either edge can reach a tier. A portrait 1080×1920 is FHD through its short edge, and an
        // ultra-wide 3840×1600 is 4K UHD through its long edge.
        int small = Math.max(Math.min(w, h), 0);
        int big = Math.max(w, h);
        if (small >= 2000 || big >= 3600) return "4K UHD";
        if (small >= 1400 || big >= 2500) return "2K QHD";
        if (small >= 1000 || big >= 1900) return "FHD";
        if (small >= 700 || big >= 1250) return "HD";
        return "SD";
    }

    static String codec(String mime) {
        if (mime == null || mime.isEmpty()) return null;
        String m = mime.toLowerCase(java.util.Locale.US);
        if (m.contains("hevc") || m.contains("h265") || m.contains("hvc1") || m.contains("hev1")) return "H.265 / HEVC";
        if (m.contains("avc") || m.contains("h264")) return "H.264 / AVC";
        if (m.contains("av01") || m.contains("av1")) return "AV1";
        if (m.contains("vp9") || m.contains("vp09")) return "VP9";
        if (m.contains("mpeg2") || m.contains("mp2v") || m.contains("mpgv")) return "MPEG-2";
        if (m.contains("dolby") || m.contains("dvhe") || m.contains("dvh1")) return "Dolby Vision";
        // Unmatched types fall back to the bare subtype, e.g. "video/mp4v-es" becomes "MP4V-ES".
        return mime.replace("video/", "").toUpperCase(java.util.Locale.US);
    }
}
