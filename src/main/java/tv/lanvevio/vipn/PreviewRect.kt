package tv.lanvevio.vipn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Every 150ms mirrors the preview view's rect to the player hub (dedup identical rounded
// x,y,w,h,hidden); stops the player once the view is detached or the player was superseded.
suspend fun CoroutineScope.previewRect(main: Main, p: P, s: Box) {
  while (isActive) {
    delay(150)
    if (getPlayer(main) !== p || !p.on) return
    // Use the video view when present, otherwise the box.
    val el = p.vid ?: s
    if (!el.isAttachedToWindow) { stopPlayer(main); return }
    if (p.full) continue  // no rect updates while fullscreen
    val r = rectOf(main, el)
    // Truncating to ints means sub-pixel moves give the same key (10.2 and 10.9 both give 10), so
    // they cause no update.
    val sig = listOf(r.optDouble("x").toInt(), r.optDouble("y").toInt(),
      r.optDouble("w").toInt(), r.optDouble("h").toInt(),
      if (r.optBoolean("hidden")) 1 else 0).joinToString(",")
    if (sig == p.lastR) continue
    p.lastR = sig
    getHub(main).rect(r)
  }
}
