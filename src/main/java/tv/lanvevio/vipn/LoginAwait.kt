/*
 * Suspends until the deferred login result completes, then returns it.
 */
package tv.lanvevio.vipn

import kotlinx.coroutines.Deferred

suspend fun awaitLogin(deferred: Deferred<Boolean>) = deferred.await()
