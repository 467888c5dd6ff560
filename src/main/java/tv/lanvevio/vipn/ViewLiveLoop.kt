package tv.lanvevio.vipn

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Live refresh loop: checks freshLive() right away and then every 10min; when it reports true,
// waits for the 2.5s idle gate outside fullscreen on the stage, then reloads the live categories
// while keeping the selected one.
suspend fun CoroutineScope.viewLiveLoop(main: Main, q: Int, v: V) {
  var wait = false
  while (isActive && main.alive(q)) {
    // The first pass skips the wait, so freshness is checked right away.
    if (wait) delay(600_000)
    wait = true
    // A failed call counts as not fresh until the next 10-minute check.
    val fresh = try { main.core.freshLive(240_000) } catch (e: Exception) { false }
    if (!fresh) continue
    if (!main.alive(q)) break
    // wait until keys have been idle for 2.5s, not fullscreen and back on the stage
    while (isActive && main.alive(q)) {
      val idle = SystemClock.uptimeMillis() - lxLastKey >= 2500
      if (idle && (getPlayer(main)?.full != true) && main.topLayer() === main.stage) break
      delay(1000)
    }
    // The idle wait has no limit, so the view may have died meanwhile.
    if (!main.alive(q)) break
    val cs = try { main.core.cats("live") } catch (e: Exception) { null }
    if (cs != null) {
      // Read the selected id before the list is replaced.
      val curId = v.cats?.getOrNull(v.active)?.id
      v.cats = (listOf(CatRef("live", "all", "الكل", null)) + cs.map { CatRef("live", it.id, it.name, it.count) }).toMutableList()
      // If the old category is gone, -1 becomes 0, which selects the prepended "all" entry.
      v.active = v.cats!!.indexOfFirst { it.id == curId }.coerceAtLeast(0)
      getLiveReload(v)?.invoke()
      main.toast("تم تحديث قائمة القنوات")
    }
  }
}
