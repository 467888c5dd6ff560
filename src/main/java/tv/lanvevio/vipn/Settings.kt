/*
 * Builds the settings screen: a side column of four section buttons and a scrolling body. pick()
 * clears the body and refills it with one section builder: account, look, player or network. Local
 * helpers (head, kv, choice, keyed) make the rows. Each focusable gets an lx_key tag, so findKey
 * can put focus back on it after a rebuild. Theme and language changes rebuild the whole shell
 * through reshell, which navigates back to the look section. Work that finishes later (the MAC
 * lookup, the speed test) checks alive(q) before it touches views.
 */
package tv.lanvevio.vipn

import android.Manifest
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/* ============================== SETTINGS SCREEN ============================== */
// side list of sections (SwitchBox: gold bar while on); choices are segment tabs (KindTab) with an
// option ring (DotView), flags are CheckRows, the DNS state a Toggle
fun Main.viewSet(v: V, q: Int) {
    val m = main ?: return
    val wrap = FrameLayout(this).noClip() as FrameLayout
    m.addView(wrap, FrameLayout.LayoutParams(-1, -1))
    val sideW = 220
    val side = col(8).apply { setPadding(ui(4), ui(16), 0, ui(16)) }
    wrap.addView(side, lp(sideW, -1, 22, 0))
    val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; noClip() }
    val body = col(12).apply { setPadding(ui(8), ui(16), ui(8), ui(30)) }
    scroll.addView(body)
    // The body's left margin clears the side column: 220 wide plus its 22 inset plus a 34 gap, so
    // 276.
    wrap.addView(scroll, FrameLayout.LayoutParams(-1, -1).apply { leftMargin = ui(sideW + 22 + 34); rightMargin = ui(44) })

    fun head(s: String) = body.addView(txt(t(s), 15, 800, gold2).apply { letterSpacing = 0.04f; textDirection = View.TEXT_DIRECTION_RTL },
        llp(-2, -2).apply { topMargin = ui(10) })
    // Returns the value text, so a caller can fill it in later, as the MAC row does.
    fun kv(p: LinearLayout, label: String, value: String): Txt {
        val r = row(14)
        r.addView(txt(t(label), 16, 400, hex("#9a9588")).one().apply { gravity = Gravity.LEFT }, llp(170, -2))
        val vt = txt(value, 17, 700, -1).one().apply { textDirection = View.TEXT_DIRECTION_ANY_RTL }
        r.addView(vt)
        p.addView(r, llp(-1, -2))
        return vt
    }
    // The lx_key tag is what findKey matches, both for v.focus at the end of viewSet and for the
    // focus key passed to reshell.
    fun <T : View> keyed(b: T, key: String): T = b.apply { setTag(R.id.lx_key, key) }
    // one segmented choice: the tab of the current value is on
    fun choice(key: String, opts: List<Pair<String, String>>, cur: String, set: (String) -> Unit) {
        val r = row(0).apply {
            background = StyDrawable(Sty(bg = hex("#101014"), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = hex("#2a2a30")))
        }
        val tabs = ArrayList<KindTab>()
        opts.forEachIndexed { i, (id, label) ->
            val c = KindTab(this, gold, true, i == 0)
            val dot = DotView(this, c, hex("#6d6757"))
            val rr = row(8).apply { setPadding(ui(18), ui(9), ui(18), ui(9)) }
            rr.addView(dot, llp(16, 16))
            rr.addView(txt(t(label), 16, 700, -1).one())
            c.addView(rr, FrameLayout.LayoutParams(-2, -2))
            // Redrawing the dot whenever the tab's on state changes keeps the option ring in step
            // with the selection.
            c.onChange = { dot.invalidate() }
            c.on = id == cur
            c.clickable { tabs.forEach { it.on = it === c }; set(id) }
            tabs.add(keyed(c, "$key:$id"))
            r.addView(c, llp(-2, -2))
        }
        body.addView(r, llp(-2, -2))
    }
    // theme and language are drawn into the whole shell: rebuild it and come back here
    fun reshell(focus: String) {
        showShell()
        // The focus key, such as "th:<id>" or "lang:ar", matches the keyed tags, so focus lands on
        // the option just picked in the rebuilt page.
        go(V("set").apply { sec = "look"; this.focus = focus }, true)
    }

    fun account() {
        val inf = info ?: JSONObject()
        head("الحساب")
        kv(body, "اسم المستخدم", inf.optString("username"))
        kv(body, "الحالة", inf.optString("status"))
        // expDate is in epoch seconds, hence the times 1000 for Date. When daysLeft returns null
        // the row reads unlimited, and 0 or fewer days reads as expired.
        val e = inf.optLong("expDate")
        val left = Xtream.daysLeft(e)
        kv(body, "ينتهي في", if (left == null) t("غير محدود") else
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(e * 1000)) + "  ·  " +
                t(if (left > 0) "متبقي $left يوم" else "الاشتراك منتهي"))
        // Missing counts show as "0" active and "∞" maximum, for example "0 / ∞".
        kv(body, "الاتصالات", inf.optString("activeConnections").ifEmpty { "0" } + " / " + inf.optString("maxConnections").ifEmpty { "∞" })
        val (code, label) = core.actCode()
        // The activation code row appears only when there is a code, with its label added after a
        // dot when the label is non-empty.
        if (code.isNotEmpty()) kv(body, "كود التفعيل", code + if (label.isNotEmpty()) "  ·  $label" else "")
        val mac = kv(body, "عنوان MAC", "…")
        // The row shows "…" until the MAC arrives. When real is false, a note marks the value as a
        // substitute identifier.
        scope.launch {
            val (a, real) = fetchDeviceMac(this@viewSet)
            if (alive(q)) mac.text = a.uppercase(Locale.US) + if (real) "" else "  (" + t("معرّف بديل") + ")"
        }
        kv(body, "الإصدار", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")")
        val r = row(12)
        r.addView(keyed(btn("البحث عن تحديث", "reload") { scope.launch { checkForUpdate(this@viewSet) } }, "set:upd"))
        r.addView(keyed(btn("تسجيل الخروج", "out", "bad") { scope.launch { logoutAndShowLogin(this@viewSet) } }, "set:out"))
        body.addView(r, llp(-2, -2).apply { topMargin = ui(10) })
    }

    fun look() {
        head("الثيم")
        // thHide lists the theme ids that the remote config hides.
        val hide = core.remote.app?.optJSONArray("thHide")
        val tr = row(10).apply { setPadding(ui(4), ui(6), ui(4), ui(6)) }
        for (x in Themes.ALL) {
            // themes hidden by the remote config are not offered
            if (hide != null && (0 until hide.length()).any { hide.optString(it) == x.id }) continue
            val c = KindTab(this, x.acc, false, false)
            val rr = row(8).apply { setPadding(ui(16), ui(8), ui(16), ui(8)) }
            // the theme in use carries the gold dot (its accent is main.gold)
            if (x.id == th.id) DotView(this, c).also { d -> rr.addView(d, llp(34, 34)); c.onChange = { d.invalidate() } }
            rr.addView(txt(t(x.name), 16, 700, x.acc2).one())
            c.addView(rr, FrameLayout.LayoutParams(-2, -2))
            c.on = x.id == th.id
            c.clickable {
                // Clicking the theme already in use does nothing.
                if (x.id == th.id) return@clickable
                // The choice is saved and th updated before reshell, so the rebuilt shell draws
                // with the new theme.
                Themes.set(this, x.id); th = x
                reshell("th:" + x.id)
                toast("الثيم: " + x.name)
            }
            tr.addView(keyed(c, "th:" + x.id), llp(-2, -2))
        }
        body.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(tr) }, llp(-1, -2))
        head("اللغة")
        choice("lang", listOf("auto" to "تلقائي (لغة الجهاز)", "ar" to "العربية", "en" to "English"), Lang.pref()) {
            Lang.setPref(it); reshell("lang:$it")
        }
    }

    fun player() {
        val hub = getHub(this)
        head("مشغل الفيديو")
        // The engine choice starts from hub.engine() and is saved through hub.setEngine.
        choice("eng", listOf("exo" to "ExoPlayer", "vlc" to "VLC"), hub.engine()) { hub.setEngine(it) }
        head("خيارات التشغيل")
        for ((k, label) in listOf("lx_afr" to "مطابقة معدل إطارات الشاشة مع الفيديو (AFR)",
                "lx_pass" to "تمرير الصوت إلى جهاز الصوت (Passthrough)",
                "lx_nosubs" to "إيقاف الترجمة تلقائياً")) {
            val cr = CheckRow(this, t(label))
            // Each checkbox starts from the hub's stored flag and writes back under the same key
            // on every toggle.
            cr.checked = hub.flag(k)
            cr.onToggle = { hub.setFlag(k, it) }
            body.addView(keyed(cr, "flag:$k"), llp(-2, -2))
        }
    }

    fun network() {
        head("DNS")
        val tg = Toggle(this, this, LxDns.on(this))
        val dr = row(14)
        dr.addView(txt(t("DNS مخصص"), 16, 400, hex("#9a9588")))
        dr.addView(tg, llp(46, 24))
        body.addView(dr, llp(-2, -2))
        choice("dns", listOf("auto" to "تلقائي", "google" to "Google", "cf" to "Cloudflare", "quad9" to "Quad9", "opendns" to "OpenDNS"),
            LxDns.mode(this)) { LxDns.setMode(this, it); tg.on = LxDns.on(this); tg.invalidate() }

        head("الاتصال")
        val holder = FrameLayout(this)
        body.addView(holder, llp(-1, -2))
        connHolder = holder
        // drawNet rebuilds the connection block from a fresh netInfo each time. It runs once now
        // and again after a permission answer.
        fun drawNet() {
            holder.removeAllViews()
            val n = netInfo(this)
            val c = col(8)
            kv(c, "نوع الاتصال", t(when (n.kind) { "wifi" -> "واي فاي"; "eth" -> "سلكي (إيثرنت)"; "cell" -> "بيانات الجوال"; else -> "غير متصل" }))
            if (n.kind == "wifi") {
                kv(c, "اسم الشبكة", n.ssid.ifEmpty { t("مخفي") })
                if (n.ghz > 0) kv(c, "التردد", "${n.ghz} GHz")
                kv(c, "قوة الإشارة", "${n.level} / 4")
                kv(c, "سرعة الربط", "${n.link} Mbps")
                // Android shows the network name only with the location permission (answered in onRequestPermissionsResult)
                if (n.ssidHidden) c.addView(keyed(btn("إظهار اسم الشبكة", "key") {
                    // The callback redraws only if this page is still alive when the answer to
                    // request 78 comes back.
                    onPerm = { if (alive(q)) drawNet() }
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 78)
                }, "set:perm"), llp(-2, -2))
            }
            holder.addView(c, FrameLayout.LayoutParams(-1, -2))
        }
        drawNet()
        // the phone remote's page: its address carries the token (LanvevioRemotePlugin start)
        kv(body, "ريموت الجوال", remoteInit().optString("url").ifEmpty { t("غير متصل") })

        head("اختبار السرعة")
        val sr = row(24)
        val g = Gauge(this, this)
        sr.addView(g, llp(200, 215))
        val sc = col(12)
        val ping = txt("", 17, 600, hex("#d6d0c2")).apply { textDirection = View.TEXT_DIRECTION_LTR }
        // r holds the ping in ms and the speed; the speed shows with one decimal, for example
        // 42.37 as "42.4".
        fun show(r: Triple<Long, Double, Boolean>) {
            g.to(r.second); g.text = String.format(Locale.US, "%.1f", r.second); ping.text = "Ping: ${r.first} ms"
        }
        // the app start's first check, until a test is run here
        speedCheck?.let { show(it) }
        // running blocks a second test while one is in progress. It is cleared when the test ends,
        // even if the page has gone by then.
        var running = false
        sc.addView(keyed(btn("ابدأ الاختبار", "reload", "pri") {
            if (running) return@btn
            running = true; g.reset(); g.text = "…"; ping.text = ""
            scope.launch {
                // both callbacks come from the IO thread
                val r = core.speedTest({ p -> g.post { ping.text = "Ping: $p ms" } },
                    { now -> g.post { g.to(now, 250); g.text = String.format(Locale.US, "%.1f", now) } })
                running = false
                if (!alive(q)) return@launch
                // A failed test shows a dash on the gauge and a toast.
                if (r == null) { g.text = "—"; toast("تعذر قياس السرعة"); return@launch }
                show(r)
            }
        }, "set:speed"), llp(-2, -2))
        sc.addView(ping, llp(-2, -2))
        sr.addView(sc, llp(-2, -2))
        body.addView(sr, llp(-2, -2))
    }

    val secs = listOf("acct" to "الحساب", "look" to "المظهر واللغة", "player" to "المشغل", "net" to "الشبكة")
    val tabs = ArrayList<Pair<String, SwitchBox>>()
    // The section is stored in v.sec, so coming back to this V reopens it. An unknown id builds
    // the account section.
    fun pick(id: String) {
        v.sec = id
        for ((k, b) in tabs) b.on = k == id
        body.removeAllViews()
        when (id) { "look" -> look(); "player" -> player(); "net" -> network(); else -> account() }
        scroll.scrollTo(0, 0)
    }
    for ((id, label) in secs) {
        val b = SwitchBox(this)
        b.st = glass(12)
        b.onSt = Sty(bg = withA(gold, 0.16f), radius = u(12), bw = u(1).coerceAtLeast(1f), bc = gold)
        b.fst = Sty(bg = withA(gold, 0.26f), radius = u(12), bw = u(2), bc = gold2,
            outline = u(1.2f), outlineC = withA(-1, 0.9f), outlineOff = u(2))
        b.addView(txt(t(label), 17, 700, -1).one().apply {
            textDirection = View.TEXT_DIRECTION_RTL; setPadding(ui(16), ui(11), ui(16), ui(11))
        }, FrameLayout.LayoutParams(-1, -2))
        b.clickable { pick(id) }
        tabs.add(id to keyed(b, "sec:$id"))
        side.addView(b, llp(-1, -2))
    }
    // The first visit opens the account section. Focus then goes to the view keyed by v.focus,
    // else to the current section's tab.
    pick(v.sec ?: "acct")
    (findKey(wrap, v.focus) ?: tabs.first { it.first == v.sec }.second).requestFocus()
}
