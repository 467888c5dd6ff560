/*
 * Plays a video stream with libVLC in a native view layered with the Capacitor WebView, driven
 * from JavaScript through plugin methods and reporting back through "state" listener events. start
 * builds a fresh LibVLC and MediaPlayer pair plus a view tree (video surface, controls, side
 * sheet, gesture and key handlers), places it over a page rectangle given in CSS pixels, and can
 * switch it to fullscreen, where remote keys reach the player through the static remoteKey hook
 * and the instance field. A ticker posted every 500 ms on the main-thread Handler refreshes the
 * time and seek bar, applies a saved resume position, reports progress about every 5 s and runs
 * the next-episode countdown. Player errors are retried after growing delays, switching between
 * the original and an alternate URL. releaseNow saves progress, detaches everything and releases
 * the native player on a background thread.
 */
package tv.lanvevio.vipn;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

@CapacitorPlugin(name = "LanvevioVlc")
public class LanvevioVlcPlugin extends Plugin {

    // المشغّل النشط حالياً (لمفاتيح الريموت من النشاط)
    private static volatile LanvevioVlcPlugin instance;

    // ---- فواصل إعادة المحاولة: 3 محاولات ثم رسالة خطأ ----
    private static final long[] RETRY_MS = { 800, 2000, 4500 };

    /**
     * Static, so the chosen aspect mode carries over to later sessions in the same process; 2
     * selects SURFACE_FILL in SCALES.
     */
    private static int scaleIdx = 2;
    /**
     * Static, but start resets it to 1.0 on every session; pickSpeed changes it and updSpeedLbl
     * and openMenu read it.
     */
    private static float rate = 1.0f;
    private static final MediaPlayer.ScaleType[] SCALES = {
        MediaPlayer.ScaleType.SURFACE_BEST_FIT,
        MediaPlayer.ScaleType.SURFACE_FIT_SCREEN,
        MediaPlayer.ScaleType.SURFACE_FILL,       // مطّ: يملأ الشاشة
        MediaPlayer.ScaleType.SURFACE_16_9,
        MediaPlayer.ScaleType.SURFACE_4_3,
        MediaPlayer.ScaleType.SURFACE_ORIGINAL,   // حجم الفيديو الأصلي
    };
    /**
     * Parallel to SCALES: entry i labels SCALES[i] in the aspect picker and in the settings menu,
     * so both arrays must keep the same order and length.
     */
    private static final String[] SCALE_NAMES = {
        "ملاءمة الشاشة", "تكبير (ملء بدون مط)", "مط (ملء كامل)",
            "16:9", "4:3", "الحجم الأصلي"
    };
    /**
     * Speeds offered by pickSpeed; index 2 holds 1.0, which pickSpeed uses as the default
     * selection.
     */
    private static final float[] RATES = { 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f };

    // ---- الحالة ----
    private LibVLC lib;
    /**
     * Null whenever no session is active; nearly every helper checks it first because events, key
     * presses and posted runnables can arrive after releaseNow.
     */
    private MediaPlayer mp;
    private VLCVideoLayout video;
    /**
     * root holds the whole player UI and is the view positioned inside the bridge layer; sheet is
     * the full-size overlay that hosts the side menu.
     */
    private FrameLayout root, sheet;
    private LinearLayout controls, sheetList;
    private ProgressBar spin;
    private LxIcon backBtn, lockBtn, gearBtn;   // أزرار الأيقونات في الهيدر
    private TextView titleTv, playBtn, fsBtn, decBtn, speedBtn, aspectBtn;
    private TextView infoTv, liveTv, durTv, timeTv;
    private SeekBar seek;
    private LinearLayout midRow, botRow, actionsRow;
    private TextView spdLbl;                      // تسمية السرعة داخل الصف
    private LxVBar vbL, vbR;
    private LxStats stats;
    // إضافات: من البداية + عدّاد الحلقة التالية
    private TextView fromStartBtn, nextText;
    private LinearLayout nextBox;
    private boolean locked = false;
    private String[] epTitles = new String[0];
    private int epIdx = -1;
    // فوتر EPG للبث المباشر (LxChBar)
    private LxChBar chBar;
    /**
     * Channel details for the live footer bar; chEpg is passed straight to chBar.epg, and
     * fullscreen tracks whether root currently fills the screen.
     */
    private int chNum = 0; private String chGroup = "", chLogo = ""; private org.json.JSONArray chEpg = null; private boolean fullscreen = false;
    /**
     * userSeeking stops the ticker from moving the seek bar while a drag or key scrub is in
     * progress; hw picks hardware decoding and is not reset by start; subsOffDone makes the
     * subtitle switch-off happen once per session.
     */
    private boolean live = false, userSeeking = false, hw = true, noSubs = false, subsOffDone = false;
    /**
     * Applied on the next Playing event and then cleared; set by retries and by decoder changes so
     * playback continues from the same spot.
     */
    private long pendingSeek = 0;   // موضع يُستأنف منه بعد إعادة تشغيل الوسيط
    private String origUrl = "";    // الرابط الأصلي للمبادلة مع البديل
    private int retries = 0;        // عداد إعادة المحاولة الحالي
    /**
     * uptimeMillis of the last Playing event; the error handler uses it to decide whether the
     * stream had been stable for more than 20 s.
     */
    private long playingAt = 0;     // متى بدأ التشغيل الفعلي (لتصفير العداد بعد استقرار)
    private float density = 1f;
    /**
     * Last applied layout in device pixels; place only rebuilds layout params when one of them
     * differs, and setting them to -1 forces the next call to apply.
     */
    private int lastX = 0, lastY = 0, lastW = 0, lastH = 0;
    private boolean lastHidden = false;
    // جلسة التشغيل الحالية
    private String url = "", ua = "Lanvevio-Web", title = "";
    private boolean keepHls = false;   // لا تحوّل ‎.m3u8 إلى ‎.ts في البث المباشر
    /**
     * Seconds, with -1 meaning no pending key scrub; commitSeek converts it to milliseconds for
     * setTime.
     */
    private int pendingSec = -1;       // موضع التمرير المؤقت بالثواني (يُطبَّق بعد توقف الضغط)
    private long seekHoldUntil = 0;    // تجاهل تحديث المؤقّت فترة بعد التمرير (يمنع رجوع شريط التقدّم)
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Runs 700 ms after the last left/right key on the seek bar, so a burst of presses produces a
     * single setTime; the 1500 ms hold keeps the ticker from pulling the bar back to the old
     * position before the player reports the new one.
     */
    private final Runnable commitSeek = new Runnable() { @Override public void run() {
        try { if (mp != null && pendingSec >= 0) mp.setTime(pendingSec * 1000L); } catch (Throwable e) {}
        pendingSec = -1; userSeeking = false; seekHoldUntil = System.currentTimeMillis() + 1500;
    } };
    /**
     * Reschedules itself every 500 ms until mp is null; the posting is outside the try so one
     * failed read does not stop future ticks.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (mp == null) return;
            try {
                long len = mp.getLength(), pos = mp.getTime();
                // A length of 0 or less means the duration is not known yet (typical of live
                // streams), so the bar keeps its old range and is made invisible.
                boolean unknown = (len <= 0);
                // Progress is stored in whole seconds, so a 5,400,000 ms file gives a maximum of
                // 5400; updates are skipped while the user scrubs and during the post-seek hold.
                if (seek != null && !userSeeking && !unknown && System.currentTimeMillis() > seekHoldUntil) { seek.setMax((int)(len/1000)); seek.setProgress((int)(pos/1000)); }
                if (timeTv != null) timeTv.setText(fmt(pos));
                if (durTv != null) durTv.setText(unknown ? "" : fmt(len));
                if (liveTv != null) liveTv.setVisibility(live ? View.VISIBLE : View.GONE);
                if (seek != null) seek.setVisibility((live || unknown) ? View.INVISIBLE : View.VISIBLE);
                extraTick();
            } catch (Throwable e) {}
            ui.postDelayed(this, 500);
        }
    };
    /**
     * Auto-hide for the controls; while the side sheet is open it does not hide anything and
     * checks again every 4 s instead.
     */
    private final Runnable hider = new Runnable() { @Override public void run() {
        if (sheet != null && sheet.getVisibility() == View.VISIBLE) { ui.postDelayed(this, 4000); return; }
        showControls(false);
    } };

    // ---- تنقّل القنوات (بث مباشر داخل المشغّل) ----
    private boolean zap = false;
    /**
     * Posted 650 ms after the last zapBy call, so quick repeated channel steps send only the final
     * index to the page as a "zap" state with idx.
     */
    private org.json.JSONArray chList = null; private int zapIdx = -1; private final Runnable zapGo = () -> {
        if (chList == null || zapIdx < 0) return;
        JSObject d = new JSObject(); d.put("state", "zap"); d.put("idx", zapIdx); notifyListeners("state", d);
    };
    /**
     * Digits typed on the remote for direct channel entry; numRun flushes them as one number 1500
     * ms after the last digit.
     */
    private final StringBuilder numBuf = new StringBuilder();
    private final Runnable numRun = () -> {
        if (numBuf.length() == 0) return;
        // The buffer only ever holds digits appended by numKey and at most four of them, so
        // parseInt gets a valid number; it is cleared before notifying so a new entry starts
        // empty.
        JSObject d = new JSObject(); d.put("state", "zap"); d.put("num", Integer.parseInt(numBuf.toString()));
        numBuf.setLength(0); notifyListeners("state", d);
    };
    private final Runnable hideInfo = () -> {
        if (infoTv != null) infoTv.setVisibility(View.GONE);
    };

    private String nextTitle = "";
    /**
     * Per-session flags reset in start: resumed marks that the saved position has been handled,
     * nextCancelled and nextFired make the next-episode countdown and jump happen at most once.
     */
    private boolean startFull = false, resumed = false, nextCancelled = false, nextFired = false;
    /**
     * startAt is the resume position in milliseconds; lastProgress is the wall-clock time of the
     * last "progress" event, used to space them about 5 s apart.
     */
    private long startAt = 0, lastProgress = 0;

    // ضغطتا OK سريعتان (≤450مل.ث) في البث المباشر = الخروج من ملء الشاشة
    private long okAt = 0; private boolean okToggled = false, okEat = false;
    /**
     * Set when an arrow key is pressed while controls are visible; handleKey then lets OK go to
     * the focused element instead of toggling playback.
     */
    private boolean navIn = false;   // تنقّل بالأسهم داخل عناصر الواجهة الظاهرة

    /** يشغّل مشغّل VLC الأصلي داخل الصفحة؛ يرفض الطلب عند الفشل. */
    @PluginMethod
    public void start(PluginCall call) {
        // Everything read from the call is stored in fields before the UI-thread block runs, so
        // the block works from a consistent snapshot of the request.
        final Activity act = getActivity();
        LxLang.set(call.getString("lang", "ar"));
        url = origUrl = call.getString("url", "");
        retries = 0; playingAt = 0;
        // The requested URL is first mapped by LxDns.vlcUrl; only when that leaves it unchanged
        // and LxDns reports the original as rescued is the rescue URL used instead, while origUrl
        // keeps the requested value for later retries.
        url = LxDns.vlcUrl(act, url);
        if (url.equals(origUrl) && LxDns.rescued(act, origUrl)) url = LxDns.rescueUrl(origUrl);
        ua = call.getString("ua", "Lanvevio-Web");
        title = call.getString("title", "");
        live = call.getBoolean("live", false);
        // كل جلسة تبدأ بسرعة عادية (وبدون ترجمة عند طلب ذلك)
        rate = 1.0f; noSubs = !live && call.getBoolean("nosubs", false); subsOffDone = false;
        startAt = call.getData().optLong("startAt", 0); // موضع الاستئناف بالمللي ثانية
        nextTitle = call.getString("next", ""); if (nextTitle == null) nextTitle = "";
        epTitles = new String[0]; epIdx = -1; locked = false;
        // Episode titles are copied into a plain array for the episode picker; any parse failure
        // leaves the empty array and -1 index set just before, which hides the Episodes button.
        try { org.json.JSONArray ea = call.getData().optJSONArray("eps"); if (ea != null) { epTitles = new String[ea.length()]; for (int i=0;i<ea.length();i++) epTitles[i] = ea.optString(i,""); } epIdx = call.getData().optInt("epIndex",-1); } catch (Throwable e) {}
        zap = call.getBoolean("zap", false); startFull = call.getBoolean("full", false); resumed = false; nextCancelled = false; nextFired = false; lastProgress = 0;
        keepHls = call.getBoolean("keepHls", false);
        // Page rectangle in CSS pixels; the 320 by 180 defaults apply when the page sends no size.
        final double x = call.getDouble("x", 0.0), y = call.getDouble("y", 0.0);
        final double w = call.getDouble("w", 320.0), h = call.getDouble("h", 180.0);
        final boolean hidden = call.getBoolean("hidden", false);
        chNum = call.getInt("chNum", 0); chGroup = call.getString("chGroup", ""); chLogo = call.getString("chLogo", "");
        try { chEpg = call.getData().optJSONArray("chEpg"); } catch (Throwable e) { chEpg = null; }
        try { chList = call.getData().optJSONArray("chList"); } catch (Throwable e) { chList = null; }
        zapIdx = call.getInt("chIdx", -1);
        // Cancels a channel change still pending from the previous session so it cannot fire
        // against the new one.
        ui.removeCallbacks(zapGo);

        // Views and the native player must be created on the main thread; the call is resolved or
        // rejected from inside this block once setup finishes or fails.
        act.runOnUiThread(() -> {
            try {
                // Any earlier session is torn down first, so a second start replaces the old
                // player rather than stacking a new one on top of it.
                releaseNow();
                // Cached for dp() and for converting CSS pixels in place(); it must be set before
                // buildViews since every size there goes through dp().
                density = act.getResources().getDisplayMetrics().density;

                ArrayList<String> opts = new ArrayList<>();
                opts.add("--http-reconnect");
                opts.add("--audio-time-stretch");      // مزامنة صوت طبيعية عند تغيير السرعة
                opts.add("--avcodec-skiploopfilter=1");
                opts.add("--sub-text-scale=110");
                lib = new LibVLC(act, opts);
                mp = new MediaPlayer(lib);
                buildViews(act);
                titleTv.setText(title);
                if (chBar != null) { chBar.set(chNum, title, chGroup, chLogo); chBar.epg(chEpg); chBar.vod(!live); }
                speedBtn.setText(rate + "x");
                decBtn.setText(hw ? "HW" : "SW");

                // Added at a 2 by 2 size first; place() immediately afterwards gives it the real
                // position and size.
                host().addView(root, new FrameLayout.LayoutParams(2, 2));
                instance = this;
                mp.attachViews(video, null, true, false);
                // libVLC delivers events on its own thread, so each one is posted to the ui
                // Handler and onEvent always runs on the main thread with the views.
                mp.setEventListener(e -> ui.post(() -> onEvent(e)));

                // place() measures the WebView and host on screen, so it has to run after root is
                // attached to the host.
                place(x, y, w, h, hidden);
                playMedia();
                underPage();
                if (rate != 1.0f) mp.setRate(rate);
                if (startFull) setFullscreenNow(true); else { ui.post(this::pageFocus); ui.postDelayed(this::pageFocus, 700); }
                // فوتر البث المباشر: يظهر تلقائياً عند البدء في ملء الشاشة
                if (startFull && chBar != null) chBar.show(5000);
                showControls(true);
                info("المشغّل: VLC");
                ui.post(ticker);
                call.resolve();
            } catch (Throwable t) {
                releaseNow();
                call.reject(String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Maps libVLC events to the spinner, the play button, the resume seek and "state" events to
     * the page, and runs the retry logic on errors; it returns at once if the session has been
     * released.
     */
    private void onEvent(MediaPlayer.Event e) {
        if (mp == null) return;
        switch (e.type) {
            case MediaPlayer.Event.Buffering:
                // Buffering reports a percentage; anything under 100 shows the spinner and tells
                // the page it is buffering, and 100 hides the spinner.
                if (spin != null) spin.setVisibility(e.getBuffering() < 100f ? View.VISIBLE : View.GONE);
                if (e.getBuffering() < 100f) state("buffering", null, null);
                break;
            case MediaPlayer.Event.Playing:
                playingAt = SystemClock.uptimeMillis();
                if (spin != null) spin.setVisibility(View.GONE);
                if (playBtn != null) playBtn.setText("❚❚");
                // A position remembered before a retry or decoder switch is restored only once
                // playback has actually started, since seeking earlier would be lost when the new
                // media loads.
                if (pendingSeek > 0) { mp.setTime(pendingSeek); pendingSeek = 0; }
                // Turns off the default subtitle track once per session when the page asked for no
                // subtitles; -1 is the value passed to setSpuTrack to disable subtitles.
                if (noSubs && !subsOffDone) { subsOffDone = true; try { if (mp.getSpuTrack() != -1) mp.setSpuTrack(-1); } catch (Throwable ig) {} }
                // Reapplied on every start of playback so a new media or surface uses the aspect
                // mode chosen in scaleIdx.
                applyScale();
                state("ready", null, null);
                break;
            case MediaPlayer.Event.Paused:
                if (playBtn != null) playBtn.setText("▶");
                showControls(true);
                break;
            case MediaPlayer.Event.EndReached:
                if (playBtn != null) playBtn.setText("▶");
                state("ended", null, null);
                onEndedExtra();
                break;
            // Each error consumes one retry slot: with retries at 0, 1 and 2 the media is reloaded
            // after 800, 2000 and 4500 ms; a fourth error within the window reports "error" to the
            // page.
            case MediaPlayer.Event.EncounteredError: {
                // كان يعمل لأكثر من 20 ث قبل الخطأ → نصفّر العداد ونعيد المحاولات من جديد
                if (playingAt > 0 && SystemClock.uptimeMillis() - playingAt > 20000) { retries = 0; playingAt = 0; }
                // Also gives up when root is null, meaning the session was torn down and there is
                // nothing to replay into.
                if (retries >= RETRY_MS.length || root == null) {
                    if (spin != null) spin.setVisibility(View.GONE);
                    state("error", "VLC", null);
                    break;
                }
                final int tryNow = retries;
                retries++;
                // For VOD the current time is kept so the replay resumes there; live streams
                // restart at the live edge.
                if (!live && mp.getTime() > 0) pendingSeek = mp.getTime();
                if (spin != null) spin.setVisibility(View.VISIBLE);
                state("buffering", null, null);
                try { mp.stop(); } catch (Throwable ig) {}
                // The URL and the failing player are captured so the delayed replay can check that
                // the session is still the same one.
                final String u = url; final MediaPlayer failed = mp;
                new Thread(() -> {
                    String nextUrl = u;
                    // من المحاولة الثانية: التبديل بين الرابط الأصلي والبديل
                    if (tryNow >= 1) {
                        if (u.equals(origUrl)) { String alt = LxDns.rescueUrl(origUrl); if (!alt.equals(origUrl)) { LxDns.rescue(getContext(), origUrl); nextUrl = alt; } }
                        else if (tryNow == 1) nextUrl = origUrl;
                    }
                    final String finalUrl = nextUrl;
                    // The session may have been released or replaced during the delay. The retry
                    // then does nothing, because mp is no longer the player that failed.
                    ui.postDelayed(() -> { if (mp == failed && root != null) { url = finalUrl; playMedia(); } }, RETRY_MS[tryNow]);
                }).start();
                break;
            }
        }
    }

    // ================== موضع المشغّل داخل الصفحة (فيديو فقط) ==================

    private void place(double cssX, double cssY, double cssW, double cssH, boolean hidden) {
        if (root == null || fullscreen) return;
        int[] wloc = new int[2]; int[] hloc = new int[2];
        getBridge().getWebView().getLocationOnScreen(wloc);
        host().getLocationOnScreen(hloc);
        // The WebView may not start at the host's origin, so its on-screen offset relative to the
        // host is added to every CSS coordinate.
        int dx = wloc[0] - hloc[0], dy = wloc[1] - hloc[1];
        // Example: density 2.0, cssX 100 and a WebView 40 px below and 0 px right of the host give
        // px 200 and a py offset of 40.
        int px = (int) Math.round(cssX * density) + dx;
        int py = (int) Math.round(cssY * density) + dy;
        // Sizes never go below 2 px, so a zero-size rectangle still leaves root laid out.
        int pw = Math.max(2, (int) Math.round(cssW * density));
        int ph = Math.max(2, (int) Math.round(cssH * density));
        if (px != lastX || py != lastY || pw != lastW || ph != lastH) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, ph);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin = px; lp.topMargin = py;
            root.setLayoutParams(lp);
            lastX = px; lastY = py; lastW = pw; lastH = ph;
            // Posted so the video scale is reapplied after the new size has been laid out.
            root.post(this::applyScale);
        }
        // Visibility is reapplied also when root's actual visibility disagrees with the request,
        // for example after fullscreen made it visible.
        if (hidden != lastHidden || root.getVisibility() != (hidden ? View.INVISIBLE : View.VISIBLE)) {
            root.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            lastHidden = hidden;
        }
    }

    // ================== أوامر الويب (JS ← Java) ==================

    @PluginMethod
    public void position(PluginCall call) {
        // Reports position and duration in milliseconds, the live flag and whether the player is
        // running; 0 is returned for both times when no view tree exists.
        getActivity().runOnUiThread(() -> {
            JSObject r = new JSObject();
            r.put("pos", root != null ? curPos() : 0L);
            r.put("dur", root != null ? curDur() : 0L);
            r.put("live", live);
            r.put("playing", playing());
            call.resolve(r);
        });
    }

    @PluginMethod
    public void seekTo(PluginCall call) {
        // Target position in milliseconds, read before switching threads; ignored for live
        // sessions or when no player exists.
        long pos = call.getData().optLong("pos", 0);
        getActivity().runOnUiThread(() -> {
            if (mp == null || live) { call.resolve(); return; }
            long dur = curDur();
            // Clamped to 2 s before the end when the duration is known, so the seek does not land
            // on the very end; for example duration 60000 and pos 70000 seek to 58000, and
            // negative values become 0.
            long p = Math.max(0, dur > 0 ? Math.min(pos, dur - 2000) : pos);
            seekMs(p);
            info(fmt(p));
            try { showControls(true); } catch (Throwable ig) {}
            call.resolve();
        });
    }

    // تحديث موضع الاستئناف بلا إعادة إنشاء المشغّل
    @PluginMethod
    public void resume(PluginCall call) {
        // Updates the resume position for a running session; it only seeks if the duration is
        // already known, otherwise the ticker applies startAt once the duration arrives.
        long s = call.getData().optLong("pos", 0);
        getActivity().runOnUiThread(() -> {
            if (mp == null) { call.resolve(); return; }
            // Already resumed at this position: seeking again would undo a seek made since ("from the start").
            if (resumed && s == startAt) { call.resolve(); return; }
            startAt = s; resumed = false;
            long dur = curDur();
            // Positions within the last minute are not resumed: with a 600000 ms duration, 550000
            // seeks but 560000 only marks the position as handled.
            if (startAt > 0 && dur > 0) { resumed = true; if (startAt < dur - 60000) { seekMs(startAt); info("استكمال من " + fmt(startAt)); } }
            call.resolve();
        });
    }

    @PluginMethod
    public void setRect(PluginCall call) {
        // Same geometry parameters and defaults as start; the call is resolved at once and the
        // move happens later on the UI thread.
        final double x = call.getDouble("x", 0.0), y = call.getDouble("y", 0.0);
        final double w = call.getDouble("w", 320.0), h = call.getDouble("h", 180.0);
        final boolean hidden = call.getBoolean("hidden", false);
        getActivity().runOnUiThread(() -> place(x, y, w, h, hidden));
        call.resolve();
    }

    // ملء الشاشة: فوكس الريموت داخل root؛ العرض الداخلي: الفوكس يرجع لصفحة الويب.
    private void rootFocus(boolean full) {
        if (root == null) return;
        root.setFocusable(full); root.setFocusableInTouchMode(full);
        root.setTag(full ? "lxfull" : "lxinline");
        // FOCUS_BLOCK_DESCENDANTS keeps arrow navigation from wandering into the player's buttons
        // while the page is in charge.
        root.setDescendantFocusability(full ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (!full) {
            // امسح فوكس root وأرجعه للويب
            try { View f = root.findFocus(); if (f != null) f.clearFocus(); root.clearFocus(); } catch (Throwable ig) {}
            pageFocus();
        }
    }

    // أعد التركيز للعنصر الفعّال في صفحة الويب.
    private void pageFocus() { try { getBridge().pageFocus(); } catch (Throwable ig) {} }

    /**
     * Switches root between fullscreen and the inline page rectangle, updates focus, the
     * fullscreen button, the video scale and controls, and reports a "fullscreen" state with the
     * on flag.
     */
    private void setFullscreenNow(boolean on) {
        if (root == null) return;
        // The live channel footer is shown for 5 s only on a real switch from inline to
        // fullscreen; leaving fullscreen hides it.
        if (chBar != null) { if (on && !fullscreen && live) chBar.show(5000); else if (!on) chBar.show(0); }
        final Activity act = getActivity();
        final Window win = act.getWindow();
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(win, win.getDecorView());
        // Set before showControls and layoutExtras run below, since both read fullscreen to decide
        // what to show.
        fullscreen = on;
        if (on) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // With this behavior the hidden system bars can be brought back temporarily by a swipe
            // and then hide again.
            wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            wic.hide(WindowInsetsCompat.Type.systemBars());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            root.setLayoutParams(lp);
            root.setVisibility(View.VISIBLE);
            // Keeps root above the page content and other views in the host layer while
            // fullscreen.
            root.bringToFront();
            rootFocus(true);   // ملء الشاشة: الريموت داخل root
            // A repeated call (the hand-over from ExoPlayer) leaves the focus on root, not on a shown bar.
            if (!root.hasFocus()) root.requestFocus();
        } else {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            wic.hide(WindowInsetsCompat.Type.systemBars());
            // Forces the next place() call from the page to reapply the inline rectangle, since
            // the values it compares against no longer describe root's layout.
            lastX = lastY = lastW = lastH = -1;
            // root shrinks to 2 by 2 px until the page sends its rectangle again through setRect.
            root.setLayoutParams(new FrameLayout.LayoutParams(2, 2));
            underPage();
            rootFocus(false);   // العرض الداخلي: الريموت يرجع لصفحة الويب
        }
        if (fsBtn != null) fsBtn.setText(on ? "✕" : "⛶");
        root.post(this::applyScale);
        // Controls are shown on entering fullscreen and hidden on leaving, since showControls
        // never shows them inline.
        showControls(on);
        state("fullscreen", null, on);
    }

    @PluginMethod
    public void fullscreen(PluginCall call) {
        final boolean on = call.getBoolean("on", false);
        // Runs on the UI thread; the call resolves immediately, and the page learns the result
        // through the "fullscreen" state event.
        getActivity().runOnUiThread(() -> setFullscreenNow(on));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> releaseNow());
        call.resolve();
    }

    // ================== دورة الحياة ==================

    @Override
    protected void handleOnPause() {
        // The position is reported before pausing so the page keeps the latest spot when the app
        // goes to the background.
        saveProgressNow();
        try { if (mp != null && mp.isPlaying()) mp.pause(); } catch (Throwable e) {}
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        // Tears the player down with the plugin so no native player or view outlives it.
        releaseNow();
        super.handleOnDestroy();
    }

    /**
     * Ends the session; safe to call repeatedly since each step checks what still exists, and
     * start calls it both before building and after a failed build.
     */
    private void releaseNow() {
        if (instance == this) instance = null;
        // احفظ الموضع قبل كل شيء
        try { if (root != null) saveProgressNow(); } catch (Throwable e) {}
        ui.removeCallbacks(numRun); ui.removeCallbacks(ticker); ui.removeCallbacks(hider); ui.removeCallbacks(hideInfo);
        // Leaves fullscreen while root still exists, since setFullscreenNow does nothing once root
        // is null; this restores the window and focus.
        if (fullscreen) setFullscreenNow(false);
        if (mp != null) {
            final MediaPlayer fm = mp; final LibVLC fl = lib;
            // Fields are cleared first so every callback that checks mp sees the session as gone
            // while the native release continues in the background.
            mp = null; lib = null;
            // The listener is removed and views detached on the UI thread before release, so no
            // further events are posted and the surface is not used after the view is gone.
            try { fm.setEventListener(null); fm.detachViews(); } catch (Throwable e) {}
            // الإيقاف والتحرير في خيط خلفي حتى لا يُحجب خيط الواجهة
            new Thread(() -> {
                try { fm.stop(); } catch (Throwable e) {}
                try { fm.release(); } catch (Throwable e) {}
                if (fl != null) { try { fl.release(); } catch (Throwable e) {} }
            }, "vlc-release").start();
        }
        // Handles a LibVLC that was created without a MediaPlayer, such as when player
        // construction failed in start.
        if (lib != null) {
            final LibVLC fl = lib; lib = null;
            new Thread(() -> { try { fl.release(); } catch (Throwable e) {} }, "vlc-release").start();
        }
        if (root != null) {
            // Removes root from whichever parent holds it, normally the bridge layer.
            ViewGroup p = (ViewGroup) root.getParent();
            if (p != null) p.removeView(root);
            root = null;
            pageFocus();   // بعد خروج المشغّل أرجع فوكس الصفحة للريموت
        }
        if (stats != null) { stats.show(0); stats = null; }
        if (chBar != null) { chBar.show(0); chBar = null; }
        ui.removeCallbacks(zapGo);
        // Dropping the view references lets later calls such as info or showControls return early
        // instead of touching detached views.
        video = null; controls = null; fsBtn = null; decBtn = null; speedBtn = null;
        aspectBtn = null; infoTv = null; playBtn = null; liveTv = null; durTv = null; timeTv = null;
        titleTv = null; seek = null; spin = null; sheet = null; sheetList = null; fromStartBtn = null; nextText = null; nextBox = null;
        // Clears the remembered layout so the first place() of the next session always applies its
        // rectangle.
        pendingSeek = 0; lastW = lastH = lastX = lastY = 0; lastHidden = false;
    }

    // ================== بناء الواجهة ==================

    private FrameLayout host() {
        return getBridge().layer();
    }

    /**
     * Sends a "state" event with optional message and fullscreen flag; every status the page sees,
     * from buffering to errors, goes through this or emit.
     */
    private void state(String s, String msg, Boolean fs) {
        JSObject d = new JSObject(); d.put("state", s);
        if (msg != null) d.put("message", msg);
        if (fs != null) d.put("on", fs.booleanValue());
        notifyListeners("state", d);
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5 plus 0.5, which truncates to 28.
     */
    private int dp(float v) { return (int) (v * density + 0.5f); }

    /**
     * Builds the rounded text buttons used across the controls; the label is passed through
     * LxLang.t, and focus paints an orange fill with a white border for remote navigation.
     */
    private TextView button(Context c, String label, float sp, View.OnClickListener click) {
        TextView tv = new TextView(c);
        tv.setText(LxLang.t(label));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(sp);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(10), dp(6), dp(10), dp(6));
        tv.setSingleLine(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        bg.setColor(0x66000000);
        tv.setBackground(bg);
        tv.setFocusable(true); tv.setClickable(true);
        // Every click also restarts the 7 s hide timer so the controls stay up while they are
        // being used.
        tv.setOnClickListener(v -> { click.onClick(v); keepControls(); });
        tv.setOnFocusChangeListener((v, f) -> {
            bg.setColor(f ? 0xCCF2A516 : 0x66000000);
            bg.setStroke(f ? dp(2) : 0, 0xFFFFFFFF);
            if (f) keepControls();
        });
        return tv;
    }

    private LinearLayout.LayoutParams linearParams(int w, int h, float wt) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h, wt);
        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        return lp;
    }

    /**
     * Creates the full view tree inside root in stacking order: video, spinner, info toast, stats
     * and channel bar, extras, controls, brightness and volume bars, then the side sheet, and
     * wires touch gestures and key handling on root.
     */
    private void buildViews(Activity act) {
        root = new FrameLayout(act);
        root.setBackgroundColor(Color.BLACK);
        // Left-to-right is forced so positions such as the left brightness bar and right volume
        // bar do not flip under a right-to-left page language.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        root.setKeepScreenOn(true);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        // Starts in inline focus mode; setFullscreenNow later switches root to keep focus.
        rootFocus(false);   // العرض الداخلي: الريموت يمر للويب. ملء الشاشة يقفله على root.

        video = new VLCVideoLayout(act);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1));

        spin = new ProgressBar(act);
        try { spin.setIndeterminateDrawable(act.getDrawable(R.drawable.lx_spin)); } catch (Throwable e) {}
        root.addView(spin, new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER));

        infoTv = new TextView(act);
        infoTv.setTextColor(Color.WHITE);
        infoTv.setTextSize(16);
        infoTv.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable ib = new GradientDrawable();
        ib.setCornerRadius(dp(10));
        ib.setColor(0xAA000000);
        infoTv.setBackground(ib);
        infoTv.setVisibility(View.GONE);
        root.addView(infoTv, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // لوحة إحصائيات البث (LxStats) + شريط القناة العائم (LxChBar)
        stats = new LxStats(act, root, ui, density, () -> readStats());
        chBar = new LxChBar(act, root, ui, density, () -> readStats());

        // Runs before the controls are added, so the from-start button and next-episode box sit
        // below the controls in drawing order.
        buildExtras(act);
        // لوحة التحكم
        controls = new LinearLayout(act);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(0x55000000);

        LinearLayout topRow = new LinearLayout(act);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        titleTv = new TextView(act);
        titleTv.setTextColor(Color.WHITE);
        titleTv.setTextSize(14);
        titleTv.setSingleLine(true);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        titleTv.setPadding(dp(8), 0, dp(8), 0);
        topRow.addView(titleTv, new LinearLayout.LayoutParams(0, -2, 1f));

        // الهيدر: رجوع + قفل + إعدادات
        backBtn = roundBtn(act, 0, v -> setFullscreenNow(false));
        topRow.addView(backBtn, 0, linearParams(dp(38), dp(38), 0));
        // Locking switches the icon kind between 2 and 1; layoutExtras then hides the other
        // controls and gesture handlers ignore input while locked.
        lockBtn = roundBtn(act, 1, v -> { locked = !locked; lockBtn.setKind(locked ? 2 : 1); showControls(true); });
        topRow.addView(lockBtn, linearParams(dp(38), dp(38), 0));
        gearBtn = roundBtn(act, 3, v -> openMenu());
        topRow.addView(gearBtn, linearParams(dp(38), dp(38), 0));

        // حقول تُنشأ دون إضافتها للواجهة
        aspectBtn = new TextView(act);
        speedBtn = new TextView(act);
        decBtn = new TextView(act);

        controls.addView(topRow, new LinearLayout.LayoutParams(-1, -2));

        midRow = new LinearLayout(act);
        midRow.setOrientation(LinearLayout.HORIZONTAL);
        midRow.setGravity(Gravity.CENTER);
        // Live sessions get no 10 s skip buttons, only play/pause in the middle row.
        if (!live) midRow.addView(button(act, "⟲ 10", 16, v -> seekBy(-10000)), linearParams(-2, -2, 0));
        playBtn = button(act, "❚❚", 22, v -> togglePlay());
        playBtn.setPadding(dp(22), dp(10), dp(22), dp(10));
        midRow.addView(playBtn, linearParams(-2, -2, 0));
        if (!live) midRow.addView(button(act, "10 ⟳", 16, v -> seekBy(10000)), linearParams(-2, -2, 0));
        // Weight 1 with zero height makes the middle row take all vertical space left between the
        // header and the bottom panel.
        controls.addView(midRow, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout botRow = new LinearLayout(act);
        botRow.setOrientation(LinearLayout.HORIZONTAL);
        botRow.setGravity(Gravity.CENTER_VERTICAL);
        botRow.setPadding(dp(6), 0, dp(6), dp(4));
        timeTv = new TextView(act);
        timeTv.setTextColor(Color.WHITE);
        timeTv.setTextSize(12);
        botRow.addView(timeTv, linearParams(-2, -2, 0));

        // حاوية الشريط: شريط التقدّم مع علامة البث المباشر فوقه
        FrameLayout seekHolder = new FrameLayout(act);
        seek = new SeekBar(act);
        // Progress is in whole seconds; only user-driven changes update the time label, and the
        // real seek happens once on release.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                if (u && timeTv != null) timeTv.setText(fmt(p * 1000L));
                if (u) keepControls();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { userSeeking = true; keepControls(); }
            @Override public void onStopTrackingTouch(SeekBar s) {
                userSeeking = false; seekHoldUntil = System.currentTimeMillis() + 1500;
                // Seconds are converted to milliseconds: progress 95 seeks to 95000 ms.
                if (mp != null) mp.setTime(s.getProgress() * 1000L);
            }
        });
        // تمرير بالريموت يمين/يسار + تسارع عند الضغط المطوّل
        seek.setOnKeyListener((v, kc, ev) -> {
            if (kc != KeyEvent.KEYCODE_DPAD_LEFT && kc != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            // Key-up events for left/right are consumed too, so they do not move focus off the bar
            // after a scrub.
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return true;
            if (!canSeek()) return true;
            // Step grows with key repeat: repeats 0 to 3 move 10 s, 4 to 11 move 30 s, 12 and more
            // move 60 s per press.
            int rc = ev.getRepeatCount(); int step = rc < 4 ? 10 : (rc < 12 ? 30 : 60);
            // Continues from the pending target so successive presses add up, even though the
            // player has not moved yet.
            int cur = pendingSec >= 0 ? pendingSec : seek.getProgress();
            // Clamped to the bar range: at 20 s a 30 s step left gives 0, and near the end it
            // stops at the maximum.
            int next = Math.max(0, Math.min(seek.getMax(), cur + (kc == KeyEvent.KEYCODE_DPAD_LEFT ? -step : step)));
            pendingSec = next;
            userSeeking = true;   // لا يتقدّم الشريط تحت يدك أثناء التمرير
            seek.setProgress(next);
            if (timeTv != null) timeTv.setText(fmt(next * 1000L));
            info((kc == KeyEvent.KEYCODE_DPAD_LEFT ? "−" : "+") + step + " ث  ·  " + fmt(next * 1000L));
            keepControls();
            ui.removeCallbacks(commitSeek); ui.postDelayed(commitSeek, 700);   // قفزة واحدة لكل دفعة ضغطات
            return true;
        });
        try {
            // إبهام الشريط: عادي + مُركّز/مضغوط
            GradientDrawable tsN = new GradientDrawable();
            tsN.setShape(GradientDrawable.OVAL);
            // LxChBar.ACC and ACC2 are used for the normal and focused thumb colors so the bar
            // matches the channel bar's accent.
            tsN.setColor(LxChBar.ACC); tsN.setStroke(dp(2), 0xFFFFFFFF); tsN.setSize(dp(14), dp(14));
            GradientDrawable tsF = new GradientDrawable();
            tsF.setShape(GradientDrawable.OVAL);
            tsF.setColor(LxChBar.ACC2); tsF.setStroke(dp(2), 0xFFFFFFFF); tsF.setSize(dp(14), dp(14));
            StateListDrawable thumbSl = new StateListDrawable();
            thumbSl.addState(new int[]{android.R.attr.state_focused}, tsF);
            thumbSl.addState(new int[]{android.R.attr.state_pressed}, tsF);
            thumbSl.addState(new int[]{}, tsN);
            seek.setThumb(thumbSl);
            seek.setBackground(null);
            seek.setSplitTrack(false);
            seek.setThumbOffset(dp(7));
            seek.setPadding(dp(10), dp(6), dp(10), dp(6));

            GradientDrawable trackBg = new GradientDrawable();
            trackBg.setCornerRadius(dp(3)); trackBg.setColor(0x2EFFFFFF); trackBg.setSize(dp(10), dp(4));
            GradientDrawable trackSec = new GradientDrawable();
            trackSec.setCornerRadius(dp(3)); trackSec.setColor(0x33FFFFFF); trackSec.setSize(dp(10), dp(4));
            GradientDrawable trackPr = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ LxChBar.ACC, LxChBar.ACC2 });
            trackPr.setCornerRadius(dp(2)); trackPr.setSize(dp(10), dp(4));
            // Three layers tagged with the standard background, secondaryProgress and progress
            // ids, which is how ProgressBar finds the layers it clips to the current values.
            LayerDrawable ld = new LayerDrawable(new Drawable[]{
                trackBg,
                new ClipDrawable(trackSec, Gravity.LEFT, ClipDrawable.HORIZONTAL),
                new ClipDrawable(trackPr, Gravity.LEFT, ClipDrawable.HORIZONTAL)
            });
            ld.setId(0, android.R.id.background); ld.setId(1, android.R.id.secondaryProgress); ld.setId(2, android.R.id.progress);
            seek.setProgressDrawable(ld);
            // ارتفاع المسار 4dp
            try {
                if (Build.VERSION.SDK_INT >= 29) { seek.setMinHeight(dp(4)); seek.setMaxHeight(dp(4)); }
                else { for (String f : new String[]{"mMinHeight","mMaxHeight"}) { Field ff = ProgressBar.class.getDeclaredField(f); ff.setAccessible(true); ff.setInt(seek, dp(4)); } }
            } catch (Throwable ig) {}
            // Tints are cleared so the custom drawables keep their own colors instead of being
            // tinted by the theme.
            seek.setProgressTintList(null);
            seek.setProgressBackgroundTintList(null);
            seek.setSecondaryProgressTintList(null);
        } catch (Throwable ig) {}
        seekHolder.addView(seek, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));
        liveTv = new TextView(act);
        liveTv.setText(LxLang.t("●  بث مباشر"));
        liveTv.setTextColor(0xFFFF4D4D);
        liveTv.setTextSize(13);
        liveTv.setVisibility(View.GONE);
        seekHolder.addView(liveTv, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL|Gravity.START));
        botRow.addView(seekHolder, new LinearLayout.LayoutParams(0, -2, 1));
        durTv = new TextView(act);
        durTv.setTextColor(Color.WHITE);
        durTv.setTextSize(12);
        botRow.addView(durTv, linearParams(-2, -2, 0));
        fsBtn = button(act, "⛶", 16, v -> setFullscreenNow(!fullscreen));
        botRow.addView(fsBtn, linearParams(-2, -2, 0));
        // The local botRow shadows the field, so it is copied into the field for layoutExtras to
        // toggle.
        this.botRow = botRow;

        // اللوحة السفلية: تدرج داكن + حدّ رفيع
        LinearLayout bottomPanel = new LinearLayout(act);
        bottomPanel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pnlBg = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ 0xC81E1810, 0xEB0A0806 });
        // The stroke is at least 1 px even at densities where 1 dp rounds to 0.
        pnlBg.setCornerRadius(dp(18)); pnlBg.setStroke(Math.max(1, dp(1)), 0x59FFC53D);
        bottomPanel.setBackground(pnlBg);
        bottomPanel.setPadding(dp(14), dp(8), dp(14), dp(8));
        bottomPanel.addView(botRow, new LinearLayout.LayoutParams(-1, -2));

        actionsRow = new LinearLayout(act);
        actionsRow.setOrientation(LinearLayout.HORIZONTAL);
        actionsRow.setGravity(Gravity.CENTER);
        actionsRow.setPadding(dp(6), 0, dp(6), dp(6));
        // The Episodes button only appears when the page sent episode titles, and Next Episode
        // only when a next title was given.
        if (epTitles.length > 0) actionsRow.addView(button(act, "☰  Episodes", 12, v -> pickEpisode()), linearParams(-2, -2, 0));
        actionsRow.addView(button(act, "⤢  Aspect Ratio", 12, v -> pickAspect()), linearParams(-2, -2, 0));
        spdLbl = button(act, "◔  Speed (1x)", 12, v -> pickSpeed());
        actionsRow.addView(spdLbl, linearParams(-2, -2, 0));
        actionsRow.addView(button(act, "♫  Audio", 12, v -> pickAudio()), linearParams(-2, -2, 0));
        actionsRow.addView(button(act, "CC  Subtitles", 12, v -> pickSubs()), linearParams(-2, -2, 0));
        if (!nextTitle.isEmpty()) actionsRow.addView(button(act, "⏭  Next Episode", 12, v -> playNext()), linearParams(-2, -2, 0));
        bottomPanel.addView(actionsRow, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.leftMargin = dp(24); rowLp.rightMargin = dp(24); rowLp.bottomMargin = dp(22);
        controls.addView(bottomPanel, rowLp);
        // For VOD the header, middle row and panel are hidden and the seek row plus actions are
        // handed to chBar.dock; the middle buttons are moved into the actions row first.
        if (!live && chBar != null) {
            // VOD: أزرار الوسط تنتقل لصف الإجراءات، والشريط والصف يُرسيان في LxChBar
            bottomPanel.setVisibility(View.GONE);
            topRow.setVisibility(View.GONE);
            midRow.setVisibility(View.GONE);
            controls.setBackgroundColor(0x00000000);
            ArrayList<View> mv = new ArrayList<>();
            // Children are collected and removed before being added elsewhere, since an Android
            // view can only have one parent at a time.
            for (int mi = 0; mi < midRow.getChildCount(); mi++) mv.add(midRow.getChildAt(mi));
            midRow.removeAllViews();
            // Inserting at index 0 from last to first keeps the original order: skip back, play,
            // skip forward end up first in the actions row.
            for (int mi = mv.size()-1; mi >= 0; mi--) { View mvv = mv.get(mi); if (mvv instanceof TextView) { ((TextView)mvv).setTextSize(12f); mvv.setPadding(dp(12), dp(5), dp(12), dp(5)); } actionsRow.addView(mvv, 0, linearParams(-2, -2, 0)); }
            if (fsBtn != null) fsBtn.setVisibility(View.GONE);
            botRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            actionsRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            chBar.dock(botRow, actionsRow);
        } else if (live && chBar != null) {
            // البث المباشر: صف الإجراءات فقط يُرسى في LxChBar
            bottomPanel.setVisibility(View.GONE);
            topRow.setVisibility(View.GONE);
            midRow.setVisibility(View.GONE);
            botRow.setVisibility(View.GONE);
            controls.setBackgroundColor(0x00000000);
            ArrayList<View> mv = new ArrayList<>();
            for (int mi = 0; mi < midRow.getChildCount(); mi++) mv.add(midRow.getChildAt(mi));
            midRow.removeAllViews();
            for (int mi = mv.size()-1; mi >= 0; mi--) actionsRow.addView(mv.get(mi), 0, linearParams(-2, -2, 0));
            actionsRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            chBar.dockLive(actionsRow);
        }
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));

        // أشرطة الإضاءة (يسار) والصوت (يمين) — تظهر في ملء الشاشة
        final AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        vbL = new LxVBar(act, "☀");
        vbL.setOnLevel(v -> {
            Window w = getActivity().getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.screenBrightness = Math.max(0.02f, v); w.setAttributes(lp); keepControls();
        });
        vbR = new LxVBar(act, "♪");
        vbR.setOnLevel(v -> {
            if (am != null) am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(v * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
            keepControls();
        });
        FrameLayout.LayoutParams vl = new FrameLayout.LayoutParams(dp(40), dp(190), Gravity.START | Gravity.CENTER_VERTICAL); vl.leftMargin = dp(16);
        FrameLayout.LayoutParams vr = new FrameLayout.LayoutParams(dp(40), dp(190), Gravity.END | Gravity.CENTER_VERTICAL); vr.rightMargin = dp(16);
        vbL.setVisibility(View.GONE); vbR.setVisibility(View.GONE);
        root.addView(vbL, vl); root.addView(vbR, vr);

        // شريط جانبي — الإعدادات / الحلقات / الخيارات
        sheet = new FrameLayout(act);
        sheet.setVisibility(View.GONE);
        sheet.setClickable(true);
        // Tapping the dimmed area outside the panel closes the sheet; the panel itself is
        // clickable so taps on it are not passed to the sheet.
        sheet.setOnClickListener(v -> closeSheet());
        LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setCornerRadius(dp(18)); sheetBg.setColor(0xF0141416);
        sheetBg.setStroke(dp(1), 0x33FFFFFF);
        panel.setBackground(sheetBg);
        panel.setPadding(dp(6), dp(10), dp(6), dp(10));
        panel.setClickable(true);
        ScrollView sv = new ScrollView(act);
        sheetList = new LinearLayout(act);
        sheetList.setOrientation(LinearLayout.VERTICAL);
        sv.addView(sheetList);
        panel.addView(sv, new LinearLayout.LayoutParams(-1, -2));
        // The panel is 300 dp wide, pinned to the end edge and vertically centered.
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(dp(300), -2, Gravity.CENTER_VERTICAL | Gravity.END);
        pl.setMargins(dp(10), dp(10), dp(10), dp(10));
        sheet.addView(panel, pl);
        root.addView(sheet, new FrameLayout.LayoutParams(-1, -1));

        // تحكم باللمس
        final AudioManager am2 = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        // Touch gestures on root: single tap toggles controls, double tap seeks 10 s by side or
        // toggles play, horizontal fling changes channel, vertical drag in fullscreen sets volume
        // on the right half and brightness on the left.
        GestureDetector gd = new GestureDetector(act, new GestureDetector.SimpleOnGestureListener() {
            float startVal = -1, startBrightness = -1;
            // The starting volume and brightness are captured on the first scroll of each drag, so
            // the drag changes them relative to where the finger went down.
            @Override public boolean onDown(MotionEvent e) { startVal = -1; startBrightness = -1; return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                showControls(controls.getVisibility() != View.VISIBLE);
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (locked) return true;
                // Left half of the screen seeks back 10 s, right half forward; when seeking is not
                // possible a double tap toggles play instead.
                if (canSeek()) seekBy(e.getX() < root.getWidth() / 2f ? -10000 : 10000);
                else togglePlay();
                return true;
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (locked) return false;
                // قنوات بث: سحب أفقي = القناة التالية/السابقة
                if (live && zap && e1 != null) {
                    float dxz = e2.getX() - e1.getX();
                    // Needs at least 70 dp of horizontal travel with horizontal speed dominating;
                    // a leftward swipe goes to the next channel and a rightward one to the
                    // previous.
                    if (Math.abs(dxz) >= dp(70) && Math.abs(vx) >= Math.abs(vy)) { zapBy(dxz < 0 ? 1 : -1); return true; }
                }
                return false;
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (locked) return false;
                // الصوت/الإضاءة: السحب العمودي في ملء الشاشة فقط
                if (!fullscreen || e1 == null) return false;
                // Mostly horizontal drags are ignored here so they do not change volume or
                // brightness.
                if (Math.abs(e2.getY() - e1.getY()) < Math.abs(e2.getX() - e1.getX())) return false;
                // Upward movement is positive and expressed as a fraction of root's height; the
                // Math.max guard avoids dividing by zero before layout.
                float delta = (e1.getY() - e2.getY()) / Math.max(1, root.getHeight());
                boolean rightSide = e1.getX() > root.getWidth() / 2f;
                if (rightSide && am2 != null) {
                    int max = am2.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (startVal < 0) startVal = am2.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Example: maximum 15, start volume 5, dragging up half the height gives 5 +
                    // 0.5 × 15 × 1.2 = 14, clamped to 0 to 15.
                    int v = Math.max(0, Math.min(max, Math.round(startVal + delta * max * 1.2f)));
                    am2.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
                    info("الصوت " + (v * 100 / Math.max(1, max)) + "%");
                } else {
                    Window win = getActivity().getWindow();
                    WindowManager.LayoutParams lp = win.getAttributes();
                    // A negative screenBrightness means the window follows the system setting, so
                    // the drag starts from 0.5 in that case.
                    if (startBrightness < 0) startBrightness = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
                    lp.screenBrightness = Math.max(0.02f, Math.min(1f, startBrightness + delta * 1.2f));
                    win.setAttributes(lp);
                    info("الإضاءة " + Math.round(lp.screenBrightness * 100) + "%");
                }
                return true;
            }
        });
        root.setOnTouchListener((v, e) -> {
            if (gd.onTouchEvent(e)) return true;
            return false;
        });

        // تحكم بريموت أندرويد/التلفزيون
        root.setOnKeyListener((v, kc, ev) -> {
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            // While the sheet is open only Back is handled here, to close it; other keys go to
            // normal focus navigation inside the sheet.
            if (sheet != null && sheet.getVisibility() == View.VISIBLE) {
                if (kc == KeyEvent.KEYCODE_BACK) { closeSheet(); return true; }
                return false;
            }
            boolean ctrlVisible = controls.getVisibility() == View.VISIBLE;
            switch (kc) {
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    togglePlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // OK toggles play only when the controls are already visible, so the first
                    // press just reveals them.
                    if (ctrlVisible) togglePlay(); else { showControls(true); }
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    // playBtn is given focus so remote navigation starts from a known control.
                    if (!ctrlVisible) { showControls(true); playBtn.requestFocus(); return true; }
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // Left and right seek only while the controls are hidden; with controls
                    // visible they fall through to move focus between buttons.
                    if (!ctrlVisible && canSeek()) { seekBy(-10000); return true; }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (!ctrlVisible && canSeek()) { seekBy(10000); return true; }
                    return false;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // With zapping enabled on a live session, up goes to the next channel and down
                    // to the previous one; otherwise these keys reveal the controls.
                    if (!ctrlVisible && live && zap) { zapBy(kc == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1); return true; }
                    if (!ctrlVisible) { showControls(true); playBtn.requestFocus(); return true; }
                    return false;       // الافتراضي يحرّك الفوكس بين العناصر
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    if (live && zap) { zapBy(1); return true; }
                    return false;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (live && zap) { zapBy(-1); return true; }
                    return false;
                case KeyEvent.KEYCODE_INFO:
                case KeyEvent.KEYCODE_GUIDE:
                    // Toggles the stats panel together with the channel bar for 6 s, hiding the
                    // controls first so they do not overlap.
                    if (stats != null) { if (stats.shown()) { stats.show(0); if (chBar != null) chBar.show(0); } else { if (controls != null && controls.getVisibility() == View.VISIBLE) showControls(false); stats.show(6000); if (chBar != null) chBar.show(6000); } }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (mp != null) mp.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (mp != null) mp.pause();
                    return true;
                default:
                    // أرقام 0-9 = رقم القناة
                    if (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9 && live && zap) {
                        numKey(kc - KeyEvent.KEYCODE_0); return true;
                    }
                    return false;
            }
        });
    }

    /**
     * Seeking requires a VOD session, a known length and a seekable stream; any player exception
     * counts as not seekable.
     */
    private boolean canSeek() {
        try { return mp != null && !live && mp.getLength() > 0 && mp.isSeekable(); } catch (Throwable e) { return false; }
    }

    private void seekBy(long deltaMs) {
        if (!canSeek()) return;
        // Only clamped at 0; seeking past the end is left to the player.
        long to = Math.max(0, mp.getTime() + deltaMs);
        mp.setTime(to);
        // The toast shows the step in seconds and the target time, for example "+10 ث · 05:30".
        info((deltaMs > 0 ? "+" : "−") + Math.abs(deltaMs) / 1000 + " ث  ·  " + fmt(to));
        if (live) return;
        // The channel bar is hidden so it does not cover the controls shown right after.
        if (chBar != null) chBar.show(0);
        boolean wasVisible = controls != null && controls.getVisibility() == View.VISIBLE;
        showControls(true);
        if (!wasVisible && seek != null) seek.requestFocus();   // الشريط يأخذ الفوكس عند أول ظهور
    }

    private void numKey(int d) {
        // At most four digits: a fifth digit clears the buffer and starts a new number, so
        // 1,2,3,4,5 becomes 5.
        if (numBuf.length() >= 4) numBuf.setLength(0);
        numBuf.append(d); info("قناة رقم " + numBuf);
        // Each digit restarts the 1500 ms timer, so a number is sent only after the user pauses.
        ui.removeCallbacks(numRun); ui.postDelayed(numRun, 1500);
    }
    /**
     * Steps through chList locally and previews the channel in chBar, sending the choice to the
     * page only after the debounce; without a list of at least two channels or a channel bar the
     * page gets just the direction.
     */
    private void zapBy(int dir) {
        if (chList == null || chList.length() <= 1 || chBar == null) {
            // لا قائمة → أبلغ الويب بالاتجاه
            info(dir > 0 ? "القناة التالية ›" : "‹ القناة السابقة");
            JSObject d = new JSObject(); d.put("state", "zap"); d.put("dir", dir); notifyListeners("state", d); return;
        }
        int n = chList.length();
        if (zapIdx < 0) zapIdx = 0;
        // Wraps both ways: with 5 channels, index 0 and dir -1 gives ((-1 % 5) + 5) % 5 = 4, and
        // index 4 with dir +1 gives 0.
        zapIdx = ((zapIdx + dir) % n + n) % n;
        org.json.JSONObject c = chList.optJSONObject(zapIdx);
        if (c != null) {
            // Each channel entry is read by keys: n for the number (defaulting to index plus one),
            // t for the title, l for the logo and e for the EPG array.
            chBar.set(c.optInt("n", zapIdx + 1), c.optString("t", ""), chGroup, c.optString("l", ""));
            chBar.epg(c.optJSONArray("e"));
            chBar.show(5000);
        }
        ui.removeCallbacks(zapGo); ui.postDelayed(zapGo, 650);
    }

    /**
     * Runs from the ticker on each 500 ms pass and handles the one-time resume seek, periodic
     * progress events and the next-episode countdown.
     */
    private void extraTick() {
        long dur = curDur(), pos = curPos();
        // الاستئناف: بعد أول طول صحيح، انتقل للموضع المحفوظ (إن لم يكن في آخر دقيقة)
        if (startAt > 0 && !resumed && dur > 0) { resumed = true; if (startAt < dur - 60000) { seekMs(startAt); info("استكمال من " + fmt(startAt)); if (fromStartBtn != null) { fromStartBtn.setVisibility(View.VISIBLE); ui.postDelayed(() -> { if (fromStartBtn != null) fromStartBtn.setVisibility(View.GONE); }, 9000); } } }
        // إرسال الموضع للويب كل ~5ث
        if (!live && dur > 0 && playing() && System.currentTimeMillis() - lastProgress > 5000) {
            lastProgress = System.currentTimeMillis();
            emit("progress", "pos", pos, "dur", dur);
        }
        // عدّاد الحلقة التالية (يظهر آخر 15 ث لو فيه حلقة تالية)
        if (nextBox != null && !nextTitle.isEmpty() && dur > 60000) {
            long left = dur - pos;
            boolean showNext = left > 0 && left <= 15000 && !nextCancelled && !nextFired;
            // Math.max keeps the count at 1 in the final second, where left / 1000 would give 0.
            if (showNext && nextText != null) nextText.setText(LxLang.t("الحلقة التالية خلال " + Math.max(1, left / 1000) + " ث\n") + nextTitle);
            nextBox.setVisibility(showNext ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * nextFired makes this run once per session whether it comes from the button, the countdown
     * box or the end of playback.
     */
    private void playNext() {
        if (nextFired || nextTitle.isEmpty()) return;
        nextFired = true; if (nextBox != null) nextBox.setVisibility(View.GONE);
        emit("next", null, 0, null, 0);   // الويب ينتقل للحلقة التالية
    }

    // نهاية الحلقة: أرسل آخر موضع، ثم الحلقة التالية إن وُجدت
    private void onEndedExtra() {
        long dur = curDur();
        // Reports the full duration as the position so the page records the item as watched to the
        // end.
        if (!live && dur > 0) emit("progress", "pos", dur, "dur", dur);
        // An ended item moves on automatically unless the user cancelled the countdown.
        if (!nextTitle.isEmpty() && !nextCancelled) playNext();
    }

    // حفظ الموضع فوراً (إغلاق/خلفية)
    private void saveProgressNow() {
        // Only sent for VOD with a known duration; live or not-yet-loaded media report nothing.
        long dur = curDur();
        if (!live && dur > 0) emit("progress", "pos", curPos(), "dur", dur);
    }

    /** تجهيز عناصر إضافية (من البداية / عدّاد الحلقة التالية) — تُستدعى من buildViews */
    private void buildExtras(Activity act) {
        // Builds the from-start button and the next-episode box; both sit 58 dp above the bottom
        // so they clear the bottom controls.
        fromStartBtn = button(act, "↺  من البداية", 13, v -> { seekMs(0); fromStartBtn.setVisibility(View.GONE); info("من البداية"); });
        fromStartBtn.setVisibility(View.GONE);
        FrameLayout.LayoutParams fs = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        fs.setMargins(dp(12), dp(12), dp(12), dp(58));
        root.addView(fromStartBtn, fs);
        // عدّاد الحلقة التالية
        nextBox = new LinearLayout(act); nextBox.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable nb = new GradientDrawable();
        nb.setCornerRadius(dp(14)); nb.setColor(0xF0141416); nb.setStroke(dp(1), 0xFFE50914);
        nextBox.setBackground(nb); nextBox.setPadding(dp(14), dp(12), dp(14), dp(12));
        nextText = new TextView(act); nextText.setTextColor(Color.WHITE); nextText.setTextSize(13); nextText.setGravity(Gravity.END);
        nextBox.addView(nextText);
        LinearLayout nbRow = new LinearLayout(act); nbRow.setOrientation(LinearLayout.HORIZONTAL); nbRow.setGravity(Gravity.END);
        // Cancel only hides the box and sets nextCancelled, which also stops the automatic jump at
        // the end.
        nbRow.addView(button(act, "إلغاء", 13, v -> { nextCancelled = true; nextBox.setVisibility(View.GONE); }), linearParams(-2, -2, 0));
        nbRow.addView(button(act, "▶  شغّل الآن", 13, v -> playNext()), linearParams(-2, -2, 0));
        nextBox.addView(nbRow);
        nextBox.setVisibility(View.GONE);
        FrameLayout.LayoutParams nbLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        nbLp.setMargins(dp(12), dp(12), dp(12), dp(58));
        root.addView(nextBox, nbLp);
    }

    /**
     * Both return 0 when there is no player or the call throws, so callers treat 0 as unknown.
     */
    private long curPos() { try { return mp != null ? mp.getTime() : 0; } catch (Throwable e) { return 0; } }
    private long curDur() { try { return mp != null ? mp.getLength() : 0; } catch (Throwable e) { return 0; } }

    private void seekMs(long ms) { if (mp != null) mp.setTime(ms); }

    private boolean playing() {
        try { return mp != null && mp.isPlaying(); } catch (Throwable e) { return false; }
    }

    private void pauseNow() { if (mp != null) mp.pause(); }

    /**
     * Formats milliseconds as h:mm:ss or mm:ss, with negatives shown as zero: 3,725,000 gives
     * "1:02:05" and 65,000 gives "01:05".
     */
    private static String fmt(long ms) {
        long s = (ms < 0 ? 0 : ms) / 1000;
        long h = s / 3600, m = s % 3600 / 60, sec = s % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.US, "%02d:%02d", m, sec);
    }

    // إحصائيات LxStats: الموضع، البايتات المقروءة، الدقّة، الإطارات، الترميز (عبر الانعكاس)
    private LxStats.Info readStats() {
        LxStats.Info info = new LxStats.Info();
        // Live sessions leave pos and dur unset in the returned info.
        try { if (!live) { info.pos = curPos(); info.dur = curDur(); } } catch (Throwable e) {}
        if (mp != null) {
            try {
                Object media = mp.getClass().getMethod("getMedia").invoke(mp);
                if (media != null) {
                    try {
                        Object st = media.getClass().getMethod("getStats").invoke(media);
                        if (st != null) {
                            Object rb = st.getClass().getField("readBytes").get(st);
                            // The masking reads the count as an unsigned 32-bit value, so -1
                            // becomes 4,294,967,295 rather than a negative byte count.
                            if (rb instanceof Number) info.bytes = ((Number) rb).longValue() & 0xFFFFFFFFL;
                        }
                    } catch (Throwable e) {}
                    // The media object obtained through getMedia is released after its stats are
                    // read.
                    media.getClass().getMethod("release").invoke(media);
                }
            } catch (Throwable e) {}
            try {
                Object track = mp.getClass().getMethod("getCurrentVideoTrack").invoke(mp);
                if (track != null) {
                    info.w = intF(track, "width");
                    info.h = intF(track, "height");
                    int num = intF(track, "frameRateNum");
                    int den = intF(track, "frameRateDen");
                    // Frame rate as a ratio: 30000 over 1001 gives about 29.97 fps; a zero part
                    // leaves fps unset.
                    if (num > 0 && den > 0) info.fps = (float) num / den;
                    Object codec = track.getClass().getField("codec").get(track);
                    if (codec != null) info.codec = String.valueOf(codec);
                }
            } catch (Throwable e) {}
        }
        return info;
    }

    /**
     * Reads a public numeric field by name, returning 0 when it is missing or not a number.
     */
    private static int intF(Object o, String name) {
        try {
            Object v = o.getClass().getField(name).get(o);
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable e) {}
        return 0;
    }

    /**
     * Sends a "state" event with up to two numeric fields; a null key leaves that field out, as
     * playNext does for both.
     */
    private void emit(String s, String k1, long v1, String k2, long v2) {
        JSObject d = new JSObject(); d.put("state", s);
        if (k1 != null) d.put(k1, v1);
        if (k2 != null) d.put(k2, v2);
        notifyListeners("state", d);
    }

    private void togglePlay() {
        if (mp == null) return;
        if (mp.isPlaying()) mp.pause(); else mp.play();
    }

    /**
     * Shows a short toast over the video, translated through LxLang.t; each call restarts the 1200
     * ms timer, so the last message stays visible for the full time.
     */
    private void info(String s) {
        if (infoTv == null) return;
        infoTv.setText(LxLang.t(s));
        infoTv.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideInfo); ui.postDelayed(hideInfo, 1200);
    }

    /**
     * Lets the activity close an open side sheet, typically on Back; returns false when there is
     * no active player or no visible sheet so the activity can handle the key itself.
     */
    public static boolean closeSheetIfOpen() {
        LanvevioVlcPlugin p = instance;
        if (p != null) {
            try {
                if (p.sheet != null && p.sheet.getVisibility() == View.VISIBLE) { p.closeSheet(); return true; }
            } catch (Throwable e) {}
        }
        return false;
    }

    /**
     * Entry point for the activity to offer remote keys before normal dispatch; returns true when
     * the current player consumed the key.
     */
    public static boolean remoteKey(KeyEvent event) {
        LanvevioVlcPlugin p = instance;
        if (p != null) {
            try { if (p.handleKey(event)) return true; } catch (Throwable e) {}
        }
        return false;
    }

    // مفاتيح الريموت في ملء الشاشة (قبل توزيعها على العناصر)
    private boolean handleKey(KeyEvent ev) {
        // Inactive while inline, hidden, locked, or with the sheet open, so those cases use normal
        // focus handling.
        if (root == null || !fullscreen || root.getVisibility() != View.VISIBLE || locked) return false;
        if (sheet != null && sheet.getVisibility() == View.VISIBLE) return false;
        int kc = ev.getKeyCode();
        boolean down = ev.getAction() == KeyEvent.ACTION_DOWN;
        // Key repeat is ignored for toggles, so holding a button does not flip playback on and
        // off.
        boolean first = down && ev.getRepeatCount() == 0;
        boolean ctrlVisible = controls != null && controls.getVisibility() == View.VISIBLE;
        if (ctrlVisible && down) keepControls();
        switch (kc) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (first) { togglePlay(); showControls(true); }
                return true;
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_TV_DATA_SERVICE:
                if (first && stats != null) { if (stats.shown()) { stats.show(0); if (chBar != null) chBar.show(0); } else { if (controls != null && controls.getVisibility() == View.VISIBLE) showControls(false); stats.show(6000); if (chBar != null) chBar.show(6000); } }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (first && mp != null) { mp.play(); showControls(true); }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (first && mp != null) { mp.pause(); showControls(true); }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Records that the user has navigated among visible controls; showControls clears
                // it when the controls appear again.
                if (down && ctrlVisible) navIn = true;
                return false;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                break;
            default:
                return false;
        }
        // زر OK
        if (!down) {
            if (okEat) { okEat = false; return true; }
            return false;
        }
        // Repeats of a consumed OK press stay consumed; repeats of a press that was left to a view
        // stay with that view.
        if (!first) return okEat;
        long now = SystemClock.uptimeMillis();
        // The first OK's toggle is undone so the double press leaves playback as it was before
        // exiting fullscreen.
        if (live && now - okAt < 450) {     // ضغطتان سريعتان: تراجع عن تبديل الأولى واخرج من ملء الشاشة
            if (okToggled) togglePlay();
            okAt = 0; okToggled = false; okEat = true;
            setFullscreenNow(false);
            return true;
        }
        View ff = root.findFocus();
        // Once the user has moved focus onto another control, OK belongs to that control, except
        // on the play button, where this handler toggles play itself.
        if (ctrlVisible && navIn && ff != null && ff != root && ff != playBtn) {
            okAt = now; okToggled = false; okEat = false;
            return false;                    // اترك الضغطة للعنصر المُركّز
        }
        okAt = now; okEat = true;
        if (!ctrlVisible) {                  // واجهة مخفية → إظهارها أولاً
            // Gives root focus when nothing inside it has focus, so later keys are routed to the
            // player.
            if (ff == null) root.requestFocus();
            showControls(true); okToggled = false;
        } else {
            togglePlay(); keepControls(); okToggled = true;
        }
        return true;
    }

    /**
     * Controls are only shown in fullscreen; any request to show them inline is turned into a
     * hide, while the channel bar still gets the combined flag.
     */
    private void showControls(boolean show) {
        if (chBar != null) chBar.controls(show && fullscreen);
        if (controls == null) return;
        if (show && controls.getVisibility() != View.VISIBLE) navIn = false;
        if (show && !fullscreen) show = false;
        controls.setVisibility(show ? View.VISIBLE : View.GONE);
        // Showing controls on a live fullscreen stream also shows the stats panel for 4 s.
        if (show && fullscreen && stats != null && live) stats.show(4000);
        ui.removeCallbacks(hider);
        // Shown controls hide after 7 s unless keepControls restarts the timer; hiding in
        // fullscreen gives focus back to root so remote keys keep reaching the player.
        if (show) ui.postDelayed(hider, 7000);
        else if (root != null && fullscreen) root.requestFocus();
        // The title is dropped when root is 520 dp wide or less to leave room for the header
        // buttons.
        if (titleTv != null && root != null) titleTv.setVisibility(root.getWidth() <= dp(520) ? View.GONE : View.VISIBLE);
        layoutExtras();
    }

    /**
     * Builds a header icon button; clicks and focus restart the hide timer like the text buttons
     * do.
     */
    private LxIcon roundBtn(Context c, int kind, View.OnClickListener click) {
        LxIcon b = new LxIcon(c, kind);
        b.setOnClickListener(v -> { click.onClick(v); keepControls(); });
        b.setOnFocusChangeListener((v, f) -> { if (f) keepControls(); });
        return b;
    }

    // إظهار/إخفاء عناصر الواجهة حسب ملء الشاشة والقفل
    private void layoutExtras() {
        if (controls == null) return;
        boolean full = fullscreen;
        int vis = locked ? View.INVISIBLE : View.VISIBLE;
        if (backBtn != null) backBtn.setVisibility(full ? vis : View.GONE);
        if (lockBtn != null) lockBtn.setVisibility(full ? View.VISIBLE : View.GONE);
        if (gearBtn != null) gearBtn.setVisibility(vis);
        if (titleTv != null && locked && titleTv.getVisibility() == View.VISIBLE) titleTv.setVisibility(View.INVISIBLE);
        if (midRow != null) midRow.setVisibility(vis);
        if (botRow != null) botRow.setVisibility(vis);
        if (actionsRow != null) actionsRow.setVisibility(full ? vis : View.GONE);
        // The brightness and volume bars appear only in fullscreen, unlocked, with controls
        // showing, and are then synced to the current system volume and window brightness.
        boolean bars = full && !locked && controls.getVisibility() == View.VISIBLE;
        if (vbL != null) vbL.setVisibility(bars ? View.VISIBLE : View.GONE);
        if (vbR != null) vbR.setVisibility(bars ? View.VISIBLE : View.GONE);
        if (bars) {
            try {
                AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                if (am != null && vbR != null) vbR.setLevel((float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                // A negative window brightness follows the system setting and is shown as the
                // middle level 0.5.
                if (vbL != null) vbL.setLevel(lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness);
            } catch (Throwable e) {}
        }
    }

    private void updSpeedLbl() {
        if (spdLbl == null) return;
        // A rate of 1.0 prints as "1" rather than "1.0"; other rates use the float text, so 1.5
        // gives "Speed (1.5x)".
        spdLbl.setText(LxLang.t("◔  Speed (" + (rate == 1.0f ? "1" : String.valueOf(rate)) + "x)"));
    }

    private void pickEpisode() {
        if (epTitles.length == 0) return;
        // The chosen episode index is sent to the page as an "episode" state; the switch to the
        // new episode is up to the page.
        openSheet("Episodes", epTitles, epIdx, i -> { closeSheet(); emit("episode", "idx", i, null, 0); }, false);
    }

    /**
     * Restarts the 7 s auto-hide countdown; called on any interaction with visible controls.
     */
    private void keepControls() {
        ui.removeCallbacks(hider);
        ui.postDelayed(hider, 7000);
    }

    private void applyScale() {
        // Any error from the player is ignored, leaving the previous scale in effect.
        try { if (mp != null) mp.setVideoScale(SCALES[scaleIdx]); } catch (Throwable e) {}
    }

    private void closeSheet() {
        if (sheet != null) sheet.setVisibility(View.GONE);
        // Focus returns to root so the remote keeps controlling the player after the sheet
        // disappears.
        if (root != null) root.requestFocus();
        keepControls();
    }

    /**
     * Builds one sheet row: headers are bold and not focusable, while items get a rounded
     * background, a red outline and a check mark when selected, and a stronger fill when focused.
     */
    private TextView sheetRow(String label, String sub, boolean selected, boolean header, View.OnClickListener click) {
        Activity act = getActivity();
        String main = LxLang.t(label);
        if (sub != null) sub = LxLang.t(sub);
        TextView tv = new TextView(act);
        tv.setText(sub == null ? main : main + "\n" + sub);
        tv.setTextColor(!header && !selected ? 0xFFD1D5DB : 0xFFFFFFFF);
        tv.setTextSize(header ? 15 : 14);
        tv.setPadding(dp(16), dp(header ? 6 : 11), dp(16), dp(header ? 10 : 11));
        // Text alignment and direction follow LxLang.en, start-aligned left-to-right for English
        // and end-aligned right-to-left otherwise.
        tv.setGravity((LxLang.en ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        tv.setTextDirection(LxLang.en ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        if (header) { tv.setTypeface(null, Typeface.BOLD); return tv; }
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(selected ? 0x40E50914 : 0);
        if (selected) bg.setStroke(dp(1), 0xFFE50914);
        tv.setBackground(bg);
        if (selected) tv.setText((sub != null ? main + "\n" + sub : main) + "   ✓");
        tv.setFocusable(true); tv.setClickable(true);
        tv.setOnClickListener(click);
        tv.setOnFocusChangeListener((v, f) -> bg.setColor(f ? 0x99E50914 : (selected ? 0x40E50914 : 0)));
        return tv;
    }

    /**
     * Fills the sheet with a header and one row per item, calling pick with the row's index; back
     * adds a row that returns to the settings menu.
     */
    private void openSheet(String title, String[] items, int sel, Pick pick, boolean back) {
        if (sheet == null) return;
        sheetList.removeAllViews();
        sheetList.addView(sheetRow(title, null, false, true, null));
        TextView focus = null;
        for (int i = 0; i < items.length; i++) {
            final int idx = i;
            TextView row = sheetRow(items[i], null, i == sel, false, v -> pick.on(idx));
            // Focus lands on the selected row, or on the first row when sel matches nothing, such
            // as -1.
            if (focus == null || i == sel) focus = row;
            sheetList.addView(row);
        }
        if (back) sheetList.addView(sheetRow("‹ رجوع", null, false, false, v -> openMenu()));
        sheet.setVisibility(View.VISIBLE);
        sheet.bringToFront();
        // The auto-hide timer is stopped while a sheet is open; closeSheet restarts it.
        ui.removeCallbacks(hider);
        if (focus != null) focus.requestFocus();
    }

    private void openMenu() {
        if (sheet == null) return;
        sheetList.removeAllViews();
        sheetList.addView(sheetRow("الإعدادات", null, false, true, null));
        sheetList.addView(sheetRow("الصوت", "اختيار مسار الصوت / اللغة", false, false, v -> pickAudio()));
        sheetList.addView(sheetRow("الترجمة", "اختيار الترجمة وتظبيط توقيتها", false, false, v -> pickSubs()));
        sheetList.addView(sheetRow("أبعاد الصورة", SCALE_NAMES[scaleIdx], false, false, v -> pickAspect()));
        sheetList.addView(sheetRow("سرعة التشغيل", rate == 1.0f ? "عادي" : rate + "x", false, false, v -> pickSpeed()));
        sheetList.addView(sheetRow("فك الترميز", hw ? "بالعتاد (HW) – أسرع" : "برمجي (SW)", false, false, v -> pickDecoder()));
        sheet.setVisibility(View.VISIBLE);
        sheet.bringToFront();
        ui.removeCallbacks(hider);
        // Child 0 is the header, so focus goes to the first real option.
        if (sheetList.getChildCount() > 1) sheetList.getChildAt(1).requestFocus();
    }

    private void pickAudio() {
        if (mp == null) return;
        MediaPlayer.TrackDescription[] tracks = mp.getAudioTracks();
        if (tracks == null || tracks.length == 0) {
            closeSheet();
            info("مفيش مسارات صوت إضافية");
            return;
        }
        String[] names = new String[tracks.length];
        int cur = mp.getAudioTrack();
        int sel = -1;
        for (int i = 0; i < tracks.length; i++) {
            // A track with id -1 is labelled as no audio instead of using its reported name.
            names[i] = tracks[i].id == -1 ? "بدون صوت" : tracks[i].name;
            if (tracks[i].id == cur) sel = i;
        }
        openSheet("مسار الصوت", names, sel, i -> {
            // The lambda keeps the tracks array from when the sheet opened, so the chosen id is
            // the one that was on screen.
            mp.setAudioTrack(tracks[i].id);
            closeSheet();
            info(names[i]);
        }, true);
    }

    private void pickSubs() {
        if (mp == null) return;
        MediaPlayer.TrackDescription[] tracks = mp.getSpuTracks();
        if (tracks == null || tracks.length == 0) {
            closeSheet();
            info("مفيش ترجمة في الملف ده");
            return;
        }
        // Two slots beyond the tracks hold the delay and advance rows for shifting subtitles.
        String[] names = new String[tracks.length + 2];
        int cur = mp.getSpuTrack();
        int sel = -1;
        for (int i = 0; i < tracks.length; i++) {
            names[i] = tracks[i].id == -1 ? "إيقاف الترجمة" : tracks[i].name;
            if (tracks[i].id == cur) sel = i;
        }
        // آخر خيارين: تأخير/تقديم الترجمة نصف ثانية
        names[tracks.length] = "تأخير الترجمة \u200e−0.5 ث";
        names[tracks.length + 1] = "تقديم الترجمة \u200e+0.5 ث";
        openSheet("الترجمة", names, sel, i -> {
            // Indexes below tracks.length are real tracks; the last two adjust the delay without
            // closing the sheet, so they can be pressed repeatedly.
            if (i < tracks.length) {
                mp.setSpuTrack(tracks[i].id);
                closeSheet();
                info(names[i]);
                return;
            }
            // The delay is kept in microseconds, so 500000 is the half second in the labels, and
            // dividing by 1000 gives the milliseconds shown in the toast.
            long delay = mp.getSpuDelay() + (i == tracks.length ? -500000L : 500000L);
            mp.setSpuDelay(delay);
            info("فرق الترجمة " + delay / 1000 + " ms");
        }, true);
    }

    private void pickAspect() {
        // The choice is stored in the static scaleIdx, so later sessions reuse it.
        openSheet("أبعاد الصورة", SCALE_NAMES, scaleIdx, i -> {
            scaleIdx = i;
            applyScale();
            closeSheet();
            info(SCALE_NAMES[i]);
        }, true);
    }

    private void pickSpeed() {
        String[] names = new String[RATES.length];
        // Defaults to index 2, the 1.0 entry, when the current rate is not one of RATES.
        int sel = 2;
        for (int i = 0; i < RATES.length; i++) {
            names[i] = RATES[i] == 1.0f ? "عادي (1x)" : RATES[i] + "x";
            if (RATES[i] == rate) sel = i;
        }
        openSheet("سرعة التشغيل", names, sel, i -> {
            rate = RATES[i];
            updSpeedLbl();
            if (mp != null) mp.setRate(rate);
            closeSheet();
            info(names[i]);
        }, true);
    }

    private void pickDecoder() {
        openSheet("فك الترميز",
                new String[]{ "بالعتاد (HW) – أسرع وأخف", "برمجي (SW) – لو الصورة خضرا أو بتقطّع" },
                hw ? 0 : 1, i -> {
            boolean useHw = i == 0;
            closeSheet();
            // Nothing happens when the same decoder is chosen again; otherwise the media is
            // reloaded with the new setting and VOD resumes from the current time through
            // pendingSeek.
            if (useHw != hw && mp != null) {
                hw = useHw;
                pendingSeek = live ? 0 : mp.getTime();
                playMedia();
                info(hw ? "فك ترميز بالعتاد" : "فك ترميز برمجي");
            }
        }, true);
    }

    /**
     * Loads url into the current player with the session's decoder, user agent and caching
     * options, then starts playback; start, retries and decoder changes all come through here.
     */
    private void playMedia() {
        String u = url;
        // البث المباشر: تشغيل ‎.ts بدل ‎.m3u8 ما لم يُطلب الإبقاء على HLS
        String src = live && !keepHls && u.endsWith(".m3u8") ? u.substring(0, u.length() - 5) + ".ts" : u;
        Media media = new Media(lib, Uri.parse(src));
        media.setHWDecoderEnabled(hw, false);
        media.addOption(":http-user-agent=" + ua);
        // Caching is 1200 ms for live streams and 2500 ms for VOD, applied to both network and
        // live caching.
        media.addOption(":network-caching=" + (live ? 1200 : 2500));
        media.addOption(":live-caching=" + (live ? 1200 : 2500));
        media.addOption(":clock-jitter=0");
        media.addOption(":http-reconnect");
        mp.setMedia(media);
        // The local Media reference is released once the player has been given it.
        media.release();
        mp.play();
        if (spin != null) spin.setVisibility(View.VISIBLE);
    }

    private void underPage() {}

    /**
     * Callback for sheet rows, receiving the index of the chosen item in the array given to
     * openSheet.
     */
    interface Pick {
        void on(int index);
    }
}
