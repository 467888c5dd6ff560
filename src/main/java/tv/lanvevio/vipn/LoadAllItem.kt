/*
 * Passes the named item straight to core.load and returns its result.
 */
package tv.lanvevio.vipn

suspend fun loadAllItem(core: Core, name: String): Res = core.load(name)
