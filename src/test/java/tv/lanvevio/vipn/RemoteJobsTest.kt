package tv.lanvevio.vipn

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The phone remote by use: a phone on loopback with the token from the plugin's start answer (a wrong token: LanvevioRemotePluginTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi", shadows = [KeyInstrumentation::class])
class RemoteJobsTest {
    @After fun tearDown() { close(); unreadAgain() }

    @Test fun phoneLoadsTheRemotePage() {
        val (code, page) = phone(signIn(), "/")
        assertEquals(200, code)
        assertTrue(page, page.contains("<title>LANVEVIO Remote</title>"))
    }

    @Test fun phoneKeyMovesFocus() {
        val m = signIn()
        val before = m.window.decorView.findFocus()
        assertTrue(before != null)
        assertEquals(200, phone(m, "/c?c=up").first)
        Stand.until(what = "focus to move") { m.window.decorView.findFocus() !== before }
        assertTrue(m.window.decorView.findFocus()!!.isShown)
    }

    @Test fun phoneSearchFindsTitles() {
        val r = JSONArray(phone(signIn(), "/q?q=night").second)
        val titles = (0 until r.length()).map { r.getJSONObject(it).getString("t") }
        assertTrue(titles.toString(), "Night Harbor" in titles)
        assertTrue(titles.toString(), titles.all { it.contains("night", true) })
    }

    @Test fun phoneGetsChannelsAndOpensOne() {
        val m = signIn()
        val list = JSONObject(phone(m, "/ch").second).getJSONArray("list")
        val live = Stand.server.catalogue().getJSONArray("live")
        val want = (0 until live.length()).map { live.getJSONObject(it) }.filter { it.optBoolean("pkg", true) }.map { it.getString("name") }
        assertEquals(want.sorted(), (0 until list.length()).map { list.getJSONObject(it).getString("t") }.sorted())
        val ch = list.getJSONObject(1)
        assertEquals(200, phone(m, "/o?id=" + ch.getString("id")).first)
        // Played by VLC here, after ExoPlayer (which can't decode under Robolectric) handed over.
        Stand.until(what = "channel to play") { getPlayer(m)?.let { it.on && it.kind == "live" && "live:${it.id}" == ch.getString("id") } == true && getHub(m).pl is LanvevioVlcPlugin }
        assertEquals(200, phone(m, "/c?c=chup").first)
        Stand.until(what = "zap to the next channel") { getPlayer(m)?.let { "live:${it.id}" == list.getJSONObject(2).getString("id") } == true }
    }

    companion object {
        /** Starts the app and signs in through the login page as demo/demo123; then closes the notice that every start shows. */
        fun signIn(notice: Boolean = true): Main {
            val m = Stand.start() as Main
            Stand.until(what = "login page") { views(m.stage).any { it is CheckRow } }
            views(m.stage).first { it is CheckRow }.performClick()
            val (user, pass) = views(m.stage).filterIsInstance<EditText>().filter { it.isShown }
            user.setText("demo"); pass.setText("demo123")
            pass.onEditorAction(EditorInfo.IME_ACTION_DONE)
            Stand.until(what = "home") { m.view?.t == "home" }
            if (notice) {
                Stand.until(what = "start notice") { m.topLayer() !== m.stage }
                Stand.key(KeyEvent.KEYCODE_DPAD_CENTER)
                Stand.until(what = "notice closed") { m.topLayer() === m.stage }
            }
            return m
        }

        /** The stand-in's notifications and read marks (no accessor): the notices read at start are unread again. */
        @Suppress("UNCHECKED_CAST")
        fun <T> standIn(field: String): T = stub.StubServer::class.java.getDeclaredField(field).apply { isAccessible = true }.get(Stand.server) as T
        /** Ends the test's Main as the system would, so its player and timers don't reach the next test. */
        fun close() = Stand.act?.let { a ->
            InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnStop(a); callActivityOnDestroy(a) }
        }
        fun unreadAgain() { Stand.server.read.remove("demo") }

        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

        /** A GET from the phone (off the main thread, which answers it), with the token of the plugin's start answer. */
        fun phone(m: Main, path: String): Pair<Int, String> {
            val st = m.remoteInit()
            var r: Result<Pair<Int, String>>? = null
            thread {
                r = runCatching {
                    val sep = if ('?' in path) "&" else "?"
                    val c = URL("http://127.0.0.1:${st.getInt("port")}$path${sep}k=${st.getString("token")}").openConnection() as HttpURLConnection
                    val code = c.responseCode
                    code to (if (code < 400) c.inputStream else c.errorStream).use { String(it.readBytes()) }
                }
            }
            Stand.until(what = "answer to $path") { r != null }
            return r!!.getOrThrow()
        }
    }
}
