package tv.lanvevio.vipn

import kotlinx.coroutines.delay

// Resume at the saved position once playback has had a moment to start (~4s).
suspend fun playResume(main: Main, p: P, startAt: Long) {
  delay(4000)
  // Skipped if another player replaced p, or p stopped, during the wait.
  if (getPlayer(main) === p && p.on) getHub(main).resume(startAt)
}
