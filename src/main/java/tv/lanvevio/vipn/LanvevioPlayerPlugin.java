/*
 * Runs a Media3 ExoPlayer inside a Capacitor plugin and draws its own view tree over the bridge
 * layer: video surface, spinner, short toast, control overlay, side picker sheet, touch gestures
 * and remote keys. JavaScript calls start to build the player and views, then drives them with
 * position, seekTo, resume, setRect, fullscreen, zapTo and stop. Results return as "state"
 * notifications that carry a state name plus extra fields. A main-thread Handler runs a 500 ms
 * ticker that refreshes the seek bar, emits progress about every 5 s and shows the next-episode
 * card. releaseNow removes the views and keeps the stopped player as a spare for 30 s, so a later
 * start with the same live/passthrough key can reuse it; the static instance lets the Activity
 * forward keys and back presses in the meantime.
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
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
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مشغّل ExoPlayer المُدمج داخل التطبيق (Media3).
 */
@CapacitorPlugin(name = "LanvevioPlayer")
public class LanvevioPlayerPlugin extends Plugin {

  /**
   * Delay before each retry in onPlayerError, indexed by attempt number; its length of three caps
   * the retries before an "error" state is sent. A behind-live-window error waits 100 ms instead.
   */
  private static final long[] RETRY_MS = {800, 2000, 4500};

  // النسخة النشطة — تستعملها الـ Activity لتمرير مفاتيح الريموت وزرّ الرجوع
  private static volatile LanvevioPlayerPlugin instance = null;
  /**
   * Current player, null before start and after releaseNow; the helpers below check it first
   * because ticker and listener callbacks can still arrive after release.
   */
  private ExoPlayer mp;
  private PlayerView video;
  private FrameLayout root;
  private ProgressBar spin;
  private TextView infoTv;
  private LxStats stats;
  /**
   * retries counts consecutive error recoveries; playingAt is the uptime of the last READY state,
   * and onPlayerError resets retries once playback has stayed up for more than 20 s since then.
   */
  private int retries = 0;
  private long playingAt = 0;
  /**
   * Channel number, group, logo and EPG array for the channel bar, set by start and replaced by
   * zapTo.
   */
  private int chNum = 0;
  private String chGroup = "", chLogo = "";
  private JSONArray chEpg = null;

  /**
   * Running total of bytes read from the network by every data source built here; readStats copies
   * it into the stats snapshot.
   */
  private final AtomicLong netBytes = new AtomicLong();
  /**
   * Passed to each OkHttpDataSource.Factory, in start and in the retry rescue path, so all network
   * reads are counted; only the byte callback does any work.
   */
  private final TransferListener byteCount = new TransferListener() {
    public void onTransferInitializing(DataSource s, DataSpec d, boolean network) {}

    public void onTransferStart(DataSource s, DataSpec d, boolean network) {}

    public void onBytesTransferred(DataSource s, DataSpec d, boolean network, int n) {
      // Only transfers flagged as network are counted, so reads that the data source reports as
      // non-network do not inflate the total.
      if (network) netBytes.addAndGet(n);
    }

    public void onTransferEnd(DataSource s, DataSpec d, boolean network) {}
  };

  /**
   * When true, gestures and handleKey ignore input, and layoutExtras hides everything but the lock
   * button so the overlay cannot be used by accident.
   */
  private boolean locked = false;
  /**
   * Episode titles and current index from the "eps" and "epIndex" call data; the Episodes button
   * is added only if epTitles is non-empty when buildViews runs.
   */
  private String[] epTitles = new String[0];
  private int epIdx = -1;

  private LinearLayout controls; // طبقة التحكّم فوق الفيديو
  private TextView titleTv; // العنوان (في الشريط العلوي)
  private SeekBar seek; // شريط التقدّم — الأسهم تحرّك المعاينة، والقفزة تتمّ بعد التوقّف
  private TextView timeTv, durTv; // الوقت الحالي / المدّة
  private TextView liveTv; // شارة البث المباشر
  private TextView playBtn; // زر تشغيل/إيقاف وسطي
  private TextView fsBtn, aspectBtn, spdLbl;
  private LinearLayout sheetList;
  private FrameLayout sheet; // لوحة اختيار جانبية (صوت/ترجمة/أبعاد/سرعة)
  private LinearLayout midRow, botRow, actionsRow; // صفوف الأزرار داخل طبقة التحكّم
  private LxIcon backBtn, lockBtn, gearBtn; // أيقونات دائرية
  private LxVBar vbL, vbR; // شريطا السطوع والصوت العموديّان
  /**
   * Held as one Runnable so that removeCallbacks cancels the pending commit; a new method
   * reference at each post would not match the earlier one.
   */
  private final Runnable commitSeek = this::commitSeek;
  /**
   * userSeeking blocks the ticker from writing the player position into the seek bar while a drag
   * or arrow-key preview is in progress.
   */
  private boolean fullscreen = false, live = false, userSeeking = false;
  private LxChBar chBar;
  /**
   * Display density; start reads it before buildViews, so every dp() call there uses the real
   * value instead of the default 1.
   */
  private float density = 1f;
  /**
   * Last rectangle and hidden flag applied by place, so repeated setRect calls with the same
   * values skip relayout; setFullscreenNow(false) sets them to -1 to force the next place to apply
   * again.
   */
  private int lastX = 0, lastY = 0, lastW = 0, lastH = 0;
  private boolean lastHidden = false;
  private String url = "", ua = "Lanvevio-Web", title = "";
  private int pendingSec = -1; // موضع القفزة المؤجّلة (بالثواني) لحين توقّف الضغط
  private long seekHoldUntil = 0; // لا نحدّث الشريط من المشغّل قبل هذا الوقت (بعد القفز)
  /**
   * Main-looper handler for every delayed UI task (ticker, hider, info toast, zap and digit
   * debouncing, spare release, frame-rate restore).
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Refreshes the controls every 500 ms and reposts itself even after an exception; the loop ends
   * when mp is null (it returns without reposting) or when releaseNow removes it.
   */
  private final Runnable ticker =
      new Runnable() {
        public void run() {
          if (mp == null) return;
          try {
            long dur = mp.getDuration();
            long pos = mp.getCurrentPosition();
            // A stream counts as live here if the duration is unset, zero or negative, or the
            // player marks the item as live; this can differ from the live flag JavaScript passed
            // in.
            boolean isLive =
                dur == C.TIME_UNSET || dur <= 0 || mp.isCurrentMediaItemLive();
            // seekHoldUntil keeps the bar on the seek target for 1.5 s after a commit, because
            // getCurrentPosition can still return the old position right after seekTo.
            if (seek != null && !userSeeking && !isLive && System.currentTimeMillis()>seekHoldUntil) {
              // The bar works in whole seconds: a 5,400,000 ms duration with position 61,500 ms
              // gives max 5400 and progress 61.
              seek.setMax((int) (dur / 1000));
              seek.setProgress((int) (pos / 1000));
            }
            if (timeTv != null) timeTv.setText(fmt(pos));
            if (durTv != null) durTv.setText(isLive ? "" : fmt(dur));
            if (liveTv != null) liveTv.setVisibility(live ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE keeps the bar's width in its slot, where liveTv takes its
            // place for live streams.
            if (seek != null) seek.setVisibility(live || isLive ? View.INVISIBLE : View.VISIBLE);
            // extraTick runs inside the same try, so a failure there is swallowed and the ticker
            // still reposts.
            extraTick();
          } catch (Throwable ig) {
          }
          ui.postDelayed(this, 500);
        }
      };
  /**
   * Auto-hides the overlay; while the side sheet is open it checks again every 4 s instead of
   * hiding.
   */
  private final Runnable hider =
      new Runnable() {
        public void run() {
          if (sheet != null && sheet.getVisibility() == View.VISIBLE) {
            ui.postDelayed(this, 4000); // اللوحة مفتوحة — ما تختفيش
            return;
          }
          showControls(false);
        }
      };

  /**
   * startAt is the resume position in ms, lastProgress the wall-clock time of the last progress
   * event, and an empty nextTitle means there is no next episode.
   */
  private long startAt = 0;
  private long lastProgress = 0;
  private String nextTitle = "";

  /**
   * Options copied from the start call: channel zapping, open in fullscreen, match refresh rate,
   * passthrough renderer mode, and disable subtitles.
   */
  private boolean zap = false;
  private boolean startFull = false;
  private boolean afr = false;
  private boolean passthrough = false;
  /**
   * Set once matchFrameRate has acted for the current playback so it runs only once per READY
   * sequence; restoreFrameRate clears it.
   */
  private boolean afrDone = false;
  private boolean noSubs = false;
  /**
   * resumed makes the resume seek happen once; nextCancelled and nextFired stop the next-episode
   * card and auto-advance after the user cancels or it has already been sent.
   */
  private boolean resumed = false, nextCancelled = false, nextFired = false;
  private LinearLayout nextBox;
  private TextView nextText, fromStartBtn;

  /**
   * Builds the snapshot read by LxStats and LxChBar. Position and duration are left at defaults
   * for live streams. Dimensions come from VideoSize when positive, else from the video Format,
   * and the codec is the sample MIME type or, if null, the codecs string.
   */
  private LxStats.Info readStats() {
    LxStats.Info i = new LxStats.Info();
    try {
      if (!live) {
        i.pos = curPos();
        i.dur = curDur();
      }
    } catch (Throwable ig) {
    }
    i.bytes = netBytes.get();
    if (mp != null) {
      Format vf = mp.getVideoFormat();
      VideoSize vs = mp.getVideoSize();
      if (vs != null && vs.width > 0 && vs.height > 0) {
        i.w = vs.width;
        i.h = vs.height;
      } else if (vf != null) {
        i.w = vf.width;
        i.h = vf.height;
      }
      if (vf != null) {
        i.fps = vf.frameRate;
        i.codec = vf.sampleMimeType != null ? vf.sampleMimeType : vf.codecs;
      }
    }
    return i;
  }

  // يبعث حالة إضافية — المستمع يستقبل state=<نوع> + البيانات
  private void emit(String st, String k1, long v1, String k2, long v2) {
    JSObject o = new JSObject();
    o.put("state", st);
    if (k1 != null) o.put(k1, v1);
    if (k2 != null) o.put(k2, v2);
    notifyListeners("state", o);
  }

  // تبديل القناة: نعرض القناة فوراً في الشريط ثم نطلب من JS تحميلها بعد 220ms
  private void zapBy(int dir) {
    if (chList == null || chList.length() <= 1 || chBar == null) {
      info(dir > 0 ? "القناة التالية ›" : "‹ القناة السابقة");
      JSObject o = new JSObject();
      o.put("state", "zap");
      o.put("dir", dir);
      notifyListeners("state", o);
      return;
    }
    int n = chList.length();
    // An unknown index is treated as 0, so the first step lands on index 1 or n-1.
    if (zapIdx < 0) zapIdx = 0;
    zapIdx = ((zapIdx + dir) % n + n) % n; // دوران
    JSONObject c = chList.optJSONObject(zapIdx);
    if (c != null) {
      // List entries use key n for the number (defaulting to index+1), t for title, l for logo and
      // e for the EPG array; the group is the current channel's.
      chBar.set(c.optInt("n", zapIdx + 1), c.optString("t", ""), chGroup, c.optString("l", ""));
      chBar.epg(c.optJSONArray("e"));
      chBar.show(5000);
    }
    ui.removeCallbacks(zapGo);
    ui.postDelayed(zapGo, 220); // بعد التوقّف عن الضغط
  }

  // تبديل بأرقام الريموت — نُركّب الرقم ثم نبدّل بعد هدوء الإدخال
  private final StringBuilder numBuf = new StringBuilder();
  /**
   * Runs 1.5 s after the last digit and sends the typed number, then clears the buffer; digits
   * "0", "1", "2" send num=12 because the text is parsed as an integer.
   */
  private final Runnable numRun =
      () -> {
        if (numBuf.length() == 0) return;
        JSObject o = new JSObject();
        o.put("state", "zap");
        o.put("num", Integer.parseInt(numBuf.toString()));
        numBuf.setLength(0);
        notifyListeners("state", o);
      };
  private JSONArray chList = null;
  private int zapIdx = -1;
  /**
   * Sends the index chosen by zapBy; JavaScript is expected to answer with zapTo, which loads the
   * channel into the same player.
   */
  private final Runnable zapGo =
      () -> {
        if (chList != null && zapIdx >= 0) {
          JSObject o = new JSObject();
          o.put("state", "zap");
          o.put("idx", zapIdx);
          notifyListeners("state", o);
        }
      };
  /**
   * Buffer holds at most four digits; a fifth press clears it first, so digits 1,2,3,4,5 leave
   * "5". Each digit shows the number so far and restarts the 1.5 s timer.
   */
  private void numKey(int n) {
    if (numBuf.length() >= 4) numBuf.setLength(0);
    numBuf.append(n);
    info("قناة رقم " + numBuf);
    ui.removeCallbacks(numRun);
    ui.postDelayed(numRun, 1500);
  }

  /**
   * Runs on every tick and handles three things: the deferred resume seek, throttled progress
   * events and the next-episode card.
   */
  private void extraTick() {
    long dur = curDur();
    long pos = curPos();
    // استكمال: نقفز لموضع startAt مرّة واحدة بعد أول مدّة معروفة؛ ونبعث حفظ التقدّم كل 5 ث
    if (startAt > 0 && !resumed && dur > 0) {
      resumed = true;
      // Resume is skipped in the last minute: with a 3,600,000 ms duration, startAt 3,580,000 is
      // not sought, yet resumed is still set so the check never repeats.
      if (startAt < dur - 60_000) {
        seekMs(startAt);
        info("استكمال من " + fmt(startAt));
        if (fromStartBtn != null) {
          fromStartBtn.setVisibility(View.VISIBLE);
          ui.postDelayed(
              () -> {
                if (fromStartBtn != null) fromStartBtn.setVisibility(View.GONE);
              },
              9000);
        }
      }
    }
    // Progress is sent at most every 5 s, only while actually playing and only when the duration
    // is known.
    if (!live && dur > 0 && playing() && System.currentTimeMillis() - lastProgress > 5000) {
      lastProgress = System.currentTimeMillis();
      emit("progress", "pos", pos, "dur", dur);
    }
    // آخر 15 ثانية → كارت "الحلقة التالية"
    if (nextBox != null && !nextTitle.isEmpty() && dur > 60_000) {
      // The card shows in the last 15 s of items longer than one minute; remain 14,300 ms reads as
      // 14 s, and Math.max keeps the countdown at 1 in the final second instead of 0.
      long remain = dur - pos;
      boolean show = remain > 0 && remain <= 15_000 && !nextCancelled && !nextFired;
      if (show && nextText != null)
        nextText.setText(
            LxLang.t("الحلقة التالية خلال "
                + Math.max(1, remain / 1000)
                + " ث\n")
                + nextTitle);
      nextBox.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * nextFired makes the "next" event go out at most once per start, whether it comes from the card
   * button, the dock button or the end of playback.
   */
  private void playNext() {
    if (nextFired || nextTitle.isEmpty()) return;
    nextFired = true;
    if (nextBox != null) nextBox.setVisibility(View.GONE);
    emit("next", null, 0, null, 0);
  }

  // نهاية العنصر: ختم التقدّم 100% + تشغيل التالي تلقائياً إن وُجد
  private void onEndedExtra() {
    long dur = curDur();
    if (!live && dur > 0) emit("progress", "pos", dur, "dur", dur);
    if (!nextTitle.isEmpty() && !nextCancelled) playNext();
  }

  // ختم تقدّم فوري (إيقاف/إخفاء التطبيق)
  private void saveProgressNow() {
    long dur = curDur();
    if (!live && dur > 0) emit("progress", "pos", curPos(), "dur", dur);
  }

  // زرّ التشغيل من البداية + بطاقة الحلقة التالية
  private void buildExtras(Activity act) {
    // extraTick shows this button for 9 s after a resume seek; tapping it goes back to 0 and hides
    // it.
    fromStartBtn = button(act, "↺  من البداية", 13, v -> {
      seekMs(0);
      fromStartBtn.setVisibility(View.GONE);
      info("من البداية");
    });
    fromStartBtn.setVisibility(View.GONE);
    FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.START);
    lp1.setMargins(dp(12), dp(12), dp(12), dp(58));
    root.addView(fromStartBtn, lp1);

    nextBox = new LinearLayout(act);
    nextBox.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable nb = new GradientDrawable();
    nb.setCornerRadius(dp(14));
    nb.setColor(0xF0141416);
    nb.setStroke(dp(1), 0xFFE50914);
    nextBox.setBackground(nb);
    nextBox.setPadding(dp(14), dp(12), dp(14), dp(12));
    nextText = new TextView(act);
    nextText.setTextColor(0xFFFFFFFF);
    nextText.setTextSize(13);
    nextText.setGravity(Gravity.END);
    nextBox.addView(nextText);
    LinearLayout nbRow = new LinearLayout(act);
    nbRow.setOrientation(LinearLayout.HORIZONTAL);
    nbRow.setGravity(Gravity.END);
    // Setting nextCancelled stops extraTick from showing the card again and stops onEndedExtra
    // from auto-advancing.
    nbRow.addView(button(act, "إلغاء", 13, v -> {
      nextCancelled = true;
      nextBox.setVisibility(View.GONE);
    }), lp(-2, -2, 0));
    nbRow.addView(button(act, "▶  شغّل الآن", 13, v -> playNext()), lp(-2, -2, 0));
    nextBox.addView(nbRow);
    nextBox.setVisibility(View.GONE);
    FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.END);
    lp2.setMargins(dp(12), dp(12), dp(12), dp(58)); // فوق شريط التحكّم
    root.addView(nextBox, lp2);
  }

  /**
   * Returns 0 when there is no player, so callers that run after release get a zero position.
   */
  private long curPos() { return mp != null ? mp.getCurrentPosition() : 0; }

  /**
   * Returns 0 for unset or live durations; callers treat 0 as "no usable duration".
   */
  private long curDur() {
    if (mp == null) return 0;
    long d = mp.getDuration();
    return (d == C.TIME_UNSET || mp.isCurrentMediaItemLive()) ? 0 : d;
  }

  private void seekMs(long ms) { if (mp != null) mp.seekTo(ms); }

  private boolean playing() { return mp != null && mp.isPlaying(); }

  private void pauseNow() { if (mp != null) mp.pause(); }

  /**
   * Formats ms as m:ss or h:mm:ss with US digits, e.g. 3,725,000 ms gives "1:02:05" and 65,000 ms
   * gives "01:05"; negative values become 0.
   */
  private static String fmt(long ms) {
    if (ms < 0) ms = 0;
    long s = ms / 1000;
    long h = s / 3600;
    long m = (s % 3600) / 60;
    long ss = s % 60;
    return h > 0
        ? String.format(Locale.US, "%d:%02d:%02d", h, m, ss)
        : String.format(Locale.US, "%02d:%02d", m, ss);
  }

  /**
   * The bridge layer that root is added to; place measures positions against it.
   */
  private FrameLayout host() {
    return getBridge().layer();
  }

  /**
   * Sends a "state" event with an optional message and an optional "on" flag; the fullscreen event
   * uses the flag, error uses the message.
   */
  private void state(String s, String msg, Boolean full) {
    JSObject o = new JSObject();
    o.put("state", s);
    if (msg != null) o.put("message", msg);
    if (full != null) o.put("on", full.booleanValue());
    notifyListeners("state", o);
  }

  /**
   * Rounds to the nearest pixel: at density 2.75, dp(46) is (int)(126.5 + 0.5) = 127.
   */
  private int dp(float v) {
    return (int) (v * density + 0.5f);
  }

  /**
   * Pill-style text button; every click and every gain of focus restarts the 7 s auto-hide, and
   * focus changes the background and adds a white stroke so d-pad focus is visible.
   */
  private TextView button(Context c, String txt, float sp, View.OnClickListener click) {
    TextView t = new TextView(c);
    t.setText(LxLang.t(txt));
    t.setTextColor(Color.WHITE);
    t.setTextSize(sp);
    t.setGravity(Gravity.CENTER);
    t.setPadding(dp(10), dp(6), dp(10), dp(6));
    t.setSingleLine(true);
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(8));
    bg.setColor(0x66000000);
    t.setBackground(bg);
    t.setFocusable(true);
    t.setClickable(true);
    t.setOnClickListener(
        v -> {
          click.onClick(v);
          keepControls(); // كل تفاعل يمدّد عمر التحكّم
        });
    t.setOnFocusChangeListener(
        (v, has) -> {
          bg.setColor(has ? 0xCCF2A516 : 0x66000000);
          bg.setStroke(has ? dp(2) : 0, 0xFFFFFFFF);
          if (has) keepControls();
        });
    return t;
  }

  /**
   * LinearLayout params with 3 dp margins all round; -1 and -2 stand for MATCH_PARENT and
   * WRAP_CONTENT.
   */
  private LinearLayout.LayoutParams lp(int w, int h, float wt) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, wt);
    p.setMargins(dp(3), dp(3), dp(3), dp(3));
    return p;
  }

  /**
   * Builds the whole player UI; the order of addView sets stacking, so the side sheet added last
   * is on top of the controls, bars and video. It reads live, epTitles and nextTitle, so start
   * must set those before calling it.
   */
  private void buildViews(Activity act) {
    root = new FrameLayout(act);
    root.setBackgroundColor(Color.BLACK);
    // اتجاه الإطار ثابت LTR بغضّ النظر عن اتجاه الصفحة
    root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    root.setKeepScreenOn(true);
    root.setFocusable(true);
    root.setFocusableInTouchMode(true);
    // Inline mode blocks descendant focus so d-pad navigation stays in the web page until
    // fullscreen.
    rootFocus(false); // لا يأخذ التركيز قبل ملء الشاشة

    // عارضة الفيديو بدون controller
    video = new PlayerView(act);
    video.setUseController(false);
    video.setShutterBackgroundColor(Color.BLACK);
    video.setBackgroundColor(Color.BLACK);
    video.setKeepContentOnPlayerReset(false);
    root.addView(video, new FrameLayout.LayoutParams(-1, -1));

    spin = new ProgressBar(act);
    try {
      // If the custom spinner drawable cannot be loaded, the default one stays.
      spin.setIndeterminateDrawable(act.getDrawable(R.drawable.lx_spin));
    } catch (Throwable ig) {
    }
    root.addView(spin, new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER));

    infoTv = new TextView(act); // رسالة قصيرة وسط الشاشة — تظهر ثم تختفي لوحدها
    infoTv.setTextColor(Color.WHITE);
    infoTv.setTextSize(16);
    infoTv.setPadding(dp(14), dp(8), dp(14), dp(8));
    GradientDrawable ib = new GradientDrawable();
    ib.setCornerRadius(dp(10));
    ib.setColor(0xAA000000);
    infoTv.setBackground(ib);
    infoTv.setVisibility(View.GONE);
    root.addView(infoTv, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

    // Both helpers get root, the handler, density and readStats as a supplier and take their data
    // from that supplier.
    stats = new LxStats(act, root, ui, density, this::readStats); // أداء حي (Stats for Nerds)
    chBar = new LxChBar(act, root, ui, density, this::readStats);
    buildExtras(act); // زر البدء من البداية + كارت الحلقة التالية

    // طبقة التحكّم فوق الفيديو — تظهر/تختفي بلمسة واحدة
    controls = new LinearLayout(act);
    controls.setOrientation(LinearLayout.VERTICAL);
    controls.setBackgroundColor(0x55000000); // ظلّ خفيف يُبرز الأزرار فوق الفيديو

    // شريط علوي: رجوع | عنوان | قفل | ترس
    LinearLayout top = new LinearLayout(act);
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);
    titleTv = new TextView(act);
    titleTv.setTextColor(Color.WHITE);
    titleTv.setTextSize(14);
    titleTv.setSingleLine(true);
    titleTv.setEllipsize(TextUtils.TruncateAt.END);
    titleTv.setPadding(dp(8), 0, dp(8), 0);
    top.addView(titleTv, new LinearLayout.LayoutParams(0, -2, 1));
    // Inserted at index 0 so the back button sits before the title that was added first.
    backBtn = roundBtn(act, 0, v -> setFullscreenNow(false));
    top.addView(backBtn, 0, lp(dp(38), dp(38), 0));
    lockBtn = roundBtn(act, 1, v -> {
      locked = !locked;
      // Toggles the lock; showControls re-runs layoutExtras, which hides or restores the other
      // controls.
      lockBtn.setKind(locked ? 2 : 1);
      showControls(true);
    });
    top.addView(lockBtn, lp(dp(38), dp(38), 0));
    gearBtn = roundBtn(act, 3, v -> openMenu());
    top.addView(gearBtn, lp(dp(38), dp(38), 0));
    aspectBtn = new TextView(act); // غير معروض
    controls.addView(top, new LinearLayout.LayoutParams(-1, -2));

    // صف وسطي: تراجع 10 / تشغيل / تقدّم 10
    LinearLayout mid = new LinearLayout(act);
    mid.setOrientation(LinearLayout.HORIZONTAL);
    mid.setGravity(Gravity.CENTER);
    // Skip buttons are left out for live streams; only play/pause goes in the middle row.
    if (!live) mid.addView(button(act, "⟲ 10", 16, v -> seekBy(-10_000)), lp(-2, -2, 0));
    playBtn = button(act, "❚❚", 22, v -> togglePlay());
    playBtn.setPadding(dp(22), dp(10), dp(22), dp(10));
    mid.addView(playBtn, lp(-2, -2, 0));
    if (!live) mid.addView(button(act, "10 ⟳", 16, v -> seekBy(10_000)), lp(-2, -2, 0));
    // Weight 1 with height 0 lets the middle row take all the height between the top bar and the
    // dock.
    controls.addView(midRow = mid, new LinearLayout.LayoutParams(-1, 0, 1));

    // شريط التقدّم + وقت + مدّة + ملء الشاشة
    LinearLayout bars = new LinearLayout(act);
    bars.setOrientation(LinearLayout.HORIZONTAL);
    bars.setGravity(Gravity.CENTER_VERTICAL);
    bars.setPadding(dp(6), 0, dp(6), dp(4));
    timeTv = new TextView(act);
    timeTv.setTextColor(Color.WHITE);
    timeTv.setTextSize(12);
    bars.addView(timeTv, lp(-2, -2, 0));
    FrameLayout seekSlot = new FrameLayout(act);
    seek = new SeekBar(act);
    // Dragging only previews the time in timeTv; the seek happens on release, followed by the 1.5
    // s hold so the ticker does not pull the thumb back.
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
        if (fromUser && timeTv != null) timeTv.setText(fmt(p * 1000L));
        if (fromUser) keepControls();
      }

      public void onStartTrackingTouch(SeekBar sb) {
        userSeeking = true;
        keepControls();
      }

      public void onStopTrackingTouch(SeekBar sb) {
        userSeeking = false;
        seekHoldUntil = System.currentTimeMillis() + 1500;
        if (mp != null) mp.seekTo(sb.getProgress() * 1000L);
      }
    });
    // الأسهم تقفز بالثواني (تكبر القفزة مع الضغط المستمر) بدل التحريك بنقطة واحدة
    seek.setOnKeyListener((v, keyCode, event) -> {
      if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT
          && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
      // UP events are consumed too, so the SeekBar's own key handling never runs for these arrows.
      if (event.getAction() != KeyEvent.ACTION_DOWN) return true; // نبلع الـUP
      if (!canSeek()) return true;
      int rep = event.getRepeatCount();
      int step = rep < 4 ? 10 : rep < 12 ? 30 : 60; // ضغط مستمر → قفز أكبر (10ث → 30ث → 60ث)
      int cur = pendingSec >= 0 ? pendingSec : seek.getProgress();
      int target = Math.max(0, Math.min(seek.getMax(), cur + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -step : step)));
      pendingSec = target; // القفزة الفعلية تتمّ عبر commitSeek
      userSeeking = true;
      seek.setProgress(target);
      if (timeTv != null) timeTv.setText(fmt(target * 1000L));
      info((keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? "−" : "+") + step + " ث  ·  " + fmt(target * 1000L));
      keepControls();
      ui.removeCallbacks(commitSeek); // القفز الفعلي بعد توقّف الضغط
      ui.postDelayed(commitSeek, 700);
      return true;
    });
    // All the custom styling is inside a try; if any step fails, the SeekBar keeps the styling set
    // up to that point.
    try {
      GradientDrawable th = new GradientDrawable();
      th.setShape(GradientDrawable.OVAL);
      th.setColor(LxChBar.ACC);
      th.setStroke(dp(2), 0xFFFFFFFF);
      th.setSize(dp(14), dp(14));
      GradientDrawable th2 = new GradientDrawable();
      th2.setShape(GradientDrawable.OVAL);
      th2.setColor(LxChBar.ACC2); // لون آخر عند السحب/التركيز
      th2.setStroke(dp(2), 0xFFFFFFFF);
      th2.setSize(dp(14), dp(14));
      // A StateListDrawable uses the first matching state, so the empty state set must come last
      // as the fallback.
      StateListDrawable thumb = new StateListDrawable();
      thumb.addState(new int[] { android.R.attr.state_focused }, th2);
      thumb.addState(new int[] { android.R.attr.state_pressed }, th2);
      thumb.addState(new int[] {}, th);
      seek.setThumb(thumb);
      seek.setBackground(null);
      seek.setSplitTrack(false);
      seek.setThumbOffset(dp(7));
      seek.setPadding(dp(10), dp(6), dp(10), dp(6));
      // خلفية + بفر + تقدّم: Drawable يدوي بارتفاع صريح + clip
      int g = dp(3), prog = dp(2), h = dp(4);
      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(g);
      bg.setColor(0x2EFFFFFF);
      bg.setSize(dp(10), h);
      GradientDrawable sec = new GradientDrawable();
      sec.setCornerRadius(g);
      sec.setColor(0x33FFFFFF); // البفر
      sec.setSize(dp(10), h);
      // التقدّم: تدرّج بين لوني الشريط
      GradientDrawable fill = new GradientDrawable(
          GradientDrawable.Orientation.LEFT_RIGHT,
          new int[] { LxChBar.ACC, LxChBar.ACC2 });
      fill.setCornerRadius(prog);
      fill.setSize(dp(10), h);
      // Layer ids let ProgressBar find the background, buffer and progress layers and set the
      // ClipDrawable levels from secondaryProgress and progress.
      Drawable[] lvs = new Drawable[] {
          bg,
          new ClipDrawable(sec, Gravity.LEFT, ClipDrawable.HORIZONTAL),
          new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL) };
      LayerDrawable prog2 = new LayerDrawable(lvs);
      prog2.setId(0, android.R.id.background);
      prog2.setId(1, android.R.id.secondaryProgress);
      prog2.setId(2, android.R.id.progress);
      seek.setProgressDrawable(prog2);
      try {
        // From API 29 the track height has public setters; older versions set the same ProgressBar
        // fields by reflection, and any failure keeps the default height.
        if (Build.VERSION.SDK_INT >= 29) {
          seek.setMinHeight(h);
          seek.setMaxHeight(h);
        } else {
          String[] hf = { "mMinHeight", "mMaxHeight" };
          for (String fn : hf) {
            Field fld = ProgressBar.class.getDeclaredField(fn);
            fld.setAccessible(true);
            fld.setInt(seek, h);
          }
        }
      } catch (Throwable ig) {
      }
      // Clearing the tint lists stops the theme from tinting the custom drawables.
      seek.setProgressTintList(null);
      seek.setProgressBackgroundTintList(null);
      seek.setSecondaryProgressTintList(null);
    } catch (Throwable ignore) {
    }
    seekSlot.addView(seek, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));
    // شارة «● بث مباشر» مكان شريط التقدّم
    liveTv = new TextView(act);
    liveTv.setText(LxLang.t("●  بث مباشر"));
    liveTv.setTextColor(0xFFFF4D4D);
    liveTv.setTextSize(13);
    liveTv.setVisibility(View.GONE);
    seekSlot.addView(liveTv, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
    bars.addView(seekSlot, new LinearLayout.LayoutParams(0, -2, 1));
    durTv = new TextView(act);
    durTv.setTextColor(Color.WHITE);
    durTv.setTextSize(12);
    bars.addView(durTv, lp(-2, -2, 0));
    // setFullscreenNow switches this button's glyph between the enter and close symbols.
    fsBtn = button(act, "⛶", 16, v -> setFullscreenNow(!fullscreen));
    bars.addView(fsBtn, lp(-2, -2, 0));
    botRow = bars;

    // بطاقة سفلية تحوي شريط التقدّم + صف الأزرار
    LinearLayout dock = new LinearLayout(act);
    dock.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable dockBg = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0xC81E1810, 0xEB0A0806 });
    dockBg.setCornerRadius(dp(18));
    dockBg.setStroke(Math.max(1, dp(1)), 0x59FFC53D);
    dock.setBackground(dockBg);
    dock.setPadding(dp(14), dp(8), dp(14), dp(8));
    dock.addView(bars, new LinearLayout.LayoutParams(-1, -2));
    actionsRow = new LinearLayout(act); // الحلقات/الأبعاد/السرعة/الصوت/الترجمة/التالي
    actionsRow.setOrientation(LinearLayout.HORIZONTAL);
    actionsRow.setGravity(Gravity.CENTER);
    actionsRow.setPadding(dp(6), 0, dp(6), dp(6));
    if (epTitles.length > 0) {
      actionsRow.addView(button(act, "☰  Episodes", 12, v -> pickEpisode()), lp(-2, -2, 0));
    }
    actionsRow.addView(button(act, "⤢  Aspect Ratio", 12, v -> pickAspect()), lp(-2, -2, 0));
    spdLbl = button(act, "◔  Speed (1x)", 12, v -> pickSpeed());
    actionsRow.addView(spdLbl, lp(-2, -2, 0));
    actionsRow.addView(button(act, "♫  Audio", 12, v -> pickAudio()), lp(-2, -2, 0));
    actionsRow.addView(button(act, "CC  Subtitles", 12, v -> pickSubs()), lp(-2, -2, 0));

    if (!nextTitle.isEmpty()) {
      actionsRow.addView(button(act, "⏭  Next Episode", 12, v -> playNext()), lp(-2, -2, 0));
    }
    dock.addView(actionsRow, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout.LayoutParams dkp = new LinearLayout.LayoutParams(-1, -2);
    dkp.leftMargin = dp(24);
    dkp.rightMargin = dp(24);
    dkp.bottomMargin = dp(22);
    controls.addView(dock, dkp);
    // مع شريط القنوات: أزرار الصف الوسطي تنتقل لصف الأزرار، وشريط القنوات يستضيف الصفوف
    if (!live && chBar != null) {
      dock.setVisibility(View.GONE);
      top.setVisibility(View.GONE);
      mid.setVisibility(View.GONE);
      controls.setBackgroundColor(0);
      ArrayList<View> vk = new ArrayList<>();
      for (int i = 0; i < mid.getChildCount(); i++) vk.add(mid.getChildAt(i));
      mid.removeAllViews();
      // Walking backwards and inserting at index 0 keeps the original order: [rew, play, fwd]
      // becomes fwd, then play before it, then rew before that, giving [rew, play, fwd, ...].
      for (int i = vk.size() - 1; i >= 0; i--) {
        View v = vk.get(i);
        if (v instanceof TextView) {
          ((TextView) v).setTextSize(12);
          v.setPadding(dp(12), dp(5), dp(12), dp(5));
        }
        actionsRow.addView(v, 0, lp(-2, -2, 0));
      }
      if (fsBtn != null) fsBtn.setVisibility(View.GONE);
      bars.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      actionsRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      chBar.dock(bars, actionsRow);
    } else if (live && chBar != null) {
      dock.setVisibility(View.GONE);
      top.setVisibility(View.GONE);
      mid.setVisibility(View.GONE);
      bars.setVisibility(View.GONE);
      controls.setBackgroundColor(0);
      ArrayList<View> vk = new ArrayList<>();
      for (int i = 0; i < mid.getChildCount(); i++) vk.add(mid.getChildAt(i));
      mid.removeAllViews();
      for (int i = vk.size() - 1; i >= 0; i--) actionsRow.addView(vk.get(i), 0, lp(-2, -2, 0));
      actionsRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      chBar.dockLive(actionsRow);
    }
    root.addView(controls, new FrameLayout.LayoutParams(-1, -1));

    // شريطا التحكّم الجانبيان العموديان: يسار (سطوع) / يمين (صوت) — يظهران فقط في ملء الشاشة
    AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
    // Brightness bar: the level goes straight to the window's screenBrightness, with a floor of
    // 0.02 so the screen never goes fully dark.
    vbL = new LxVBar(act, "☀");
    vbL.setOnLevel(
        f -> {
          Window w = getActivity().getWindow();
          WindowManager.LayoutParams lpw = w.getAttributes();
          lpw.screenBrightness = Math.max(0.02f, f);
          w.setAttributes(lpw);
          keepControls();
        });
    vbR = new LxVBar(act, "♪");
    // Volume bar: the level is scaled to the stream maximum and rounded, so 0.5 of 15 gives
    // Math.round(7.5) = 8.
    vbR.setOnLevel(
        f -> {
          if (am != null)
            am.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                Math.round(f * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                0);
          keepControls();
        });
    FrameLayout.LayoutParams lpl =
        new FrameLayout.LayoutParams(dp(40), dp(190), Gravity.CENTER_VERTICAL | Gravity.START);
    lpl.leftMargin = dp(16);
    FrameLayout.LayoutParams lpr =
        new FrameLayout.LayoutParams(dp(40), dp(190), Gravity.CENTER_VERTICAL | Gravity.END);
    lpr.rightMargin = dp(16);
    vbL.setVisibility(View.GONE);
    vbR.setVisibility(View.GONE);
    root.addView(vbL, lpl);
    root.addView(vbR, lpr);

    // لوحة اختيار جانبية (صوت/ترجمة/أبعاد/سرعة)
    sheet = new FrameLayout(act);
    sheet.setVisibility(View.GONE);
    sheet.setClickable(true);
    sheet.setOnClickListener(v -> closeSheet()); // النقر خارج اللوحة يقفلها
    LinearLayout panel = new LinearLayout(act);
    panel.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable pb = new GradientDrawable();
    pb.setCornerRadius(dp(18));
    pb.setColor(0xF0141416);
    pb.setStroke(dp(1), 0x33FFFFFF);
    panel.setBackground(pb);
    panel.setPadding(dp(6), dp(10), dp(6), dp(10));
    panel.setClickable(true); // نقرة داخل اللوحة لا تقفلها
    ScrollView scroll = new ScrollView(act);
    sheetList = new LinearLayout(act);
    sheetList.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(sheetList);
    panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    FrameLayout.LayoutParams plp =
        new FrameLayout.LayoutParams(dp(300), -2, Gravity.CENTER_VERTICAL | Gravity.END);
    plp.setMargins(dp(10), dp(10), dp(10), dp(10));
    sheet.addView(panel, plp);
    root.addView(sheet, new FrameLayout.LayoutParams(-1, -1));

    // إيماءات اللمس داخل المشغّل
    AudioManager audio = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
    // vol0 and bri0 keep the level at the start of each drag; onDown resets them to -1, so each
    // drag measures from its own start, not from the previous scroll event.
    GestureDetector gd =
        new GestureDetector(
            act,
            new GestureDetector.SimpleOnGestureListener() {
              float vol0 = -1, bri0 = -1;

              public boolean onDown(MotionEvent e) {
                vol0 = bri0 = -1;
                return true;
              }

              // A single tap toggles the overlay; showControls still forces it hidden in inline
              // mode.
              public boolean onSingleTapConfirmed(MotionEvent e) {
                showControls(controls.getVisibility() != View.VISIBLE);
                return true;
              }

              // A double tap on the left or right half seeks 10 s back or forward when seeking is
              // possible; otherwise it toggles play/pause.
              public boolean onDoubleTap(MotionEvent e) {
                if (locked) return true;
                if (canSeek()) seekBy(e.getX() < root.getWidth() / 2f ? -10_000 : 10_000);
                else togglePlay();
                return true;
              }

              // Fling zapping applies only to live streams with zap enabled: it needs at least 70
              // dp horizontal travel and more horizontal than vertical speed, and a fling to the
              // left goes to the next channel.
              public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (locked) return false;
                // سحب يمين/يسار على بث مباشر = تبديل قناة
                if (live && zap && e1 != null) {
                  float dx = e2.getX() - e1.getX();
                  if (Math.abs(dx) < dp(70) || Math.abs(vx) < Math.abs(vy)) return false;
                  zapBy(dx < 0 ? 1 : -1); // سحب لليسار = التالية
                  return true;
                }
                return false;
              }

              // Vertical drags in fullscreen only. frac is the upward travel as a fraction of the
              // view height, with a gain of 1.2. The right half sets volume and the left half
              // brightness: with height 1000, a 500 px upward drag gives frac 0.5, so with max 15
              // and vol0 5 the new volume is round(5 + 0.5*15*1.2) = 14.
              public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (locked) return false;
                if (!fullscreen || e1 == null) return false;
                float totX = e2.getX() - e1.getX(), totY = e2.getY() - e1.getY();
                if (Math.abs(totY) < Math.abs(totX)) return false; // السحب الأفقي لا يُعالج هنا
                float frac = (e1.getY() - e2.getY()) / Math.max(1f, (float) root.getHeight());
                if (e1.getX() > root.getWidth() / 2f && audio != null) {
                  int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                  if (vol0 < 0) vol0 = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                  int v = Math.max(0, Math.min(max, Math.round(vol0 + frac * max * 1.2f)));
                  audio.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
                  info("الصوت " + (v * 100 / Math.max(1, max)) + "%");
                } else {
                  Window w = getActivity().getWindow();
                  WindowManager.LayoutParams lpw = w.getAttributes();
                  // A negative screenBrightness means the window follows the system setting, so
                  // 0.5 is used as the starting level.
                  if (bri0 < 0) bri0 = lpw.screenBrightness < 0 ? 0.5f : lpw.screenBrightness;
                  lpw.screenBrightness = Math.max(0.02f, Math.min(1f, bri0 + frac * 1.2f));
                  w.setAttributes(lpw);
                  info("الإضاءة " + Math.round(lpw.screenBrightness * 100) + "%");
                }
                return true;
              }
            });
    root.setOnTouchListener((v, e) -> gd.onTouchEvent(e));
    // أزرار الريموت
    root.setOnKeyListener(
        (v, keyCode, e) -> {
          if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
          // اللوحة مفتوحة: الرجوع يقفلها والباقي للتنقّل داخلها
          if (sheet != null && sheet.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
              closeSheet();
              return true;
            }
            return false;
          }
          // This local flag means "controls visible" and hides the Handler field of the same name
          // inside the lambda.
          boolean ui = controls.getVisibility() == View.VISIBLE;
          switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
              togglePlay();
              return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
              // With the overlay hidden, OK only reveals it; a second OK then toggles playback.
              if (ui) togglePlay(); else showControls(true);
              return true;
            case KeyEvent.KEYCODE_MENU:
              if (!ui) {
                showControls(true);
                playBtn.requestFocus();
                return true;
              }
              return false;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
              if (mp != null) mp.play();
              return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
              if (mp != null) mp.pause();
              return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
              // With the overlay hidden, up/down zap channels on live streams (up is next);
              // otherwise they reveal the overlay with focus on play, and while it is visible they
              // fall through to focus navigation.
              if (!ui && live && zap) {
                zapBy(keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1);
                return true;
              }
              if (!ui) {
                showControls(true);
                playBtn.requestFocus();
                return true;
              }
              return false;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
              // Left/right seek only while the overlay is hidden; when it is visible, returning
              // false lets the arrows move focus between buttons.
              if (!ui && canSeek()) {
                seekBy(-10_000);
                return true;
              }
              return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
              if (!ui && canSeek()) {
                seekBy(10_000);
                return true;
              }
              return false;
            case KeyEvent.KEYCODE_CHANNEL_UP:
              if (live && zap) {
                zapBy(1);
                return true;
              }
              return false;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
              if (live && zap) {
                zapBy(-1);
                return true;
              }
              return false;
            // إظهار/إخفاء لوحة الإحصائيات
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_INFO:
              if (stats != null) {
                if (stats.shown()) {
                  stats.show(0);
                  if (chBar != null) chBar.show(0);
                } else {
                  if (controls != null && controls.getVisibility() == View.VISIBLE)
                    showControls(false);
                  stats.show(6000);
                  if (chBar != null) chBar.show(6_000);
                }
              }
              return true;
            default:
              // Digit keys build a channel number only for live streams with zap enabled.
              if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && live && zap) {
                numKey(keyCode - KeyEvent.KEYCODE_0);
                return true;
              }
              return false;
          }
        });
  }

  // التقديم ممكن فقط لمحتوى بمدّة معروفة وغير مباشر
  private boolean canSeek() {
    try {
      return mp != null
          && !live
          && !mp.isCurrentMediaItemLive()
          && mp.getDuration() > 0
          && mp.isCurrentMediaItemSeekable();
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * The target is clamped at 0 only: at 5,000 ms, seeking -10 s goes to 0. The overlay is then
   * shown, and if it was hidden, focus moves to the seek bar so further arrows use its
   * step-preview key listener.
   */
  private void seekBy(long ms) {
    if (!canSeek()) return;
    long p = Math.max(0, mp.getCurrentPosition() + ms);
    mp.seekTo(p);
    info((ms > 0 ? "+" : "−") + Math.abs(ms) / 1000 + " ث  ·  " + fmt(p));
    if (!live) {
      if (chBar != null) chBar.show(0);
      // لو الشريط كان مخفيّاً ننقل التركيز لشريط التقدّم
      boolean wasShown = controls != null && controls.getVisibility() == View.VISIBLE;
      showControls(true);
      if (!wasShown && seek != null) seek.requestFocus();
    }
  }

  // تنفيذ القفزة المؤجّلة بعد توقّف الضغط
  private void commitSeek() {
    try { if (mp != null && pendingSec >= 0) mp.seekTo(pendingSec * 1000L); } catch (Throwable ig) {}
    pendingSec = -1;
    userSeeking = false;
    seekHoldUntil = System.currentTimeMillis()+1500;
  }

  private void togglePlay() {
    if (mp == null) return;
    if (mp.isPlaying()) mp.pause();
    else mp.play();
  }

  /**
   * Each call replaces the text and restarts the 1.2 s hide timer, so fast repeated messages stay
   * on screen until the last one expires.
   */
  private void info(String t) {
    if (infoTv == null) return;
    infoTv.setText(LxLang.t(t));
    infoTv.setVisibility(View.VISIBLE); // تختفي لوحدها بعد 1.2 ث
    ui.removeCallbacks(hideInfo);
    ui.postDelayed(hideInfo, 1200);
  }

  /**
   * Kept as one instance so info can cancel a pending hide before posting a new one.
   */
  private final Runnable hideInfo = () -> {
    if (infoTv != null) infoTv.setVisibility(View.GONE);
  };

  // يقفل لوحة الخيارات إن كانت مفتوحة (لزرّ الرجوع في الجهاز)
  public static boolean closeSheetIfOpen() {
    LanvevioPlayerPlugin a = instance;
    try {
      if (a != null && a.sheet != null && a.sheet.getVisibility() == View.VISIBLE) {
        a.closeSheet();
        return true;
      }
    } catch (Throwable ig) {
    }
    return false;
  }

  // مستقبل أزرار الريموت للمشغّل — يرجع true إذا تعامل المشغّل معها
  public static boolean remoteKey(KeyEvent e) {
    LanvevioPlayerPlugin a = instance;
    try {
      return a != null && a.handleKey(e);
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Acts only while fullscreen, visible, unlocked and with no open sheet; returning true consumes
   * the key, false lets normal focus dispatch handle it.
   */
  private boolean handleKey(KeyEvent e) {
    if (root == null || !fullscreen || root.getVisibility() != View.VISIBLE || locked) return false;
    // لوحة الخيارات مفتوحة: الأزرار تمرّ للتنقّل داخلها
    if (sheet != null && sheet.getVisibility() == View.VISIBLE) return false;
    int k = e.getKeyCode();
    boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
    // Media and info keys act only on the first DOWN, so holding a key does not toggle repeatedly.
    boolean first = down && e.getRepeatCount() == 0; // مرّة وحدة لكل ضغطة (لا تكرار عند الضغط المطوّل)
    boolean ui = controls != null && controls.getVisibility() == View.VISIBLE;
    if (ui && down) keepControls(); // كل ضغطة والشريط ظاهر تمدّد عمره
    switch (k) {
      case KeyEvent.KEYCODE_HEADSETHOOK:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        if (first) {
          togglePlay();
          showControls(true);
        }
        return true;
      case KeyEvent.KEYCODE_INFO:
      case KeyEvent.KEYCODE_GUIDE:
      case KeyEvent.KEYCODE_TV_DATA_SERVICE:
        if (first && stats != null) {
          if (stats.shown()) { stats.show(0); if (chBar != null) chBar.show(0); }
          else {
            if (controls != null && controls.getVisibility() == View.VISIBLE) showControls(false);
            stats.show(6_000);
            if (chBar != null) chBar.show(6_000);
          }
        }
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
        // Arrows are never consumed here; navIn records that the user moved focus inside the
        // overlay, so a later OK presses the focused button instead of toggling playback.
        if (down && ui) navIn = true; // تنقّل بالأسهم داخل الشريط
        return false;
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
      case KeyEvent.KEYCODE_DPAD_CENTER:
        {
          // okEat pairs UP with DOWN: the UP is swallowed only when the matching DOWN was, so a
          // button that got the DOWN also gets its UP.
          if (!down) {
            // نبلع الـup فقط إذا ابتلعنا الـdown
            if (okEat) {
              okEat = false;
              return true;
            }
            return false;
          }
          // Repeated DOWNs from holding OK follow the first press: consumed if it was consumed.
          if (!first) return okEat;
          long now = SystemClock.uptimeMillis();
          // ضغطتا OK متتاليتان في البث المباشر: خروج من ملء الشاشة
          if (live && now - okAt < 450) {
            if (okToggled) togglePlay();
            okAt = 0;
            okToggled = false;
            okEat = true;
            setFullscreenNow(false);
            return true;
          }
          View fv = root.findFocus();
          // الشريط مفتوح والتركيز على زرّ آخر بعد التنقّل → OK يضغط ذلك الزر
          if (ui && navIn && fv != null && fv != root && fv != playBtn) {
            okAt = now;
            okToggled = false;
            okEat = false;
            return false;
          }
          okAt = now;
          okEat = true;
          // Otherwise OK reveals the overlay when hidden (giving root focus if nothing has it) or
          // toggles playback when shown, and okToggled records which one happened for the
          // double-press check.
          if (!ui) { if (fv == null) root.requestFocus(); showControls(true); okToggled = false; }
          else { togglePlay(); keepControls(); okToggled = true; }
          return true;
        }
      default:
        return false;
    }
  }

  /**
   * navIn is reset each time the overlay opens; okAt is the uptime of the last OK press, used for
   * the 450 ms double-press window.
   */
  private boolean navIn = false; // تنقّل بالأسهم منذ فتح الشريط
  private long okAt = 0;
  private boolean okToggled = false, okEat = false; // هل بدّلت OK التشغيل + هل ابتلعنا الـup الجاي

  // إظهار أو إخفاء طبقة التحكّم فوق الفيديو
  private void showControls(boolean show) {
    if (chBar != null) chBar.controls(show && fullscreen);
    if (controls == null) return;
    if (show && controls.getVisibility() != View.VISIBLE) navIn = false;
    if (show && !fullscreen) show = false; // المصغّر: لا طبقة تحكّم
    controls.setVisibility(show ? View.VISIBLE : View.GONE);
    if (show && fullscreen && stats != null && live) stats.show(4_000);
    ui.removeCallbacks(hider);
    if (show) ui.postDelayed(hider, 7_000); // يختفي لوحده بعد 7 ثواني
    else if (root != null&&fullscreen) root.requestFocus(); // بعد الاختفاء يرجع المشغّل يستلم الأزرار
    if (titleTv != null && root != null) titleTv.setVisibility(root.getWidth() <= dp(520) ? View.GONE : View.VISIBLE);
    layoutExtras();
  }

  // أيقونات دائرية (رجوع/قفل/ترس)
  private LxIcon roundBtn(Context c, int kind, View.OnClickListener click) {
    LxIcon b = new LxIcon(c, kind);
    b.setOnClickListener(v -> { click.onClick(v); keepControls(); });
    b.setOnFocusChangeListener((v, has) -> { if (has) keepControls(); });
    return b;
  }

  // يرتّب الأزرار حسب حالة ملء الشاشة/القفل
  private void layoutExtras() {
    if (controls == null) return;
    boolean fs = fullscreen, lk = locked;
    int vis = lk ? View.INVISIBLE : View.VISIBLE; // العناصر العادية تختفي وقت القفل
    if (backBtn != null) backBtn.setVisibility(fs ? vis : View.GONE);
    if (lockBtn != null) lockBtn.setVisibility(fs ? View.VISIBLE : View.GONE); // يبقى ظاهراً حتى مقفول
    if (gearBtn != null) gearBtn.setVisibility(vis);
    if (titleTv != null && lk && titleTv.getVisibility() == View.VISIBLE) titleTv.setVisibility(View.INVISIBLE);
    if (midRow != null) midRow.setVisibility(vis);
    if (botRow != null) botRow.setVisibility(vis);
    if (actionsRow != null) actionsRow.setVisibility(!fs ? View.GONE : vis);
    boolean showBars = fs && !lk && controls.getVisibility() == View.VISIBLE;
    if (vbL != null) vbL.setVisibility(showBars ? View.VISIBLE : View.GONE); // يسار: السطوع
    if (vbR != null) vbR.setVisibility(showBars ? View.VISIBLE : View.GONE); // يمين: الصوت
    if (showBars) { // نزامن القراءة مع الحالة الحقيقية
      try {
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (am != null && vbR != null)
          vbR.setLevel(am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        WindowManager.LayoutParams lpw = getActivity().getWindow().getAttributes();
        if (vbL != null) vbL.setLevel(lpw.screenBrightness < 0 ? 0.5f : lpw.screenBrightness);
      } catch (Throwable ig) {
      }
    }
  }

  /**
   * Shows whole-number rates without a decimal only for 1x; rate 1.5 gives "Speed (1.5x)".
   */
  private void updSpeedLbl() {
    if (spdLbl != null)
      spdLbl.setText(LxLang.t("◔  Speed (" + (rate == 1f ? "1" : String.valueOf(rate)) + "x)"));
  }

  /**
   * Picking an episode only reports its index in an "episode" event; loading it is left to
   * JavaScript.
   */
  private void pickEpisode() {
    if (epTitles.length == 0) return;
    openSheet(
        "Episodes",
        epTitles,
        epIdx,
        idx -> {
          closeSheet();
          emit("episode", "idx", idx, null, 0);
        },
        false);
  }

  /**
   * Only postpones hiding by restarting the 7 s timer; it does not make the overlay visible.
   */
  private void keepControls() {
    ui.removeCallbacks(hider);
    ui.postDelayed(hider, 7_000);
  }

  // أوضاع الأبعاد: 16:9 و4:3 والحجم الأصلي تستعمل FIT مع ضبط النسبة يدوياً في applyScale
  private static final int[] SCALES = {
    AspectRatioFrameLayout.RESIZE_MODE_FIT,
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
    AspectRatioFrameLayout.RESIZE_MODE_FILL,
    AspectRatioFrameLayout.RESIZE_MODE_FIT, /*16:9*/
    AspectRatioFrameLayout.RESIZE_MODE_FIT, /*4:3*/
    AspectRatioFrameLayout.RESIZE_MODE_FIT, /*الحجم الأصلي*/
  };
  private static final String[] SCALE_NAMES = {
    "ملاءمة الشاشة",
    "تكبير (ملء بدون مط)",
    "مط (ملء كامل)",
    "16:9",
    "4:3",
    "الحجم الأصلي"
  };
  /**
   * Index 2 is 1x, which pickSpeed marks as selected when the current rate is not in the list.
   */
  private static final float[] RATES = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
  /**
   * Static, so the chosen scale lasts across start calls and plugin instances; start resets rate
   * to 1 but leaves scaleIdx, which starts at 2 (FILL).
   */
  private static int scaleIdx = 2;
  private static float rate = 1f;

  /**
   * Sets the resize mode, then the content frame's ratio: 16:9 and 4:3 are fixed, otherwise width
   * times pixel aspect over height, e.g. 1440x1080 with pixel ratio 1.333 gives 1.777. Errors are
   * swallowed.
   */
  private void applyScale() {
    if (video == null) return;
    try {
      // ضبط نسبة الإطار الداخلي يدوياً: 16:9 / 4:3 ثابتة، وغيرها نسبة الفيديو الحقيقية
      video.setResizeMode(SCALES[scaleIdx]);
      // exo_content_frame is the AspectRatioFrameLayout inside PlayerView that holds the video
      // surface.
      View f = video.findViewById(androidx.media3.ui.R.id.exo_content_frame);
      if (f instanceof AspectRatioFrameLayout) {
        AspectRatioFrameLayout ar = (AspectRatioFrameLayout) f;
        if (scaleIdx == 3) {// 16:9
          ar.setAspectRatio(16f / 9f);
        } else if (scaleIdx == 4) {// 4:3
          ar.setAspectRatio(4f / 3f);
        } else if (mp != null) {
          VideoSize vs = mp.getVideoSize();
          if (vs.width > 0 && vs.height > 0)
            ar.setAspectRatio((float) vs.width * vs.pixelWidthHeightRatio / vs.height);
        }
      }
    } catch (Throwable ignore) {
    }
  }

  /**
   * Gives root focus back and restarts the auto-hide that openSheet cancelled.
   */
  private void closeSheet() {
    if (sheet != null) sheet.setVisibility(View.GONE);
    if (root != null) root.requestFocus();
    keepControls();
  }

  /**
   * Callback with the index of the chosen row, not counting the header row.
   */
  interface Pick {
    void on(int idx);
  }

  /**
   * Header rows are bold and not focusable; item rows are focusable, and the selected one keeps a
   * tinted background, a stroke and a check mark even without focus. Text goes through LxLang.t,
   * and alignment and direction follow LxLang.en.
   */
  private TextView sheetRow(
      String a, String b, boolean sel, boolean head, View.OnClickListener click) {
    Activity act = getActivity();
    a = LxLang.t(a);
    b = b == null ? null : LxLang.t(b);
    TextView v = new TextView(act);
    v.setText(b == null ? a : a + "\n" + b);
    v.setTextColor(head ? 0xFFFFFFFF : (sel ? 0xFFFFFFFF : 0xFFd1d5db));
    v.setTextSize(head ? 15 : 14);
    v.setPadding(dp(16), dp(head ? 6 : 11), dp(16), dp(head ? 10 : 11));
    // محاذاة مع اللغة: الإنجليزية يسار، وإلا يمين
    v.setGravity((LxLang.en ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
    v.setTextDirection(LxLang.en ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
    if (head) {
      v.setTypeface(null, Typeface.BOLD);
    } else {
      GradientDrawable bg = new GradientDrawable();
      bg.setCornerRadius(dp(10));
      bg.setColor(sel ? 0x40E50914 : 0x00000000);
      // التحديد ظاهر حتى بدون تركيز
      if (sel) bg.setStroke(dp(1), 0xFFE50914);
      v.setBackground(bg);
      if (sel) v.setText(a + (b != null ? "\n" + b : "") + "   ✓");
      v.setFocusable(true);
      v.setClickable(true);
      v.setOnClickListener(click);
      v.setOnFocusChangeListener(
          (vv, has) -> bg.setColor(has ? 0x99E50914 : (sel ? 0x40E50914 : 0x00000000)));
    }
    return v;
  }

  /**
   * Rebuilds the list with a header, so item i is child i+1. Focus goes to the selected row, or to
   * the first item when sel matches none. The optional back row returns to openMenu, and auto-hide
   * stays off while the sheet is open.
   */
  private void openSheet(String title, String[] items, int sel, Pick pick, boolean back) {
    if (sheet == null) return;
    sheetList.removeAllViews();
    sheetList.addView(sheetRow(title, null, false, true, null));
    TextView firstRow = null;
    for (int i = 0; i < items.length; i++) {
      final int idx = i;
      TextView r = sheetRow(items[i], null, i == sel, false, v -> pick.on(idx));
      if (firstRow == null || i == sel) firstRow = r;
      sheetList.addView(r);
    }
    if (back)
      sheetList.addView(sheetRow("‹ رجوع", null, false, false, v -> openMenu()));
    sheet.setVisibility(View.VISIBLE);
    sheet.bringToFront();
    ui.removeCallbacks(hider); // لا اختفاء تلقائي واللوحة مفتوحة
    if (firstRow != null) firstRow.requestFocus();
  }

  /**
   * Top-level settings list; child 1 is the first option after the header and gets focus. The VLC
   * row closes the sheet and sends "switch" for JavaScript to handle.
   */
  private void openMenu() {
    if (sheet == null) return;
    sheetList.removeAllViews();
    sheetList.addView(sheetRow("الإعدادات", null, false, true, null));
    sheetList.addView(
        sheetRow("الصوت", "اختيار مسار الصوت / اللغة", false, false, v -> pickAudio()));
    sheetList.addView(
        sheetRow("الترجمة", "اختيار الترجمة وتظبيط توقيتها", false, false, v -> pickSubs()));
    sheetList.addView(
        sheetRow(
            "أبعاد الصورة", SCALE_NAMES[scaleIdx], false, false, v -> pickAspect()));
    sheetList.addView(
        sheetRow(
            "سرعة التشغيل",
            rate == 1f ? "عادي" : rate + "x",
            false,
            false,
            v -> pickSpeed()));
    sheetList.addView(
        sheetRow(
            "تشغيل بـ VLC",
            "لو الفيديو مش شغال كويس هنا",
            false,
            false,
            v -> {
              closeSheet();
              state("switch", null, null);
            }));
    sheet.setVisibility(View.VISIBLE);
    sheet.bringToFront();
    ui.removeCallbacks(hider);
    if (sheetList.getChildCount() > 1) sheetList.getChildAt(1).requestFocus();
  }

  /**
   * Combines the track label and the language name shown in Arabic, skipping the "und"
   * (undetermined) code; with neither it falls back to a numbered name. Six or more channels add a
   * 5.1 tag and two channels a stereo tag.
   */
  private static String trackName(Format f, int i) {
    String n =
        f.label != null && !f.label.isEmpty()
            ? f.label
            : "";
    if (f.language != null && !"und".equals(f.language)) {
      String lang = new Locale(f.language).getDisplayLanguage(new Locale("ar"));
      n = n.isEmpty() ? lang : n + " – " + lang;
    }
    if (n.isEmpty()) n = "مسار " + i;
    if (f.channelCount > 0)
      n += f.channelCount >= 6 ? "  (5.1)" : (f.channelCount == 2 ? "  (ستيريو)" : "");
    return n;
  }

  /**
   * groups, inner and labels are parallel lists indexed by sheet row. Subtitles get a leading
   * "off" row with a null group. Only supported tracks are listed. The selected row is the
   * selected track, or the off row when text tracks are disabled.
   */
  private void pickTracks(int type, String title) {
    if (mp == null) return;
    List<Tracks.Group> groups = new ArrayList<>();
    List<Integer> inner = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    boolean off =type==C.TRACK_TYPE_TEXT&&mp.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
    int sel = -1;
    if (type == C.TRACK_TYPE_TEXT) { // الترجمة: نبدأ بـ"إيقاف"
      groups.add(null);
      inner.add(-1);
      labels.add("إيقاف الترجمة");
    }
    for (Tracks.Group g : mp.getCurrentTracks().getGroups()) {
      if (g.getType() != type) continue;
      for (int i = 0; i < g.length; i++) {
        if (!g.isTrackSupported(i)) continue;
        groups.add(g);
        inner.add(i);
        // Numbers start at 1 for both types: audio uses size+1 from an empty list, while text
        // starts at 1 because the off row is already in the list.
        labels.add(trackName(g.getTrackFormat(i), labels.size() + (type == C.TRACK_TYPE_TEXT ? 0 : 1)));
        if (g.isTrackSelected(i) && !off) sel = labels.size() - 1;
      }
    }
    if (type==C.TRACK_TYPE_TEXT&&off) sel = 0;
    // With no real tracks (only the off row for subtitles, or nothing for audio), a toast is shown
    // instead of an empty sheet.
    if (labels.size() <= (type == C.TRACK_TYPE_TEXT ? 1 : 0)) {
      closeSheet();
      info(type == C.TRACK_TYPE_TEXT ? "مفيش ترجمة في الملف ده" : "مفيش مسارات صوت إضافية");
      return;
    }
    // The null group disables text tracks; any other row re-enables its type and sets an override
    // for that group and track index, replacing any earlier override for the type.
    openSheet(title, labels.toArray(new String[0]), sel, idx -> {
      Tracks.Group g = groups.get(idx);
      if (g == null) mp.setTrackSelectionParameters(mp.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
      else mp.setTrackSelectionParameters(mp.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type, false).setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), inner.get(idx))).build());
      closeSheet();
      info(labels.get(idx));
    }, true);
  }

  private void pickAudio() {
    pickTracks(C.TRACK_TYPE_AUDIO, "مسار الصوت");
  }

  private void pickSubs() {
    pickTracks(C.TRACK_TYPE_TEXT, "الترجمة");
  }

  private void pickAspect() {
    openSheet(
        "أبعاد الصورة",
        SCALE_NAMES,
        scaleIdx,
        idx -> {
          scaleIdx = idx;
          applyScale();
          closeSheet();
          info(SCALE_NAMES[idx]);
        },
        true);
  }

  /**
   * Builds labels from RATES and preselects the current rate; the choice updates the static rate,
   * the dock label and the player's speed.
   */
  private void pickSpeed() {
    String[] names = new String[RATES.length];
    int sel = 2;
    for (int i = 0; i < RATES.length; i++) {
      names[i] = RATES[i] == 1f ? "عادي (1x)" : RATES[i] + "x";
      if (RATES[i] == rate) sel = i;
    }
    openSheet(
        "سرعة التشغيل",
        names,
        sel,
        idx -> {
          rate = RATES[idx];
          updSpeedLbl();
          if (mp != null) mp.setPlaybackParameters(new PlaybackParameters(rate));
          closeSheet();
          info(names[idx]);
        },
        true);
  }

  // مشغّل احتياطي: بعد الإيقاف يُحفظ المشغّل 30 ث ليُعاد استعماله بدل بناء جديد
  private ExoPlayer spare = null;
  private String spareKey = "",curKey="";
  private Player.Listener lis = null;
  private DefaultMediaSourceFactory msf = null;
  private final Runnable spareKill = () -> killSpare();

  /**
   * True only after matchFrameRate changed the window's preferred display mode, so restoreNow
   * leaves other display settings alone.
   */
  private boolean afrSet = false;
  private final Runnable restoreRun = () -> restoreNow();

  /**
   * Cancels the pending 30 s release and releases any parked player now, ignoring release errors.
   */
  private void killSpare(){ui.removeCallbacks(spareKill);if(spare!=null){try{spare.release();}catch(Throwable t){}spare=null;}}

  /**
   * Live .m3u8 URLs are rewritten to .ts, so ".../stream.m3u8" plays ".../stream.ts". With msf
   * set, the source is built from this session's factory, so a reused spare still gets the current
   * data source and user agent; mp must be non-null.
   */
  private void playMedia() {
    String u = url;
    if (live && u.endsWith(".m3u8")) u = u.substring(0, u.length() - 5) + ".ts";
    if (msf != null) mp.setMediaSource(msf.createMediaSource(MediaItem.fromUri(u)));
    else mp.setMediaItem(MediaItem.fromUri(u));
    mp.prepare();
    mp.setPlayWhenReady(true);
    if (spin != null) spin.setVisibility(View.VISIBLE);
  }

  // تبديل القناة داخل نفس المشغّل المباشر
  @PluginMethod
  public void zapTo(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (mp == null || root == null || msf == null || !live) {
        call.reject("no live player");
        return;
      }
      try {
        url = call.getString("url", url);
        title = call.getString("title", title);
        chNum = call.getInt("chNum", 0);
        chGroup = call.getString("chGroup", "");
        chLogo = call.getString("chLogo", "");
        try {
          chEpg = call.getData().optJSONArray("chEpg");
        } catch (Throwable t) {
          chEpg = null;
        }
        try {
          JSONArray list = call.getData().optJSONArray("chList");
          if (list != null) chList = list;
        } catch (Throwable ig) {
        }
        zapIdx = call.getInt("chIdx", zapIdx);
        ui.removeCallbacks(zapGo);
        retries = 0;
        playingAt = 0;
        resumed = false;
        if (titleTv != null) titleTv.setText(title);
        if (chBar != null) {
          chBar.set(chNum, title, chGroup, chLogo);
          chBar.epg(chEpg);
          chBar.vod(false);
          if (fullscreen) chBar.show(5000);
        }
        if (stats != null && !fullscreen) stats.show(0);
        playMedia();
        if (root != null && root.findFocus() == null) root.requestFocus();
        call.resolve();
      } catch (Throwable t) {
        call.reject(String.valueOf(t.getMessage()));
      }
    });
  }

  @PluginMethod
  public void start(final PluginCall call) {
    final Activity activity = getActivity();
    LxLang.set(call.getString("lang", "ar"));
    url = call.getString("url", "");
    ua = call.getString("ua", "Lanvevio-Web");
    title = call.getString("title", "");
    live = call.getBoolean("live", false);
    startAt = call.getData().optLong("startAt", 0);
    nextTitle = call.getString("next", "");
    if (nextTitle == null) nextTitle = "";
    epTitles = new String[0];
    epIdx = -1;
    locked = false;
    try {
      JSONArray eps = call.getData().optJSONArray("eps");
      if (eps != null) {
        epTitles = new String[eps.length()];
        for (int i = 0; i < eps.length(); i++) epTitles[i] = eps.optString(i, "");
      }
      epIdx = call.getData().optInt("epIndex", -1);
    } catch (Throwable ig) {
    }
    zap = call.getBoolean("zap", false);
    startFull = call.getBoolean("full", false);
    afr = call.getBoolean("afr", false);
    passthrough = call.getBoolean("passthrough", false);
    rate = 1f;
    // Subtitles can be disabled only for on-demand content; the flag is ignored for live.
    noSubs = !live && call.getBoolean("nosubs", false);
    resumed = false;
    nextCancelled = false;
    nextFired = false;
    lastProgress = 0;
    // Inline rectangle in CSS pixels, defaulting to 320x180 at the origin; place converts it with
    // density.
    final double x = call.getDouble("x", 0.0),
        y = call.getDouble("y", 0.0),
        w = call.getDouble("w", 320.0),
        h = call.getDouble("h", 180.0);
    final boolean hidden = call.getBoolean("hidden", false);
    chNum = call.getInt("chNum", 0);
    chGroup = call.getString("chGroup", "");
    chLogo = call.getString("chLogo", "");
    retries = 0;
    playingAt = 0;
    try {
      chEpg = call.getData().optJSONArray("chEpg");
    } catch (Throwable t) {
      chEpg = null;
    }
    try {
      chList = call.getData().optJSONArray("chList");
    } catch (Throwable t) {
      chList = null;
    }
    zapIdx = call.getInt("chIdx", -1);
    ui.removeCallbacks(zapGo);
    activity.runOnUiThread(() -> {
      try {
        // Releasing first parks the previous player as the spare, so the key check below can reuse
        // it right away.
        releaseNow();
        density = activity.getResources().getDisplayMetrics().density;
        // Picks one of three OkHttp clients depending on LxDns.on and whether LxDns has already
        // marked this URL as rescued; the byte counter and user agent are set on whichever factory
        // is chosen.
        OkHttpDataSource.Factory dsf =
            LxDns.on(activity)
                ? new OkHttpDataSource.Factory(LxDns.client(activity, 20000))
                : LxDns.rescued(activity, url)
                    ? new OkHttpDataSource.Factory(LxDns.rescueClient(20000))
                    : new OkHttpDataSource.Factory(LxDns.sysClient(20000));
        dsf.setUserAgent(ua).setTransferListener(byteCount);
        // Passthrough turns extension renderers fully on, otherwise they are preferred; decoder
        // fallback lets playback try another decoder if the first fails to start.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(activity)
            .setExtensionRendererMode(passthrough
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true);
        // Buffers 15-50 s; playback starts after 0.8 s (live) or 1.5 s of media, and after a
        // rebuffer once 2 s or 3 s is loaded, with time thresholds given priority over byte size.
        DefaultLoadControl control = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(15000, 50000, live ? 800 : 1500, live ? 2000 : 3000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();
        DefaultExtractorsFactory ef = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
        if (live) ef.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES); // يسمح بإطارات مفتاحية غير IDR في TS
        msf = new DefaultMediaSourceFactory(dsf, ef);
        // The key records what was fixed when the player was built: "L" or "V" for live/on-demand
        // plus "P" for passthrough. A spare is reused only when this matches, because its
        // renderers factory and load control cannot be changed afterwards.
        curKey = (live ? "L" : "V") + (passthrough ? "P" : "");
        if (spare != null && curKey.equals(spareKey)) {
          ui.removeCallbacks(spareKill);
          mp = spare;
          spare = null;
          // A reused player gets default track selection, the current rate and full volume, so
          // overrides from the previous session do not carry over.
          mp.setTrackSelectionParameters(new TrackSelectionParameters.Builder(activity).build());
          mp.setPlaybackParameters(new PlaybackParameters(rate));
          mp.setVolume(1f);
        } else {
          killSpare();
          mp = new ExoPlayer.Builder(activity, rf).setMediaSourceFactory(msf).setLoadControl(control).build();
        }
        if (noSubs) {
          mp.setTrackSelectionParameters(mp.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        }
        // Callbacks are reposted to the UI handler; the listener is kept in lis so releaseNow can
        // remove it before parking the player.
        mp.addListener(lis = new Player.Listener() {
          @Override
          public void onPlaybackStateChanged(int st) {
            ui.post(() -> onState(st));
          }

          @Override
          public void onIsPlayingChanged(boolean isPlaying) {
            ui.post(() -> {
              if (playBtn != null) playBtn.setText(isPlaying ? "❚❚" : "▶");
              // A pause while READY reveals the overlay so the play button is in reach.
              if (!isPlaying && mp != null && mp.getPlaybackState() == Player.STATE_READY) showControls(true);
            });
          }

          @Override
          public void onVideoSizeChanged(VideoSize size) {
            ui.post(() -> applyScale());
          }

          // If video groups exist but none is supported, the UI asks JavaScript to switch players,
          // but only while a player is still attached.
          @Override
          public void onTracksChanged(Tracks tracks) {
            boolean hasVideo = false, playable = false;
            for (Tracks.Group g : tracks.getGroups()) {
              if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
              hasVideo = true;
              if (g.isSupported(true)) playable = true;
            }
            // فيديو لا يدعمه الجهاز → نقترح التحويل لمشغّل آخر
            if (hasVideo && !playable) {
              ui.post(() -> {
                if (mp != null) state("switch", null, null);
              });
            }
          }

          // Up to three retries with growing delays: 800, 2000 and 4500 ms, or 100 ms when behind
          // the live window. From the second attempt, if neither LxDns check holds, the URL is
          // rescued and the source rebuilt on the rescue client, keeping the on-demand position.
          // Otherwise a live or behind-window error jumps to the default position. A fourth error
          // sends "error" with the code name.
          @Override
          public void onPlayerError(PlaybackException err) {
            ui.post(() -> {
              if (mp == null) return;
              // تشغيل مستقرّ لأكثر من 20 ث يصفّر عدّاد المحاولات
              if (playingAt > 0 && SystemClock.uptimeMillis() - playingAt > 20_000) { retries = 0; playingAt = 0; }
              if (retries < RETRY_MS.length && root != null) {
                final int attempt = retries++;
                final boolean behind = err.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
                if (spin != null) spin.setVisibility(View.VISIBLE);
                final Context ctx = getContext();
                ui.postDelayed(() -> {
                  if (mp == null) return;
                  try {
                    if (attempt >= 1 && !behind && !LxDns.on(ctx) && !LxDns.rescued(ctx, url)) {
                      LxDns.rescue(ctx, url);
                      long resumePos = !live ? Math.max(0, mp.getCurrentPosition()) : 0;
                      String u = live && url.endsWith(".m3u8") ? url.substring(0, url.length() - 5) + ".ts" : url;
                      mp.setMediaSource(
                          new DefaultMediaSourceFactory(
                                  new OkHttpDataSource.Factory(LxDns.rescueClient(20000))
                                      .setUserAgent(ua)
                                      .setTransferListener(byteCount))
                              .createMediaSource(MediaItem.fromUri(u)),
                          resumePos);
                    } else if (behind || live) {
                      mp.seekToDefaultPosition();
                    }
                    mp.prepare();
                    mp.play();
                  } catch (Throwable ig) {
                  }
                }, behind ? 100 : RETRY_MS[attempt]);
                return;
              }
              if (spin != null) spin.setVisibility(View.GONE);
              state("error", err.getErrorCodeName(), null);
            });
          }
        });
        // Views are built after the listener so callbacks find the view fields set; the title and
        // channel bar are then filled in.
        buildViews(activity);
        titleTv.setText(title);
        if (chBar != null) {
          chBar.set(chNum, title, chGroup, chLogo);
          chBar.epg(chEpg);
          chBar.vod(!live);
        }
        video.setPlayer(mp);
        // root starts at 2x2 px; place sets the real inline rectangle right after.
        host().addView(root, new FrameLayout.LayoutParams(2, 2));
        // instance is set only once the views exist. Static entry points read it once into a local,
        // because releaseNow may clear it.
        instance = this;
        place(x, y, w, h, hidden);
        underPage();
        playMedia();
        if (rate != 1f) mp.setPlaybackParameters(new PlaybackParameters(rate));
        applyScale();
        if (startFull) {
          setFullscreenNow(true);
        } else {
          // Without fullscreen, focus goes back to the page right away and again after 700 ms.
          ui.post(this::pageFocus);
          ui.postDelayed(this::pageFocus, 700);
        }
        if (startFull && chBar != null) chBar.show(5000);
        showControls(true);
        info("المشغّل: Media3");
        ui.post(ticker);
        call.resolve();
      } catch (Throwable t) {
        releaseNow();
        call.reject(String.valueOf(t.getMessage()));
      }
    });
  }

  // مطابقة معدّل تحديث الشاشة مع معدّل إطارات الفيديو (دون تجاوز 61Hz)
  private void matchFrameRate() {
    if (!afr || afrDone || live || mp == null || Build.VERSION.SDK_INT < 23) return;
    try {
      Format vf = mp.getVideoFormat();
      float fps = vf == null ? 0f : vf.frameRate;
      // Frame rates outside 10-70 are treated as unknown or not worth matching and leave the
      // display as it is.
      if (fps < 10 || fps > 70) return;
      afrDone = true;
      ui.removeCallbacks(restoreRun);
      Activity a = getActivity();
      Display d = a.getWindowManager().getDefaultDisplay();
      Display.Mode cur = d.getMode();
      float best = 0;
      Display.Mode bm = null;
      for (Display.Mode m : d.getSupportedModes()) {
        if (m.getPhysicalWidth() != cur.getPhysicalWidth() || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
        float r = m.getRefreshRate();
        float k = r / fps;
        if (k < 0.99f || Math.abs(k - Math.round(k)) > 0.01f || r > 61) continue;
        if (r > best) { best = r; bm = m; }
      }
      if (bm == null) { restoreNow(); return; }
      if (bm.getModeId() != cur.getModeId()) {
        WindowManager.LayoutParams lpa = a.getWindow().getAttributes();
        lpa.preferredDisplayModeId = bm.getModeId();
        a.getWindow().setAttributes(lpa);
        afrSet = true;
      }
    } catch (Throwable ig) {
    }
  }

  /**
   * The restore is delayed 2.5 s so that, if the next playback starts in time, its matchFrameRate
   * cancels it and the display does not switch twice.
   */
  private void restoreFrameRate() {
    afrDone = false;
    if (!afrSet) return;
    ui.removeCallbacks(restoreRun); // التشغيل التالي يلغي الرجوع المؤجّل
    ui.postDelayed(restoreRun, 2500);
  }

  /**
   * Mode id 0 clears the window's preferred mode, handing the choice back to the system.
   */
  private void restoreNow() {
    if (!afrSet || Build.VERSION.SDK_INT < 23) return;
    afrSet = false;
    try {
      Activity a = getActivity();
      WindowManager.LayoutParams lpa = a.getWindow().getAttributes();
      lpa.preferredDisplayModeId = 0;
      a.getWindow().setAttributes(lpa);
    } catch (Throwable ig) {
    }
  }

  /**
   * Runs on the UI thread for each player state change. BUFFERING shows the spinner, READY applies
   * scale and frame-rate matching, and ENDED stamps completion. Each state is also reported to
   * JavaScript.
   */
  private void onState(int st) {
    if (mp == null) return;
    if (st == Player.STATE_BUFFERING) {
      if (spin != null) spin.setVisibility(View.VISIBLE);
      state("buffering", null, null);
    } else if (st == Player.STATE_READY) {
      playingAt = SystemClock.uptimeMillis();
      if (spin != null) spin.setVisibility(View.GONE);
      applyScale(); // الأبعاد صارت معروفة
      state("ready", null, null);
      matchFrameRate();
      // محتوى غير مباشر بلا مدّة بعد 3 ث → نقترح التحويل لمشغّل آخر
      if(!live)ui.postDelayed(()->{if(mp!=null&&!live&&curDur()==0)state("switch",null,null);},3000);
    } else if (st == Player.STATE_ENDED) {
      if (playBtn != null) playBtn.setText("▶");
      state("ended", null, null);
      onEndedExtra();
    }
  }

  // موضع المشغّل المصغّر (x,y,w,h بوحدات CSS) بالنسبة للـ WebView
  private void place(final double x, final double y, final double w, final double h, final boolean hidden) {
    if (root == null || fullscreen) return;
    int[] bl = new int[2], hl = new int[2];
    getBridge().getWebView().getLocationOnScreen(bl);
    host().getLocationOnScreen(hl);
    int px = (int) Math.round(x * density) + (bl[0] - hl[0]);
    int py = (int) Math.round(y * density) + (bl[1] - hl[1]);
    int pw = Math.max(2, (int) Math.round(w * density));
    int ph = Math.max(2, (int) Math.round(h * density));
    if (px != lastX || py != lastY || pw != lastW || ph != lastH) {
      FrameLayout.LayoutParams lpv = new FrameLayout.LayoutParams(pw, ph);
      lpv.gravity=Gravity.TOP|Gravity.LEFT;lpv.leftMargin=px;lpv.topMargin=py;
      root.setLayoutParams(lpv);
      lastX = px;
      lastY = py;
      lastW = pw;
      lastH = ph;
      root.post(this::applyScale); // الحجم اتبدّل — نعيد ضبط النسبة
    }
    if (hidden != lastHidden
        || root.getVisibility() != (hidden ? View.INVISIBLE : View.VISIBLE)) {
      root.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
      lastHidden = hidden;
    }
  }

  @PluginMethod
  public void position(final PluginCall call) {
    final Activity act = getActivity();
    act.runOnUiThread(() -> {
      JSObject o = new JSObject();
      o.put("pos", root != null ? curPos() : 0);
      o.put("dur", root != null ? curDur() : 0);
      o.put("live", live);
      o.put("playing", playing());
      call.resolve(o);
    });
  }

  @PluginMethod
  public void seekTo(final PluginCall call) {
    final long pos = call.getData().optLong("pos", 0);
    final Activity act = getActivity();
    act.runOnUiThread(() -> {
      if (mp == null || live) {
        call.resolve();
        return;
      }
      long dur = curDur();
      long p2 = Math.max(0, dur > 0 ? Math.min(pos, dur - 2_000) : pos);
      seekMs(p2);
      info(fmt(p2));
      try {
          showControls(true);
        }
        catch (Throwable t) {
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void resume(final PluginCall call) {
    final long pos = call.getData().optLong("pos", 0);
    final Activity act = getActivity();
    act.runOnUiThread(
        () -> {
          if (mp == null) {
            call.resolve();
            return;
          }
          // Already resumed at this position: seeking again would undo a seek made since ("from
          // the start").
          if (resumed && pos == startAt) {
            call.resolve();
            return;
          }
          startAt = pos;
          resumed = false;
          long dur = curDur();
          if (startAt > 0 && dur > 0) {
            resumed = true;
            if (startAt < dur - 60_000) {
              seekMs(startAt);
              info("استكمال من " + fmt(startAt));
            }
          }
          call.resolve();
        });
  }

  @PluginMethod
  public void setRect(final PluginCall call) {
    final double x = call.getDouble("x", 0.0),
        y = call.getDouble("y", 0.0),
        w = call.getDouble("w", 320.0),
        h = call.getDouble("h", 180.0);
    final boolean hidden = call.getBoolean("hidden", false);
    final Activity act = getActivity();
    act.runOnUiThread(() -> place(x, y, w, h, hidden));
    call.resolve();
  }

  // تركيز الجذر: full = ملء الشاشة (يلتقط مفاتيح الريموت)، وإلا يرجع التركيز للصفحة
  private void rootFocus(boolean full) {
    if (root == null) return;
    root.setFocusable(full);
    root.setFocusableInTouchMode(full);
    root.setTag(full ? "lxfull" : "lxinline");
    root.setDescendantFocusability(
        full ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    if (!full) { try { View rf = root.findFocus(); if (rf != null) rf.clearFocus(); root.clearFocus(); } catch (Throwable ig) {} pageFocus(); }
  }

  private void pageFocus() {
    try { getBridge().pageFocus(); } catch (Throwable ig) {}
  }

  /**
   * Both modes request sensor landscape and hide the system bars. Fullscreen stretches root to
   * match its parent and takes focus. Inline shrinks it to 2x2 and clears the cached rectangle, so
   * the next setRect call restores its size. Ends by refitting the scale, updating the overlay and
   * sending a "fullscreen" event.
   */
  private void setFullscreenNow(boolean full) {
    if (root == null) return;
    if(chBar!=null&&full&&!fullscreen&&live)chBar.show(5000);
    else if(chBar!=null&&!full)chBar.show(0);
    Activity act = getActivity();
    Window w = act.getWindow();
    WindowInsetsControllerCompat ic =
        WindowCompat.getInsetsController(w, w.getDecorView());
    fullscreen = full;
    if (full) {
      act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      ic.hide(WindowInsetsCompat.Type.systemBars()); // يخفي أشرطة النظام لحد ما تسحبها
      root.setLayoutParams(
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      root.setVisibility(View.VISIBLE);
      root.bringToFront();
      rootFocus(true);
      root.requestFocus();
    } else {
      act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      ic.hide(WindowInsetsCompat.Type.systemBars());
      // نصفّر آخر موضع حتى يعيد place() التطبيق
      lastW = lastH = -1;
      lastX = lastY = -1;
      root.setLayoutParams(new FrameLayout.LayoutParams(2, 2));
      underPage();
      rootFocus(false);
    }
    if (fsBtn != null) fsBtn.setText(fullscreen ? "✕" : "⛶");
    root.post(this::applyScale); // الحجم اتبدّل — نعيد ضبط النسبة
    showControls(fullscreen);
    state("fullscreen", null, full);
  }

  @PluginMethod
  public void fullscreen(final PluginCall call) {
    final boolean full = call.getBoolean("on", false);
    final Activity act = getActivity();
    act.runOnUiThread(() -> setFullscreenNow(full));
    call.resolve();
  }

  // إيقاف المشغّل وإزالة واجهته؛ المشغّل نفسه يُحفظ احتياطياً لإعادة الاستعمال
  private void releaseNow() {
    if (instance == this) instance = null;
    try{if(root!=null)saveProgressNow();}catch(Throwable t){}
    restoreFrameRate();
    ui.removeCallbacks(numRun);
    ui.removeCallbacks(ticker);
    ui.removeCallbacks(hider);
    ui.removeCallbacks(hideInfo);
    if (fullscreen) setFullscreenNow(false);
    if (video != null) {
      try {
        video.setPlayer(null);
      } catch (Throwable ignore) {
      }
    }
    if (mp != null) {
      ExoPlayer g = mp;mp = null;
      try{if(lis!=null)g.removeListener(lis);}catch(Throwable t){} lis=null; // لا أحداث من المشغّل بعد الإيقاف
      // killSpare releases any older spare first, so only one parked player exists.
      try{g.stop();g.clearMediaItems();killSpare();spare=g;spareKey=curKey;ui.postDelayed(spareKill,30000);}
      catch(Throwable t){try{g.release();}catch(Throwable u){}}
    }
    if (root != null) {
      ViewGroup par = (ViewGroup) root.getParent();
      if (par != null) par.removeView(root);
      root = null;
      pageFocus();
    }
    if (stats != null) {
      stats.show(0);
      stats = null;
    }
    if (chBar != null) {
      chBar.show(0);
      chBar = null;
    }
    ui.removeCallbacks(zapGo);
    video = null;
    controls = null;
    fsBtn = null;
    aspectBtn = null;
    infoTv = null;
    playBtn = null;
    liveTv = null;
    durTv = null;
    timeTv = null;
    titleTv = null;
    seek = null;
    spin = null;
    sheet = null;
    sheetList = null;
    fromStartBtn = null;nextText = null;nextBox = null;
    lastW =lastH =lastY =lastX =0;
    lastHidden = false;
  }

  @PluginMethod
  public void stop(final PluginCall call) {
    final Activity act = getActivity();
    act.runOnUiThread(this::releaseNow);
    call.resolve();
  }

  @Override
  protected void handleOnPause() {
    saveProgressNow();
    try { if (mp != null) mp.pause(); } catch (Throwable t) {}
    killSpare();
    super.handleOnPause();
  }

  @Override
  protected void handleOnDestroy() {
    releaseNow();
    killSpare();
    super.handleOnDestroy();
  }
  private void underPage() {}

}
