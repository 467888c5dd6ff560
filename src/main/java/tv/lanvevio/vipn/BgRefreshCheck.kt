package tv.lanvevio.vipn

import android.os.SystemClock
import kotlinx.coroutines.delay

/**
 * يتحقق إن تغير شيء في قائمة مقابل آخر تحميل، ويحدّث الذاكرة إن لزم.
 * • ينتظر حتى يتوقف المستخدم عن التصفّح — حد أقصى ~30ث.
 * • لا يُحدّث الذاكرة لو تغيّرت الجلسة.
 * • عند أي خطأ: يؤجّل التحقق التالي لعدة دقائق.
 */
suspend fun bgRefreshCheck(core: Core, quick: Boolean, sess: Sess, kind: String, key: String): Boolean {
    return try {
        calm()
        val old = sig(core, kind)
        if (!quick) delay(1500)
        val (drop, items) = core.fetchItems(sess, kind, false)
        // If the session changed during the fetch, the result is dropped instead of being written
        // to the store.
        if (core.sess !== sess) return false
        val sets = core.packageSets(false).await()
        val filtered = M3u.filter(kind, items, sets)
        // An empty result never replaces a list that already has items.
        if (filtered.isEmpty() && core.store.count(kind) > 0) return false
        calm()
        if (core.sess !== sess) return false
        core.store.set(kind, drop, filtered)
        core.loadedAt[kind] = System.currentTimeMillis()
        core.saveList(key, drop, filtered, sets != null)
        sig(core, kind) != old
    } catch (e: Exception) {
        val ttl = Core.TTL[kind]!!
        // Backdates the load time so it expires 5 minutes from now instead of after a full TTL.
        core.loadedAt[kind] = System.currentTimeMillis() - ttl + 300_000L
        false
    }
}

/** Time of the last key press (SystemClock.uptimeMillis), written by Main. */
var lxLastKey = 0L

private suspend fun calm() {
    var waited = 0
    // Waits at most 40 rounds of 750 ms (about 30 s) while a key press happened within the last 3
    // s.
    while (waited < 40 && SystemClock.uptimeMillis() - lxLastKey < 3000) {
        delay(750); waited++
    }
}

/** بصمة للقائمة (عدد + أحدث إضافة + تجزئة المعرّفات والأسماء والفئات + عدد الفئات) لكشف التغيير */
private fun sig(core: Core, k: String): String {
    val items = core.store.k[k]?.items ?: emptyList()
    var latest = 0L
    var nh = 0L
    for (i in items) {
        if (i.added > latest) latest = i.added
        nh = nh * 31 + i.id * 17 + i.name.hashCode() + i.cat.hashCode()
    }
    return "${core.store.count(k)}:$latest:$nh:${core.store.cats(k).size}"
}
