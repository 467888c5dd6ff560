/*
 * Builds the screens shown before a session exists: loading, login and maintenance. They are
 * written as extension functions on Main. Every screen starts from loginFrame, which empties stage
 * and layers a theme background and a dark shade beneath the caller's content. logoView and
 * themeBg read image URLs from core.tv() through Img.sec and fall back to bundled drawables. On
 * the login screen, the username path (goUser) and the activation-code path (doAct) share one busy
 * flag, and both end in loginFinish. loginFinish either opens the shell, switches to maintenance
 * or shows an error.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The server logo URL wins and is cached under "logo" in the "lx_ui" preferences. With no server
 * URL, the cached one is used. With neither, the bundled default is shown, and that default is
 * also img's fallback. Example: server "" and cached "x" give url "x", and the cache keeps "x"
 * because only non-empty values are written.
 */
fun Main.logoView(maxW: Number, maxH: Number): ImageView {
    val iv = ImageView(this)
    iv.adjustViewBounds = true
    iv.maxWidth = ui(maxW)
    iv.maxHeight = ui(maxH)
    iv.scaleType = ImageView.ScaleType.FIT_START
    val fresh = Img.sec(core.tv().optString("logo", ""))
    val prefs = getSharedPreferences("lx_ui", Context.MODE_PRIVATE)
    var url = fresh
    if (url.isEmpty()) url = prefs.getString("logo", "").orEmpty()
    if (fresh.isNotEmpty()) prefs.edit().putString("logo", fresh).apply()
    // The color filter is applied only when Themes.filter returns non-null for th.lf.
    Themes.filter(th.lf)?.let { iv.colorFilter = it }
    if (url.isEmpty()) iv.setImageResource(R.drawable.logo_default) else img(iv, url, false, R.drawable.logo_default)
    iv.elevation = 0f
    return iv
}

/**
 * Looks up the current theme id inside the "themes" object. A missing object or key leaves an
 * empty URL, which selects the local theme image. Otherwise that same local image is passed to img
 * as the fallback.
 */
fun Main.themeBg(iv: ImageView) {
    var url = ""
    val tj = core.tv().optJSONObject("themes")
    if (tj != null) url = tj.optString(th.id, "")
    url = Img.sec(url)
    iv.scaleType = ImageView.ScaleType.CENTER_CROP
    if (url.isEmpty()) {
        // لا خلفية بعيدة: صورة ثيم مدمجة محلياً
        iv.setImageResource(Themes.localRes(th.id))
    } else {
        // رابط الخلفية من الخادم
        img(iv, url, true, Themes.localRes(th.id))
    }
}

/**
 * Removes every view from stage and resets toasts first, so each screen replaces the previous one.
 * The background and the shade are added before the caller's content, so they draw beneath it. The
 * shade runs from 45% to 90% base-color alpha, top to bottom.
 */
fun Main.loginFrame(): FrameLayout {
    stage.removeAllViews(); toastReset()
    val root = FrameLayout(this); root.setBackgroundColor(hex("#0b0907")); root.noClip()
    val bg = ImageView(this); themeBg(bg)
    root.addView(bg, FrameLayout.LayoutParams(-1, -1))
    val sh = View(this)
    sh.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(th.baseA(0.45f), th.baseA(0.9f)))
    root.addView(sh, FrameLayout.LayoutParams(-1, -1))
    stage.addView(root, FrameLayout.LayoutParams(-1, -1)); return root
}

fun Main.showLoading() {
    val root = loginFrame()
    val box = col(); box.gravity = Gravity.CENTER_HORIZONTAL
    box.addView(logoView(560, 156), llp(-2, -2))
    val sp = Spinner(this, gold)
    box.addView(sp, llp(38, 38).apply { topMargin = ui(20) })
    root.addView(box, FrameLayout.LayoutParams(ui(520), -2, Gravity.CENTER))
}

/**
 * حقل إدخال. مع center يتوسّط النص وتتباعد الأحرف (يُستخدم لحقل كود التفعيل).
 */
fun Main.field(hint: String, password: Boolean, center: Boolean = false): EditText {
    val e = EditText(this)
    e.hint = t(hint); e.setHintTextColor(withA(-1, 0.45f)); e.setTextColor(-1)
    e.typeface = Fonts.get(this, 400); e.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(20))
    e.setSingleLine(true); e.includeFontPadding = false
    // Non-password fields combine the visible-password variation with no-suggestions, so usernames
    // and codes stay readable and are not autocorrected.
    e.inputType = if (password) (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) else (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
    e.textDirection = View.TEXT_DIRECTION_LTR
    e.gravity = if (center) (Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL) else (Gravity.CENTER_VERTICAL or Gravity.START)
    if (center) { e.letterSpacing = 0.12f }
    // The border width is clamped to at least 1 px so it never disappears at small scales. The
    // focused style copies this one and adds a gold border and ring.
    val normal = Sty(hex("#0d0d10"), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = hex("#3a3a41"))
    val focused = normal.copy { bc = gold; ring = u(2); ringC = withA(gold, 0.5f) }
    val sl = StateListDrawable()
    // StateListDrawable uses the first matching entry, so the focused state must come before the
    // empty catch-all state.
    sl.addState(intArrayOf(android.R.attr.state_focused), StyDrawable(focused))
    sl.addState(intArrayOf(), StyDrawable(normal))
    e.background = sl
    e.setPadding(ui(16), ui(12), ui(16), ui(12))
    e.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
    Kb.attach(this, e); return e
}

fun Main.showLogin(msg: String) {
    // Clears info, view and stack so no state from an earlier session survives on the login
    // screen.
    info = null; view = null; stack.clear()
    val root = loginFrame()
    val box = col(); box.gravity = Gravity.CENTER_HORIZONTAL
    box.addView(logoView(560, 156), llp(-2, -2).apply { bottomMargin = ui(22); gravity = Gravity.CENTER_HORIZONTAL })
    val err = txt(t(msg), 17, 400, hex("#ff8d90")).center().apply {
        minHeight = ui(26); textDirection = View.TEXT_DIRECTION_RTL
    }
    box.addView(err, llp(-1, -2).apply { bottomMargin = ui(6) })

    val user = field("اسم المستخدم", false)
    val pass = field("كلمة المرور", true)
    var busy = false

    // On success, r.info is stored and the shell opens. Code "MAINT" replaces the screen with
    // maintenance, showing the server's message. Any other failure shows the server error, or fb
    // when that error is empty.
    fun loginFinish(e: Txt, r: Res, fb: String) {
        if (r.ok) { info = r.info; showShell(); return }
        if (r.code == "MAINT") { showMaint(r.error); return }
        e.text = t(r.error.ifEmpty { fb })
    }
    fun goUser(uIn: EditText, pIn: EditText, e: Txt) {
        if (busy) return
        // The username is checked with isBlank but the password only with isEmpty. A password made
        // of spaces passes, and the username is trimmed before sending.
        if (uIn.text.isBlank() || pIn.text.isEmpty()) { e.text = t("أدخل اسم المستخدم وكلمة المرور"); return }
        busy = true; e.text = ""
        scope.launch {
            val r = core.login(uIn.text.trim().toString(), pIn.text.toString(), true)
            // busy is reset before loginFinish so that, when an error is shown, the user can try
            // again.
            busy = false
            loginFinish(e, r, "تعذر الدخول")
        }
    }
    fun doAct(ci: EditText, uIn: EditText, pIn: EditText, e: Txt) {
        if (busy) return
        if (ci.text.isBlank()) { e.text = t("اكتب كود التفعيل"); return }
        busy = true; e.text = ""; scope.launch {
            val a = core.activate(ci.text.toString())
            if (a.ok) {
                // Fills the username and password fields with the issued credentials and empties
                // the code field before logging in with them.
                uIn.setText(a.user); pIn.setText(a.pass); ci.setText("")
                val r = core.login(a.user, a.pass, true)
                busy = false; loginFinish(e, r, "تم التفعيل لكن تعذر الدخول، جرّب تاني")
            } else { busy = false; e.text = t(a.error.ifEmpty { "الكود غير صالح" }) }
        }
    }

    user.imeOptions = user.imeOptions or EditorInfo.IME_ACTION_NEXT
    pass.imeOptions = pass.imeOptions or EditorInfo.IME_ACTION_DONE
    // Enter على حقل المستخدم ينقل للباسورد
    user.setOnEditorActionListener { _, a, ev ->
        if (a == EditorInfo.IME_ACTION_NEXT || ev?.keyCode == KeyEvent.KEYCODE_ENTER) { pass.requestFocus(); true } else false
    }
    // Enter على الباسورد يدخل مباشرة
    pass.setOnEditorActionListener { _, a, ev ->
        if (a == EditorInfo.IME_ACTION_DONE || ev?.keyCode == KeyEvent.KEYCODE_ENTER) {
            hideKb(pass); goUser(user, pass, err); true
        } else false
    }

    // قسم الدخول
    val userMode = col()
    userMode.addView(user, llp(-1, -2).also { it.bottomMargin = ui(12) })
    userMode.addView(pass, llp(-1, -2).also { it.bottomMargin = ui(12) })
    userMode.addView(btn("تسجيل الدخول", "out", "pri", 21, 13, 13) { goUser(user, pass, err) }, llp(-1, -2))

    // قسم كود التفعيل يظهر ما لم يعطّله الخادم صراحةً عبر act
    @Suppress("RedundantCast")
    val actOn = core.tv().opt("act").let { a -> a == null || (a as Any) == JSONObject.NULL || a == true || (a is Number && a.toInt() != 0) || (a is String && a != "0" && a != "false" && a.isNotEmpty()) }
    var focusTarget: View = if (user.text.isNotEmpty()) pass else user
    if (actOn) {
        val codeIn = field("اكتب كود التفعيل", false, true); codeIn.setText(core.lastActCode())
        codeIn.imeOptions = codeIn.imeOptions or EditorInfo.IME_ACTION_DONE
        codeIn.setOnEditorActionListener { _, a, ev ->
            if (a == EditorInfo.IME_ACTION_DONE || ev?.keyCode == KeyEvent.KEYCODE_ENTER) { hideKb(codeIn); doAct(codeIn, user, pass, err); true } else false
        }
        val codeMode = col().apply {
            addView(codeIn, llp(-1, -2).also { it.bottomMargin = ui(12) })
            addView(btn("تفعيل", "key", "pri", 21, 13, 13) { doAct(codeIn, user, pass, err) }, llp(-1, -2))
        }
        // With activation enabled, the screen opens in code mode, so the initial focus goes to the
        // code field.
        focusTarget = codeIn
        fun setMode(userOn: Boolean, focus: Boolean) {
            userMode.visibility = if (userOn) View.VISIBLE else View.GONE
            codeMode.visibility = if (userOn) View.GONE else View.VISIBLE
            if (focus) err.text = "" // بدّل الوضع → امسح رسالة الخطأ تلقائياً
            // Entering user mode focuses the password field when a username is already filled, for
            // example by the saved-user load below.
            if (focus) (if (userOn) { if (user.text.isNotEmpty()) pass else user } else codeIn).requestFocus()
        }
        // مفتاح "الدخول بكود التفعيل" تحت القسمين (يتعاكس مع حقول المستخدم)
        val swRow = CheckRow(this, t("الدخول بكود التفعيل"))
        // Checked means code mode, so user mode gets the inverse of the switch state.
        swRow.onToggle = { c -> setMode(!c, true) }
        box.addView(codeMode, llp(-1, -2))
        box.addView(userMode, llp(-1, -2))
        box.addView(swRow, llp(-1, -2).apply { topMargin = ui(16) })
        setMode(false, false)
    } else box.addView(userMode, llp(-1, -2))

    val hint = txt("", 15, 400, hex("#b9b3a4")).center().apply {
        letterSpacing = 0.08f; alpha = 0.9f; textDirection = View.TEXT_DIRECTION_LTR
    }
    box.addView(hint, llp(-1, -2).apply { topMargin = ui(14) })
    // The device lookup runs on the IO dispatcher. The label is "MAC: " when m.second is true and
    // "ID: " otherwise.
    scope.launch {
        val m = withContext(Dispatchers.IO) { core.deviceMac() }
        hint.text = (if (m.second) "MAC: " else "ID: ") + m.first
    }
    scope.launch {
        val saved = withContext(Dispatchers.IO) { core.saved() }
        // The saved username is applied only if the field is still empty, so it never overwrites
        // text the user typed while the load was running.
        if (saved.user.isNotEmpty() && user.text.isEmpty()) user.setText(saved.user)
    }
    root.addView(box, FrameLayout.LayoutParams(ui(520), -2, Gravity.CENTER))
    val brand = txt("STREAMBOX - VIP · v3.5.2", 13, 400, hex("#7c776b")).center()
    root.addView(brand, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).also { it.bottomMargin = ui(16) })
    // Focus is requested only after all views are attached.
    focusTarget.requestFocus()
}

fun Main.hideKb(v: View) {
    // Any exception while getting the input method service or hiding the keyboard is swallowed and
    // ignored.
    try { val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager; imm.hideSoftInputFromWindow(v.windowToken, 0) } catch (e: Exception) { }
}

/**
 * Clears only info, not stack or view. Retry calls boot(), and an empty msg shows a localized
 * default line.
 */
fun Main.showMaint(msg: String) {
    info = null
    val root = loginFrame()
    val box = col(); box.gravity = Gravity.CENTER_HORIZONTAL
    box.addView(logoView(560, 156), llp(-2, -2).apply { bottomMargin = ui(22); gravity = Gravity.CENTER_HORIZONTAL })
    val card = card(520)
    val cc = col(); cc.gravity = Gravity.CENTER_HORIZONTAL
    cc.addView(txt(t("التطبيق في صيانة"), 26, 700, -1).center(), llp(-1, -2).apply { bottomMargin = ui(10) })
    cc.addView(txt(msg.ifEmpty { t("نعود قريباً") }, 17, 400, hex("#cfcabd")).center().apply { setLineSpacing(0f, 1.2f) }, llp(-1, -2))
    val retry = btn("إعادة المحاولة", "reload", "pri") { boot() }
    cc.addView(retry, llp(-2, -2).apply { topMargin = ui(16); gravity = Gravity.CENTER_HORIZONTAL })
    card.addView(cc); box.addView(card, llp(-1, -2))
    root.addView(box, FrameLayout.LayoutParams(ui(520), -2, Gravity.CENTER))
    retry.requestFocus()
}
