package tv.lanvevio.vipn

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.util.Locale

// ══════════════════ Custom on-screen keyboard (TV) ══════════════════
// On TV devices an EditText opens this keyboard instead of the system one:
// a full-width panel docked at the bottom of the stage, showing the field's
// hint and current value above the keys.
//   • D-pad navigation: arrows move between keys, OK presses the focused key.
//   • Arabic / English toggle (remembered in prefs), symbols layout, caps.
//   • space, backspace, clear; OK/Done closes and fires the field's IME action.
//   • Number keys on the remote type their digit while the panel is open
//     (hardware keyboards too, via [key]).
// On a touch device [attach] does nothing and the system soft keyboard is
// used. While the panel is open BACK closes it and is consumed.
object Kb {
    /**
     * Non-null exactly while the panel is open; isOpen and key rely on this.
     */
    var root: FrameLayout? = null
    private var cur: EditText? = null
    private var rows: LinearLayout? = null
    private var valTx: Txt? = null
    private var lay = "en"        // "en" | "ar" | "sym"
    private var last = "en"       // last letter layout; the sym key switches back to it
    private var caps = false

    // TV = television UI mode or no touchscreen.
    fun isTv(m: Main): Boolean = try {
        (m.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            !m.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    } catch (e: Exception) { false }

    fun isOpen() = root != null

    // On TV: no system keyboard or cursor for the field; a click or
    // OK/Enter opens this panel instead.
    fun attach(m: Main, e: EditText) {
        // On touch devices no listeners are installed, so the system keyboard behaves as usual.
        if (!isTv(m)) return
        e.showSoftInputOnFocus = false
        e.isCursorVisible = false
        e.setOnClickListener { open(m, e) }
        e.setOnKeyListener { _, kc, ev ->
            val enter = kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER ||
                kc == KeyEvent.KEYCODE_NUMPAD_ENTER
            // Only the first DOWN of OK/Enter opens the panel; the remaining OK/Enter events are
            // consumed too, while other keys pass through for D-pad navigation.
            if (ev.action == KeyEvent.ACTION_DOWN && enter && ev.repeatCount == 0) {
                open(m, e)
                true
            } else enter
        }
    }

    // ─── Key view. Default = neutral outlined, function keys = gold tint,
    // OK = gold gradient; focused = solid gold with dark text. ───
    private fun keyToken(m: Main, glyph: String, gold: Boolean, ok: Boolean, wU: Float, action: () -> Unit): Box {
        val k = m.box()
        val ink = if (ok) hex("#1a1204") else if (gold) hex("#e9dcc0") else -1
        k.st = if (ok) Sty(grad = intArrayOf(hex("#ffbf3a"), hex("#e08a0a")),
                           radius = m.u(9), bc = m.gold2, bw = m.u(1))
            else if (gold) Sty(bg = withA(m.gold, 0.09f), radius = m.u(9),
                               bc = withA(m.gold, 0.2f), bw = m.u(1))
            else Sty(bg = withA(-1, 0.07f), radius = m.u(9),
                     bc = withA(-1, 0.1f), bw = m.u(1))
        k.fst = Sty(bg = m.gold, radius = m.u(9), bc = -1, bw = m.u(1.2f),
                    shadowC = withA(m.gold, 0.45f), shadow = m.u(2))
        k.focusScale = 1.08f
        val tx = m.txt(glyph, if (!gold && !ok) 19 else 14, if (ok) 900 else 700, ink).center().one()
        k.addView(tx, FrameLayout.LayoutParams(-1, -1))
        k.onChange = {
            val on = k.isFocused || ok
            tx.setTextColor(if (on) hex("#1a1204") else if (gold) hex("#e9dcc0") else -1)
        }
        k.clickable(action)
        k.setLayoutParams(LinearLayout.LayoutParams(m.ui(wU), m.ui(36)))
        return k
    }

    // Character keys: "k${row}:${col}" ; special keys: "f:${name}" — so the
    // panel can be rebuilt (different letter layout / caps) without losing
    // which key the user is on (focus is restored to the key with the same tag).
    private fun build(m: Main, first: Boolean) {
        val rowsV = rows ?: return
        val e = cur ?: return
        val rtl = Lang.lang() == "ar"
        // Capture the currently-focused key so focus can go right back after a rebuild.
        val focusedKey = (m.currentFocus?.getTag(R.id.lx_key)) as? String
        rowsV.removeAllViews()
        val L: List<List<String>> = when (lay) {
            "ar" -> listOf(
                listOf("1","2","3","4","5","6","7","8","9","0"),
                listOf("ض","ص","ث","ق","ف","غ","ع","ه","خ","ح","ج"),
                listOf("ش","س","ي","ب","ل","ا","ت","ن","م","ك","ط"),
                listOf("ئ","ء","ؤ","ر","لا","ى","ة","و","ز","ظ","د"),
                listOf("أ","إ","آ","ذ","؟","،"),
            )
            "sym" -> listOf(
                listOf("1","2","3","4","5","6","7","8","9","0"),
                listOf("@",".","-","_","/",":","?","&","=","#"),
                listOf("!","$","%","*","+",",",";","'","\"","~"),
                listOf("(",")","[","]","{","}","<",">","|","\\"),
            )
            else -> listOf( // English: digits + letter rows, with @ . - _
                listOf("1","2","3","4","5","6","7","8","9","0"),
                listOf("q","w","e","r","t","y","u","i","o","p"),
                listOf("a","s","d","f","g","h","j","k","l","@"),
                listOf("z","x","c","v","b","n","m",".","-","_"),
            )
        }
        val W = 66f
        L.forEachIndexed { r, row ->
            val rowL = m.row(6).also { it.gravity = Gravity.CENTER; it.layoutDirection = if (lay == "ar") View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR }
            row.forEachIndexed { c, ch ->
                val txt = if (lay == "en" && caps) ch.uppercase(Locale.ROOT) else ch
                val k = keyToken(m, txt, false, false, W) { type(txt) }
                k.setTag(R.id.lx_key, "k$r:$c"); rowL.addView(k)
            }
            rowsV.addView(rowL, LinearLayout.LayoutParams(-1, -2))
        }
        // Function row
        val fr = m.row(6).also { it.gravity = Gravity.CENTER; it.layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR }
        fun fn(txt: String, wU: Float, gold: Boolean, ok: Boolean, name: String, act: () -> Unit) {
            val k = keyToken(m, txt, gold, ok, wU, act); k.setTag(R.id.lx_key, "f:$name"); fr.addView(k)
        }
        val ime = e.imeOptions and EditorInfo.IME_MASK_ACTION
        val doneTxt = if (rtl) (if (ime == EditorInfo.IME_ACTION_SEARCH) "بحث ✓" else "تم ✓")
                      else if (ime == EditorInfo.IME_ACTION_SEARCH) "Search ✓" else "Done ✓"
        if (lay == "en") fn(if (caps) "abc" else "ABC", 104f, true, false, "caps") { caps = !caps; build(m, false) }
        // Arabic/English toggle, remembered in prefs; not offered for password fields
        if (!pwd(e)) fn(if (lay == "ar") "EN" else "ع", 104f, true, false, "lang") {
            // last is updated too, so the symbols key returns to the layout chosen here.
            lay = if (lay == "ar") "en" else "ar"; last = lay
            m.getSharedPreferences("lx_ui", Context.MODE_PRIVATE).edit().putString("kb_lay", lay).apply()
            build(m, false)
        }
        // The label names the layout the key switches to: from "sym" it returns to last.
        fn(if (lay == "sym") if (last == "ar") "ع" else "abc" else "#+=", 104f, true, false, "sym") { lay = if (lay == "sym") last else "sym"; build(m, false) }
        fn(if (rtl) "مسافة" else "space", 230f, true, false, "sp") { type(" ") }
        fn("⌫", 104f, true, false, "bs") { back() }
        fn(if (rtl) "مسح" else "clear", 104f, true, false, "clr") { setVal("") }
        fn(doneTxt, 120f, false, true, "ok") { close(m, true) }
        rowsV.addView(fr, LinearLayout.LayoutParams(-1, -2))
        // Focus → the previously-focused key by tag, else the first letter key.
        val target = (if (!first && focusedKey != null) m.findKey(rowsV, focusedKey) else null)
            ?: m.findKey(rowsV, "k1:0")
        target?.requestFocus()
    }

    private fun pwd(e: EditText): Boolean =
        (e.inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD

    // Open the panel for an EditText. Replaces any open panel (e.g. switching
    // fields). Focus moves to the first key.
    fun open(m: Main, e: EditText) {
        // Any panel for a previous field is removed first, without firing that field's IME action.
        close(m, false)
        cur = e
        val saved = m.getSharedPreferences("lx_ui", Context.MODE_PRIVATE).getString("kb_lay", if (Lang.lang() == "ar") "ar" else "en") ?: "en"
        // Password fields always start in English and caps is reset on every open; last keeps the
        // saved layout.
        last = saved; lay = if (pwd(e)) "en" else saved; caps = false
        val rtl = Lang.lang() == "ar"
        // ── Full-width dock at the bottom (whole field + layout visible),
        // dark gradient with a gold rule on top.
        val dock = FrameLayout(m).also { f ->
            f.setTag("ov"); f.isClickable = true; f.elevation = 60f
            f.setTag(R.id.lx_cls, "kb")
        }
        val panel = LinearLayout(m).also { p ->
            p.orientation = LinearLayout.VERTICAL
            p.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(hex("#17120a"), hex("#0b0805")))
            p.setPadding(m.ui(26), m.ui(12), m.ui(26), m.ui(12))
        }
        // Gold top rule
        panel.addView(View(m).also { it.setBackgroundColor(withA(m.gold, 0.55f)) },
            LinearLayout.LayoutParams(-1, Math.max(1, m.ui(1))).also {
                // Negative margins cancel the panel's 26/12 padding so the rule spans the full
                // width and sits at the very top.
                it.setMargins(-m.ui(26), -m.ui(12), -m.ui(26), m.ui(10))
            })
        // Header: field label + live value chip
        panel.addView(m.row(12).also { hr ->
            hr.layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            hr.addView(m.txt(e.hint?.toString() ?: "", 13, 400, hex("#b8a988")).one())
            val vc = FrameLayout(m).also { vcF ->
                vcF.background = StyDrawable(Sty(bg = hex("#090705"), radius = m.u(10),
                    bc = m.gold, bw = m.u(1.5f)))
                val vt = m.txt("", 20, 800, -1).one(); vt.setPadding(m.ui(14), 0, m.ui(14), 0)
                vt.gravity = (if (rtl) Gravity.RIGHT else Gravity.LEFT) or Gravity.CENTER_VERTICAL
                vcF.addView(vt, FrameLayout.LayoutParams(-1, -1)); valTx = vt
            }
            hr.addView(vc, LinearLayout.LayoutParams(0, m.ui(38), 1f))
        }, LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = m.ui(8) })
        rows = m.col(6); panel.addView(rows, LinearLayout.LayoutParams(-1, -2))
        // Hint
        panel.addView(m.txt(if (rtl) "الأسهم للتنقل · OK للكتابة · أرقام الريموت بتكتب أرقام · رجوع: إغلاق"
            else "Arrows to move · OK to type · the remote's numbers type digits · Back: close",
            11.5f, 400, hex("#8d8270")).center(),
            LinearLayout.LayoutParams(-1, -2).also { it.topMargin = m.ui(8) })
        dock.addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        m.stage.addView(dock, FrameLayout.LayoutParams(-1, -1))
        root = dock
        build(m, true); show()
    }

    private fun show() {
        val e = cur ?: return; val v = e.text?.toString() ?: ""
        // Passwords show one bullet per char plus the "|" caret, e.g. "abc" → "•••|".
        valTx?.text = (if (pwd(e)) "•".repeat(v.length) else v) + "|"
        // Right-to-left when the value contains Arabic characters.
        valTx?.textDirection = if (Regex("[\\u0600-\\u06FF]").containsMatchIn(v)) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
    }
    /**
     * The whole text is replaced and the selection put at the end, so typing always appends at the
     * end of the field.
     */
    private fun setVal(s: String) { val e = cur ?: return; e.setText(s); e.setSelection(e.text?.length ?: 0); show() }
    fun type(s: String) { val e = cur ?: return; setVal((e.text?.toString() ?: "") + s) }
    /**
     * Removes one UTF-16 char, so the two-char "لا" key needs two presses. An empty value is left
     * untouched.
     */
    fun back() { val e = cur ?: return; val v = e.text?.toString() ?: ""; if (v.isNotEmpty()) setVal(v.substring(0, v.length - 1)) }

    // Close the panel. [done] = user hit OK/Search → fire the field's IME
    // action (so Search/Done still work). Focus returns to the field.
    fun close(m: Main, done: Boolean) {
        // Nulling root before anything else makes close idempotent: a second call, or open's
        // opening call, returns here with no panel removed and no IME action fired.
        val r = root ?: return; root = null
        (r.parent as? ViewGroup)?.removeView(r)
        val e = cur; cur = null; rows = null; valTx = null
        if (e != null) { e.requestFocus(); if (done) {
            val ime = e.imeOptions and EditorInfo.IME_MASK_ACTION
            // Only the action bits of imeOptions count. An unspecified action (0) is sent as DONE,
            // so OK always fires some editor action.
            e.onEditorAction(if (ime == 0) EditorInfo.IME_ACTION_DONE else ime)
        } }
    }

    // Remote/keyboard keys while the panel is open. Returns true to swallow
    // the key. BACK closes; number keys type their digit; DEL/red key
    // deletes; printable characters are typed; everything else is left to
    // D-pad focus traversal.
    fun key(m: Main, ev: KeyEvent): Boolean {
        if (root == null) return false
        val kc = ev.keyCode
        if (kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_ESCAPE) {
            if (ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0) close(m, false)
            // Only the first ACTION_DOWN closes; repeats of a held BACK are swallowed without
            // closing again.
            return true // swallow — never leak Back to the screen behind
        }
        // Key-up events of every other key are never consumed.
        if (ev.action != KeyEvent.ACTION_DOWN) return false
        // 0-9 (remote or keyboard) → type the digit.
        if (kc in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) { type((kc - KeyEvent.KEYCODE_0).toString()); return true }
        if (kc == KeyEvent.KEYCODE_DEL || kc == KeyEvent.KEYCODE_PROG_RED) { back(); return true }
        val ch = ev.unicodeChar
        // Above 32 drops control characters, space and keys with no character (0). OK/Enter are
        // excluded so they press the focused on-screen key instead of typing.
        if (ch > 32 && kc != KeyEvent.KEYCODE_DPAD_CENTER && kc != KeyEvent.KEYCODE_ENTER) { type(ch.toChar().toString()); return true }
        if (kc == KeyEvent.KEYCODE_SPACE) { type(" "); return true }
        return false
    }
}
