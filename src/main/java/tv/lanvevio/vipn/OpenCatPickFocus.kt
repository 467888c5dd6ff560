package tv.lanvevio.vipn

import kotlinx.coroutines.delay

// Focus the category selector after a short delay.
suspend fun openCatPickFocus(main: Main) {
  // The short wait gives the selector time to be attached before it takes focus.
  delay(60)
  val cs = main.findKey(main.main, "catsel")
  // Nothing is focused if no "catsel" view exists.
  cs?.requestFocus()
}
