/*
 * Fetches up to 16 newest vod and series items concurrently, tags each with its kind, then keeps
 * the 16 latest added overall.
 */
package tv.lanvevio.vipn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadRecentAll(main: Main): List<Pair<Item, String>> {
    val a = async { main.core.latest("vod", 16).map { it to "vod" } }
    val b = async { main.core.latest("series", 16).map { it to "series" } }
    return (a.await() + b.await()).sortedByDescending { it.first.added }.take(16)
}
