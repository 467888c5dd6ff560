package tv.lanvevio.vipn

import android.view.KeyEvent
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The live jobs by use: full screen and zapping, the live page by category with paging and preview, the schedule. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class PlayerLiveJobsTest {
    private val live = Stand.server.catalogue().getJSONArray("live")
    private val n0 = live.length()

    @After fun reset() { while (live.length() > n0) live.remove(live.length() - 1); playerReset() }

    // Main on the live page with focus moved from the category picker to the first channel, whose preview plays.
    private fun livePage(): Main {
        val m = playerStart()
        m.click("nav:live")
        Stand.until(20000, "channels") { m.findKey(m.main, "ch:1001") != null && m.focused()?.getTag(R.id.lx_key) == "catsel" }
        assertFalse("no guide button before a channel shows", m.findKey(m.main, "live:sched")!!.isShown)
        Stand.key(KeyEvent.KEYCODE_DPAD_DOWN)
        Stand.until(5000, "preview of the first channel") { getPlayer(m)?.let { it.id == 1001 && it.preview && it.on } == true }
        return m
    }

    @Test fun fullScreenZapUpDownAndByNumberThenBack() {
        val m = livePage()
        val s = m.states()
        // Each channel plays once VLC took over from ExoPlayer (which can't decode here) and is ready.
        fun plays(id: Int) = m.fullOn() == id && s.last() == "vlc:ready"
        val hidden = { Stand.texts(getHub(m).layer).none { it == "❚❚" || it == "▶" } }
        Stand.key(KeyEvent.KEYCODE_DPAD_CENTER)
        Stand.until(5000, "full screen") { plays(1001) }
        Stand.key(KeyEvent.KEYCODE_CHANNEL_UP)
        Stand.until(8000, "zap up") { plays(1002) }
        assertTrue(Stand.texts(getHub(m).layer).contains("Alkass One"))
        // Arrows and digits zap once the player's controls have hidden (while they show, focus is on them).
        Stand.until(12000, "controls hidden", hidden)
        Stand.key(KeyEvent.KEYCODE_DPAD_DOWN)
        Stand.until(8000, "zap down") { plays(1001) }
        Stand.until(12000, "controls hidden", hidden)
        Stand.key(KeyEvent.KEYCODE_1); Stand.key(KeyEvent.KEYCODE_0)
        Stand.until(8000, "zap to number 10") { plays(1004) }
        assertTrue(Stand.texts(getHub(m).layer).contains("Al Jazeera"))
        // Back leaves full screen for the preview on the page, then stops it.
        Stand.key(KeyEvent.KEYCODE_BACK)
        Stand.until(3000, "inline") { getHub(m).fullView() == null }
        val p = getPlayer(m)!!
        assertTrue(p.id == 1004 && p.on && p.preview && !p.full)
        assertEquals("ch:1004", m.focused()?.getTag(R.id.lx_key))
        Stand.key(KeyEvent.KEYCODE_BACK)
        assertNull(getPlayer(m))
    }

    @Test fun categoryPagesAndPreviewWithNowNext() {
        for (i in 1..70) live.put(JSONObject().put("id", 1100 + i).put("num", 100 + i).put("name", "News $i").put("cat", "2").put("added", 1730001000 + i))
        val m = livePage()
        // The focused channel's name and its now/next programme from the guide.
        Stand.until(10000, "now/next") { Stand.texts(m.main).let { t -> t.any { it.endsWith("Match Day Live") } && t.any { it.endsWith("Goals Review") } } }
        // Category picker: News, 72 channels, loaded 60 at a time as the list is walked down.
        Stand.key(KeyEvent.KEYCODE_DPAD_UP)
        Stand.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(Stand.texts(m.topLayer()).containsAll(listOf("Sports", "News", "Kids")))
        m.click("dd:2")
        Stand.until(10000, "News") { m.findKey(m.main, "ch:1004") != null && m.focused()?.getTag(R.id.lx_key) == "catsel" }
        assertTrue(Stand.texts(m.main).any { it.startsWith("72 ") })
        val rv = m.findKey(m.main, "ch:1004")!!.parent as RecyclerView
        assertEquals(60, rv.adapter!!.itemCount)
        Stand.key(KeyEvent.KEYCODE_DPAD_DOWN)
        var n = 0
        while (m.findKey(m.main, "ch:1170")?.isFocused != true && n++ < 90) Stand.key(KeyEvent.KEYCODE_DPAD_DOWN)
        Stand.until(3000, "preview of the last channel") { getPlayer(m)?.let { it.id == 1170 && it.preview && it.on } == true }
        assertTrue(rv.adapter!!.itemCount == 72 && Stand.texts(m.main).contains("News 70"))
    }

    @Test fun scheduleOverlay() {
        val m = livePage()
        Stand.until(10000, "guide") { m.findKey(m.main, "live:sched")?.isShown == true }
        Stand.key(KeyEvent.KEYCODE_DPAD_RIGHT); Stand.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("live:sched", m.focused()?.getTag(R.id.lx_key))
        Stand.key(KeyEvent.KEYCODE_DPAD_CENTER)
        val ov = m.topLayer()
        assertEquals("sched", ov.getTag(R.id.lx_cls))
        val t = Stand.texts(ov)
        assertTrue(t.toString(), t[0] == "beIN Sports 1 HD" && listOf("Match Day Live", "Goals Review", "Tennis Open").all { s -> t.any { it.endsWith(s) } })
        assertTrue(NavRoot.isInside(m.focused()!!, ov))
        Stand.key(KeyEvent.KEYCODE_BACK)
        assertTrue(m.topLayer() === m.stage && m.findKey(m.main, "live:sched")!!.isFocused)
    }
}
