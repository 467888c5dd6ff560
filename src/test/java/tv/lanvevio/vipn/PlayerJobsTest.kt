package tv.lanvevio.vipn

import android.view.KeyEvent
import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Main started with demo's saved login, on the home page, its unread notice shown and closed with back. */
fun playerStart(): Main {
    Stand.server
    assertTrue(runBlocking { App.core.login("demo", "demo123", true) }.ok)
    val m = Stand.start() as Main
    Stand.until(20000, "home") { m.view?.t == "home" }
    Stand.until(8000, "notice") { m.topLayer() !== m.stage }
    Stand.key(KeyEvent.KEYCODE_BACK)
    return m
}

/** After a test: the players let go (their statics take keys), and the notices the app marked read unread again in the stand-in. */
fun playerReset() {
    (Stand.act as? Main)?.let { getHub(it).destroy() }
    Stand.server.read.clear()
}

fun Main.click(key: String) {
    (findKey(stage, key) ?: throw AssertionError("no $key on screen: ${Stand.texts(null)}")).performClick()
    Stand.pump(300)
}

fun Main.focused(): View? = window.decorView.findFocus()

/** Id of what plays full screen, or null. */
fun Main.fullOn(): Int? = getPlayer(this)?.takeIf { it.on && it.full && getHub(this).fullView() != null }?.id

/** The player (Exo or Vlc) that was live at each state the hub reported, with the state. */
fun Main.states(): MutableList<String> = ArrayList<String>().also { l ->
    getHub(this).onState { l += (if (getHub(this).pl is LanvevioVlcPlugin) "vlc:" else "exo:") + it.optString("state") }
}

/** The player jobs for movies, episodes and the engines, by use. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class PlayerJobsTest {
    @After fun reset() = playerReset()

    // The detail page of a movie or series opened from its tab.
    private fun detail(m: Main, kind: String, id: Int) {
        m.click("nav:$kind")
        Stand.until(15000, "poster") { m.findKey(m.main, "k:$kind:$id") != null }
        m.click("k:$kind:$id")
        Stand.until(15000, "detail") { m.focused()?.getTag(R.id.lx_key) == "d:play" }
    }

    // The stand-in clip is 6 s, and Core keeps no position under 15 s nor VLC seeks within a minute of the end, so the
    // first viewing's position is recorded as its player reports progress (Core.progress), 30 s into a 10 min movie.
    @Test fun movieLeftHalfWayResumesWhereItStopped() {
        val m = playerStart()
        App.core.progress("vod", 2002, 30_000, 600_000)
        detail(m, "vod", 2002)
        assertTrue(Stand.texts(m.main).any { it.endsWith("0:30") })
        Stand.key(KeyEvent.KEYCODE_DPAD_CENTER)
        Stand.until(5000, "full screen") { m.fullOn() == 2002 }
        Stand.until(8000, "resume asked") { getHub(m).lastResume == 30_000L }
        // Leaving saves where the player stopped (near the end of the clip, so the movie now counts as watched).
        Stand.key(KeyEvent.KEYCODE_BACK)
        Stand.until(3000, "closed") { getPlayer(m) == null }
        val r = App.core.resumeMap().getJSONObject("vod:2002")
        assertTrue(r.toString(), r.optLong("dur") in 5000..6500 && r.optInt("done") == 1)
        assertEquals("d:play", m.focused()?.getTag(R.id.lx_key))
    }

    @Test fun seriesEpisodeGoesOnToTheNextAtItsEnd() {
        val m = playerStart()
        detail(m, "series", 3001)
        m.click("ep:4011")
        Stand.until(5000, "episode 1") { m.fullOn() == 4011 }
        Stand.until(15000, "episode 2") { m.fullOn() == 4012 }
        assertTrue(Stand.texts(getHub(m).layer).any { it.contains("Sandstorm") })
        Stand.key(KeyEvent.KEYCODE_BACK)
        Stand.until(3000, "closed") { getPlayer(m) == null && getHub(m).fullView() == null }
        assertTrue(NavRoot.isInside(m.focused()!!, m.main!!))
    }

    @Test fun exoFailingHandsOverToVlcOnceWithTheResumePosition() {
        val m = playerStart()
        App.core.progress("vod", 2003, 30_000, 600_000)
        detail(m, "vod", 2003)
        val s = m.states()
        Stand.key(KeyEvent.KEYCODE_DPAD_CENTER)
        Stand.until(8000, "VLC ready") { "vlc:ready" in s }
        Stand.pump(4500)
        assertEquals(s.toString(), listOf("exo", "vlc"), s.map { it.substringBefore(':') }.distinct())
        assertTrue(s.toString(), s.first().startsWith("exo") && getHub(m).pl is LanvevioVlcPlugin && m.fullOn() == 2003)
        val at = LanvevioVlcPlugin::class.java.getDeclaredField("startAt").apply { isAccessible = true }
        assertEquals(30_000L, at.get(getHub(m).vlc))
    }

    @Test fun engineSettingVlcStartsWithVlc() {
        val m = playerStart()
        m.click("nav:set"); m.click("sec:player"); m.click("eng:vlc")
        val s = m.states()
        m.click("nav:live")
        Stand.until(15000, "channels") { m.findKey(m.main, "ch:1002") != null }
        m.click("ch:1002")
        Stand.until(5000, "full screen") { m.fullOn() == 1002 && "vlc:ready" in s }
        assertTrue(s.toString(), s.all { it.startsWith("vlc") })
        Stand.key(KeyEvent.KEYCODE_BACK)
        Stand.key(KeyEvent.KEYCODE_BACK)
        assertNull(getPlayer(m))
    }
}
