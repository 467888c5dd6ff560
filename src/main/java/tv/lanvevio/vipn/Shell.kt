package tv.lanvevio.vipn

import android.view.View
import kotlinx.coroutines.launch

// first speed check of this app start: (ping ms, Mbit/s, measured on live), null until done
var speedCheck: Triple<Long, Double, Boolean>? = null
private var speedAsked = false
// last focused view inside the page layer (main), so focus can go back to the page
var lastPageFocus: View? = null

fun resetSpeedCheck() { speedAsked = false; speedCheck = null }

fun Main.firstSpeedCheck() {
    if (speedAsked) return
    speedAsked = true
    scope.launch { speedCheck = core.speedTest() }
}

fun trackFocus(main: Main) {
    main.stage.viewTreeObserver.addOnGlobalFocusChangeListener { _, now ->
        val m = main.main
        if (now != null && m != null && NavRoot.isInside(now, m)) lastPageFocus = now
    }
}
