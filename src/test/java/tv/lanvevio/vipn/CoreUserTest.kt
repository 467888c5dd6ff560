/*
 * Checks Core's per-user state against the local test server, signed in as demo before each test.
 * Favourites, resume points and history are read back directly after being set. Notifications,
 * radio and the programme guide go through job(), because they call the server. Some checks read
 * or change Kv through core.kv, to show what was kept on disk or to undo local marks.
 */
package tv.lanvevio.vipn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Core's per-user jobs through the stand-in: favourites, resume, history, notifications, radio, guide. */
@RunWith(RobolectricTestRunner::class)
class CoreUserTest {
    companion object { init { Stand.server } }
    val core get() = App.core

    @Before fun login() { core.demo() }

    @Test fun favourites() {
        // toggleFav returns true when it adds an item, false when it removes one, and null for id
        // 0.
        assertEquals(true, core.toggleFav("vod", 2001, "Night Harbor", ""))
        assertEquals(true, core.toggleFav("series", 3001, "Desert Tales", ""))
        // favs() lists the newest favourite first, so the series added second comes before the
        // movie.
        assertEquals(listOf(3001, 2001), (0 until core.favs().length()).map { core.favs().getJSONObject(it).getInt("id") })
        assertEquals(false, core.toggleFav("vod", 2001, "Night Harbor", ""))   // a second toggle removes it
        assertEquals(1, core.favs().length())
        assertNull(core.toggleFav("vod", 0, "", ""))
    }

    @Test fun resume() {
        // h is a length of 100 minutes in ms, and each position below is checked against it.
        val h = 6_000_000L
        core.progress("vod", 2001, 5_000, h); assertEquals(0, core.resumeAt("vod", 2001))          // under 15 s: not kept
        core.progress("vod", 2001, 60_000, h); assertEquals(60_000, core.resumeAt("vod", 2001))
        core.progress("vod", 2001, 10_000, h); assertEquals(10_000, core.resumeAt("vod", 2001))    // back before it: kept
        // h - 60_000 leaves 60 s, under the 90 s limit, so the item counts as done and resumeAt
        // falls back to 0.
        core.progress("vod", 2001, h - 60_000, h); assertEquals(0, core.resumeAt("vod", 2001))      // under 90 s left: done
        // The done flag is kept in resumeMap under the key kind:id.
        assertEquals(1, core.resumeMap().getJSONObject("vod:2001").getInt("done"))
        // Live channels get no resume entry, whatever the position.
        core.progress("live", 1001, 60_000, h); assertFalse(core.resumeMap().has("live:1001"))
    }

    @Test fun history() {
        val base = Stand.server.base()
        val s0 = hits("play:series:3001"); val v0 = hits("play:vod:2001")
        // The movie URL is built from the server base, user, password, id and extension.
        assertEquals("$base/movie/demo/demo123/2001.mp4", core.play("vod", 2001, "Night Harbor", "", "mp4", 0, "", "")!!.url)
        // Two episodes of series 3001 are played, the second with progress, and they must fold
        // into one history entry for the show.
        core.play("series", 4011, "Desert Tales - S01E01 - Arrival", "", "mp4", 3001, "Desert Tales", "")
        core.play("series", 4012, "Desert Tales - S01E02 - Sandstorm", "", "mp4", 3001, "Desert Tales", "")
        core.progress("series", 4012, 600_000, 2_700_000)
        // one entry per show, newest first, with the episode's progress
        val h = core.history()
        assertEquals(listOf("series:3001", "vod:2001"), h.map { it.getString("kind") + ":" + it.getInt("id") })
        assertEquals(listOf(4012L, 600_000L), listOf(h[0].getLong("epId"), h[0].getLong("pos")))
        // Play counts reach the server in the background, so the test waits for two series plays
        // and one movie play.
        Stand.until(5000, "play counts") { hits("play:series:3001") == s0 + 2 && hits("play:vod:2001") == v0 + 1 }
        // clearHistory takes one kind and leaves entries of the other kinds in place.
        core.clearHistory("series")
        assertEquals(listOf("vod"), core.history().map { it.getString("kind") })
    }

    @Test fun notifications() {
        // Clearing the server's read marks makes both notifications start unread.
        Stand.server.read.clear()
        val (all, unread) = job { core.notifs(false) }!!
        assertEquals(listOf("n7", "a1"), all.map { it.key })                              // newest first
        assertEquals(2, unread)
        // notifs(true) marks everything read, and its own unread count is already 0.
        assertEquals(0, job { core.notifs(true) }!!.second)                                // mark read
        assertEquals(0, job { core.notifs(false) }!!.second)
        // the server was told: without the local marks only the announcement (no server flag) is unread
        core.kv.del("p|demo|annSeen"); core.kv.del("p|demo|mineSeen")
        assertEquals(1, job { core.notifs(false) }!!.second)
    }

    @Test fun radio() {
        val r = job { core.radio() }!!
        assertEquals(4, r.getJSONArray("st").length())
        // Station URLs are absolute and sit under the server base.
        assertEquals("${Stand.server.base()}/radio/1.mp3", r.getJSONArray("st").getJSONObject(0).getString("u"))
        assertEquals(listOf(1, 2, 1), (0 until 3).map { r.getJSONArray("cats").getJSONObject(it).getInt("c") })
        assertEquals(r.toString(), core.kv.obj("radio").toString())                        // kept
        // Adding a marker to the kept copy shows whether the next call returns it.
        core.kv.set("radio", JSONObject(r.toString()).put("kept", 1))
        assertEquals(1, job { core.radio() }!!.optInt("kept"))                            // "same" for its handle: the kept copy
    }

    @Test fun epg() {
        val g = job { core.epg() }!!
        // Now is taken in seconds, the unit of each programme's start and end.
        val now = System.currentTimeMillis() / 1000
        for (k in listOf("sports 1", "alkass 1")) {
            val p = g.getJSONObject("ch").getJSONObject(k).getJSONArray("p")
            // Each of the two channels holds 24 programmes, and one of them must span now.
            assertEquals(24, p.length())
            assertTrue(k, (0 until p.length()).any { p.getJSONArray(it).getLong(0) <= now && now < p.getJSONArray(it).getLong(1) })
        }
        assertEquals("Match Day Live", g.getJSONObject("ch").getJSONObject("sports 1").getJSONArray("p").getJSONArray(0).getString(2))
        assertTrue(core.kv.obj("epg")!!.has("got"))                                         // kept for offline use
    }
}
