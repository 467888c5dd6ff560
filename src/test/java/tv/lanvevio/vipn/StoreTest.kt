/*
 * Tests Store on the plain JVM. fill runs before each test and loads vod with three categories and
 * four items: ids 1 to 3 plus one with id 0, with ratings, categories, added values 100, 300, 200
 * and 999, and years.
 */
package tv.lanvevio.vipn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class StoreTest {
    /**
     * JUnit builds a new instance for each test, so each test gets an empty Store before fill.
     */
    private val s = Store()
    private val cats = JSONArray("""[{"category_id":"10","category_name":"Action"},{"category_id":"11","category_name":"Drama"},
        {"category_id":"12","category_name":"Empty"}]""")

    @Before fun fill() = s.set("vod", cats, listOf(
        Item(1, "Night Harbor", "", "7.1", "10", 100, year = "2016"),
        Item(2, "Iron Coast", "", "6.4", "10", 300, year = "2021"),
        Item(3, "الأرض الطيبة", "", "8.2", "11", 200, year = "2019"),
        Item(0, "no id", "", "9", "11", 999)))

    private fun ids(p: Store.Page) = p.items.map { it.id }

    @Test fun setDropsIdZeroAndEmptyCategories() {
        assertEquals(3, s.count("vod"))
        // The id-0 item is dropped, and so is category 12, which has no items.
        assertEquals(listOf("10" to 2, "11" to 1), s.cats("vod").map { it.id to it.count })
    }

    @Test fun listByCategory() {
        assertEquals(listOf(1, 2), ids(s.list("vod", "10")))
        assertEquals(3, s.list("vod", "all").total)
    }

    @Test fun sorts() {
        // By rating: 8.2, 7.1, 6.4; by new: added 300, 200, 100; by year: 2021, 2019, 2016.
        assertEquals(listOf(3, 1, 2), ids(s.list("vod", sort = "rating")))
        assertEquals(listOf(2, 3, 1), ids(s.list("vod", sort = "new")))
        assertEquals(listOf(2, 3, 1), ids(s.list("vod", sort = "year")))
        assertEquals(listOf(2, 1), ids(s.list("vod", "10", "az")))
    }

    @Test fun paging() {
        // Pages start at 1: the new order is [2,3,1], so page 2 of size 2 is [1], and page 3 is
        // empty.
        val p = s.list("vod", sort = "new", page = 2, size = 2)
        assertEquals(3, p.total)
        assertEquals(listOf(1), ids(p))
        assertTrue(s.list("vod", page = 3, size = 2).items.isEmpty())
    }

    @Test fun searchByNormalisedTerms() {
        // Terms match in any order and ignore case.
        assertEquals(listOf(1), ids(s.list("vod", q = "harbor NIGHT")))
        assertEquals(listOf(3), ids(s.list("vod", q = "الارض")))     // hamza on alef ignored
        assertTrue(s.list("vod", q = "harbor iron").items.isEmpty()) // every term must match
    }

    @Test fun mergeRecentAddsNewAndKeepsThemOverReload() {
        val row = JSONObject().put("id", 4).put("name", "Silent River").put("cat", "11").put("added", "500")
        // Adding id 4 with added 500 makes it the newest item and raises category 11 to 2.
        assertTrue(s.mergeRecent("vod", listOf(row)))
        assertEquals(4, s.list("vod", sort = "new").items.first().id)
        assertEquals(2, s.cats("vod").first { it.id == "11" }.count)
        // An older added value changes nothing and returns false; a newer one moves id 1 to the
        // top.
        assertFalse(s.mergeRecent("vod", listOf(JSONObject().put("id", 1).put("added", "50"))))  // older: no change
        assertTrue(s.mergeRecent("vod", listOf(JSONObject().put("id", 1).put("added", "900"))))
        assertEquals(1, s.list("vod", sort = "new").items.first().id)
        fill()
        // The merged item stays after the list is loaded again, giving 4.
        assertEquals(4, s.count("vod"))
    }
}
