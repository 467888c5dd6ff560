/*
 * Awaits one config sync with the flag inverted, giving null after eight seconds.
 */
package tv.lanvevio.vipn

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

suspend fun checkCfgLoopTimeout(main: Main, first: Ref.BooleanRef): Boolean? {
    return withTimeoutOrNull(8000) { main.core.syncConfig(!first.element).await() }
}
