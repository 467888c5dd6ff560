/*
 * A background refresh that does nothing and always reports no change.
 */
package tv.lanvevio.vipn

suspend fun bgRefreshNoop(): Boolean = false
