/*
 * Main builds the whole UI in code on one NavRoot stage and scales every size by a factor k, which
 * it derives from the real screen against a 900×560 design. onCreate prepares the stage and then
 * posts fit and boot. Boot runs once the size is known: it syncs the remote config, checks
 * maintenance, and logs in with saved data before showing the shell, login or maintenance screen.
 * Overlays are FrameLayouts tagged "ov" and added on top of the stage. topLayer, closeOverlay and
 * lxBack find them by that tag and by their lx_cls class. dispatchKeyEvent passes remote keys
 * through the keyboard, radio, player hub and horizontal rows, then a stepped back handler.
 */
package tv.lanvevio.vipn

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Activity رفيع بس: إطار الشاشات + النافبار + التوست + مدير المكدس.
 */
class Main : Activity() {

    /**
     * Read from App.core on every access, not cached here.
     */
    val core: Core get() = App.core
    /**
     * Main-thread scope for boot, background verify and the toast timer. onDestroy cancels it, so
     * none of these outlive the activity.
     */
    val scope: CoroutineScope = MainScope()

    // ── شاشة التصميم الموحّدة لكل الأجهزة ──
    var k = 1f
    /**
     * Screen width in design units. It stays 996 until fit runs, and narrow compares against it.
     */
    var SW = 996f
    val narrow: Boolean get() = SW < 1080f

    // ══════ ألوان الثيم ══════
    var th: Th = Themes.ALL[0]
    /**
     * Read from th on each call, so a theme change affects widgets built afterwards, not existing
     * ones.
     */
    val gold: Int get() = th.acc
    val gold2: Int get() = th.acc2

    /** كل القياسات (padding/margin/ارتفاع/حجم زرار) بتمر من هنا → متناسقة لكل شاشة. */
    fun u(x: Number): Float = x.toFloat() * k
    /**
     * Rounds to whole pixels, e.g. with k=1.9286, ui(11) = round(21.21) = 21.
     */
    fun ui(x: Number): Int = Math.round(x.toFloat() * k)

    /** بارامز: الرقم بيتحوّل بالمقياس، أو MATCH/WRAP لو -1/-2. */
    fun lp(w: Number, h: Number, x: Number = 0, y: Number = 0): FrameLayout.LayoutParams {
        val lp = FrameLayout.LayoutParams(dim(w), dim(h))
        lp.leftMargin = ui(x); lp.topMargin = ui(y); return lp
    }
    /**
     * Only -1 and -2 after Int truncation are treated as MATCH/WRAP. Every other value, including
     * 0, is scaled.
     */
    fun dim(v: Number): Int = when (v.toInt()) {
        -1 -> MATCH_PARENT; -2 -> WRAP_CONTENT; else -> ui(v)
    }
    fun llp(w: Number, h: Number): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(dim(w), dim(h))

    // ══════ مكوّنات الواجهة ══════
    fun txt(s: String, size: Number, weight: Int = 400, color: Int = hex("#f3efe6")): Txt =
        Txt(this).size(u(size)).weight(weight).color(color).also { it.text = s }
    fun ico(name: String, color: Int = 0xFFFFFFFF.toInt()): Ico =
        Ico(this, name).also { it.color = color }
    fun box(): Box = Box(this)
    fun row(gap: Number = 0): LinearLayout = GapRow(this, ui(gap)).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        noClip()
    }
    fun col(gap: Number = 0): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; noClip()
        // Spacing comes from a transparent divider whose height is the gap, drawn only between
        // children. A gap of zero or less adds no divider.
        if (gap.toFloat() > 0f) { showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE; dividerDrawable = gapDr(1, gap) }
    }
    fun gapDr(w: Number, h: Number) = GradientDrawable().apply {
        // Clamped to at least 1px so a small design value that rounds to 0 after scaling still
        // gives a usable size.
        setSize(ui(w).coerceAtLeast(1), ui(h).coerceAtLeast(1)); setColor(Color.TRANSPARENT)
    }

    /** ستايل زجاجي: تدرّج شفاف + حد خفيف + ظل */
    fun glass(radius: Number) = Sty(
        grad = intArrayOf(th.hiA(0.20f), th.baseA(th.dim * 0.55f)),
        radius = u(radius), bw = u(1).coerceAtLeast(1f),
        bc = th.bdA(0.55f), shadowC = withA(0xFFFFFFFF.toInt(), 0.25f),
    )

    /** زرار موحّد: pri=تدرّج ذهبي · غير كده=شفاف بحد رفيع · bad=حد وكتابة حمرا */
    fun btn(label: String, icon: String? = null, kind: String = "", size: Number = 20,
            padV: Number = 11, padH: Number = 24, onClick: () -> Unit): Box {
        val b = box()
        // Any kind other than "pri" or "bad" gets the neutral translucent style.
        val pri = kind == "pri"; val bad = kind == "bad"
        val fg = when { pri -> hex("#1a1204"); bad -> hex("#ff8d90"); else -> 0xFFFFFFFF.toInt() }
        b.st = if (pri) Sty(
            grad = intArrayOf(hex("#ffbf3a"), hex("#e08a0a")), radius = u(11),
            bw = u(1).coerceAtLeast(1f), bc = gold2)
        else Sty(
            bg = withA(Color.WHITE, 0.07f), radius = u(11), bw = u(1).coerceAtLeast(1f),
            bc = hex(if (bad) "#6b2b2e" else "#3a3a41"))
        // فوكس: هالة ذهبية وتكبير خفيف
        b.fst = b.st.copy { ring = u(3); ringC = withA(gold2, 0.8f) }
        b.focusScale = 1.05f
        val inner = row(10).also { it.gravity = Gravity.CENTER }
        // The icon follows the text size but never exceeds 20 design units.
        if (icon != null) inner.addView(ico(icon, fg), llp(min(20f, size.toFloat()), min(20f, size.toFloat())))
        // The label is passed through t() before display, as toast messages are.
        inner.addView(txt(t(label), size, 700, fg).one())
        inner.setPadding(ui(padH), ui(padV), ui(padH), ui(padV))
        b.addView(inner, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        b.clickable(onClick); b.tag = "btn"; return b
    }

    /** تحميل صورة أغلفة/لوجو. onFail بتتنادى لما التحميل يفشل، onOk لما ينجح. */
    fun img(
        iv: ImageView,
        url: String?,
        crop: Boolean = true,
        fallback: Int = 0,
        onFail: (() -> Unit)? = null,
        onOk: (() -> Unit)? = null,
    ) {
        Img.load(iv, url, crop, fallback, onFail, onOk = onOk)
    }

    /** توست مخصوص — فوق الكل */
    private var toastV: Txt? = null
    private var toastJob: Job? = null
    fun toast(msg: String) {
        // One toast view is created lazily and reused. Elevation 100 keeps it above overlays,
        // which use 50.
        val v = toastV ?: txt("", 19, 400, -1).also { tv ->
            tv.background = null
            toastV = tv
            tv.setPadding(ui(24), ui(10), ui(24), ui(10))
            tv.textDirection = View.TEXT_DIRECTION_RTL
            tv.background = StyDrawable(Sty(bg = rgba(20, 20, 24, 0.96f), radius = u(12),
                bw = u(1).coerceAtLeast(1f), bc = gold))
            stage.addView(tv, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = ui(34) })
            tv.elevation = 100f
        }
        v.text = t(msg); v.visibility = View.VISIBLE; v.bringToFront()
        // Cancelling the previous job restarts the timer, so repeated toasts show only the latest
        // and it hides 2600 ms after the last call.
        toastJob?.cancel(); toastJob = scope.launch { delay(2600); v.visibility = View.GONE }
    }
    /**
     * boot clears all stage children, which detaches the toast view. Dropping the reference makes
     * the next toast recreate and re-add it.
     */
    fun toastReset() { toastV = null }

    // ══════════════ طبقة الطلاءات ══════════════
    /** أرفع وعاء ظاهر (بيشمل طلاء الهب الكامل) */
    fun topLayer(): ViewGroup {
        // أولاً: طلاء الهب نفسه لو مفتوح
        try { (getHub(this).fullView() as? ViewGroup)?.let { return it } } catch (_: Throwable) {}
        // Walks from the topmost child down, so the most recently added visible overlay wins. With
        // none found, the stage itself is the top layer.
        for (i in stage.childCount - 1 downTo 0) {
            val c = stage.getChildAt(i)
            if (c.tag == "ov" && c.visibility == View.VISIBLE) return c as ViewGroup
        }
        return stage
    }

    fun overlay(card: View, solid: Boolean = false, cls: String = ""): FrameLayout {
        // Closes the existing closable overlays first, so at most one ordinary overlay is open.
        // Overlays whose class contains "player" or "blocked" stay.
        closeOverlay()
        // The page's focused view gets the focus back when the overlay goes (pageFocusBack).
        currentFocus?.takeIf { f -> main?.let { NavRoot.isInside(f, it) } == true }?.let { holdFocus(this, it) }
        val ov = FrameLayout(this).apply {
            tag = "ov"; setBackgroundColor(if (solid) 0xFF000000.toInt() else withA(0xFF000000.toInt(), 0.78f))
            isClickable = true; noClip()
            // closeOverlay and lxBack read this class to decide what may be removed.
            setTag(R.id.lx_cls, cls)
        }
        val lp = card.layoutParams as? FrameLayout.LayoutParams
        // The card keeps its own width and height, but gets new params centred in the dim
        // backdrop, so any margins it had are dropped.
        ov.addView(card, FrameLayout.LayoutParams(lp?.width ?: WRAP_CONTENT, lp?.height ?: WRAP_CONTENT, Gravity.CENTER))
        stage.addView(ov, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); ov.elevation = 50f
        return ov
    }
    fun closeOverlay() {
        // Iterates backwards because removing a child shifts the indices of those after it.
        for (i in stage.childCount - 1 downTo 0) {
            val c = stage.getChildAt(i); val cls = c.getTag(R.id.lx_cls) as? String ?: ""
            // The match uses contains, so any class that includes "player" or "blocked" anywhere
            // survives.
            if (c.tag == "ov" && !cls.contains("player") && !cls.contains("blocked")) stage.removeView(c)
        }
    }

    /** كارت دايلوج قياسي: خلفية داكنة وحد رفيع، في النص */
    fun card(width: Number = 640): Box = box().apply {
        st = Sty(bg = hex("#0e0e12"), radius = u(16),
            bw = u(1).coerceAtLeast(1f), bc = hex("#3a3a41"))
        setPadding(ui(28), ui(26), ui(28), ui(26))
        layoutParams = FrameLayout.LayoutParams(ui(width), WRAP_CONTENT, Gravity.CENTER)
    }

    /** الفوكس على pref لو ظاهر، وإلا أول عنصر معلّم بـlx_af، وإلا أول عنصر قابل للفوكس */
    fun focusFirst(root: ViewGroup?, pref: View? = null) {
        // isShown also requires every ancestor to be visible, so a pref inside a hidden container
        // falls through to the search below.
        if (pref != null && pref.isShown) { pref.requestFocus(); return }
        if (root != null) {
            val list = ArrayList<View>()
            root.addFocusables(list, View.FOCUS_DOWN)
            // Only a tag equal to Boolean true counts. Otherwise the first focusable in
            // addFocusables order is used, and nothing happens if the list is empty.
            val target = list.firstOrNull { it.getTag(R.id.lx_af) == true } ?: list.firstOrNull()
            target?.requestFocus()
        }
    }

    // ══════════════ التنقّل ══════════════
    lateinit var stage: NavRoot
    val stack = ArrayList<V>()
    var view: V? = null
    var navKey: String = "home"
    var favs = HashSet<String>()
    var notice: String = ""
    var pageBd: View? = null
    var unread = 0
    var info: JSONObject? = null
    var main: FrameLayout? = null
    var shell: FrameLayout? = null
    var homeFocus: String? = null
    val yrMem = HashMap<String, String>()
    var seq = 0                          // alive(q) بيقارنه عشان يتجاهل أي callback قديم
    fun alive(q: Int): Boolean = q == seq
    /**
     * Both getters look up the hub and player again on every access.
     */
    val hub: PlayerHub get() = getHub(this)
    val player: P? get() = getPlayer(this)
    fun pageFocusBack() = pageFocusBack(this)
    fun netInfo() = netInfo(this)

    // ══════════════ تشغيل رئيسي ══════════════
    fun boot() {
        // Clears everything, including overlays and the toast, and shows a loading view before the
        // asynchronous steps begin.
        stage.removeAllViews(); toastReset(); showLoading()
        scope.launch {
            // The saved state is read before any config sync.
            val saved = core.saved()
            // ١) لو مفيش كنفج للتلفزيون → نزامن الكنفج بمهلة ٦ ثواني
            if (core.remote.tv == null) withTimeoutOrNull(6000) { core.syncConfig(true).await() }
            // ٢) صيانة؟ قبل أي حاجة
            if (core.remote.maintOn) { showMaint(core.remote.maintMsg); return@launch }
            // The notice is copied only once maintenance has been ruled out.
            notice = core.remote.notice
            // No saved password goes straight to login with an empty error message.
            if (!saved.hasPass) { showLogin(""); return@launch }
            // ٣) دخول بالبيانات المحفوظة، ولو كان سريع نتحقق بالسيرفر في الخلفية
            val r = core.login("", "", true, true)
            if (r.ok) {
                info = r.info; showShell()
                // A background server check runs only when the login result is marked fast.
                if (r.fast) verifyBg()
            } else if (r.code == "MAINT") {
                showMaint(r.error)
            } else {
                showLogin(r.error)
            }
        }
    }
    /** تحقق خلفي: لو الحساب اتوقف/منتهي يرجّعك للدخول، ولو صيانة يخرج ويفتح الصيانة */
    private fun verifyBg() = scope.launch {
        // Only maintenance calls core.logout(). Auth, expiry or disabled results just clear info
        // and show login, and other failures change nothing.
        val r = core.verifyLogin()
        when {
            r.ok -> { r.info?.let { info = it } }
            r.code == "MAINT" -> { info = null; core.logout(); showMaint(r.error) }
            r.code == "AUTH" || r.code == "EXPIRED" || r.code == "DISABLED" -> {
                info = null; showLogin(r.error)
            }
            // أي فشل تاني: نكمل بالبيانات الحالية
            else -> {}
        }
    }

    // ══════════════ تهيئة ══════════════
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Language is initialised before any view is built, since labels go through t().
        Lang.init(this); resetSpeedCheck()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideBars()
        stage = NavRoot(this).apply { setBackgroundColor(hex("#050506")); layoutDirection = View.LAYOUT_DIRECTION_LTR }
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR  // اتجاه ثابت من الشمال لليمين مهما كانت لغة الجهاز
        setContentView(stage)
        th = Themes.cur(this)
        stage.layer = { topLayer() }     // NavRoot بياخد الطبقة الأعلى من هنا
        stage.chrome = { isTopnav(it) }   // عناصر النافبار العلوي
        trackFocus(this)                 // متابعة الفوكس
        // Posting waits until the stage has been laid out, so it has a real width and height. fit
        // must run before boot because every size depends on k.
        stage.post { fit(); boot() }
    }
    /** بيحسب المقياس من مقاس الشاشة الفعلي (تصميم 900×560) */
    private fun fit() {
        // Floors guard against a zero size if layout has not produced dimensions yet.
        val w = stage.width.toFloat().coerceAtLeast(300f)
        val h = stage.height.toFloat().coerceAtLeast(200f)
        // For a 1920×1080 screen, k = min(1080/560, 1920/900) = min(1.9286, 2.1333) = 1.9286, and
        // SW = ceil(1920/1.9286) = ceil(995.56) = 996.
        k = min(h / 560f, w / 900f); SW = ceil(w / k)
        // NavRoot gets the same scale factor through unitPx.
        stage.unitPx = k
    }

    fun hideBars() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
    /**
     * Immersive flags can be cleared while the window loses focus, so they are reapplied each time
     * it regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideBars() }

    // ══════════════ الأذونات ══════════════
    var onPerm: (() -> Unit)? = null
    var connHolder: FrameLayout? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // onPerm is cleared before the result is checked, so the callback runs at most once per
        // request. An empty grantResults array falls through to the toast.
        if (requestCode == 78) {
            val cb = onPerm
            onPerm = null
            for (g in grantResults) {
                // One granted permission is enough.
                if (g == PackageManager.PERMISSION_GRANTED) { cb?.invoke(); return }
            }
            toast("أندرويد مش هيظهر اسم الشبكة من غير الإذن ده")
        }
    }

    override fun onPause() {
        // Each teardown step swallows its own errors, so super.onPause is always reached.
        try { getHub(this).pause() } catch (_: Throwable) {}
        try { Radio.stop() } catch (_: Throwable) {}
        super.onPause()
    }
    override fun onDestroy() {
        // نقفل الهب والإذاعة قبل ما النشاط يتقفل
        try { getHub(this).destroy() } catch (_: Throwable) {}
        try { Radio.stop() } catch (_: Throwable) {}
        // Cancelling the scope stops any pending boot, verify or toast timer.
        scope.cancel(); super.onDestroy()
    }

    // ══════════════ الريموت ══════════════
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Stamped for every key event, down or up, before any handler can consume it.
        lxLastKey = SystemClock.uptimeMillis()          // وقت آخر ضغطة مفتاح
        // Order matters: the on-screen keyboard, then radio, then the player hub each get first
        // claim on the event.
        if (Kb.isOpen() && Kb.key(this, event)) return true
        if (Radio.key(this, event)) return true           // مفاتيح الإذاعة
        try { if (getHub(this).remoteKey(event)) return true } catch (_: Throwable) {}
        // Fetched once here and reused by both the routing below and the back handling.
        val full: View? = try { getHub(this).fullView() } catch (_: Throwable) { null }
        val code = event.keyCode
        // طلاء الهب الكامل مفتوح: المفاتيح (غير الرجوع) تروحله لو الفوكس برّه
        if (full != null && code != KeyEvent.KEYCODE_BACK) {
            val f = currentFocus
            // Focus is pulled into the full overlay only when it sits outside it. If the overlay
            // does not consume the key, normal dispatch continues.
            if (f == null || !NavRoot.isInside(f, full)) {
                full.requestFocus()
                if (full.dispatchKeyEvent(event)) return true
            }
        }
        // لايكلست أفقية: ريموت يمين/شمال = يمر على العناصر واحد واحد
        if (full == null && event.action == KeyEvent.ACTION_DOWN &&
            (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            val f = currentFocus
            val rv = f?.parent as? RecyclerView
            // Applies only when the focused view is a direct child of a RecyclerView tagged
            // "hrow".
            if (f != null && rv != null && rv.getTag(R.id.lx_cls) == "hrow") {
                val mng = rv.layoutManager as? LinearLayoutManager
                if (mng != null) {
                    // For example, focus at position 4 with DPAD_RIGHT gives target 5.
                    val tgt = mng.getPosition(f) + (if (code == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1)
                    // Moving left from position 0 falls out of range and goes to normal dispatch,
                    // so focus can leave the row leftwards.
                    if (tgt >= 0 && tgt < mng.itemCount) {
                        val tv = mng.findViewByPosition(tgt)
                        // An off-screen target is scrolled into view first and focused on the next
                        // frame, once it has been laid out.
                        if (tv != null) tv.requestFocus() else { mng.scrollToPosition(tgt); rv.post { mng.findViewByPosition(tgt)?.requestFocus() } }
                        return true
                    }
                    if (code == KeyEvent.KEYCODE_DPAD_RIGHT) return true  // آخر عنصر: نبلع اليمين الزيادة
                }
            }
        }
        if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_ESCAPE) return super.dispatchKeyEvent(event)
        // Only the first down press acts. Up events and repeats still return true, so the default
        // back behaviour never runs.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // With the full overlay open, an open player sheet closes first and nothing else
            // happens.
            if (full != null && (LanvevioPlayerPlugin.closeSheetIfOpen() || LanvevioVlcPlugin.closeSheetIfOpen())) return true
            if (lxBack()) return true
            // Reached only when lxBack declines, e.g. when not logged in or on a second back press
            // within the window.
            finish()
        }
        return true
    }

    // ══════════════ زر الرجوع المتدرّج ══════════════
    fun lxBack(): Boolean {
        val tl = topLayer()
        val cls = if (tl != stage) (tl.getTag(R.id.lx_cls) as? String ?: "") else ""
        // الطلاء المقفول (blocked) مايتقفلش بالرجوع
        if (cls.contains("blocked")) return true
        // طلاءات dd/sched: الرجوع يقفلها وبس
        if (cls == "dd" || cls == "sched") { stage.removeView(tl); pageFocusBack(this); return true }
        // المشغّل: في المعاينة نخرج من الشاشة الكاملة أو نوقفه، وغير كده نقفله
        val pl = getPlayer(this)
        // A preview in fullscreen only leaves fullscreen. Otherwise the preview stops and handling
        // continues down to the next steps in the same press.
        if (pl != null && pl.preview) {
            if (pl.full) { getHub(this).fullscreen(false); return true }
            stopPlayer(this)
        } else if (pl != null && (pl.on || cls.contains("player"))) { closePlayer(this); return true }
        if (tl != stage) { stage.removeView(tl); pageFocusBack(this); return true }
        // With no login info there is nothing to navigate, and returning false lets
        // dispatchKeyEvent finish the activity.
        if (info == null) return false
        val v = view
        if (v != null && v.t != "home" && back()) return true  // نرجع خطوة في التنقّل الأول
        // If back() cannot step back, a non-home page jumps to home instead.
        if (v != null && v.t != "home") { navTo("home"); return true }
        val now = System.currentTimeMillis()
        // lastBack starts at 0, so the first press on home always shows the toast. A second press
        // within 2500 ms returns false and exits.
        if (now - lastBack < 2500) return false
        lastBack = now; toast("اضغط رجوع مرة تانية للخروج"); return true
    }
    var lastBack = 0L
}
