package tv.lanvevio.vipn

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Radio {
    // ── Data ──
    class St(val id: String, val name: String, val url: String,
             val logo: String, val cat: String, val br: Int)
    class Cat(val id: String, val name: String, val count: Int)

    var cats: List<Cat> = emptyList()
    var all: List<St> = emptyList()
    var list: List<St> = emptyList()
    var idx: Int = -1
    var title: String = ""            // ICY "now playing" — يُمسح عند تبديل المحطات
    var fetchedAt: Long = 0L       // وقت آخر جلب ناجح
    var parsed = false   // هل طُبّقت حمولة في هذه الجلسة

    val has: Boolean get() = all.isNotEmpty()
    val cur: St? get() = list.getOrNull(idx)

    var onMini: (() -> Unit)? = null   // تُطلق عند تغيّر حالة الإذاعة (تحديث مصغّر)
    var onPage: (() -> Unit)? = null   // تُطلق عند تغيّر حالة الإذاعة (بدء/إيقاف/تبديل/عنوان) لتحديث الكروت فقط
    /**
     * Each callback has its own try so a throwing page callback does not stop the mini update.
     */
    fun fire() { try { onPage?.invoke() } catch (_: Throwable) {}; try { onMini?.invoke() } catch (_: Throwable) {} }

    // ── تحليل حمولة السيرفر (الردّ الفوري أو الكاش): parse-don't-validate ──
    // ※ truthy الدقيقة تُعالج: على عدم معرفة حالة الإعداد يُفهم «مقفل» (إذاعة مطفأة بكامل الواجهة).
    fun parse(d: JSONObject?) {
        // Set even for a null or switched-off payload, so it marks that a parse happened, not that
        // stations exist.
        parsed = true
        // A null payload or a falsy "on" empties cats and all, but list and idx are left as they
        // are, so a station already playing keeps going.
        if (d == null || !truthy(d, "on")) { cats = emptyList(); all = emptyList(); return }
        val ca = d.optJSONArray("cats") ?: JSONArray()
        val sa = d.optJSONArray("st") ?: JSONArray()
        cats = (0 until ca.length()).mapNotNull { ca.optJSONObject(it) }
            .map { Cat(it.optString("id"), it.optString("n"), it.optInt("c")) }
        all = (0 until sa.length()).mapNotNull { sa.optJSONObject(it) }
            .filter { it.optString("u").startsWith("http") }   // رابط البث إجباري: لا محطة بلا رابط صالح
            .map { St(it.optString("i"), it.optString("n"), it.optString("u"),
                      it.optString("l"), it.optString("c"), it.optInt("b")) }
    }

    private fun truthy(d: JSONObject, k: String): Boolean {
        val v = d.opt(k)
        // Only true, a nonzero number, "1" or "true" count as on; 0.5 truncates to 0 and counts as
        // off.
        return v == true || (v is Number && v.toInt() != 0) || v == "1" || v == "true"
    }

    // ── المفضلات ──
    private var favSet: MutableSet<String>? = null
    fun favs(m: Main): MutableSet<String> {
        favSet?.let { return it }
        // Read from storage once, then served from memory; later writes to "radioFav" made
        // elsewhere are not seen.
        val set = ((m.core.kv.arr("radioFav") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) } }).toMutableSet()
        favSet = set; return set
    }
    fun isFav(m: Main, id: String) = favs(m).contains(id)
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
        val k = t.trim()
        // A title such as " - " or "A" is reduced to "" and ignored by the listeners, so the
        // previous title stays.
        return if (k.count { it.isLetterOrDigit() } >= 2) k else ""
    }
    /**
     * Wraps to the first station after the last; null when there are fewer than two stations.
     */
    val nextSt: St? get() = if (list.size > 1) list[(idx + 1) % list.size] else null

    // ── محرك الصوت (app-scoped) ──
    private var exo: ExoPlayer? = null
    var playing = false; var loading = false; var failed = false
    private fun player(ctx: Context): ExoPlayer {
        // One player is reused across stations until stop() releases it and clears exo.
        exo?.let { return it }
        val http = DefaultHttpDataSource.Factory().setUserAgent("LANVEVIO-Radio/1.0")
            .setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(12000).setReadTimeoutMs(20000)
        val p = ExoPlayer.Builder(ctx.applicationContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            .build()
        p.addListener(object : Player.Listener {
            // عنوان التيار: ICY title يطبعه الكوديك داخل mediaMetadata (يُقرأ هنا موثوقاً) …
            override fun onMediaMetadataChanged(md: MediaMetadata) {
                val t = clean((md.title ?: md.displayTitle ?: "").toString())
                // fire() runs only on a real change, so repeated identical metadata causes no
                // redraw.
                if (t.isNotEmpty() && t != title) { title = t; fire() }
            }
            // … لكن تفريعة الـIcy قد تتأخر أو تُتجاوز مع بعض البثوث — فنلتقطها مباشرة أيضاً.
            override fun onMetadata(md: Metadata) {
                for (i in 0 until md.length()) {
                    val e = md.get(i)
                    if (e is IcyInfo) {
                        val t = clean(e.title ?: "")
                        if (t.isNotEmpty() && t != title) { title = t; fire() }
                    }
                }
            }
            override fun onIsPlayingChanged(v: Boolean) { playing = v; if (v) { loading = false; failed = false }; fire() }
            override fun onPlaybackStateChanged(s: Int) { loading = (s == Player.STATE_BUFFERING); fire() }
            override fun onPlayerError(e: PlaybackException) { failed = true; playing = false; loading = false; fire() }
        })
        exo = p; return p
    }

    // انتظار التبديل السريع: يُعلَن «جارٍ التحميل» فوراً ويُؤجَّل الفتح الفعلي ~0.2ث،
    // ويُلغى أي فتح معلّق عند كل ضغطة جديدة.
    private const val DEBOUNCE_MS = 220L
    private val ui = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    // wait > 0 → يؤجَّل الفتح بهذه المدة (تبديل سريع)؛ 0 → فوري.
    fun play(m: Main, l: List<St>, i: Int, wait: Long = 0L) {
        if (l.isEmpty()) return
        // Index wraps in both directions so step(-1) from the first station lands on the last,
        // e.g. i = -1 with 5 stations gives ((-1 % 5) + 5) % 5 = 4.
        list = l; idx = ((i % l.size) + l.size) % l.size
        if (cur == null) return
        title = ""; failed = false; loading = true; playing = false
        // Every call cancels any delayed open first, so with rapid presses only the final station
        // is ever opened.
        pending?.let { ui.removeCallbacks(it) }; pending = null   // إلغاء فتح معلّق — آخر ضغطة تفوز
        if (wait <= 0L) open(m)
        else {
            // إيقاف الصوت الحالي فوراً + إعلان «جارٍ التحميل» حتى يرى المستخدم استجابة للضغط
            try { exo?.stop() } catch (_: Throwable) {}
            fire()
            // pending is cleared before opening so a later stop() or play() does not try to remove
            // an already-run callback.
            val r = Runnable { pending = null; open(m) }
            pending = r; ui.postDelayed(r, wait)
        }
    }

    // الفتح الفعلي: طلب شبكة واحد لآخر محطة اختيرت (يُستدعى بعد الراحة أو فوراً).
    private fun open(m: Main) { val s = cur ?: return
        try { stopPlayer(m) } catch (_: Throwable) {}   // تحرير مشغّل البث الآخر قبل فتح المحطة
        val p = player(m)
        p.setMediaItem(MediaItem.Builder().setUri(s.url)
            .setMediaMetadata(MediaMetadata.Builder().setStation(s.name).build()).build())
        p.prepare(); p.playWhenReady = true
        m.core.kv.set("radioLast", s.id)
        fire()
    }
    /**
     * After an error, flipping playWhenReady alone would not restart playback, so the current item
     * is prepared again instead.
     */
    fun toggle() { val p = exo ?: return; if (failed) { p.prepare(); p.playWhenReady = true; failed = false; loading = true } else p.playWhenReady = !p.playWhenReady; fire() }
    fun step(m: Main, d: Int) { if (list.isNotEmpty()) play(m, list, idx + d, DEBOUNCE_MS) }
    /**
     * Also cancels the sleep timer and resets sleepMin, so a stopped radio never fires a later
     * timer stop.
     */
    fun stop() { pending?.let { ui.removeCallbacks(it) }; pending = null; sleepJob?.cancel(); sleepJob = null; sleepMin = 0; exo?.let { try { it.stop(); it.release() } catch (_: Throwable) {} }; exo = null; idx = -1; list = emptyList(); title = ""
        playing = false; loading = false; failed = false; fire() }

    val active: Boolean get() = exo != null && cur != null

    // ── مؤقت النوم: 30/60/90 دقيقة ثم إيقاف كامل ──
    private var sleepJob: Job? = null
    var sleepMin: Int = 0        // 0=مطفأ
    fun nextSleep(m: Main): Int {
        // Each call advances 0 → 30 → 60 → 90 → 0 and restarts the countdown from the new value.
        sleepMin = when (sleepMin) { 0 -> 30; 30 -> 60; 60 -> 90; else -> 0 }
        sleepJob?.cancel(); sleepJob = null
        val mins = sleepMin
        // For 30 minutes the delay is 30 × 60,000 = 1,800,000 ms.
        if (mins > 0) sleepJob = m.scope.launch { delay(mins * 60_000L); stop(); m.toast("الراديو اتقفل (مؤقت النوم)") }
        fire()
        return sleepMin
    }

    // ── تحكم بالريموت: تشغيل/إيقاف مؤقت، إيقاف، التالي/السابق ──
    fun key(m: Main, ev: KeyEvent): Boolean {
        // Key-up events and keys pressed with no active station are not consumed.
        if (ev.action != KeyEvent.ACTION_DOWN || !active) return false
        val onRadioPage = m.view?.t == "radioplay"
        when (ev.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { toggle(); return true }
            KeyEvent.KEYCODE_MEDIA_STOP -> { stop(); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS ->
                if (onRadioPage) { step(m, -1); return true }
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT ->
                if (onRadioPage) { step(m, 1); return true }
            // لا نبتلع التبديل إلا داخل صفحة الراديو
        }
        return false
    }

}
