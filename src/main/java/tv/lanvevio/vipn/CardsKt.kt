/*
 * Helpers for item cards: a stable hue from text, year extraction, favourite toggling, opening
 * items, and a queue that looks up missing years with at most two lookups running at once. Each
 * finished lookup frees its slot and pumps the queue again.
 */
package tv.lanvevio.vipn

import android.view.View
import kotlinx.coroutines.launch

// أنماط السنة في نهاية العنوان
val YR_END = listOf(Regex("""\(((?:19|20)\d{2})\)\s*$"""), Regex("""[-\s]((?:19|20)\d{2})\s*$"""))

// لون ثابت (هاش) للنص
fun hue(s: String): Int { var h = 0; for (ch in s) h = (h * 31 + ch.code) % 360; return h }

/**
 * Returns the first whole-word year from 1900 to 2099, e.g. "Film 2012 HD" gives "2012", or an
 * empty string.
 */
fun yearOf(s: String?): String = Regex("""\b(19|20)\d{2}\b""").find(s ?: "")?.value ?: ""

// تحميل كسول: يقيّد العمل المتوازي (اثنان في آن واحد)
private var yrRunning = 0
private val yrQueue = ArrayList<Triple<Item, String, () -> Unit>>()
fun Main.wantYear(it: Item, k: String, done: () -> Unit) {
    // Cache keys join kind and id, e.g. "vod" and "42" give "vod42"; items cached as empty are not
    // looked up again.
    if (yrMem.containsKey(k + it.id)) return
    if (yrQueue.any { t -> t.first.id == it.id && t.second == k }) return
    yrQueue += Triple(it, k, done); pumpYear()
}
private fun Main.pumpYear() {
    while (yrRunning < 2 && yrQueue.isNotEmpty()) {
        val (item, k, done) = yrQueue.removeAt(0); yrRunning++
        scope.launch {
            val y = try { if (k == "vod") core.itemYear(item.id) else core.seriesBadge(item.id)?.third } catch (_: Exception) { null }
            // Failures are stored as empty so they are not retried, done runs only for a real
            // year, and the slot is freed before pumping.
            yrMem[k + item.id] = y ?: ""; if (!y.isNullOrEmpty()) done(); yrRunning -= 1; pumpYear()
        }
    }
}

/** تبديل ★ للعنصر + تحديث حالة القلب على البطاقة */
fun Main.favToggle(it: Item, k: String, card: View?) {
    val now = core.toggleFav(k, it.id, it.name, it.icon, it.ext)
    // A null result means the change failed; favs entries look like "vod:42".
    if (now != null) {
        val st = "$k:${it.id}"
        if (now) favs.add(st) else favs.remove(st)
        (card as? PosterCard)?.heart?.visibility = if (now) View.VISIBLE else View.GONE
        toast(if (now) "أُضيف إلى المفضلة ★" else "أُزيل من المفضلة")
    } else toast("تعذر التعديل")
}

// فتح عنصر (live = تشغيل مباشر، وإلا تفصيل)
fun Main.openItem(it: Item, kind: String) {
    // A live item plays straight away with a list holding only itself.
    if (kind == "live") { playLive(it, listOf(it)); return }
    val st = V("detail"); st.kind = kind; st.item = it
    go(st)
}
