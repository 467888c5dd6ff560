/*
 * Unit tests of M3u's pure helpers. nameKey drops prefixes, year and quality tags, and folds case,
 * accents, Arabic marks and digits into one key. seriesBase cuts English and Arabic season and
 * episode markers. filter keeps, per kind, only what the package sets hold.
 */
package tv.lanvevio.vipn

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uTest {
    @Test fun nameKey() {
        assertEquals("game of thrones", M3u.nameKey("AR | Game of Thrones (2011) [4K] HD"))
        assertEquals("اسر الحب 2", M3u.nameKey("أسر الحبّ ٢ مترجم"))
        assertEquals(M3u.nameKey("Café"), M3u.nameKey("cafe"))
    }

    @Test fun seriesBase() {
        assertEquals("Desert Tales", M3u.seriesBase("Desert Tales S01 E02"))
        assertEquals("Desert Tales", M3u.seriesBase("Desert Tales - Season 2 Episode 3"))
        assertEquals("صقور", M3u.seriesBase("صقور الموسم 1 الحلقة 4"))
    }

    @Test fun filter() {
        val live = listOf(Item(1, "A", "", "", "1", 0), Item(2, "B", "", "", "1", 0))
        val ser = listOf(Item(7, "Desert Tales (2020)", "", "", "20", 0), Item(8, "Other", "", "", "20", 0))
        val sets = PackageSets(hashSetOf(2), hashSetOf(), hashSetOf(M3u.nameKey("Desert Tales")), 2)
        assertEquals(listOf(2), M3u.filter("live", live, sets).map { it.id })
        // The series set holds a name key, so the year in item 7's title must be dropped for it to
        // match.
        assertEquals(listOf(7), M3u.filter("series", ser, sets).map { it.id })
        assertEquals(live, M3u.filter("vod", live, sets))    // empty set: no gate
        assertEquals(live, M3u.filter("live", live, null))   // no playlist: no gate
    }
}
