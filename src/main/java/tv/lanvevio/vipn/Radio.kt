/*
 * Keeps the app-wide radio state in one singleton and builds the two screens that show it. Radio
 * turns the server payload into categories and stations and keeps favourites in the key-value
 * store. It also owns one lazily built ExoPlayer whose listener updates the playing, loading and
 * failed flags and the stream title. Every state change ends in fire(), which runs the onPage hook
 * set by whichever radio page was built last and the onMini hook set by radioMini. The grid page
 * (viewRadio) and the player page (viewRadioPlay) only read Radio's fields and redraw from them.
 * Playback starts through play(), which sets list and idx before opening the stream now or after a
 * short delay, and stop() tears all of it down.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.metadata.icy.IcyInfo
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton, so playback and its flags outlive any single page. Pages never hold
 * their own copy of the state; they re-read these fields whenever fire() calls them.
 */
object Radio {
    // ── Data ──
    class St(val id: String, val name: String, val url: String,
             val logo: String, val cat: String, val br: Int)
    /**
     * Category record; count is parsed from the payload but the pages count stations themselves.
     */
    class Cat(val id: String, val name: String, val count: Int)

    /**
     * Categories in payload order; viewRadio turns each non-empty one into a side tab.
     */
    var cats: List<Cat> = emptyList()
    /**
     * Full catalogue. Only stations whose stream URL starts with "http" are kept, and it is empty
     * when the payload is missing or switched off.
     */
    var all: List<St> = emptyList()
    /**
     * Playback queue, which is the section the user picked a station from, not the whole
     * catalogue. Prev, next and nextSt move within it.
     */
    var list: List<St> = emptyList()
    /**
     * Position in list, or -1 when nothing is selected; play() normalises it into 0 until
     * list.size.
     */
    var idx: Int = -1
    var title: String = ""            // ICY "now playing" — يُمسح عند تبديل المحطات
    var fetchedAt: Long = 0L       // وقت آخر جلب ناجح
    var parsed = false   // هل طُبّقت حمولة في هذه الجلسة

    /**
     * False when parse() emptied the catalogue, and viewRadio then shows only an empty-state box.
     */
    val has: Boolean get() = all.isNotEmpty()
    /**
     * getOrNull makes this null both for idx -1 and after stop() empties list.
     */
    val cur: St? get() = list.getOrNull(idx)

    var onMini: (() -> Unit)? = null   // تُطلق عند تغيّر حالة الإذاعة (تحديث مصغّر)
    var onPage: (() -> Unit)? = null   // تُطلق عند تغيّر حالة الإذاعة (بدء/إيقاف/تبديل/عنوان) لتحديث الكروت فقط
    /**
     * Runs onPage before onMini and wraps each call on its own. A throwing page callback then
     * cannot skip the mini update or escape into the player listener that called fire().
     */
    fun fire() { try { onPage?.invoke() } catch (_: Throwable) {}; try { onMini?.invoke() } catch (_: Throwable) {} }

    // ── تحليل حمولة السيرفر (الردّ الفوري أو الكاش): parse-don't-validate ──
    // ※ truthy الدقيقة تُعالج: على عدم معرفة حالة الإعداد يُفهم «مقفل» (إذاعة مطفأة بكامل الواجهة).
    fun parse(d: JSONObject?) {
        // Set before any check, so even a null or disabled payload counts as applied.
        parsed = true
        // A missing payload or a falsy "on" clears both lists and returns early. The current queue
        // (list, idx) is left as it is.
        if (d == null || !truthy(d, "on")) { cats = emptyList(); all = emptyList(); return }
        // Missing arrays are treated as empty, so a payload with "on" but no "cats" or "st" yields
        // an empty catalogue rather than an exception.
        val ca = d.optJSONArray("cats") ?: JSONArray()
        val sa = d.optJSONArray("st") ?: JSONArray()
        // mapNotNull drops entries that are not objects. Missing fields become "" or 0 through
        // optString and optInt, so a category without "n" gets an empty name.
        cats = (0 until ca.length()).mapNotNull { ca.optJSONObject(it) }
            .map { Cat(it.optString("id"), it.optString("n"), it.optInt("c")) }
        all = (0 until sa.length()).mapNotNull { sa.optJSONObject(it) }
            .filter { it.optString("u").startsWith("http") }   // رابط البث إجباري: لا محطة بلا رابط صالح
            .map { St(it.optString("i"), it.optString("n"), it.optString("u"),
                      it.optString("l"), it.optString("c"), it.optInt("b")) }
    }

    /**
     * Accepts boolean true, any number whose integer part is non-zero, and the exact strings "1"
     * and "true". For example, 0.5 truncates to 0 and "TRUE" fails the case-sensitive compare, so
     * both read as off.
     */
    private fun truthy(d: JSONObject, k: String): Boolean {
        val v = d.opt(k)
        return v == true || (v is Number && v.toInt() != 0) || v == "1" || v == "true"
    }

    // ── المفضلات ──
    private var favSet: MutableSet<String>? = null
    /**
     * Loads the stored id array once and caches the set. Every later call returns that same
     * mutable instance, so changes made by toggleFav are seen at once by isFav and viewRadio.
     */
    fun favs(m: Main): MutableSet<String> {
        favSet?.let { return it }
        // A missing stored array gives an empty set, and duplicate ids in storage collapse into
        // one entry.
        val set = ((m.core.kv.arr("radioFav") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) } }).toMutableSet()
        favSet = set; return set
    }
    fun isFav(m: Main, id: String) = favs(m).contains(id)
    /**
     * Flips membership and rewrites the whole set under "radioFav" on every call. Returns true
     * when the id was added and false when it was removed.
     */
    fun toggleFav(m: Main, id: String): Boolean {
        val s = favs(m)
        val on = !s.contains(id)
        if (on) s.add(id) else s.remove(id)
        m.core.kv.set("radioFav", JSONArray(s.toList()))
        return on
    }

    // ── أدوات ──
    // تنظيف عنوان ICY: يُقبل العنوان بعد القص إن بقي فيه حرفان أو رقمان على الأقل، وإلا يُعاد فارغاً.
    fun clean(t: String): String {
        // For example, "  - * 7  " trims to "- * 7" with one alphanumeric, so it becomes "". "A1"
        // keeps two and is returned as is.
        val k = t.trim()
        return if (k.count { it.isLetterOrDigit() } >= 2) k else ""
    }
    /**
     * Wraps around the queue: with size 3 and idx 2 it gives list[0]. A queue of zero or one
     * stations has no next station.
     */
    val nextSt: St? get() = if (list.size > 1) list[(idx + 1) % list.size] else null

    // ── محرك الصوت (app-scoped) ──
    private var exo: ExoPlayer? = null
    /**
     * Plain flags written by the player listener, play(), toggle() and stop(). The pages derive
     * every status text and icon from them.
     */
    var playing = false; var loading = false; var failed = false
    /**
     * Builds the player on first use and returns the cached one afterwards. stop() releases it and
     * sets exo to null, so the next open() builds a fresh player with a fresh listener.
     */
    private fun player(ctx: Context): ExoPlayer {
        exo?.let { return it }
        // Cross-protocol redirects let an http stream URL redirect to https and back. Connection
        // attempts give up after 12 s and stalled reads after 20 s, and either ends in
        // onPlayerError.
        val http = DefaultHttpDataSource.Factory().setUserAgent("LANVEVIO-Radio/1.0")
            .setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(12000).setReadTimeoutMs(20000)
        // Built on the application context so the player is not bound to any one screen. The true
        // passed with the audio attributes asks ExoPlayer to handle audio focus itself.
        val p = ExoPlayer.Builder(ctx.applicationContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            .build()
        p.addListener(object : Player.Listener {
            // عنوان التيار: ICY title يطبعه الكوديك داخل mediaMetadata (يُقرأ هنا موثوقاً) …
            override fun onMediaMetadataChanged(md: MediaMetadata) {
                // Falls back to displayTitle when title is null. Both listeners only assign and
                // fire on a real change, so the same title repeated by the stream does not redraw
                // the pages.
                val t = clean((md.title ?: md.displayTitle ?: "").toString())
                if (t.isNotEmpty() && t != title) { title = t; fire() }
            }
            // … لكن تفريعة الـIcy قد تتأخر أو تُتجاوز مع بعض البثوث — فنلتقطها مباشرة أيضاً.
            override fun onMetadata(md: Metadata) {
                // Scans every entry, because an ICY frame may sit among other metadata types.
                for (i in 0 until md.length()) {
                    val e = md.get(i)
                    if (e is IcyInfo) {
                        val t = clean(e.title ?: "")
                        if (t.isNotEmpty() && t != title) { title = t; fire() }
                    }
                }
            }
            // Reaching the playing state clears loading and failed. A later pause only sets
            // playing to false and keeps the other two flags.
            override fun onIsPlayingChanged(v: Boolean) { playing = v; if (v) { loading = false; failed = false }; fire() }
            // Loading is true only while buffering; idle, ready and ended all clear it. This is
            // why play() sets it again right after stopping the player.
            override fun onPlaybackStateChanged(s: Int) { loading = (s == Player.STATE_BUFFERING); fire() }
            // Marks the station as failed. toggle() checks this flag to re-prepare the same stream
            // instead of only flipping pause.
            override fun onPlayerError(e: PlaybackException) { failed = true; playing = false; loading = false; fire() }
        })
        exo = p; return p
    }

    // انتظار التبديل السريع: يُعلَن «جارٍ التحميل» فوراً ويُؤجَّل الفتح الفعلي ~0.2ث،
    // ويُلغى أي فتح معلّق عند كل ضغطة جديدة.
    private const val DEBOUNCE_MS = 220L
    /**
     * Bound to the main looper, so delayed opens run on the UI thread like the rest of the player
     * calls.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The delayed open still waiting to run, or null. play() and stop() remove it so that only the
     * latest selection ever reaches the network.
     */
    private var pending: Runnable? = null

    // wait > 0 → يؤجَّل الفتح بهذه المدة (تبديل سريع)؛ 0 → فوري.
    fun play(m: Main, l: List<St>, i: Int, wait: Long = 0L) {
        // An empty list leaves all state untouched, including the current queue and playback.
        if (l.isEmpty()) return
        // Double modulo wraps negative and overflowing indices. For example, with 5 stations i =
        // -1 gives ((-1 % 5) + 5) % 5 = 4 and i = 5 gives 0.
        list = l; idx = ((i % l.size) + l.size) % l.size
        if (cur == null) return
        // Clears the previous station's title and error and shows loading before anything opens,
        // so the pages never mix old metadata with the new station.
        title = ""; failed = false; loading = true; playing = false
        pending?.let { ui.removeCallbacks(it) }; pending = null   // إلغاء فتح معلّق — آخر ضغطة تفوز
        // With no wait the stream opens now. The delayed branch first silences the old stream so
        // the key press has an audible effect.
        if (wait <= 0L) open(m)
        else {
            // إيقاف الصوت الحالي فوراً + إعلان «جارٍ التحميل» حتى يرى المستخدم استجابة للضغط
            try { exo?.stop() } catch (_: Throwable) {}
            loading = true   // stop()'s idle state has just cleared it
            // Lets the pages show the new station and the loading state while the open is still
            // delayed.
            fire()
            // The runnable clears pending itself before opening, so pending never points at a
            // runnable that has already run.
            val r = Runnable { pending = null; open(m) }
            pending = r; ui.postDelayed(r, wait)
        }
    }

    // الفتح الفعلي: طلب شبكة واحد لآخر محطة اختيرت (يُستدعى بعد الراحة أو فوراً).
    private fun open(m: Main) { val s = cur ?: return
        try { stopPlayer(m) } catch (_: Throwable) {}   // تحرير مشغّل البث الآخر قبل فتح المحطة
        val p = player(m)
        // Puts the station name into the item's metadata as the station field. Any ICY title
        // arrives later through the listener.
        p.setMediaItem(MediaItem.Builder().setUri(s.url)
            .setMediaMetadata(MediaMetadata.Builder().setStation(s.name).build()).build())
        // Starts loading and asks for playback as soon as the stream is ready. Progress then comes
        // back only through the listener callbacks.
        p.prepare(); p.playWhenReady = true
        // Stores the id of the station that was actually opened under "radioLast". Stations
        // skipped during a quick burst are never saved.
        m.core.kv.set("radioLast", s.id)
        fire()
    }
    /**
     * Does nothing before the first open. After an error it re-prepares the same item and shows
     * loading again; otherwise it flips playWhenReady, and the listener then updates playing.
     */
    fun toggle() { val p = exo ?: return; if (failed) { p.prepare(); p.playWhenReady = true; failed = false; loading = true } else p.playWhenReady = !p.playWhenReady; fire() }
    /**
     * Relative move with the debounce wait, so holding CH+ steps through stations without opening
     * each one. play() wraps the index at both ends.
     */
    fun step(m: Main, d: Int) { if (list.isNotEmpty()) play(m, list, idx + d, DEBOUNCE_MS) }
    /**
     * Full teardown: cancels the pending open and the sleep timer, then releases and drops the
     * player, clears the queue and title and resets the flags. It ends with fire() so the pages
     * hide their now-playing parts.
     */
    fun stop() { pending?.let { ui.removeCallbacks(it) }; pending = null; sleepJob?.cancel(); sleepJob = null; sleepMin = 0; exo?.let { try { it.stop(); it.release() } catch (_: Throwable) {} }; exo = null; idx = -1; list = emptyList(); title = ""
        playing = false; loading = false; failed = false; fire() }

    /**
     * Needs both a live player and a selected station. This is false after stop() and before the
     * first open, and the pages and key handling all check it.
     */
    val active: Boolean get() = exo != null && cur != null

    // ── مؤقت النوم: 30/60/90 دقيقة ثم إيقاف كامل ──
    private var sleepJob: Job? = null
    var sleepMin: Int = 0        // 0=مطفأ
    /**
     * Cycles 0 → 30 → 60 → 90 → 0 minutes and returns the new value. Each call cancels the
     * previous timer, so the countdown restarts from the full new length.
     */
    fun nextSleep(m: Main): Int {
        sleepMin = when (sleepMin) { 0 -> 30; 30 -> 60; 60 -> 90; else -> 0 }
        sleepJob?.cancel(); sleepJob = null
        val mins = sleepMin
        // Runs in m.scope, so the timer lasts only as long as that scope. For example, 60 minutes
        // waits 60 × 60,000 = 3,600,000 ms before stop() and the toast.
        if (mins > 0) sleepJob = m.scope.launch { delay(mins * 60_000L); stop(); m.toast("الراديو اتقفل (مؤقت النوم)") }
        fire()
        return sleepMin
    }

    // ── تحكم بالريموت: تشغيل/إيقاف مؤقت، إيقاف، التالي/السابق ──
    fun key(m: Main, ev: KeyEvent): Boolean {
        // Ignores key-up and repeats of nothing: only ACTION_DOWN is handled, and only while a
        // station is active. When the radio is off every key falls through to the caller.
        if (ev.action != KeyEvent.ACTION_DOWN || !active) return false
        // True only while the full player page is shown, which is the V built with tag
        // "radioplay".
        val onRadioPage = m.view?.t == "radioplay"
        when (ev.keyCode) {
            // Play and pause keys are consumed on every page while the radio is active.
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { toggle(); return true }
            KeyEvent.KEYCODE_MEDIA_STOP -> { stop(); return true }
            // Channel and skip keys are consumed only on the player page. Elsewhere the when
            // branch yields nothing and control reaches the final return false, so other screens
            // keep these keys.
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS ->
                if (onRadioPage) { step(m, -1); return true }
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT ->
                if (onRadioPage) { step(m, 1); return true }
            // لا نبتلع التبديل إلا داخل صفحة الراديو
        }
        return false
    }

}

/**
 * Bottom and top colours shared by every RadioBars instance in this file.
 */
private val BAR_BOT = 0xFFFF6B3D.toInt()
private val BAR_TOP = 0xFFFFD54A.toInt()

/**
 * Indicator bars placed elsewhere in the UI; when they are set, radioMini shows or hides them and
 * drives their animation.
 */
var radioTabBars: RadioBars? = null
var radioRoundBars: RadioBars? = null

/** Initials shown on a station tile when it has no logo. */
fun radioIni(name: String): String {
    // Filler words skipped when choosing initials. The compare lowercases with the ROOT locale, so
    // "Radio" and "FM" match their lowercase entries.
    val skip = setOf(
        "\u0625\u0630\u0627\u0639\u0629", "\u0627\u0630\u0627\u0639\u0629", "\u0631\u0627\u062f\u064a\u0648",
        "radio", "fm", "am", "\u0625\u0641", "\u0627\u0641", "\u0625\u0645", "\u0627\u0645",
        "the", "station", "online", "live", "web", "\u0642\u0646\u0627\u0629"
    )
    // Splits on any run of characters that are neither letters nor digits and drops empty pieces.
    // For example, "Smooth-Jazz 24/7" gives [Smooth, Jazz, 24, 7].
    val words = Regex("[^\\p{L}\\p{N}]+").split(name).filter { it.isNotEmpty() }
    val kept = words.filter { !skip.contains(it.lowercase(Locale.ROOT)) }
    // When every word is filler the filter is undone, so a name made only of filler words still
    // yields its own initials.
    val list = if (kept.isNotEmpty()) kept else words
    // A name with no letters or digits at all returns a fixed symbol.
    var s = list.firstOrNull() ?: return "\u266a"
    // A numeric first word is shown as up to three digits. For example, "104.2 FM" keeps [104, 2]
    // and returns "104".
    if (s.all { it.isDigit() }) return s.take(3)
    val first = s[0]
    // A first letter in the Arabic block U+0600 to U+06FF gives a single initial; no second letter
    // is ever added to it.
    if (first in '\u0600' until '\u0700') {
        // drop the Arabic article
        if (s.startsWith("\u0627\u0644") && s.length > 3) s = s.substring(2)
        return s.take(1)
    }
    // A second initial is added only when the next word starts with a non-Arabic letter. For
    // example, "Smooth Jazz" gives "SJ", while "Radio Nova" skips "Radio" and gives "N".
    val second = list.getOrNull(1)?.firstOrNull()
        ?.takeIf { it.isLetter() && it !in '\u0600' until '\u0700' }
    return "$first${second?.toString() ?: ""}".uppercase(Locale.ROOT)
}

/**
 * Derived from the name's hash, so the same station name always gets the same tile colour.
 */
private fun radioHue(s: Radio.St): Float = (abs(s.name.hashCode()) % 360).toFloat()

/**
 * Builds a rounded tile: a two-colour gradient from the station hue, the initials on top, then the
 * logo image over both. Every child is clipped to the same rounded outline.
 */
private fun Main.radioLogo(s: Radio.St, size: Number, rad: Number, fontSz: Number): FrameLayout {
    val box = FrameLayout(this)
    val hue = radioHue(s)
    box.background = StyDrawable(
        Sty(
            grad = intArrayOf(
                Color.HSVToColor(floatArrayOf(hue, 0.62f, 0.8f)),
                Color.HSVToColor(floatArrayOf((hue + 28) % 360, 0.72f, 0.44f))
            ),
            radius = u(rad)
        )
    )
    val ini = radioIni(s.name)
    box.addView(
        txt(ini, if (ini.length > 1) fontSz.toFloat() * 0.85f else fontSz.toFloat(), 900, Color.WHITE).center(),
        FrameLayout.LayoutParams(-1, -1)
    )
    if (s.logo.isNotEmpty()) {
        // The logo sits on a near-white backing inset by 8% of the tile size on every side.
        val pad = ui(size.toFloat() * 0.08f)
        val pic = ImageView(this)
        pic.scaleType = ImageView.ScaleType.FIT_CENTER
        pic.setBackgroundColor(withA(Color.WHITE, 0.94f))
        pic.setPadding(pad, pad, pad, pad)
        box.addView(pic, FrameLayout.LayoutParams(-1, -1))
        // hidden until the logo has loaded; the initials stay visible on failure
        pic.visibility = View.INVISIBLE
        // Success reveals the image and failure removes it, so the initials drawn underneath stay
        // as the fallback.
        img(pic, s.logo, false, onFail = { pic.visibility = View.GONE }, onOk = { pic.visibility = View.VISIBLE })
    }
    // The outline is computed from the view's current size, so the rounded clip follows whatever
    // size layout gives the tile.
    box.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View, o: Outline) {
            o.setRoundRect(0, 0, v.width, v.height, u(rad))
        }
    }
    // Clips children as well as the background, so square logo images get the same rounded
    // corners.
    box.clipToOutline = true
    return box
}

/**
 * Builds a pill button in one of three looks: big (solid gold), danger (red) or default (gold
 * tint). Each look has a normal style (st) and a focused style (fst). It returns the parts that
 * setIco and the page redraws need later.
 */
private fun Main.rbtn(
    icon: String,
    label: String?,
    big: Boolean,
    key: String,
    danger: Boolean = false,
    h: Int = if (big) 64 else 50,
    f: () -> Unit
): RBtn {
    val box = box()
    val red = hex("#ff7a7a")
    box.st = when {
        big -> Sty(bg = gold, pill = true)
        danger -> Sty(bg = withA(red, 0.12f), pill = true, bw = u(1.5f), bc = withA(red, 0.45f))
        else -> Sty(bg = withA(gold, 0.14f), pill = true, bw = u(1.5f), bc = withA(gold, 0.38f))
    }
    box.fst = when {
        big -> Sty(bg = gold2, pill = true, ring = u(3), ringC = withA(Color.WHITE, 0.9f))
        danger -> Sty(
            bg = withA(red, 0.9f), pill = true, bw = u(2), bc = Color.WHITE,
            outline = u(1.2f), outlineC = withA(Color.WHITE, 0.9f), outlineOff = u(2)
        )
        else -> Sty(
            bg = withA(gold, 0.3f), pill = true, bw = u(2), bc = gold2,
            outline = u(1.2f), outlineC = withA(Color.WHITE, 0.9f), outlineOff = u(2)
        )
    }
    box.focusScale = 1.06f
    val row = row(8)
    row.gravity = Gravity.CENTER
    row.layoutDirection = View.LAYOUT_DIRECTION_RTL
    // Side padding is added only when there is a label. Icon-only buttons stay centred in their
    // square.
    row.setPadding(ui(if (label != null) 18 else 0), 0, ui(if (label == null) 0 else 18), 0)
    val icColor = when {
        big -> hex("#1e0e05")
        danger -> red
        else -> Color.WHITE
    }
    val icSize = if (big) 28 else 21
    // The icon is always added as child 0 of the row. setIco depends on that position when it
    // swaps the icon.
    row.addView(ico(icon, icColor), llp(icSize, icSize))
    var lbl: Txt? = null
    if (label != null) {
        lbl = txt(t(label), 15, 800, if (danger) red else Color.WHITE).one()
        row.addView(lbl)
    }
    box.addView(row, FrameLayout.LayoutParams(-2, -1, Gravity.CENTER))
    // A stable key such as "rb:pp", used as the value saved in v.focus and looked up with findKey
    // when a page is rebuilt.
    box.setTag(R.id.lx_key, key)
    box.clickable(f)
    // onChange recolours the label and icon whenever the box changes, so a focused danger button
    // uses white on its red fill.
    if (danger) {
        // a focused danger button turns white on its red fill
        box.onChange = {
            val c = if (box.isFocused) Color.WHITE else red
            lbl?.setTextColor(c)
            (row.getChildAt(0) as? Ico)?.color = c
        }
    }
    // Icon-only buttons are square at h by h. Labelled ones wrap their content width at height h.
    box.layoutParams = LinearLayout.LayoutParams(if (label == null) ui(h) else -2, ui(h))
    val btn = RBtn(box, row, lbl, icSize, icColor)
    btn.icName = icon
    return btn
}

/**
 * Does nothing when the name is unchanged, so redraws on every fire() do not rebuild the icon
 * view. A new colour with the same name is also ignored.
 */
private fun Main.setIco(b: RBtn, name: String, color: Int = b.icColor) {
    if (b.icName == name) return
    b.icName = name
    // Replaces child 0, which rbtn always fills with the icon.
    b.row.removeViewAt(0)
    b.row.addView(ico(name, color), 0, llp(b.icSize, b.icSize))
}

private fun Main.radioOff() {
    // stop() fires the page callbacks itself, so the pages update before the toast shows.
    Radio.stop()
    toast("\u0627\u0644\u0631\u0627\u062f\u064a\u0648 \u0627\u062a\u0642\u0641\u0644")
}

/**
 * Builds the station browser: category tabs in a side column, a card grid for the chosen tab and a
 * now-playing bar. Radio.onPage points at this page's mark and drawBar until another page replaces
 * it.
 */
fun Main.viewRadio(v: V, q: Int) {
    val root = main ?: return
    // With no catalogue only the empty-state box is shown, and onPage is not touched.
    if (!Radio.has) {
        root.addView(
            emptyBox("\u0627\u0644\u0631\u0627\u062f\u064a\u0648 \u0645\u0634 \u0645\u062a\u0627\u062d \u062f\u0644\u0648\u0642\u062a\u064a.", icon = "radio"),
            FrameLayout.LayoutParams(-1, -2)
        )
        return
    }

    class Sec(val id: String, val name: String, val list: List<Radio.St>)

    val favs = Radio.favs(this)
    val secs = ArrayList<Sec>()
    // The favourites section comes first and only when at least one favourite id is still in the
    // catalogue. Stored ids of removed stations are ignored.
    val favList = Radio.all.filter { favs.contains(it.id) }
    if (favList.isNotEmpty()) secs.add(Sec("fav", "\u0627\u0644\u0645\u0641\u0636\u0644\u0629", favList))
    // One section per category in payload order, skipping empty ones. A station whose cat matches
    // no category can appear only under favourites.
    for (cat in Radio.cats) {
        val list = Radio.all.filter { it.cat == cat.id }
        if (list.isNotEmpty()) secs.add(Sec(cat.id, cat.name, list))
    }
    // v.tab is kept on the view record, so returning to this page restores the last tab. The first
    // visit opens on the playing station's section.
    if (v.tab == null) {
        // open on the playing station's category, else the first one
        v.tab = Radio.cur?.cat?.takeIf { c -> secs.any { it.id == c } } ?: secs.firstOrNull()?.id
    }
    val catNames = Radio.cats.associate { it.id to it.name }

    val wrap = FrameLayout(this).noClip() as FrameLayout
    root.addView(wrap, FrameLayout.LayoutParams(-1, -1))
    // Side column width is 22% of SW clamped to 200..260. For example, SW 960 gives 211, so gridX
    // is 245 and gridW is 960 − 245 − 18 = 697.
    val sideW = (SW * 0.22f).coerceIn(200f, 260f).toInt()
    val sideScroll = ScrollView(this)
    sideScroll.isVerticalScrollBarEnabled = false
    sideScroll.overScrollMode = View.OVER_SCROLL_NEVER
    sideScroll.clipToPadding = false
    sideScroll.setPadding(0, ui(6), 0, ui(30))
    val side = col()
    side.noClip()
    sideScroll.addView(side)
    wrap.addView(sideScroll, lp(sideW, -1, 18, 8))

    val head = row(8)
    head.layoutDirection = View.LAYOUT_DIRECTION_RTL
    head.addView(txt(t("\u0627\u0644\u0631\u0627\u062f\u064a\u0648"), 24, 900, Color.WHITE))
    head.addView(txt(fmtN(Radio.all.size) + " " + t("\u0645\u062d\u0637\u0629"), 14, 600, hex("#a89366")))
    head.setPadding(ui(4), 0, ui(4), ui(10))
    side.addView(head, LinearLayout.LayoutParams(-1, -2))

    val gridX = sideW + 34
    val gridW = (SW - gridX - 18).toInt()
    val gridScroll = ScrollView(this)
    gridScroll.isVerticalScrollBarEnabled = false
    gridScroll.overScrollMode = View.OVER_SCROLL_NEVER
    gridScroll.clipToPadding = false
    gridScroll.setPadding(ui(8), ui(10), ui(8), ui(30))
    val grid = col()
    grid.noClip()
    gridScroll.addView(grid)
    wrap.addView(gridScroll, FrameLayout.LayoutParams(ui(gridW), -1).apply { leftMargin = ui(gridX) })

    // cards and dots are replaced on every fill(), and mark() always reads the current lists.
    // pending holds the delayed tab switch started by focus.
    val tabs = ArrayList<Pair<String, Box>>()
    var cards = ArrayList<Pair<String, Box>>()
    var dots = ArrayList<Pair<String, View>>()
    var pending: Job? = null

    // highlights the playing station and shows its live dot
    fun mark() {
        // A station is highlighted only while the radio is active. After stop() every card loses
        // its highlight and its live dot.
        val on = if (Radio.active) Radio.cur?.id else null
        for ((id, b) in cards) b.on = id == on
        for ((id, d) in dots) d.visibility = if (id == on) View.VISIBLE else View.GONE
    }

    // Rebuilds the grid for one section. An unknown id leaves the grid empty and returns before
    // mark() and the scroll reset.
    fun fill(id: String?) {
        grid.removeAllViews()
        cards = ArrayList()
        dots = ArrayList()
        val sec = secs.firstOrNull { it.id == id } ?: return
        // Five columns from a 640-unit grid width upward, otherwise four.
        val cols = if (gridW >= 640) 5 else 4
        // Card width after the 16 of side padding and a 14 gap between columns. For example, gridW
        // 697 with 5 columns gives (697 − 16 − 56) / 5 = 125.
        val cw = (gridW - 16 - (cols - 1) * 14) / cols
        var line: LinearLayout? = null
        sec.list.forEachIndexed { i, st ->
            if (i % cols == 0) {
                val r = row(14)
                r.layoutDirection = View.LAYOUT_DIRECTION_RTL
                grid.addView(r, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui(14) })
                line = r
            }
            val box = box()
            box.st = Sty(radius = u(18))
            box.onSt = Sty(bg = withA(gold, 0.1f), radius = u(18), bw = u(1.5f), bc = withA(gold, 0.7f))
            box.fst = Sty(
                bg = withA(gold, 0.16f), radius = u(18), bw = u(2), bc = gold,
                outline = u(1.2f), outlineC = withA(Color.WHITE, 0.9f), outlineOff = u(2)
            )
            box.focusScale = 1.05f
            val card = col()
            card.gravity = Gravity.CENTER_HORIZONTAL
            card.setPadding(ui(8), ui(10), ui(8), ui(8))
            // The logo leaves 34 for card padding and is capped at 150. A 125-wide card gets a 91
            // logo.
            val logoSz = (cw - 34).coerceAtMost(150)
            val art = FrameLayout(this).noClip() as FrameLayout
            art.addView(radioLogo(st, logoSz, 22, logoSz * 0.34f), FrameLayout.LayoutParams(ui(logoSz), ui(logoSz)))
            // Streams of 128 kbps and above get the HD badge over the bottom of the logo.
            if (st.br >= 128) {
                val hd = txt("HD", 11, 800, Color.WHITE).center()
                hd.background = StyDrawable(
                    Sty(bg = rgba(20, 10, 4, 0.85f), radius = u(6), bw = u(1), bc = withA(gold, 0.6f))
                )
                hd.setPadding(ui(6), ui(2), ui(6), ui(2))
                art.addView(
                    hd,
                    FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = ui(5) }
                )
            }
            // The live dot starts hidden; mark() shows it only on the playing station.
            val dot = View(this)
            dot.background = StyDrawable(Sty(bg = hex("#ff4d4d"), radius = u(6), ring = u(2), ringC = withA(Color.WHITE, 0.8f)))
            dot.visibility = View.GONE
            art.addView(dot, FrameLayout.LayoutParams(ui(12), ui(12), Gravity.TOP or Gravity.START).apply {
                leftMargin = ui(8)
                topMargin = ui(8)
            })
            card.addView(art, LinearLayout.LayoutParams(ui(logoSz), ui(logoSz)))
            val nm = txt(st.name, 15, 700, hex("#fff6dc")).center()
            nm.maxLines = 2
            nm.ellipsize = TextUtils.TruncateAt.END
            nm.textDirection = View.TEXT_DIRECTION_ANY_RTL
            card.addView(nm, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui(8) })
            // the favourites tab also names each station's category
            val catName = if (sec.id == "fav") catNames[st.cat] ?: "" else ""
            // A zero bitrate means unknown and shows no kbps text. With neither category nor
            // bitrate the meta line is left out entirely.
            val kbps = if (st.br > 0) "${st.br} kbps" else ""
            val meta = listOf(catName, kbps).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")
            if (meta.isNotEmpty()) {
                card.addView(
                    txt(meta, 12, 600, hex("#a89366")).center().one(),
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui(2) }
                )
            }
            box.addView(card, FrameLayout.LayoutParams(-1, -2))
            box.setTag(R.id.lx_key, "rst:" + st.id)
            box.clickable {
                // Choosing the station that is already playing just opens the player page. Any
                // other card starts this section's list at i, so prev and next then walk this
                // section.
                val next = if (Radio.cur?.id == st.id && Radio.active) {
                    V("radioplay")
                } else {
                    Radio.play(this, sec.list, i)
                    V("radioplay")
                }
                next.nav = "radio"
                go(next)
            }
            // llp(cw, -2) gives each card the computed width with wrapped height.
            line!!.addView(box, llp(cw, -2))
            cards.add(st.id to box)
            dots.add(st.id to dot)
        }
        // Re-applies the highlight to the new cards and scrolls back to the top, since the old
        // scroll offset belonged to another section.
        mark()
        gridScroll.scrollTo(0, 0)
    }

    // Records the tab on v, moves the tab highlight and refills the grid. This is the only place
    // the selected tab changes after the first build.
    fun pick(sec: Sec) {
        v.tab = sec.id
        for ((id, b) in tabs) b.on = id == sec.id
        fill(sec.id)
    }

    for (sec in secs) {
        val box = box()
        box.st = glass(12)
        box.onSt = Sty(bg = withA(gold, 0.2f), radius = u(12), bw = u(1.5f), bc = gold)
        box.fst = Sty(
            bg = withA(gold, 0.26f), radius = u(12), bw = u(2), bc = gold2,
            outline = u(1.2f), outlineC = withA(Color.WHITE, 0.9f), outlineOff = u(2)
        )
        val r = row(8)
        r.layoutDirection = View.LAYOUT_DIRECTION_RTL
        r.setPadding(ui(14), ui(9), ui(14), ui(9))
        // Only the favourites tab gets a star, and only its name goes through t(). Category names
        // from the payload are shown as they arrive.
        if (sec.id == "fav") r.addView(ico("starf", gold), llp(18, 18))
        r.addView(
            txt(if (sec.id == "fav") t(sec.name) else sec.name, 16, 700, Color.WHITE).one(),
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        r.addView(txt(sec.list.size.toString(), 13, 600, hex("#a89366")))
        box.addView(r, FrameLayout.LayoutParams(-1, -2))
        box.setTag(R.id.lx_key, "rcat:" + sec.id)
        // Clicking cancels any delayed switch and picks at once. Focus then moves to the first
        // card after 80 ms, once the new grid has been added.
        box.clickable {
            pending?.cancel()
            pick(sec)
            grid.postDelayed({ cards.firstOrNull()?.second?.requestFocus() }, 80L)
        }
        // focusing a tab switches to it after a short pause
        box.onFocus = { focused ->
            pending?.cancel()
            if (focused && v.tab != sec.id) {
                // Focus alone switches the tab after 250 ms, so moving the D-pad quickly over tabs
                // does not rebuild the grid for each one. alive(q) stops a page that was already
                // replaced from refilling.
                pending = scope.launch {
                    delay(250L)
                    if (alive(q)) pick(sec)
                }
            }
        }
        side.addView(box, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui(8) })
        tabs.add(sec.id to box)
    }

    // now-playing bar under the grid
    val barH = 70
    val bar = FrameLayout(this).noClip() as FrameLayout
    bar.background = StyDrawable(
        Sty(
            bg = rgba(34, 17, 6, 0.96f), radius = u(18), bw = u(1.2f), bc = withA(gold, 0.5f),
            shadow = u(14), shadowC = withA(Color.BLACK, 0.5f)
        )
    )
    // leftMargin sideW + 42 is gridX plus the grid's 8 of left padding, and width gridW − 16
    // removes both 8 paddings, so the bar lines up with the cards.
    wrap.addView(bar, FrameLayout.LayoutParams(ui(gridW - 16), ui(barH), Gravity.BOTTOM or Gravity.START).apply {
        leftMargin = ui(sideW + 42)
        bottomMargin = ui(12)
    })
    val barRow = row(12)
    barRow.layoutDirection = View.LAYOUT_DIRECTION_RTL
    barRow.setPadding(ui(12), ui(8), ui(12), ui(8))
    bar.addView(barRow, FrameLayout.LayoutParams(-1, -1))
    val barLogo = FrameLayout(this)
    barRow.addView(barLogo, llp(52, 52))
    val barText = col()
    barRow.addView(barText, LinearLayout.LayoutParams(0, -2, 1f))
    val barName = txt("", 17, 800, Color.WHITE).one()
    barName.textDirection = View.TEXT_DIRECTION_ANY_RTL
    barName.gravity = Gravity.START
    val barSub = txt("", 13, 600, hex("#e2cc98")).one()
    barSub.textDirection = View.TEXT_DIRECTION_ANY_RTL
    barSub.gravity = Gravity.START
    barText.addView(barName, LinearLayout.LayoutParams(-1, -2))
    barText.addView(barSub, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui(2) })
    val barBars = RadioBars(this, 9, BAR_BOT, BAR_TOP)
    barRow.addView(barBars, llp(64, 30))
    val open = rbtn("radio", "\u0627\u0644\u0645\u0634\u063a\u0651\u0644", false, "rbar:open", h = 48) {
        val next = V("radioplay")
        next.nav = "radio"
        go(next)
    }
    val pp = rbtn("pause", null, true, "rbar:pp", h = 52) { Radio.toggle() }
    // After turning the radio off the bar hides and takes the focused button with it, so focus
    // moves to the first card or, failing that, the first tab.
    val stop = rbtn("power", "\u0625\u064a\u0642\u0627\u0641", false, "rbar:stop", true, 48) {
        radioOff()
        grid.post { (cards.firstOrNull()?.second ?: tabs.firstOrNull()?.second)?.requestFocus() }
    }
    barRow.addView(open.box)
    barRow.addView(pp.box)
    barRow.addView(stop.box)
    // Id of the station whose logo and name the bar shows. Redraws skip rebuilding them while this
    // matches.
    var shownId = ""

    // Shows the bar only while a station is active. When it first appears the grid's bottom
    // padding grows by barH so the last card row can scroll clear of the bar.
    fun drawBar() {
        val cur = Radio.cur
        if (Radio.active && cur != null) {
            if (bar.visibility != View.VISIBLE) {
                bar.visibility = View.VISIBLE
                gridScroll.setPadding(ui(8), ui(10), ui(8), ui(barH + 30))
            }
            // Logo and name are rebuilt only on a station change. The subtitle and icon are
            // refreshed on every call.
            if (cur.id != shownId) {
                shownId = cur.id
                barLogo.removeAllViews()
                barLogo.addView(radioLogo(cur, 52, 12, 22), FrameLayout.LayoutParams(-1, -1))
                barName.text = cur.name
            }
            // Priority is failed, then loading, then the stream title, then playing, then paused.
            // A known title therefore replaces the live label while playing.
            barSub.text = when {
                Radio.failed -> t("\u0627\u0644\u0645\u062d\u0637\u0629 \u0645\u0634 \u0634\u063a\u0651\u0627\u0644\u0629 \u062f\u0644\u0648\u0642\u062a\u064a")
                Radio.loading -> t("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0634\u063a\u064a\u0644\u2026")
                Radio.title.isNotEmpty() -> t("\u064a\u0639\u0631\u0636 \u0627\u0644\u0622\u0646") + ": " + Radio.title
                Radio.playing -> "\u25cf " + t("\u0645\u0628\u0627\u0634\u0631 \u0627\u0644\u0622\u0646")
                else -> t("\u0645\u062a\u0648\u0642\u0641 \u0645\u0624\u0642\u062a\u064b\u0627")
            }
            barBars.live = Radio.playing
            // Shows play only when neither playing nor loading. While a stream is buffering the
            // button stays on pause.
            setIco(pp, if (!Radio.playing && !Radio.loading) "play" else "pause")
            return
        }
        // Hides the bar and restores the normal padding. shownId is cleared so the next station
        // shown rebuilds its logo even if it has the same id.
        bar.visibility = View.GONE
        gridScroll.setPadding(ui(8), ui(10), ui(8), ui(30))
        shownId = ""
    }

    // The first build sets the tab highlight and fills the grid directly, without going through
    // pick().
    for ((id, b) in tabs) b.on = id == v.tab
    fill(v.tab)
    drawBar()
    // onPage holds a single callback, so this replaces the previous page's hook. alive(q) keeps a
    // stale page from drawing after it has been replaced.
    Radio.onPage = {
        if (alive(q)) {
            mark()
            drawBar()
        }
    }
    // Focus goes to the saved key first, then to the playing station's card, then to the selected
    // tab.
    val target = findKey(wrap, v.focus)
        ?: cards.firstOrNull { it.first == Radio.cur?.id }?.second
        ?: tabs.firstOrNull { it.first == v.tab }?.second
    target?.requestFocus()
}

/**
 * Builds the full player page for Radio.cur: the station art on a hue-tinted glow, name and meta,
 * status pill, title card, bars and controls. draw() re-reads Radio on each fire().
 */
fun Main.viewRadioPlay(v: V, q: Int) {
    val root = main ?: return
    // Without a selected station only the empty-state box is shown.
    if (Radio.cur == null) {
        root.addView(
            emptyBox("\u0627\u062e\u062a\u0627\u0631 \u0645\u062d\u0637\u0629 \u0645\u0646 \u0627\u0644\u0631\u0627\u062f\u064a\u0648.", icon = "radio"),
            FrameLayout.LayoutParams(-1, -2)
        )
        return
    }
    val wrap = FrameLayout(this).noClip() as FrameLayout
    root.addView(wrap, FrameLayout.LayoutParams(-1, -1))
    wrap.setBackgroundColor(rgba(14, 8, 4, 0.55f))
    // tinted radial glow behind everything, set per station
    val glow = View(this)
    // Added first so it stays behind every other child; draw() gives it a gradient from the
    // station hue.
    wrap.addView(glow, FrameLayout.LayoutParams(-1, -1))

    val brand = row(8)
    brand.layoutDirection = View.LAYOUT_DIRECTION_RTL
    brand.gravity = Gravity.CENTER_VERTICAL
    brand.addView(txt(t("\u0631\u0627\u062f\u064a\u0648"), 22, 900, gold2))
    brand.addView(txt("\u00b7", 22, 900, gold2))
    val logo = logoView(150, 34)
    logo.scaleType = ImageView.ScaleType.FIT_CENTER
    brand.addView(logo, llp(-2, 34))
    wrap.addView(brand, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
        rightMargin = ui(44)
        topMargin = ui(22)
    })

    val nextRow = row(10)
    nextRow.gravity = Gravity.CENTER_VERTICAL
    val nextTxt = txt("", 14, 600, hex("#d8c69a")).one()
    nextTxt.textDirection = View.TEXT_DIRECTION_RTL
    val nextLogo = FrameLayout(this)
    nextRow.addView(nextTxt)
    nextRow.addView(nextLogo, llp(30, 30))
    wrap.addView(nextRow, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
        leftMargin = ui(44)
        topMargin = ui(26)
    })

    // Cover size is 27% of SW clamped to 220..290. For example, SW 960 gives 259.
    val art = (SW * 0.27f).coerceIn(220f, 290f).toInt()
    val stage = FrameLayout(this).noClip() as FrameLayout
    wrap.addView(stage, FrameLayout.LayoutParams(-1, ui(art + 120), Gravity.CENTER_VERTICAL).apply { topMargin = ui(10) })
    val disc = FrameLayout(this).noClip() as FrameLayout
    // The disc is art + 88 square, the inner ring art + 44 and the cover art, so the rings frame
    // the cover with 22 and 44 on each side.
    stage.addView(disc, FrameLayout.LayoutParams(ui(art + 88), ui(art + 88), Gravity.CENTER_VERTICAL or Gravity.END).apply {
        rightMargin = ui(16)
    })
    val outerRing = View(this)
    outerRing.background = StyDrawable(Sty(radius = u(84), bw = u(1.5f), bc = withA(gold, 0.16f)))
    disc.addView(outerRing, FrameLayout.LayoutParams(-1, -1))
    val innerRing = View(this)
    innerRing.background = StyDrawable(Sty(radius = u(70), bw = u(2), bc = withA(gold, 0.26f)))
    disc.addView(innerRing, FrameLayout.LayoutParams(ui(art + 44), ui(art + 44), Gravity.CENTER))
    val cover = FrameLayout(this).noClip() as FrameLayout
    cover.background = StyDrawable(Sty(radius = u(56), shadow = u(24), shadowY = u(10), shadowC = withA(Color.BLACK, 0.55f)))
    disc.addView(cover, FrameLayout.LayoutParams(ui(art), ui(art), Gravity.CENTER))

    // The info column gets what is left beside the disc and margins. With SW 960 and art 259 that
    // is 960 − 363 − 44 − 40 = 513.
    val infoW = (SW - (art + 104) - 44 - 40).toInt()
    val info = col()
    info.layoutDirection = View.LAYOUT_DIRECTION_RTL
    info.gravity = Gravity.START
    stage.addView(info, FrameLayout.LayoutParams(ui(infoW), -2, Gravity.CENTER_VERTICAL or Gravity.START).apply {
        leftMargin = ui(44)
    })
    val state = txt("", 14, 800, hex("#ff8080")).one()
    info.addView(state, LinearLayout.LayoutParams(-2, -2))
    val name = txt("", 40, 900, Color.WHITE).one().lh(1.3f)
    name.textDirection = View.TEXT_DIRECTION_ANY_RTL
    name.gravity = Gravity.START
    name.ellipsize = TextUtils.TruncateAt.END
    info.addView(name, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui(10) })
    val meta = txt("", 16, 600, hex("#e2cc98")).one()
    meta.gravity = Gravity.START
    meta.textDirection = View.TEXT_DIRECTION_RTL
    info.addView(meta, LinearLayout.LayoutParams(-1, -2))

    // The now-playing card is hidden by draw() whenever there is no stream title.
    val now = col()
    now.background = StyDrawable(Sty(bg = withA(Color.WHITE, 0.06f), radius = u(14), bw = u(1), bc = withA(gold, 0.25f)))
    now.setPadding(ui(16), ui(10), ui(16), ui(12))
    val nowLabel = txt(t("\u064a\u0639\u0631\u0636 \u0627\u0644\u0622\u0646"), 13, 700, hex("#a89366"))
    nowLabel.gravity = Gravity.START
    now.addView(nowLabel, LinearLayout.LayoutParams(-1, -2))
    val nowTitle = txt("", 20, 800, Color.WHITE).one()
    nowTitle.gravity = Gravity.START
    nowTitle.textDirection = View.TEXT_DIRECTION_ANY_RTL
    now.addView(nowTitle, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui(4) })
    info.addView(now, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui(16) })

    val bars = RadioBars(this, 38, BAR_BOT, BAR_TOP)
    info.addView(bars, LinearLayout.LayoutParams(-1, ui(58)).apply { topMargin = ui(16) })

    val controls = row(12)
    controls.layoutDirection = View.LAYOUT_DIRECTION_RTL
    controls.gravity = Gravity.CENTER_VERTICAL
    val prev = rbtn("prev", null, false, "rb:prev") { Radio.step(this, -1) }
    val pp = rbtn("pause", null, true, "rb:pp") { Radio.toggle() }
    val next = rbtn("next", null, false, "rb:next") { Radio.step(this, 1) }
    // Sends fire() after the toggle because favourites are not player state and the listener never
    // reports them. That redraw updates the star and label.
    val fav = rbtn("star", "\u0645\u0641\u0636\u0644\u0629", false, "rb:fav") {
        val cur = Radio.cur ?: return@rbtn
        toast(
            if (Radio.toggleFav(this, cur.id)) "\u0627\u062a\u0636\u0627\u0641\u062a \u0644\u0644\u0645\u0641\u0636\u0644\u0629"
            else "\u0627\u062a\u0634\u0627\u0644\u062a \u0645\u0646 \u0627\u0644\u0645\u0641\u0636\u0644\u0629"
        )
        Radio.fire()
    }
    // Each press moves the timer one step through its cycle. The toast reports the new length, or
    // that the timer was cleared at 0.
    val sleep = rbtn("moon", "\u0645\u0624\u0642\u062a \u0627\u0644\u0646\u0648\u0645", false, "rb:sleep") {
        val min = Radio.nextSleep(this)
        toast(
            if (min > 0) "\u0627\u0644\u0631\u0627\u062f\u064a\u0648 \u0647\u064a\u0642\u0641\u0644 \u0628\u0639\u062f $min \u062f\u0642\u064a\u0642\u0629"
            else "\u0645\u0624\u0642\u062a \u0627\u0644\u0646\u0648\u0645 \u0627\u062a\u0644\u063a\u0649"
        )
    }
    // After turning the radio off the page goes back; when back() returns false it navigates to
    // the station grid instead.
    for (b in listOf(prev, pp, next, fav, sleep, rbtn("power", "\u0625\u064a\u0642\u0627\u0641", false, "rb:stop", true) {
        radioOff()
        if (!back()) navTo("radio")
    })) {
        controls.addView(b.box)
    }
    info.addView(controls, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui(20) })

    wrap.addView(
        txt(
            t("OK \u0644\u0644\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u0645\u0624\u0642\u062a \u00b7 \u23ee \u23ed \u0623\u0648 CH+ / CH- \u0644\u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0645\u062d\u0637\u0629 \u00b7 \u0631\u062c\u0648\u0639: \u0627\u0644\u0631\u0627\u062f\u064a\u0648 \u064a\u0643\u0645\u0651\u0644 \u0648\u0627\u0646\u062a \u0628\u062a\u062a\u0646\u0642\u0644 \u00b7 \u00ab\u0625\u064a\u0642\u0627\u0641\u00bb \u064a\u0642\u0641\u0644 \u0627\u0644\u0631\u0627\u062f\u064a\u0648"),
            13, 600, hex("#a89366")
        ).center(),
        FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = ui(14) }
    )

    // Id of the station the station-dependent parts were last built for.
    var shownId = ""

    // Redraws from Radio's fields. Once stop() clears cur, draw returns at once and the page keeps
    // its last look.
    fun draw() {
        val cur = Radio.cur ?: return
        // station-dependent parts are rebuilt only when the station changes
        if (cur.id != shownId) {
            shownId = cur.id
            cover.removeAllViews()
            cover.addView(radioLogo(cur, art, 56, art * 0.34f), FrameLayout.LayoutParams(-1, -1))
            val hue = radioHue(cur)
            // A radial glow centred at 32% across and 40% down with a radius of 62% of SW. It
            // fades from a strong hue tint to a weak one and then to fully transparent.
            val g = GradientDrawable()
            g.gradientType = GradientDrawable.RADIAL_GRADIENT
            g.setGradientCenter(0.32f, 0.4f)
            g.gradientRadius = ui(SW * 0.62f).toFloat()
            g.colors = intArrayOf(
                withA(Color.HSVToColor(floatArrayOf(hue, 0.7f, 0.5f)), 0.55f),
                withA(Color.HSVToColor(floatArrayOf(hue, 0.7f, 0.3f)), 0.18f),
                0
            )
            glow.background = g
            name.text = cur.name
            val catName = Radio.cats.firstOrNull { it.id == cur.cat }?.name ?: ""
            meta.text = listOf(catName, if (cur.br > 0) "${cur.br} kbps" else "")
                .filter { it.isNotEmpty() }
                .joinToString(" \u00b7 ")
            // The next-station hint is hidden when the queue has no next station or when the next
            // entry has the current id.
            val nextSt = Radio.nextSt
            nextLogo.removeAllViews()
            if (nextSt != null && nextSt.id != cur.id) {
                nextRow.visibility = View.VISIBLE
                nextTxt.text = t("\u0627\u0644\u0645\u062d\u0637\u0629 \u0627\u0644\u062c\u0627\u064a\u0629") + " \u25c0 " + nextSt.name
                nextLogo.addView(radioLogo(nextSt, 30, 8, 13), FrameLayout.LayoutParams(-1, -1))
            } else {
                nextRow.visibility = View.GONE
            }
        }
        val live = hex("#ff8080")
        // Priority is failed, then loading, then playing, then paused; the status colour goes with
        // each state.
        val (status, color) = when {
            Radio.failed -> t("\u0627\u0644\u0645\u062d\u0637\u0629 \u0645\u0634 \u0634\u063a\u0651\u0627\u0644\u0629 \u062f\u0644\u0648\u0642\u062a\u064a \u2014 OK \u0644\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u062a\u0627\u0646\u064a") to hex("#ffb0a0")
            Radio.loading -> t("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0634\u063a\u064a\u0644\u2026") to hex("#e2cc98")
            Radio.playing -> t("\u0645\u0628\u0627\u0634\u0631 \u0627\u0644\u0622\u0646") to live
            else -> t("\u0645\u062a\u0648\u0642\u0641 \u0645\u0624\u0642\u062a\u064b\u0627") to hex("#e2cc98")
        }
        // The pause glyph prefix appears only in the plain paused state; every other state uses
        // the dot.
        state.text = (if (!Radio.playing && !Radio.failed && !Radio.loading) "\u275a\u275a  " else "\u25cf  ") + status
        state.setTextColor(color)
        state.background = StyDrawable(
            Sty(bg = withA(color, 0.1f), pill = true, bw = u(1.2f), bc = withA(color, 0.5f))
        )
        state.setPadding(ui(14), ui(6), ui(14), ui(6))
        now.visibility = if (Radio.title.isNotEmpty()) View.VISIBLE else View.GONE
        nowTitle.text = Radio.title
        bars.live = Radio.playing
        setIco(pp, if (!Radio.playing && !Radio.loading) "play" else "pause")
        val isFav = Radio.isFav(this, cur.id)
        // The favourite label and star are refreshed on every draw, so a toggle made elsewhere
        // shows up on the next fire().
        fav.label?.text = t(if (isFav) "\u0641\u064a \u0627\u0644\u0645\u0641\u0636\u0644\u0629" else "\u0645\u0641\u0636\u0644\u0629")
        setIco(fav, if (isFav) "starf" else "star", if (isFav) gold2 else Color.WHITE)
        // Shows the minutes chosen for the running timer, not the time remaining.
        sleep.label?.text = if (Radio.sleepMin > 0) {
            t("\u064a\u0642\u0641\u0644 \u0628\u0639\u062f") + " " + Radio.sleepMin + " " + t("\u062f")
        } else {
            t("\u0645\u0624\u0642\u062a \u0627\u0644\u0646\u0648\u0645")
        }
    }

    // Replaces the grid page's hook while this page is the live one.
    Radio.onPage = { if (alive(q)) draw() }
    draw()
    (findKey(wrap, v.focus) ?: pp.box).requestFocus()
}

/**
 * Registers itself as onMini on the first call, so every later fire() reruns it. It then shows or
 * hides both indicator bars to match Radio.
 */
fun Main.radioMini() {
    if (Radio.onMini == null) Radio.onMini = { radioMini() }
    for (bars in listOf(radioTabBars, radioRoundBars)) {
        if (bars == null) continue
        bars.visibility = if (Radio.active) View.VISIBLE else View.GONE
        bars.live = Radio.playing
    }
}

/**
 * Creates a small bar set already matching the current state. Later changes reach it only if it is
 * stored in radioTabBars or radioRoundBars.
 */
fun radioIndicator(ctx: Context): RadioBars {
    val bars = RadioBars(ctx, 4, BAR_BOT, BAR_TOP)
    bars.visibility = if (Radio.active) View.VISIBLE else View.GONE
    bars.live = Radio.playing
    return bars
}
