package tv.lanvevio.vipn

import com.getcapacitor.JSObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Periodic progress reporter: every 5s reads pos{pos,dur}, skipping short dur (<=60s), zero pos, or
// live streams.
suspend fun CoroutineScope.playProgress(main: Main, p: P) {
  while (isActive) {
    delay(5000)
    // Ends the loop once p is superseded or stopped.
    if (getPlayer(main) !== p || !p.on) return
    val o: JSObject? = getHub(main).pos()
    // The player is checked again after reading the position. A duration of exactly 60000 is
    // skipped.
    if (getPlayer(main) === p && o != null && o.optLong("dur") > 60_000 && o.optLong("pos") > 0 && !o.optBoolean("live")) {
      main.core.progress(p.kind, p.id, o.optLong("pos"), o.optLong("dur"))
    }
  }
}
