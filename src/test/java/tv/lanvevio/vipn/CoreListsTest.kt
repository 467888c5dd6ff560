/*
 * Runs Core's catalogue calls against the local test server, with the demo account signed in
 * before each test. Each test drives a Core job through job(), which blocks until the coroutine
 * returns, then checks the result and, through hits(), how many requests reached each server
 * route. Some tests build a second Core on the same files, so what Kv kept on disk must come back
 * without new requests. Tests that change the server's catalogue put the old value back in a
 * finally block, so the other tests see it unchanged.
 */
package tv.lanvevio.vipn

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Core's catalogue jobs through the stand-in: lists, search, detail, recent, people, speed test. */
@RunWith(RobolectricTestRunner::class)
class CoreListsTest {
    /**
     * Reading Stand.server when the class loads makes the server exist before the first test runs.
     */
    companion object { init { Stand.server } }
    val core get() = App.core
    /**
     * Takes the ids of up to 500 items of a section in the store's order, far more than this
     * catalogue holds, so two stores can be compared in full.
     */
    fun ids(kind: String, c: Core = core) = c.store.list(kind, size = 500).items.map { it.id }

    /**
     * demo() fails the test at once if the login is refused, so no test runs signed out.
     */
    @Before fun login() { core.demo() }

    @Test fun catalogueFilteredAndCached() {
        // loadAll gives one result per section, and every one of them must be ok.
        assertTrue(job { core.loadAll() }.all { it.ok })
        // the package playlist leaves out channel 1003, movie 2006 and series 3003
        assertEquals(listOf(1001, 1002, 1004, 1005, 1006, 1007), ids("live"))
        assertEquals(listOf(2001, 2002, 2003, 2004, 2005), ids("vod"))
        assertEquals(listOf(3001, 3002), ids("series"))
        // Category counts follow the filtered lists: six live channels in three categories, two in
        // each.
        assertEquals(listOf("Sports" to 2, "News" to 2, "Kids" to 2), core.store.cats("live").map { it.name to it.count })
        assertEquals(listOf("Drama"), core.store.cats("series").map { it.name })   // Comedy lost its only series
        // Waits until each list is on disk under its key of server, user and section, so the
        // second Core below can read it from there.
        for (k in listOf("live", "vod", "series")) onDisk("u|${core.sess!!.server}|demo|list:$k")
        // a new Core on the same files has the lists from disk, within their TTL, without the server
        val again = Core(app())
        // Empty name and password with useSaved take the remembered login, and fast shows it was
        // restored without the server.
        assertTrue(job { again.login("", "", true, useSaved = true) }.fast)
        // verifyLogin makes its own player_api.php request, so it runs before the baseline counts
        // are taken.
        job { again.verifyLogin() }
        val api = hits("player_api.php"); val m3u = hits("get.php")
        assertTrue(job { again.loadAll() }.all { it.ok })
        // Unchanged counts on both routes show that the second Core's lists came from disk.
        assertEquals(api, hits("player_api.php")); assertEquals(m3u, hits("get.php"))
        for (k in listOf("live", "vod", "series")) assertEquals(ids(k), ids(k, again))
    }

    @Test fun search() {
        val r = job { core.search("al") }                           // loads every section first
        // The match runs across sections, and vod still gets an entry even though nothing in it
        // matches.
        assertEquals(listOf(1002, 1004), r["live"]!!.items.map { it.id })
        assertEquals(0, r["vod"]!!.total)
        assertEquals(listOf(3001), r["series"]!!.items.map { it.id })
    }

    @Test fun detail() {
        val v = job { core.detail("vod", 2003) }!!
        assertEquals(listOf("The Long Road", "2019", "7.8", "Mira Osman", "Lina Saleh, Sam Carter", "02:06:00", "mp4", "h264"),
            listOf(v.name, v.year, v.rating, v.director, v.cast, v.duration, v.ext, v.codec))
        assertEquals(550103, v.tm)
        val s = job { core.detail("series", 3001) }!!
        assertEquals("Desert Tales" to "2020", s.name to s.year)
        // Season keys come as strings in ascending order, and season 1 holds its episodes in id
        // order.
        assertEquals(listOf("1", "2"), s.seasons.keys.toList())
        assertEquals(listOf(4011, 4012, 4013), s.seasons["1"]!!.map { it.id })
        // The second episode of season 2 keeps its episode number, full title and container
        // extension.
        s.seasons["2"]!![1].let { assertEquals(listOf("2", "Desert Tales - S02E02 - Harvest", "mp4"), listOf(it.num, it.title, it.ext)) }
    }

    @Test fun recent() {
        job { core.loadAll() }
        assertFalse(job { core.recent() })                          // rows the lists already hold change nothing
        val row = Stand.server.catalogue().getJSONArray("vod").getJSONObject(0)
        val was = row.getLong("added")
        // The try puts the old added time back afterwards, so other tests see the catalogue
        // unchanged.
        try {
            // Giving movie 2001 a newer added time on the server leaves recent() something new to
            // merge.
            row.put("added", 1736000000L)
            assertTrue(job { core.recent() })
            assertEquals(1736000000L, core.store.get("vod", 2001)!!.added)
            // With the new time in the store, sorting by newest puts 2001 first.
            assertEquals(2001, core.store.list("vod", sort = "new", size = 1).items[0].id)
            assertFalse(job { core.recent() })                      // nothing newer since
        } finally { row.put("added", was) }
    }

    @Test fun castAndActorWorks() {
        val cast = job { core.cast("vod", "The Long Road", "2019", 550103) }!!
        assertEquals(listOf("Lina Saleh", "Sam Carter"), (0 until cast.length()).map { cast.getJSONObject(it).getString("name") })
        // This baseline for cast.php shows that the second, identical call makes no request.
        val n = hits("cast.php")
        job { core.cast("vod", "The Long Road", "2019", 550103) }
        assertEquals(n, hits("cast.php"))                           // cached
        // person_works.php has an index for 9001: its ids, newest first
        val a = job { core.actorWorks(9001, null, 0) }
        assertEquals(listOf(2004, 2002), a.movies.map { it.id })
        assertEquals(listOf(3001), a.series.map { it.id })
        // none for 9002: person.php's credits matched to the lists, the origin first
        val b = job { core.actorWorks(9002, "series", 3002) }
        assertTrue(b.ok)
        assertEquals(listOf(2003), b.movies.map { it.id })
        assertEquals(listOf(3002, 3001), b.series.map { it.id })
    }

    @Test fun speedTest() {
        val n = hits("movie")
        var ping = -1L
        // onPing gets the ping on its own, and it must equal the first value of the returned
        // triple.
        val (p, mbps, live) = job { core.speedTest(onPing = { ping = it }) }!!
        assertEquals(ping, p)
        assertTrue(mbps > 0)
        assertFalse(live)                                           // measured on the first movie
        // Exactly one request went to the movie route, the download that was timed.
        assertEquals(n + 1, hits("movie"))
        assertNull(job { Core(app()).speedTest() })                 // no session
    }

    @Test fun backgroundRefreshDroppedAfterSignOut() {
        assertTrue(job { core.loadAll() }.all { it.ok })
        // Setting the last key press far in the past means the refresh has no recent input to wait
        // for.
        lxLastKey = -10_000
        val n = hits("player_api.php")
        val r = core.bgRefresh("live")                              // fetches after 1.5 s
        Thread.sleep(300)
        lxLastKey = SystemClock.uptimeMillis()                      // keys pressed: it waits before writing
        // Waits until the delayed fetch has reached the server, while the recent key press keeps
        // it from writing.
        Stand.until(5000, "refresh fetch") { hits("player_api.php") > n }
        Thread.sleep(1000)
        // Signing out happens while the refresh still holds its fetched rows; after that the input
        // pause ends.
        job { core.logout() }
        lxLastKey = -10_000
        // false from await() means the refresh did not apply what it fetched.
        assertFalse(job { r.await() })
        // Resets the key-press time so later tests start from a known value.
        lxLastKey = 0
        // The live section stays empty, so nothing fetched before the sign-out reached the store.
        assertEquals(0, core.store.count("live"))
    }
}
