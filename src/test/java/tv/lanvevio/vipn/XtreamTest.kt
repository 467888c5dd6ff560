/*
 * Tests the pure Xtream helpers: normalizing the server address, and building API and stream
 * addresses and days left.
 */
package tv.lanvevio.vipn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class XtreamTest {
    @Test fun normalizeServer() {
        // The host is lowercased, http is added, the path is dropped and default ports go; other
        // schemes, credentials and null give "".
        assertEquals("http://tv.example.com:8080", Xtream.normalizeServer(" TV.Example.com:8080/player_api.php "))
        assertEquals("https://h.example", Xtream.normalizeServer("HTTPS://h.example:443/"))
        assertEquals("http://h.example", Xtream.normalizeServer("http://h.example:80"))
        assertEquals("", Xtream.normalizeServer("ftp://h.example"))
        assertEquals("", Xtream.normalizeServer("http://u:p@h.example"))
        assertEquals("", Xtream.normalizeServer(null))
    }

    @Test fun apiUrl() {
        // Values are percent-encoded: a space becomes %20 and & becomes %26.
        assertEquals("http://s/player_api.php?username=a%20b&password=p%26q",
            Xtream.apiUrl("http://s", "a b", "p&q"))
        assertEquals("http://s/player_api.php?username=u&password=p&action=get_vod_info&vod_id=5",
            Xtream.apiUrl("http://s", "u", "p", "get_vod_info", mapOf("vod_id" to "5")))
    }

    @Test fun streamUrl() {
        // live uses .ts when ext is null, vod maps to movie with .mp4 for an empty ext, and series
        // drops the '?' from "m3u8?x".
        assertEquals("http://s/live/u/p/9.ts", Xtream.streamUrl("http://s", "u", "p", "live", 9, null))
        assertEquals("http://s/movie/u/p/9.mp4", Xtream.streamUrl("http://s", "u", "p", "vod", 9, ""))
        assertEquals("http://s/series/u/p/9.m3u8x", Xtream.streamUrl("http://s", "u", "p", "series", 9, "m3u8?x"))
    }

    @Test fun daysLeft() {
        val now = System.currentTimeMillis() / 1000
        assertNull(Xtream.daysLeft(0))
        // Rounds up: 1.2 days gives 2, and -1.5 days gives -1.
        assertEquals(2, Xtream.daysLeft(now + (1.2 * 86400).toLong()))
        assertEquals(-1, Xtream.daysLeft(now - (1.5 * 86400).toLong()))
    }
}
