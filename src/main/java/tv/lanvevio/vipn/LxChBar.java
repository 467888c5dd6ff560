package tv.lanvevio.vipn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The channel and programme bar at the foot of the picture: channel number, logo, name and group,
 * the programme on now (its times and how far it has run) and the next one, and a quality badge
 * read from the [LxStats.Source]. For a movie or episode (vod) only the title shows.
 *
 * It also hosts the player's control rows (dock / dockLive). The rows show while controls(true);
 * show(ms) shows the bar for ms and hides it on the Handler, but the bar stays while the controls
 * are on.
 */
public final class LxChBar {

    /** Accent colours (the theme's gold pair); PlayerHub sets them before each start. */
    public static int ACC = 0xFFF2A516, ACC2 = 0xFFFFC53D;

    private final Activity act;
    private final Handler ui;
    private final float dp;
    private final LxStats.Source src;
    private final LinearLayout bar, epgBox, rows;
    private final ImageView logoIv;
    private final TextView numTv, titleTv, groupTv, tierTv, nowTv, nextTv;
    private final View done, left;
    private JSONArray epg;
    private String logo = "";
    private boolean vod = false, shown = false, ctl = false;

    /** Parented to [host] at its bottom edge, hidden until show() or controls(true). */
    public LxChBar(Activity a, FrameLayout host, Handler h, float density, LxStats.Source s) {
        act = a;
        ui = h;
        dp = density;
        src = s;
        bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.VERTICAL);
        // Same card as the players' own dock: dark gradient, round corners, thin gold edge.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xC81E1810, 0xEB0A0806});
        bg.setCornerRadius(px(18));
        bg.setStroke(Math.max(1, px(1)), 0x59FFC53D);
        bar.setBackground(bg);
        bar.setPadding(px(14), px(8), px(14), px(8));

        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.HORIZONTAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        info.setLayoutDirection(LxLang.en ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        numTv = text(18, ACC, true);
        info.addView(numTv, margins(-2, -2, 0));
        logoIv = new ImageView(a);
        logoIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        info.addView(logoIv, margins(px(44), px(44), 0));
        LinearLayout names = new LinearLayout(a);
        names.setOrientation(LinearLayout.VERTICAL);
        titleTv = text(16, 0xFFFFFFFF, true);
        groupTv = text(12, 0xFFB8B8B8, false);
        names.addView(titleTv);
        names.addView(groupTv);
        info.addView(names, margins(0, -2, 1));
        tierTv = text(11, ACC, true);
        tierTv.setPadding(px(8), px(2), px(8), px(2));
        GradientDrawable tb = new GradientDrawable();
        tb.setCornerRadius(px(8));
        tb.setStroke(Math.max(1, px(1)), ACC);
        tierTv.setBackground(tb);
        info.addView(tierTv, margins(-2, -2, 0));
        bar.addView(info, new LinearLayout.LayoutParams(-1, -2));

        // Now: "20:00 – 21:30  title", a thin track filled by the share already run, then next.
        epgBox = new LinearLayout(a);
        epgBox.setOrientation(LinearLayout.VERTICAL);
        epgBox.setLayoutDirection(info.getLayoutDirection());
        nowTv = text(13, 0xFFFFFFFF, false);
        epgBox.addView(nowTv);
        LinearLayout track = new LinearLayout(a);
        track.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setCornerRadius(px(2));
        trackBg.setColor(0x2EFFFFFF);
        track.setBackground(trackBg);
        done = new View(a);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ACC, ACC2});
        fill.setCornerRadius(px(2));
        done.setBackground(fill);
        left = new View(a);
        track.addView(done, new LinearLayout.LayoutParams(0, -1, 0));
        track.addView(left, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, Math.max(2, px(3)));
        tl.topMargin = tl.bottomMargin = px(4);
        epgBox.addView(track, tl);
        nextTv = text(12, 0xFFB8B8B8, false);
        epgBox.addView(nextTv);
        bar.addView(epgBox, new LinearLayout.LayoutParams(-1, -2));

        rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setVisibility(View.GONE);
        bar.addView(rows, new LinearLayout.LayoutParams(-1, -2));

        bar.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        lp.leftMargin = lp.rightMargin = px(24);
        lp.bottomMargin = px(22);
        host.addView(bar, lp);
    }

    /** Channel number (0 = none), title, group and logo URL ("" = none). */
    public void set(int num, String title, String group, String logoUrl) {
        numTv.setText(num > 0 ? String.valueOf(num) : "");
        titleTv.setText(title == null ? "" : title);
        groupTv.setText(group == null ? "" : group);
        String u = logoUrl == null ? "" : logoUrl;
        if (!u.equals(logo)) {
            logo = u;
            logoIv.setImageDrawable(null);
            if (u.startsWith("http")) loadLogo(u);
        }
        draw();
    }

    /** Programmes as [[startMs, stopMs, title, desc], ...] (Epg.native), or null for none. */
    public void epg(JSONArray a) {
        epg = a;
        draw();
    }

    /** A movie or episode: only the title (and the docked rows) show. */
    public void vod(boolean v) {
        vod = v;
        draw();
    }

    /** Shows the bar for ms, then hides it unless the controls are on; 0 hides it now. */
    public void show(long ms) {
        ui.removeCallbacks(hider);
        shown = ms > 0;
        if (shown) ui.postDelayed(hider, ms);
        apply();
    }

    /** The docked control rows show with the bar while on. */
    public void controls(boolean on) {
        ctl = on;
        rows.setVisibility(on ? View.VISIBLE : View.GONE);
        apply();
    }

    /** VOD: the progress row and the action row, taken out of the player's hidden dock. */
    public void dock(LinearLayout bars, LinearLayout actions) {
        take(bars);
        take(actions);
    }

    /** Live: the action row only. */
    public void dockLive(LinearLayout actions) {
        take(actions);
    }

    // ---------------- helpers ----------------

    private final Runnable hider = () -> {
        shown = false;
        apply();
    };

    private void take(View v) {
        ViewGroup p = (ViewGroup) v.getParent();
        if (p != null) p.removeView(v);
        rows.addView(v, new LinearLayout.LayoutParams(-1, -2));
    }

    private void apply() {
        if (!shown && !ctl) {
            bar.setVisibility(View.GONE);
            return;
        }
        draw();
        // Brought to the front only when it appears, over the video and the controls layer.
        if (bar.getVisibility() != View.VISIBLE) {
            bar.setVisibility(View.VISIBLE);
            bar.bringToFront();
        }
    }

    private void draw() {
        boolean hasNum = numTv.length() > 0;
        numTv.setVisibility(!vod && hasNum ? View.VISIBLE : View.GONE);
        logoIv.setVisibility(!vod && !logo.isEmpty() ? View.VISIBLE : View.GONE);
        groupTv.setVisibility(!vod && groupTv.length() > 0 ? View.VISIBLE : View.GONE);
        LxStats.Info inf = null;
        try {
            inf = src.read();
        } catch (Throwable ignored) {
        }
        boolean tier = inf != null && inf.w > 0 && inf.h > 0;
        if (tier) tierTv.setText(LxStats.label(inf.w, inf.h));
        tierTv.setVisibility(tier ? View.VISIBLE : View.GONE);

        // The programme running now is the one with start <= now < stop; next is the first one
        // that starts at or after its end (or after now when nothing runs).
        long now = System.currentTimeMillis();
        JSONArray cur = null, next = null;
        if (!vod && epg != null) {
            for (int i = 0; i < epg.length(); i++) {
                JSONArray r = epg.optJSONArray(i);
                if (r == null) continue;
                if (cur == null && r.optLong(0) <= now && now < r.optLong(1)) cur = r;
                else if (next == null && r.optLong(0) >= (cur != null ? cur.optLong(1) : now)) next = r;
            }
        }
        epgBox.setVisibility(cur != null || next != null ? View.VISIBLE : View.GONE);
        if (cur != null) {
            long a = cur.optLong(0), b = cur.optLong(1);
            nowTv.setText(hm(a) + " – " + hm(b) + "  " + cur.optString(2));
            float p = Math.max(0f, Math.min(1f, (now - a) / (float) Math.max(1, b - a)));
            ((LinearLayout.LayoutParams) done.getLayoutParams()).weight = p;
            ((LinearLayout.LayoutParams) left.getLayoutParams()).weight = 1f - p;
            done.requestLayout();
        }
        nowTv.setVisibility(cur != null ? View.VISIBLE : View.GONE);
        ((View) done.getParent()).setVisibility(cur != null ? View.VISIBLE : View.GONE);
        if (next != null) nextTv.setText((LxLang.en ? "Next " : "التالي ") + hm(next.optLong(0)) + "  " + next.optString(2));
        nextTv.setVisibility(next != null ? View.VISIBLE : View.GONE);
    }

    /** Fetched off the main thread; dropped when the channel changed meanwhile. */
    private void loadLogo(String u) {
        new Thread(() -> {
            try (InputStream in = new URL(u).openStream()) {
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b != null) ui.post(() -> { if (u.equals(logo)) logoIv.setImageBitmap(b); });
            } catch (Throwable ignored) {
            }
        }, "lx-logo").start();
    }

    private TextView text(float sp, int color, boolean bold) {
        TextView tv = new TextView(act);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return tv;
    }

    private LinearLayout.LayoutParams margins(int w, int h, float weight) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h, weight);
        lp.setMargins(px(4), 0, px(4), 0);
        return lp;
    }

    private static String hm(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
    }

    private int px(float v) {
        return (int) (v * dp + 0.5f);
    }
}
