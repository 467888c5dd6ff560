package tv.lanvevio.vipn

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// ══════ رسائل: رسالة واحدة، قائمة الإشعارات، عرض التحديث ══════

/** رسالة بعنوان ونص وتاريخ (اختياري) وزرار واحد. */
fun Main.msgBox(title: String, body: String, date: String) {
    val panel = card(620); val col = col().apply { gravity = Gravity.CENTER_HORIZONTAL }
    col.addView(txt(t(title), 24, 700, -1).center(), llp(-1, -2).apply { bottomMargin = ui(10) })
    col.addView(txt(body, 18, 400, hex("#f4efe2")).center().apply {
        setLineSpacing(0f, 1.25f); textDirection = View.TEXT_DIRECTION_ANY_RTL }, llp(-1, -2))
    if (date.isNotEmpty()) col.addView(txt(date, 14, 400, hex("#8d877a")).center(), llp(-1, -2).apply { topMargin = ui(8) })
    val ok = btn("تمام", kind = "pri") { closeOverlay(); pageFocusBack() }
    col.addView(ok, llp(-2, -2).apply { topMargin = ui(16) }); panel.addView(col)
    overlay(panel); ok.requestFocus()
}

/** Bell: the notifications newest first, then all marked read. auto: show nothing when none is unread. */
fun Main.showNotifs(auto: Boolean) {
    scope.launch {
        val r = core.notifs(false)
        if (r == null) { if (!auto) toast(t("تعذر تحميل الإشعارات")); return@launch }
        if (auto && r.second == 0) return@launch
        val items = r.first.sortedWith(NotifsDateComparator())
        val panel = card(720); val col = col(12)
        col.addView(txt(t("الإشعارات"), 24, 700, -1).center(), llp(-1, -2))
        val list = col(8)
        if (items.isEmpty()) list.addView(txt(t("لا توجد إشعارات"), 17, 400, hex("#cfcabd")).center(), llp(-1, -2))
        for (n in items) {
            val b = box().apply { isFocusable = true }
            b.st = Sty(bg = withA(-1, 0.05f), radius = u(12))
            b.fst = b.st.copy { bw = u(1.5f); bc = gold2 }
            val c = col(4).apply { setPadding(ui(16), ui(10), ui(16), ui(10)) }
            // Unread ones are titled in gold.
            c.addView(txt(t(n.title.ifEmpty { "إشعار" }), 17, 700, if (n.unread) gold2 else -1).apply {
                textDirection = View.TEXT_DIRECTION_ANY_RTL }, llp(-1, -2))
            c.addView(txt(n.message, 16, 400, hex("#e9e4d8")).apply { textDirection = View.TEXT_DIRECTION_ANY_RTL }, llp(-1, -2))
            c.addView(txt(n.date, 13, 400, hex("#8d877a")), llp(-1, -2))
            b.addView(c, FrameLayout.LayoutParams(-1, -2)); list.addView(b, llp(-1, -2))
        }
        val sv = ScrollView(this@showNotifs).apply { isVerticalScrollBarEnabled = false; addView(list) }
        // More than three scroll inside a fixed height, so the card stays on screen.
        col.addView(sv, llp(-1, if (items.size > 3) 380 else -2))
        val close = btn("إغلاق") { closeOverlay(); pageFocusBack() }
        col.addView(close, llp(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        panel.addView(col); overlay(panel)
        (list.getChildAt(0)?.takeIf { it.isFocusable } ?: close).requestFocus()
        if (r.second > 0) { core.notifs(true); unread = 0; drawBell() }
    }
}

// ══════ التحديث ══════
private const val APK = "LANVEVIO-VIP.apk"
// Until this time the minute-by-minute offer stays quiet.
private var updLater = 0L
private var upd: LanvevioUpdatePlugin? = null

/** Quiet the offer for ms from now; -1 clears it. */
fun setUpdLater(ms: Long) { updLater = if (ms < 0) 0L else System.currentTimeMillis() + ms }

@JvmName("offerUpdateTo") fun offerUpdate(main: Main, up: JSONObject) = main.offerUpdate(up)

/** The config's update {code, url}: "update" downloads it here, "later" quiets it for 6 hours. */
fun Main.offerUpdate(up: JSONObject) {
    // Also skipped while any overlay (this offer, its download, the player) is on top; the next minute asks again.
    if (System.currentTimeMillis() < updLater || topLayer() !== stage) return
    val panel = card(560); val col = col().apply { gravity = Gravity.CENTER_HORIZONTAL }
    col.addView(txt(t("تحديث جديد متاح"), 26, 700, -1).center(), llp(-1, -2).apply { bottomMargin = ui(10) })
    val msg = txt(t("فيه إصدار أحدث من التطبيق. تنزّله دلوقتي؟"), 17, 400, hex("#cfcabd")).center()
    col.addView(msg, llp(-1, -2))
    val r = row(12).apply { gravity = Gravity.CENTER }
    val go2 = btn("تحديث", "reload", "pri") { setUpdLater(6 * 3600_000L); updRun(up, msg, r) }
    val later = btn("لاحقاً") { setUpdLater(6 * 3600_000L); closeOverlay(); pageFocusBack() }
    r.addView(go2); r.addView(later)
    col.addView(r, llp(-1, -2).apply { topMargin = ui(16) }); panel.addView(col)
    overlay(panel, false, "upd"); go2.requestFocus()
}

/** Download through LanvevioUpdatePlugin, progress in msg; when the file is ready, a button opens Downloads to install it. */
private fun Main.updRun(up: JSONObject, msg: Txt, r: android.widget.LinearLayout) = scope.launch {
    val p = updPlugin()
    // Android 6-9 write to the public Downloads only with the storage permission.
    if (updCall(JSONObject().put("ask", true)) { p.storage(it) }?.optBoolean("ok") != true) {
        msg.text = t("اسمح بالتخزين، وبعدين دوس تحديث تاني"); return@launch
    }
    r.removeAllViews(); msg.text = t("جارٍ التنزيل…")
    updCall(JSONObject().put("name", APK)) { p.cleanup(it) }
    // own: the plugin's own downloader on Android 9 and older (it ignores it on newer ones).
    val d = updCall(JSONObject().put("url", up.optString("url")).put("name", APK).put("own", true)) { p.startDownload(it) }
    if (d == null) { msg.text = t("تعذر بدء التنزيل"); return@launch }
    while (msg.isAttachedToWindow) {
        val s = updCall(JSONObject().put("id", d.optString("id")).put("name", APK)) { p.downloadStatus(it) }
        if (s?.optString("state") == "done") break
        if (s == null || s.optString("state") != "run") {
            msg.text = t("فشل التنزيل") + (s?.optString("msg")?.takeIf { it.isNotEmpty() }?.let { "\n$it" } ?: ""); return@launch
        }
        val total = s.optLong("total")
        msg.text = t("جارٍ التنزيل…") + if (total > 0) " ${s.optLong("done") * 100 / total}%" else ""
        delay(1000)
    }
    if (!msg.isAttachedToWindow) return@launch
    if (updCall(JSONObject().put("name", APK).put("code", up.optInt("code"))) { p.apkReady(it) }?.optBoolean("ok") != true) {
        msg.text = t("ملف التحديث مش سليم"); return@launch
    }
    msg.text = t("التحديث اتنزّل في مجلد التنزيلات: افتحه وثبّته")
    val open = btn("فتح التنزيلات", kind = "pri") { scope.launch { updCall(JSONObject()) { p.openDownloads(it) } } }
    r.addView(open); open.requestFocus()
}

/** A plugin call the way PlayerHub makes them: the answer, or null when it fails. */
private suspend fun updCall(d: JSONObject, f: (PluginCall) -> Unit): JSObject? {
    val res = CompletableDeferred<JSObject?>()
    try {
        f(PluginCall(d, object : PluginCall.Done {
            override fun ok(r: JSObject) { res.complete(r) }
            override fun fail(msg: String?) { res.complete(null) }
        }))
    } catch (e: Throwable) { res.complete(null) }
    return res.await()
}

/** One plugin per Main; it hears the activity's pause and resume (openDownloads tells by them whether a way opened). */
private fun Main.updPlugin(): LanvevioUpdatePlugin = upd?.takeIf { it.activity === this } ?: LanvevioUpdatePlugin().also { p ->
    upd = p; p.attach(this, hub) { _, _ -> }
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(a: Activity) { if (a === p.activity) p.pause() }
        override fun onActivityResumed(a: Activity) { if (a === p.activity) p.resume() }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    })
}
