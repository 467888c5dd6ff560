package tv.lanvevio.vipn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Manual update check: forces a config sync (up to 8 s), then offers the
 *  remote update if its code is newer, otherwise reports the latest version. */
suspend fun checkForUpdate(main: Main) {
    // On timeout the result is null and the check goes on with the current remote config.
    withContext(Dispatchers.IO) { withTimeoutOrNull(8000L) { main.core.syncConfig(true).await() } }
    val u = main.core.remote.update
    // A missing code reads as 0, so only a code strictly above this version's counts.
    val nv = if (u != null && u.optLong("code") > BuildConfig.VERSION_CODE) u else null
    if (nv != null) { setUpdLater(-1L); offerUpdate(main, nv) }
    else main.toast(t("إنت على آخر إصدار ✓"))
}
