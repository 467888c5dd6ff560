/*
 * Suspending pass-through that returns core's verifyNow result for the session.
 */
package tv.lanvevio.vipn

suspend fun verifyLogin(core: Core, sess: Sess) = core.verifyNow(sess)
