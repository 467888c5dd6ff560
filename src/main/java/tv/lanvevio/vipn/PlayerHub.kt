package tv.lanvevio.vipn

import android.content.Context.MODE_PRIVATE
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * يجمع المشغّلَين (ExoPlayer وVLC).
 * تمرّ عليه كل الأوامر (start/stop/seek/rect/resume…).
 *
 *   قائمة القنوات لا تُرسَل ثانيةً في zapTo إن كانت هي المرسَلة سابقاً.
 *   المهلة: إن لم يصل ExoPlayer إلى الجاهزية خلال 12 ث يُبدَّل إلى VLC.
 *   التبديل: عند خطأ ExoPlayer أو طلبه التبديل يُنقل التشغيل إلى VLC
 *   مرة واحدة في الجلسة.
 *   الاستمرار: موضع الاستئناف يُستعاد عند التبديل إلى VLC.
 */
class PlayerHub(val m: Main) : Bridge {

    val exo = LanvevioPlayerPlugin()
    val vlc = LanvevioVlcPlugin()

    /** المشغّل الحي حالياً. */
    var pl: Plugin = exo

    /** طبقة مشتركة يضع فيها كلا المشغّلين عرضهما. */
    val layer = FrameLayout(m).apply { clipChildren = false }

    private var lastOpts: JSONObject? = null
    private var lastRect: JSONObject? = null
    private var wasFull = false        // الحالة قبل التبديل لتُستعاد في VLC
    private var fellBack = false       // بدّلنا إلى VLC هذه الجلسة → لا تبديل ثانٍ
    private var sentList: JSONArray? = null
    private var stall: Job? = null
    /** آخر موضع استئناف معروف، يُعاد إرساله إلى VLC عند التبديل إليه. */
    var lastResume = 0L

    private val cbs = mutableListOf<(JSONObject) -> Unit>()

    init {
        // حالات ExoPlayer تمرّ عبر onExo؛ حالات VLC تُبَثّ فقط إن كان هو المشغّل الحي.
        exo.attach(m, this) { ev, d ->
            if (ev == "state") onExo(d)
        }
        vlc.attach(m, this) { ev, d ->
            if (ev == "state" && pl == vlc) {
                val s = d.optString("state")
                if (s == "fullscreen") wasFull = d.optBoolean("on")
                emit(d)
            }
        }
    }

    // تظاهر بجسر Capacitor لمشغّلَي الإضافي:
    // كل ما يحتاجونه هو الـ WebView وطبقة الإضافات وممرّ الأمامية.
    override fun getWebView(): View = m.stage
    override fun layer() = layer
    override fun pageFocus() = m.pageFocusBack()

    fun onState(cb: (JSONObject) -> Unit) { cbs += cb }
    /**
     * Listeners are iterated over a copy, so a listener that registers another one does not
     * disturb the loop. A throwing listener does not stop the rest.
     */
    private fun emit(s: JSONObject) = cbs.toList().forEach {
        try { it(s) } catch (e: Exception) {}
    }

    private fun onExo(s: JSObject) {
        if (pl != exo) return
        val st = s.optString("state")
        if (st == "fullscreen") wasFull = s.optBoolean("on")
        if (st == "ready") stall?.cancel()
        // الخطأ أو طلب التبديل يدفع إلى VLC إن لم يُبدَّل بعد.
        val canSwitch = st == "switch" || (st == "error" && !fellBack)
        if (canSwitch && toVlc()) return
        // If toVlc returns false because there are no start options or VLC is already live, the
        // switch request is still swallowed.
        if (st == "switch") return         // طلب التبديل لا يُبثّ للمستمعين.
        emit(s)
    }

    /** يُبدّل إلى VLC ويُعيد التشغيل بآخر خيارات البدء؛ يُعيد false إن تعذّر. */
    private fun toVlc(): Boolean {
        val o = lastOpts ?: return false
        if (pl == vlc) return false
        stall?.cancel()
        fellBack = true
        // wasFull is captured before the switch because VLC fullscreen events update wasFull once
        // pl is vlc.
        val full = wasFull
        // pl switches before exo is stopped, so any state event exo sends while stopping is
        // dropped by the pl check in onExo.
        pl = vlc                       // الأوامر التالية تذهب إلى VLC
        call(exo, "stop", JSONObject())
        // Captured now because the start callback runs later, after stop or flushStop may have
        // reset lastResume to 0.
        val resume = lastResume
        // Copied through toString so the rect keys never enter lastOpts. A rect key overrides a
        // start option with the same name.
        val second = JSONObject(o.toString()).also { j ->
            lastRect?.let { r -> r.keys().forEach { j.put(it, r.get(it)) } }
        }
        call(vlc, "start", second, { ok, msg ->
            if (!ok) emit(JSONObject().put("state", "error").put("message", msg ?: "VLC"))
            else {
                if (full) call(vlc, "fullscreen", JSONObject().put("on", true))
                if (resume > 0) call(vlc, "resume", JSONObject().put("pos", resume))
            }
        })
        return true
    }

    /** ينادي دالة المشغّل مباشرةً باسمها.
     *  done: (نجاح، رسالة فشل)؛ res: نتيجة النجاح. */
    private fun call(
        p: Plugin,
        fn: String,
        d: JSONObject,
        done: ((Boolean, String?) -> Unit)? = null,
        res: ((JSObject) -> Unit)? = null
    ) {
        // Both outcomes are delivered on the UI thread. The catch below calls done on the calling
        // thread.
        val call = PluginCall(d, object : PluginCall.Done {
            override fun ok(r: JSObject) {
                m.runOnUiThread {
                    res?.invoke(r)
                    done?.invoke(true, null)
                }
            }
            override fun fail(msg: String?) {
                m.runOnUiThread { done?.invoke(false, msg) }
            }
        })
        try {
            // A function name not listed for that plugin type is ignored, and neither callback
            // runs.
            when (p) {
                is LanvevioPlayerPlugin -> when (fn) {
                    "start" -> p.start(call)
                    "stop" -> p.stop(call)
                    "setRect" -> p.setRect(call)
                    "fullscreen" -> p.fullscreen(call)
                    "seekTo" -> p.seekTo(call)
                    "zapTo" -> p.zapTo(call)
                    "resume" -> p.resume(call)
                    "position" -> p.position(call)
                }
                is LanvevioVlcPlugin -> when (fn) {
                    "start" -> p.start(call)
                    "stop" -> p.stop(call)
                    "setRect" -> p.setRect(call)
                    "fullscreen" -> p.fullscreen(call)
                    "seekTo" -> p.seekTo(call)
                    "resume" -> p.resume(call)
                    "position" -> p.position(call)
                }
            }
        } catch (e: Throwable) { done?.invoke(false, e.message) }
    }

    /** نسخة سطحية: القيم (ومنها chList) تبقى المراجع نفسها. */
    private fun shallow(o: JSONObject) = JSONObject().also { dst ->
        o.keys().forEach { dst.put(it, o.opt(it)) }
    }

    // ── تفضيلات محلية ──────────────────────────────────────────────
    fun engine(): String =
        m.getSharedPreferences("lx_ui", MODE_PRIVATE).getString("engine", "exo") ?: "exo"

    /**
     * Any value other than "vlc" is stored as "exo".
     */
    fun setEngine(e: String) = m.getSharedPreferences("lx_ui", MODE_PRIVATE)
        .edit().putString("engine", if (e == "vlc") "vlc" else "exo").apply()

    /** أعلام عامة تُحقن مع كل بدء (lx_afr / lx_pass / lx_nosubs). */
    fun flag(k: String) =
        m.getSharedPreferences("lx_ui", MODE_PRIVATE).getBoolean(k, false)
    fun setFlag(k: String, on: Boolean) =
        m.getSharedPreferences("lx_ui", MODE_PRIVATE).edit().putBoolean(k, on).apply()

    // ── أوامر ──────────────────────────────────────────────────────
    /** يُعيد (نجاح، رسالة فشل). إن فشل المشغّل الأول يُجرَّب الآخر.
     *  تُحقَن اللغة والأعلام العامة في الخيارات. */
    suspend fun start(o: JSONObject): Pair<Boolean, String?> {
        // يُوقف الراديو قبل بدء الفيديو.
        runCatching { if (Radio.active) Radio.stop() }
        // The shallow copy leaves the caller's object untouched by the injected keys, while chList
        // stays the same reference for the identity check in zapTo.
        val opts = shallow(o).put("lang", Lang.lang())
            .put("afr", flag("lx_afr"))
            .put("passthrough", flag("lx_pass"))
            .put("nosubs", flag("lx_nosubs"))
        // The stored reference is the one zapTo compares with ===. An equal but separate array is
        // still resent.
        sentList = opts.optJSONArray("chList")
        // يُمرَّر لون الواجهة إلى شريط القنوات.
        runCatching {
            LxChBar.ACC = m.gold
            LxChBar.ACC2 = m.gold2
        }
        pl = if (engine() == "vlc") vlc else exo
        // The rect from the previous session is cleared so it is not merged into the VLC restart.
        lastOpts = opts; lastRect = null
        wasFull = false; fellBack = false; lastResume = 0
        // المشغّل الآخر يُجرَّب إن فشل الأول.
        val alt = if (pl == exo) vlc else exo
        stall?.cancel()

        // المهلة: إن لم يصل ExoPlayer إلى الجاهزية خلال 12 ث يُبدَّل إلى VLC.
        if (pl == exo) {
            stall = m.scope.launch {
                delay(12000)
                // stop and flushStop clear lastOpts, so a timer that fires after a stop does
                // nothing.
                if (pl == exo && lastOpts != null) toVlc()
            }
        }

        val first = CompletableDeferred<Pair<Boolean, String?>>()
        call(pl, "start", opts, { ok, msg ->
            first.complete(Pair(ok, msg))
        })
        val r1 = first.await()
        if (r1.first) return Pair(true, null)

        // محاولة ثانية على المشغّل الآخر بعد إلغاء المهلة.
        stall?.cancel()
        pl = alt
        val second = CompletableDeferred<Pair<Boolean, String?>>()
        call(pl, "start", opts, { ok, msg ->
            second.complete(Pair(ok, msg))
        })
        val r2 = second.await()
        if (r2.first) return Pair(true, null)
        // تعذّر المشغّلان: تُعاد رسالة فشل المحاولة الأولى.
        val fail = r1.second ?: "تعذر تشغيل المشغل"
        // The first failure's message is returned. If exo fails with "codec" and VLC fails too,
        // the result is (false, "codec").
        return Pair(false, fail)
    }

    /** تبديل القناة داخل ExoPlayer. يُعيد false إن لم يكن ExoPlayer هو
     *  المشغّل الحي أو فشل الأمر. */
    fun zapTo(o: JSONObject): Boolean {
        // After a fallback, a channel change returns false, so the caller has to start again.
        if (pl != exo || fellBack) return false
        var ok = false
        val opts = shallow(o).put("lang", Lang.lang())
        val list = opts.optJSONArray("chList")
        // قائمة القنوات لا تُرسَل ثانيةً إن كانت هي المرسَلة سابقاً.
        val sent = if (list != null && list === sentList)
            // A second shallow copy drops chList only from what is sent. opts, which may become
            // lastOpts, keeps it.
            shallow(opts).also { it.remove("chList") } else opts
        call(exo, "zapTo", sent, { good, _ -> ok = good })
        if (ok && list != null) sentList = list
        if (ok) {
            lastOpts = opts  // لتستعمله المهلة والتبديل إلى VLC
            lastResume = 0   // الموضع السابق لا يخصّ القناة الجديدة
        }
        return ok
    }

    /** يسأل المشغّل الحي عن موضعه ثم يُوقف المشغّلين؛ يُعيد الموضع أو null. */
    suspend fun flushStop(): JSObject? {
        val target = pl
        stall?.cancel()
        lastOpts = null; lastResume = 0
        val queried = CompletableDeferred<JSObject?>()
        // The position is requested before either stop is issued. On failure only done runs. On
        // success res completes first, and the later complete call has no effect.
        call(target, "position", JSONObject(), { ok, _ -> if (!ok) queried.complete(null) }) { r ->
            queried.complete(r)
        }
        call(exo, "stop", JSONObject())
        call(vlc, "stop", JSONObject())
        return queried.await()
    }

    /** يُوقف المشغّلين معاً ويُلغي المهلة. */
    fun stop() {
        stall?.cancel()
        lastOpts = null; lastResume = 0
        call(exo, "stop", JSONObject())
        call(vlc, "stop", JSONObject())
    }

    fun rect(r: JSONObject) { lastRect = r; call(pl, "setRect", r) }
    fun fullscreen(on: Boolean) = call(pl, "fullscreen", JSONObject().put("on", on))

    /** يسأل عن الموضع ويحفظه للاستئناف إن لم يكن بثاً حياً. */
    suspend fun pos(): JSObject? {
        val def = CompletableDeferred<JSObject?>()
        call(pl, "position", JSONObject(), { ok, _ ->
            if (!ok) def.complete(null)
        }) { r ->
            if (r.optLong("pos") > 0 && !r.optBoolean("live"))
                lastResume = r.optLong("pos")
            def.complete(r)
        }
        return def.await()
    }
    fun seekTo(pos: Long) = call(pl, "seekTo", JSONObject().put("pos", pos))
    /** يُحفَظ الموضع ليُستعاد إن نُقل التشغيل إلى VLC. */
    fun resume(pos: Long) { lastResume = pos; call(pl, "resume", JSONObject().put("pos", pos)) }

    /**
     * Both players are paused whichever one is live.
     */
    fun pause() { exo.pause(); vlc.pause() }
    fun destroy() { exo.destroy(); vlc.destroy() }

    /** يمرّر أزرار الريموت لكلا المشغّلين. يُعيد true عند الاستهلاك. */
    fun remoteKey(ev: KeyEvent): Boolean =
        LanvevioPlayerPlugin.remoteKey(ev) || LanvevioVlcPlugin.remoteKey(ev)

    /** العرض الموسوم lxfull إن كان ظاهراً، وإلا null. */
    fun fullView(): View? =
        layer.findViewWithTag<View>("lxfull")
            ?.takeIf { it.visibility == View.VISIBLE }
}
