package tv.lanvevio.vipn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KvTest {
    @Test fun valuesSurviveANewKv() {
        val ctx = RuntimeEnvironment.getApplication()
        val a = Kv(ctx)
        a.set("o", JSONObject().put("user", "demo"))
        a.set("s", "42")
        a.set("n", 7L)
        a.set("gone", "x"); a.del("gone")
        // writes reach the disk on Kv's own thread: wait until a fresh Kv reads the last one back
        val t = System.currentTimeMillis() + 5000
        while (Kv(ctx).long("n") != 7L || Kv(ctx).get("gone") != null) { check(System.currentTimeMillis() < t); Thread.sleep(20) }
        val b = Kv(ctx)
        assertEquals("demo", b.obj("o")!!.optString("user"))
        assertEquals("42", b.get("s"))      // a string stays a string
        assertEquals(42L, b.long("s"))
        assertNull(b.get("gone"))
    }
}
