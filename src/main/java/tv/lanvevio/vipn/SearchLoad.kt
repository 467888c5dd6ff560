/*
 * Suspending pass-through that hands the string to core's load.
 */
package tv.lanvevio.vipn

suspend fun searchLoad(core: Core, s: String) = core.load(s)
