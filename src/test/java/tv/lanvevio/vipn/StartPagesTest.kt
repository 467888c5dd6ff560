/*
 * Checks home, browse, recently added, content refresh, theme cycling, radio and notifications
 * against the stub server. Expected lists come from the same catalogue the server serves, through
 * newest, and are compared with the screen's order by inOrder. Each test starts from home() and is
 * framed by StartUse.reset.
 */
package tv.lanvevio.vipn

import android.view.KeyEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartPagesTest {
    @Before fun before() = StartUse.reset()
    @After fun after() = StartUse.reset()

    /** The stand-in's titles of a kind in the account's package, newest first. */
    private fun newest(kind: String): List<JSONObject> {
        // A title without a pkg flag counts as in the package; the list is sorted by added,
        // largest first.
        val a = Stand.server.catalogue().getJSONArray(kind)
        return (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optBoolean("pkg", true) }.sortedByDescending { it.getLong("added") }
    }
    /**
     * Keeps only the listed names from the screen texts, so other texts between them don't matter,
     * but each name must appear once and in this order: [X,A,Y,B] passes for [A,B], while [B,A]
     * fails.
     */
    private fun inOrder(names: List<String>) = Stand.texts(StartUse.m.main).filter { it in names } == names
    private fun grid() = StartUse.views(StartUse.m.main).filterIsInstance<RecyclerView>().first()

    @Test fun homeShowsConfigLayoutNoticePillClockRecentAndDock() = with(StartUse) {
        // The config puts the clock at x -100, y 20.
        cfg().getJSONObject("tv").getJSONObject("layout").put("clock", JSONObject().put("x", -100).put("y", 20))
        home()
        assertTrue(Stand.shows("Welcome to the local stand-in server"))
        assertTrue(Stand.shows("Subscription ends in 30 days"))
        val clock = views(m.main).filterIsInstance<TextView>().first { it.text.matches(Regex("\\d\\d:\\d\\d [AP]M")) }.parent as android.view.View
        // Each config value is scaled by the same 0.7778 before m.u: -100 gives -77.78 and 20
        // gives 15.556.
        assertEquals(m.u(-77.78f), clock.translationX, 0.5f)
        assertEquals(m.u(15.556f), clock.translationY, 0.5f)
        for (i in 1..3) assertTrue(at("tile:$i").isShown)
        assertTrue(Stand.shows("Sports") && Stand.shows("Drama"))
        // Films and series are merged, re-sorted by added, and the first 5 names are kept.
        val recent = (newest("vod") + newest("series")).sortedByDescending { it.getLong("added") }.map { it.getString("name") }.take(5)
        Stand.until(what = "recently added") { inOrder(recent) }
        for (k in listOf("live", "vod", "series", "fav", "hist")) assertTrue(at("big:$k").isShown)
    }

    @Test fun browseMoviesAndSeriesByCategoryAndPage() = with(StartUse) {
        val vod = Stand.server.catalogue().getJSONArray("vod")
        // 40 extra films in category 12, ids 2901 to 2940, bring Comedy to 41 titles.
        for (i in 1..40) vod.put(JSONObject().put("id", 2900 + i).put("name", "Extra Film $i").put("cat", "12").put("year", "1990").put("added", 1700000000 + i))
        home()
        click("big:vod")
        waitFor("Night Harbor")
        for (c in listOf("Action", "Drama", "Comedy")) assertTrue(Stand.shows(c))
        click("cat:1")                                       // Action
        Stand.until(what = "Action") { Stand.shows("2016") && Stand.shows("2021") && !Stand.shows("Silent River") }
        assertTrue(Stand.shows("Night Harbor") && Stand.shows("Iron Coast"))
        click("cat:3")                                       // Comedy: 41 titles, 36 a page
        // The grid holds one item beyond the titles, so the first page is 1 + 36 = 37 items.
        Stand.until(what = "first page") { grid().adapter!!.itemCount == 1 + 36 }
        // DOWN is pressed only while fewer than 42 items show, up to 12 presses, which lets the
        // grid reach its end and load page two.
        repeat(12) { if (grid().adapter!!.itemCount < 42) key(KeyEvent.KEYCODE_DPAD_DOWN) }
        Stand.until(what = "second page") { grid().adapter!!.itemCount == 1 + 41 }
        click("nav:series")
        waitFor("Desert Tales")
        assertTrue(Stand.shows("Drama") && !Stand.shows("Action"))     // Comedy's one series is not in the package
        Stand.until(what = "series years") { Stand.shows("2020") && Stand.shows("2022") }
    }

    /**
     * View All opens the "new" screen; films come newest first, and cat:1 there switches to series
     * in the same order.
     */
    @Test fun recentlyAddedListsNewestFirst() = with(StartUse) {
        home()
        click("more")                                        // View All on the recently-added row
        assertEquals("new", m.navKey)
        val films = newest("vod").map { it.getString("name") }
        Stand.until(what = "newest films") { inOrder(films) }
        click("cat:1")
        val series = newest("series").map { it.getString("name") }
        Stand.until(what = "newest series") { inOrder(series) }
    }

    @Test fun updateContentReloadsTheLists() = with(StartUse) {
        home()
        // The refresh must send at least one more get.php request.
        val loads = hits("get.php")
        click("top:refresh")
        waitFor(t("تم تحديث المحتوى"))
        assertTrue(hits("get.php") > loads)
    }

    @Test fun updateContentFailureIsShown() = with(StartUse) {
        home()
        onDisk("u|${m.core.sess!!.server}|demo|list:live")        // the copy a failed refresh falls back to
        // With "live" removed, the channel list request fails and the failure message is shown.
        Stand.server.catalogue().remove("live")                      // the server fails the channel list
        click("top:refresh")
        waitFor(t("تعذر تحديث المحتوى"))
    }

    @Test fun updateContentAgainAfterTheScreenClosedMidway() = with(StartUse) {
        val first = home()
        at("top:refresh").performClick()
        // Cancels and finishes the first screen while its refresh is under way; a refresh on the
        // next screen must still complete.
        first.scope.cancel(); first.finish()                   // Back on home mid-refresh: onDestroy cancels the scope
        Stand.start()
        Stand.until(what = "home") { m.view?.t == "home" && m.findKey(m.main, "top:refresh") != null }
        click("top:refresh")
        waitFor(t("تم تحديث المحتوى"))
    }

    @Test fun themeCycleSkipsHiddenThemes() = with(StartUse) {
        // Hides the second theme, so one press from the first theme lands on the third.
        cfg().getJSONObject("app").put("thHide", JSONArray().put(Themes.ALL[1].id))
        home()
        assertEquals(Themes.ALL[0].id, m.th.id)
        click("top:theme")
        assertEquals(Themes.ALL[2].id, m.th.id)
        // Themes.cur(m) must agree with m.th after the switch.
        assertEquals(Themes.ALL[2].id, Themes.cur(m).id)
        assertTrue(Stand.shows(t("الثيم: " + Themes.ALL[2].name)))
        Stand.until(what = "focus back on the theme button") { m.currentFocus?.getTag(R.id.lx_key) == "top:theme" }
    }

    @Test fun radioListAndPlayingAStation() = with(StartUse) {
        home()
        Stand.until(what = "radio button") { m.findKey(m.main, "top:radio") != null }
        click("top:radio")
        waitFor("Quran Radio")
        assertTrue(Stand.shows("Music") && Stand.shows("News"))
        // rcat:2 shows Tarab FM and hides Quran Radio from the first list.
        click("rcat:2")
        waitFor("Tarab FM")
        assertFalse(Stand.shows("Quran Radio"))
        val streams = hits("radio")
        click("rst:3")
        Stand.until(what = "radio page") { m.view?.t == "radioplay" && Stand.shows("Pop Hits") }
        // The stream request must reach the server before Radio.playing is expected.
        Stand.until(what = "the stream from the stand-in") { hits("radio") > streams }
        assertEquals("3", Radio.cur?.id)
        Stand.until(what = "playing") { Radio.playing }
    }

    @Test fun bellListsNotificationsAndMarksThemRead() = with(StartUse) {
        home(false)
        // home(false) leaves both notifications unread.
        Stand.until(what = "unread badge") { m.unread == 2 }
        at("top:bell").requestFocus(); key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("New movies were added this week.")
        assertTrue(Stand.shows("Your subscription was renewed, thank you."))
        Stand.until(what = "marked read") { m.unread == 0 }
        key(KeyEvent.KEYCODE_BACK)
        // BACK must return focus to the bell.
        assertEquals("top:bell", m.currentFocus?.getTag(R.id.lx_key))
        // The server's own count is also 0.
        assertEquals(0, runBlocking { m.core.notifs(false) }!!.second)
    }
}
