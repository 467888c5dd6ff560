/*
 * Tests the update offer and push messages on a signed-in Main. offered() puts an update into the
 * server config before start, then waits until the offer layer is on top and the bell has a count.
 * The tests answer it with keys and check the stage, the next config check or the DownloadManager
 * request. Push tests add a personal notice on the server, then deliver a data message to the Push
 * service from another thread, with Main in front or stopped.
 */
package tv.lanvevio.vipn

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.lanvevio.vipn.RemoteJobsTest.Companion.close
import tv.lanvevio.vipn.RemoteJobsTest.Companion.signIn
import tv.lanvevio.vipn.RemoteJobsTest.Companion.standIn
import tv.lanvevio.vipn.RemoteJobsTest.Companion.unreadAgain

/** The config's update offer and download, and push messages, by use. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi", shadows = [FrontActivityManager::class])
class RemoteJobsUpdatePushTest {
    /**
     * Built on each access from the server base, so it matches the address the config hands out.
     */
    private val url get() = Stand.server.base() + "/app/LANVEVIO-VIP.apk"

    @After fun tearDown() {
        // Closes Main first so its timers stop, then restores read marks, the update config and
        // the later-flag that tests change.
        close(); unreadAgain(); setUpdLater(-1)
        Stand.server.config().put("update", JSONObject().put("code", 0).put("url", ""))
        // Removes from the end down to index 1, so indices stay valid and only the first personal
        // notice is left.
        standIn<JSONObject>("notifs").getJSONArray("mine").let { a -> (a.length() - 1 downTo 1).forEach { a.remove(it) } }
    }

    /** Starts with the config's update on offer, past the start notice's turn (the bell counts, 2.2 s on), which the offer takes. */
    private fun offered(): Main {
        Stand.server.config().put("update", JSONObject().put("code", 353).put("url", url))
        // The start notice is not awaited, since the offer takes its turn.
        val m = signIn(notice = false)
        Stand.until(what = "update offer and bell") { m.topLayer().getTag(R.id.lx_cls) == "upd" && Stand.texts(m.findKey(m.stage, "top:bell")).isNotEmpty() }
        // Idles 3 s so the moment the notice would open at 2.2 s has passed before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return m
    }

    @Test fun updateOfferedAtStartAndLaterQuietsIt() {
        val m = offered()
        // Right then OK picks the second button of the offer, which must close it.
        Stand.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        Stand.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertSame(Stand.texts(m.topLayer()).toString(), m.stage, m.topLayer())
        // The next minute's config check: the update is still there, the offer stays away.
        val n = Stand.server.hits["app_config.php"]!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Stand.until(what = "next config check") { Stand.server.hits["app_config.php"]!! > n }
        Stand.pump(1500)
        assertSame(Stand.texts(m.topLayer()).toString(), m.stage, m.topLayer())
    }

    @Test fun updateStartsTheDownload() {
        val m = offered()
        // OK on the focused first button must queue exactly one download, with the config url and
        // the file name as title.
        Stand.key(KeyEvent.KEYCODE_DPAD_CENTER)
        val dm = m.getSystemService(DownloadManager::class.java)!!
        Stand.until(what = "download") { shadowOf(dm).requestCount == 1 }
        dm.query(DownloadManager.Query()).use { c ->
            c.moveToFirst()
            assertEquals(url, c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
            assertEquals("LANVEVIO-VIP.apk", c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)))
        }
    }

    @Test fun pushInFrontShowsInMessageBoxAndBell() {
        val m = signIn()
        // The notice is added before the push, so the app finds it on the server when the push
        // arrives.
        newNotice()
        push("Match tonight", "Kick-off at nine")
        Stand.until(what = "push in the message box") { Stand.texts(m.topLayer()).containsAll(listOf("Match tonight", "Kick-off at nine")) }
        // The bell shows a count of one after the push.
        assertEquals(listOf("1"), Stand.texts(m.findKey(m.stage, "top:bell")))
    }

    @Test fun pushInBackgroundPostsNotification() {
        val m = signIn()
        newNotice()
        // Pause and stop put Main in the background, so the push must become a system
        // notification. single() fails on none or several, and the stage stays on top.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(m); callActivityOnStop(m) }
        push("Match tonight", "Kick-off at nine")
        val n = shadowOf(m.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Match tonight", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Kick-off at nine", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertSame(m.stage, m.topLayer())
    }

    /** The server's new personal notice that a push announces. */
    private fun newNotice() = standIn<JSONObject>("notifs").getJSONArray("mine").put(JSONObject().put("id", 8)
        .put("title", "Match tonight").put("message", "Kick-off at nine").put("created_at", "2025-01-13 18:00:00"))

    /** A data message as Firebase hands it to the service: on its own thread. */
    private fun push(title: String, body: String) {
        val svc = Robolectric.setupService(Push::class.java)
        // join() waits for the message to be handled off the main thread, and the pump lets the
        // main-thread work it posted run.
        thread { svc.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", title); putString("body", body) })) }.join()
        Stand.pump(300)
    }
}
