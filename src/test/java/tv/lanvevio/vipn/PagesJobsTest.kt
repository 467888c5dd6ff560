/*
 * End-to-end page tests under Robolectric. Each test starts Main through signIn(), then drives it
 * as a remote would: it moves focus onto views found by key tag, presses or holds OK, and types
 * through virtual key events. It waits with Stand.until for texts or state. The helpers walk only
 * shown views, so hidden pages never match. reset() undoes the server config and DNS mode that
 * tests change, and stops the hub and coroutine scope.
 */
package tv.lanvevio.vipn

import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The page jobs by use: Main started, signed in as demo, driven by keys and clicks on keyed views. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class PagesJobsTest {
    /**
     * Set by signIn(), so every test must call it first; reset() reads it too and throws if a test
     * failed before that.
     */
    lateinit var m: Main

    @After fun reset() {
        // Puts the update config back to code 0 with no url, since speedUpdateLogout turns an
        // offer on for the rest of the class.
        Stand.server.config().put("update", org.json.JSONObject().put("code", 0).put("url", ""))
        // The DNS choice lives in shared preferences, so without this the next test would start on
        // the mode the settings test picked.
        LxDns.setMode(m, "auto")
        // Robolectric never destroys the activity: its player and timers stop here, as onDestroy does
        getHub(m).destroy(); m.scope.cancel()
    }

    /** Views shown under root, in tree order. */
    fun shown(v: View = m.window.decorView, out: ArrayList<View> = ArrayList()): List<View> {
        // Pre-order walk: a hidden group is skipped with its whole subtree, so the list keeps
        // screen tree order.
        if (v.isShown) { out.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) shown(v.getChildAt(i), out) }
        return out
    }
    inline fun <reified T : View> all(): List<T> = shown().filterIsInstance<T>()
    /**
     * Waits up to ms for a shown view with key k, then looks it up again; the lookup throws if the
     * view went away in between.
     */
    fun keyed(k: String, ms: Long = 15000): View {
        Stand.until(ms, k) { m.findKey(m.window.decorView, k)?.isShown == true }
        return m.findKey(m.window.decorView, k)!!
    }
    /** Focus on k, then OK pressed as the remote does. */
    fun press(k: String) { keyed(k).requestFocus(); Stand.key(KeyEvent.KEYCODE_DPAD_CENTER); Stand.pump(300) }
    /** OK held down past the long press. */
    fun hold(k: String) {
        keyed(k).requestFocus()
        val t = SystemClock.uptimeMillis()
        // The same down time t is used for the down and the up, so they form one gesture; the 900
        // ms pump between them makes it a hold rather than a press.
        m.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        Stand.pump(900)
        m.dispatchKeyEvent(KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        Stand.pump(300)
    }
    fun type(s: String) {
        // The virtual keyboard map turns each character into key down and up events, which the
        // focused field receives as typing.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray()).forEach { m.dispatchKeyEvent(it) }
        Stand.pump(150)
    }
    /**
     * Waits until every given text shows at once; the joined texts name the wait if it times out.
     */
    fun waitFor(vararg s: String) = Stand.until(what = s.joinToString()) { s.all { Stand.shows(it) } }

    /** Main from the start: the login screen, user mode, demo/demo123, the sign-in button. */
    fun signIn() {
        m = Stand.start() as Main
        waitFor("Sign in with an activation code")
        // The first check row switches to user mode, which shows the two fields destructured next,
        // username first.
        all<CheckRow>().first().performClick(); Stand.pump(200)
        val (u, p) = all<EditText>()
        u.setText("demo"); p.setText("demo123")
        (all<android.widget.TextView>().first { it.text == "Sign in" }.parent.parent as View).performClick()
        Stand.until(20000, "home") { m.view?.t == "home" }
        // an unread notice opens over home 2.2 s after it paints: OK closes it
        val end = System.currentTimeMillis() + 6000
        // Waits up to 6 s for a layer over the stage, and sends OK only if one came, so no stray
        // key reaches home.
        while (m.topLayer() === m.stage && System.currentTimeMillis() < end) Stand.pump(50)
        if (m.topLayer() !== m.stage) Stand.key(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    @Test fun detailsOfMovieAndSeriesFromBrowse() {
        signIn()
        press("big:vod"); press("k:vod:2001")
        waitFor("A harbor guard uncovers a smuggling ring in one night.", "Dana Brooks", "2016", "★ 7.1", "Action, Thriller")
        press("nav:series"); press("k:series:3001")
        waitFor("Families of an oasis town through two hard years.", "Arrival", "Sandstorm", "The Well")
        // The second season's episode must stay hidden until its season tab is pressed.
        assertFalse(Stand.shows("Harvest"))
        press("sn:2"); waitFor("Return", "Harvest")
    }

    @Test fun favouriteFromDetailThenRemove() {
        signIn()
        press("big:vod"); press("k:vod:2003"); waitFor("A father and son drive across the country.")
        press("d:fav")
        press("nav:fav"); waitFor("The Long Road")
        // Holding OK on a favourite card removes it; the zero count below shows the removal
        // reached Core, not just the screen.
        hold("k:vod:2003")
        press("nav:fav"); Stand.pump(500)
        assertFalse(Stand.shows("The Long Road"))
        assertEquals(0, m.core.favs().length())
    }

    @Test fun historyListsPlayedWithProgressAndClears() {
        signIn()
        press("big:vod"); press("k:vod:2001"); press("d:play")
        Stand.until(20000, "playing") { getPlayer(m)?.on == true }
        Stand.pump(2000)
        Stand.key(KeyEvent.KEYCODE_BACK); Stand.pump(800)
        // the stand-in's clip is 6 s and Core keeps no position under 15 s: 30 of a film's 104 minutes as the player reports them
        m.core.progress("vod", 2001, 1_800_000, 6_240_000)
        press("nav:hist"); waitFor("Night Harbor")
        val card = keyed("k:vod:2001") as PosterCard
        Stand.until(what = "progress bar") { card.pb.isShown && card.pbIn.width > 0 }
        // 1 800 000 of 6 240 000 ms is 28.8 percent, and the expected inner width truncates it to
        // 28; any other rounding fails this exact check.
        assertEquals(card.pb.width * 28 / 100, card.pbIn.width)
        press("hist:clear"); Stand.pump(500)
        assertFalse(Stand.shows("Night Harbor"))
        assertTrue(m.core.history().isEmpty())
    }

    @Test fun searchFindsEachKindAndOpens() {
        signIn()
        press("top:search"); keyed("search:in").requestFocus()
        // "er" is part of titles of all three kinds, so one search must list live, movie and
        // series results together.
        type("er")
        waitFor("Al Jazeera", "Silent River", "Desert Tales")
        press("k:vod:2004")
        waitFor("A village keeps a secret by the river.")
    }

    @Test fun actorPageListsWorks() {
        signIn()
        press("big:vod"); press("k:vod:2002"); waitFor("Omar Haddad")
        press("cast:9001")
        waitFor("Iron Coast", "Silent River", "Desert Tales")
        val t = Stand.texts(null)
        // The actor's works must appear in this order, and a title without that actor must not
        // appear.
        assertTrue(t.indexOf("Iron Coast") < t.indexOf("Silent River"))
        assertFalse(Stand.shows("Old Streets"))
    }

    @Test fun settingsLanguageThemeEngineDns() {
        signIn()
        press("top:set"); press("sec:look")
        press("lang:ar"); press("sec:acct"); waitFor("اسم المستخدم")
        press("sec:look"); press("lang:en"); press("sec:acct"); waitFor("Username", "Movies")
        assertFalse(Stand.shows("اسم المستخدم"))
        press("sec:look"); press("th:ice")
        assertEquals("ice", m.th.id); assertEquals(hex("#7fd0ff"), m.gold)
        assertTrue((keyed("th:ice") as KindTab).on)
        // the engine a play starts on: the one live when the first player state comes
        val h = getHub(m); var first: Any? = null
        // Records the player live at the first state after first is reset, so each loop round sees
        // which engine began the play.
        h.onState { if (first == null) first = h.pl }
        for (e in listOf("vlc", "exo")) {
            press("nav:set"); press("sec:player"); press("eng:$e")
            first = null
            press("nav:vod"); press("k:vod:2001"); press("d:play")
            Stand.until(what = "player state") { first != null }
            // An identity check: the hub's player must be the very engine chosen in settings.
            assertTrue(first === (if (e == "vlc") h.vlc else h.exo))
            Stand.key(KeyEvent.KEYCODE_BACK); Stand.pump(800)
        }
        press("nav:set"); press("sec:net"); press("dns:cf")
        press("nav:home"); press("top:set"); press("sec:net")
        assertTrue((keyed("dns:cf") as KindTab).on)
        // The choice must survive leaving the page and also be written to the preferences.
        assertEquals("cf", m.getSharedPreferences("lanvevio_dns", 0).getString("mode", ""))
    }

    @Test fun speedUpdateLogout() {
        signIn()
        press("top:set"); press("sec:net")
        val g = all<Gauge>().first()
        keyed("set:speed").performClick()
        // The gauge shows the ellipsis as soon as the test starts and before any result.
        assertEquals("…", g.text)
        Stand.until(30000, "speed") { g.text.toDoubleOrNull()?.let { it > 0 } == true && Stand.texts(null).any { it.startsWith("Ping: ") } }
        g.to(150.0); Stand.pump(700)                               // a speed past the gauge's last tick
        val c = shadowOf(Canvas().also { g.draw(it) })
        // A value past the last tick must not draw an arc sweeping more than 270 degrees.
        assertTrue((0 until c.arcPaintHistoryCount).all { c.getDrawnArc(it).sweepAngle <= 270f })
        press("sec:acct"); press("set:upd")
        waitFor("You're on the latest version ✓")
        // With a higher code and a download url, the same button now opens the layer tagged upd
        // instead of the up-to-date text.
        Stand.server.config().put("update", org.json.JSONObject().put("code", 400).put("url", Stand.server.base() + "/app.apk"))
        press("set:upd")
        Stand.until(what = "update offer") { m.topLayer().getTag(R.id.lx_cls) == "upd" }
        Stand.key(KeyEvent.KEYCODE_BACK)
        press("set:out")
        waitFor("Sign in with an activation code")
        // Signing out clears both the account info and the current view.
        assertTrue(m.info == null && m.view == null)
    }
}
