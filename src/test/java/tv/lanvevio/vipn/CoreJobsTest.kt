package tv.lanvevio.vipn

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Core's jobs through the stand-in (stubs/): Core as App builds it, on the Robolectric app. */
fun app() = RuntimeEnvironment.getApplication()
fun <T> job(b: suspend () -> T): T = runBlocking { b() }
fun hits(route: String) = Stand.server.hits[route] ?: 0
/** Waits until Kv's writer has put key on disk, as a fresh Kv reads it. */
fun onDisk(key: String, ok: (Any?) -> Boolean = { it != null }) = Stand.until(5000, key) { ok(Kv(app()).get(key)) }
fun Core.demo(): Res = job { login("demo", "demo123", true) }.also { assertTrue(it.error, it.ok) }
fun maintenance(on: Int) { Stand.server.config().getJSONObject("maintenance").put("on", on) }

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    companion object { init { Stand.server } }
    val core get() = App.core

    @Test fun configSync() {
        assertEquals(Stand.server.base(), Core.BACKEND)
        assertTrue(job { core.syncConfig(true).await() })          // the server moved off the built-in one
        assertEquals(Stand.server.base(), core.server)
        assertEquals("Welcome to the local stand-in server", core.remote.notice)
        assertFalse(core.remote.maintOn)
        try {
            maintenance(1); job { core.syncConfig(true).await() }
            assertTrue(core.remote.maintOn)
            assertEquals("Down for maintenance, back soon", core.remote.maintMsg)
        } finally { maintenance(0) }
    }

    @Test fun login() {
        val ok = core.demo()
        assertEquals("demo", ok.info!!.optString("username"))
        assertEquals(Stand.server.base(), core.sess!!.server)
        job { core.saved() }.let { assertEquals("demo", it.user); assertTrue(it.hasPass) }
        assertEquals("AUTH", job { core.login("demo", "nope", true) }.code)
        assertEquals("EXPIRED", job { core.login("old", "old123", true) }.code)
        assertEquals("DISABLED", job { core.login("off", "off123", true) }.code)
        try {
            maintenance(1); job { core.syncConfig(true).await() }
            assertEquals("MAINT", job { core.login("demo", "demo123", true) }.code)
        } finally { maintenance(0) }
        job { core.syncConfig(true).await() }
        onDisk("appcfg") { (it as? org.json.JSONObject)?.optJSONObject("maint")?.optInt("on") == 0 }
        // an app restart: a new Core on the same files restores the remembered login without asking the server
        val api = hits("player_api.php")
        val again = Core(app())
        val fast = job { again.login("", "", true, useSaved = true) }
        assertTrue(fast.ok && fast.fast)
        assertEquals("demo", again.sess!!.user)
        assertTrue(job { again.verifyLogin() }.ok)                  // then checks it in the background
        assertEquals(api + 1, hits("player_api.php"))
    }

    @Test fun activation() {
        val n = hits("activate.php")
        assertEquals("BAD", job { core.activate("a!") }.code)
        assertEquals(n, hits("activate.php"))                       // refused before the network
        val r = job { core.activate("ABCD-1234") }
        assertFalse(r.ok)
        assertEquals("DENY", r.code)
        assertEquals("Code ABCD-1234 is not valid", r.error)
        assertEquals(n + 1, hits("activate.php"))
    }
}
