/*
 * Drives the app's start flows through the stub server by key presses and typing: login by
 * activation code and by user and password, a saved session, maintenance, the exit prompt, back
 * history and admin commands read from config. StartUse keeps the shared steps. reset restores the
 * server's config and catalogue from snapshots and clears read notifications, and each test calls
 * it before and after, so edits made through cfg() never reach the next test. Views are found by
 * key with m.findKey, and waits pump the looper through Stand.until. home() chains start, signIn
 * and closing the first popup.
 */
package tv.lanvevio.vipn

import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What a person does with the remote, for the start tests (this file and StartPagesTest). */
internal object StartUse {
    /**
     * Reads Stand.act on each use, so after a test calls Stand.start again it refers to the newest
     * Main.
     */
    val m: Main get() = Stand.act as Main
    private val cfg0 by lazy { JSONObject(Stand.server.config().toString()) }
    private val cat0 by lazy { JSONObject(Stand.server.catalogue().toString()) }

    /** The stand-in as its data files left it: config, catalogue and unread notifications. */
    fun reset() {
        // Restores in place, by emptying and refilling the live objects, because tests edit those
        // same objects through cfg() and catalogue() and expect the server to see the changes.
        for ((live, saved) in listOf(Stand.server.config() to cfg0, Stand.server.catalogue() to cat0)) {
            // A fresh copy each time keeps nested objects put into the live config apart from the
            // snapshot, so a later put on cfg().getJSONObject("ctl") cannot change cfg0.
            val copy = JSONObject(saved.toString())
            // toList() copies the keys first; removing entries while iterating the live key set
            // would fail.
            live.keySet().toList().forEach { live.remove(it) }
            copy.keySet().forEach { live.put(it, copy.get(it)) }
        }
        // Clearing the read set makes home show its unread popup again, and stopping Radio keeps a
        // station playing in one test from carrying into the next.
        Stand.server.read.clear()
        Radio.stop()
    }

    fun cfg(): JSONObject = Stand.server.config()
    /**
     * A name never requested counts as 0, so hits("activate.php") before any call is 0.
     */
    fun hits(vararg names: String) = names.sumOf { Stand.server.hits[it] ?: 0 }
    fun key(vararg codes: Int) = codes.forEach { Stand.key(it) }
    fun type(s: String) {
        // Dispatches straight to the activity and skips Stand.press, so a typed character never
        // triggers the arrow focus search; it pumps once after the whole string.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray()).forEach { m.dispatchKeyEvent(it) }
        Stand.pump(100)
    }
    /**
     * Depth-first in tree order; a view that is not shown prunes its whole subtree.
     */
    fun views(root: View? = m.window.decorView): List<View> =
        if (root == null || !root.isShown) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun fields() = views().filterIsInstance<EditText>()
    /**
     * The error lists the texts on screen, which is the only clue left when a key is missing.
     */
    fun at(key: String): View = m.findKey(m.stage, key) ?: throw AssertionError("no $key; on screen: ${Stand.texts(null)}")
    /**
     * Clicks without moving focus, then pumps 300 ms so the click's work can run.
     */
    fun click(key: String) { at(key).performClick(); Stand.pump(300) }
    fun waitFor(s: String, ms: Long = 15000) = Stand.until(ms, s) { Stand.shows(s) }
    /** Lets ms of app time pass at once (the config loop's minute), then lets the IO threads answer. */
    fun later(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Stand.pump(500) }

    /** On the first login screen (activation code mode): to the user/password form, then sign in. */
    fun signIn(user: String, pass: String) {
        // DOWN, DOWN, CENTER leaves activation-code mode for the two-field form; DOWN moves from
        // user to password, and the last DOWN reaches the sign-in button.
        Stand.until(what = "login screen") { fields().isNotEmpty() }
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        type(user); key(KeyEvent.KEYCODE_DPAD_DOWN); type(pass); key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** Starts, signs in as demo and waits for home; closes the unread notification that home shows first. */
    fun home(closePopup: Boolean = true): Main {
        Stand.start(); signIn("demo", "demo123")
        // Checks both the view name and the big:live tile, so the wait ends only when home's tiles
        // are in place.
        Stand.until(what = "home") { m.view?.t == "home" && m.findKey(m.main, "big:live") != null }
        // Home opens with the first unread notification, and CENTER closes it.
        if (closePopup) { waitFor("Your subscription was renewed, thank you."); key(KeyEvent.KEYCODE_DPAD_CENTER) }
        return m
    }
}

/**
 * 960x540 dp at xhdpi (2x) gives a 1920x1080 px screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartJobsTest {
    @Before fun before() = StartUse.reset()
    @After fun after() = StartUse.reset()

    @Test fun firstStartWithoutLoginShowsLogin() {
        val m = Stand.start()
        Stand.until(what = "login screen") { StartUse.fields().isNotEmpty() }
        // info stays null until a login succeeds.
        assertNull((m as Main).info)
        assertTrue(Stand.shows("STREAMBOX - VIP"))
        assertNull(m.findKey(m.stage, "big:live"))
    }

    @Test fun logInWithUserAndPassword() = with(StartUse) {
        Stand.start()
        Stand.until(what = "login screen") { fields().isNotEmpty() }
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(2, fields().size)
        // Presses sign-in with both fields empty; the prompt must appear and no session is made.
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(t("أدخل اسم المستخدم وكلمة المرور"))
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP)
        type("demo"); key(KeyEvent.KEYCODE_DPAD_DOWN); type("nope"); key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(t("اسم المستخدم أو كلمة المرور غير صحيحة"))
        assertNull(m.info)
        // "nope" is 4 characters, so 4 DEL presses clear the password field before the right one
        // is typed.
        key(KeyEvent.KEYCODE_DPAD_UP); repeat(4) { key(KeyEvent.KEYCODE_DEL) }
        type("demo123"); key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        Stand.until(what = "home") { m.view?.t == "home" && m.findKey(m.main, "big:live") != null }
        assertEquals("demo", m.core.sess?.user)
    }

    @Test fun logInWithActivationCode() = with(StartUse) {
        Stand.start()
        Stand.until(what = "login screen") { fields().isNotEmpty() }
        val before = hits("activate.php")
        // "a!" is refused on the device: the hit count for activate.php stays unchanged.
        type("a!"); key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(t("اكتب الكود صح"))
        assertEquals(before, hits("activate.php"))
        // UP returns to the code field, and two DEL presses erase the two typed characters.
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL)
        type("AB12-CD34"); key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("Code AB12-CD34 is not valid")
        // A well-formed code reaches the server exactly once and is refused there.
        assertEquals(before + 1, hits("activate.php"))
        assertNull(m.info)
    }

    @Test fun savedLoginStartsIntoHome() = with(StartUse) {
        val first = home(false)
        first.finish()
        Stand.start()
        var sawLogin = false
        // The condition runs on every pump, so any moment the login fields show during the second
        // start sets sawLogin.
        Stand.until(what = "home") { if (fields().isNotEmpty()) sawLogin = true; m.view?.t == "home" }
        assertFalse(sawLogin)
        assertEquals("demo", m.core.sess?.user)
    }

    @Test fun maintenanceFromConfigShowsMaintenance() = with(StartUse) {
        // Set before start, so the first config the app reads already has maintenance on.
        cfg().getJSONObject("maintenance").put("on", 1)
        Stand.start()
        waitFor("Down for maintenance, back soon")
        assertTrue(Stand.shows(t("التطبيق في صيانة")))
        assertTrue(fields().isEmpty())
    }

    @Test fun exitAsksFirst() = with(StartUse) {
        home()
        click("top:power")
        assertTrue(Stand.shows(t("الخروج من التطبيق؟")))
        key(KeyEvent.KEYCODE_DPAD_CENTER)                     // Cancel has the focus
        assertFalse(Stand.shows(t("الخروج من التطبيق؟")) || m.isFinishing)
        // On home, the first BACK only shows a hint and the second one finishes the activity.
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(Stand.shows(t("اضغط رجوع مرة تانية للخروج")))
        assertFalse(m.isFinishing)
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(m.isFinishing)
        Stand.start()
        Stand.until(what = "home") { m.view?.t == "home" }
        // LEFT moves focus off Cancel to the other button, and CENTER confirms the exit.
        click("top:power"); key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(m.isFinishing)
    }

    @Test fun backWalksTheHistory() = with(StartUse) {
        home()
        click("tile:2")                                      // the config's Drama tile
        waitFor("Silent River")
        assertEquals("browse", m.view?.t)
        // Focusing the card before the click gives the focus that the later BACK must restore.
        val card = at("k:vod:2004"); card.requestFocus(); card.performClick()
        Stand.until(what = "detail") { m.view?.t == "detail" }
        key(KeyEvent.KEYCODE_BACK)
        Stand.until(what = "browse with the card focused") { m.view?.t == "browse" && m.currentFocus?.getTag(R.id.lx_key) == "k:vod:2004" }
        key(KeyEvent.KEYCODE_BACK)
        Stand.until(what = "home") { m.view?.t == "home" }
        assertTrue(m.stack.isEmpty())
    }

    @Test fun adminCommandsFromConfig() = with(StartUse) {
        home()
        val ctl = cfg().getJSONObject("ctl")
        ctl.put("cid", 1).put("cmd", "msg").put("msg", "Hello from the admin")
        // 61 s of looper time is just over the config loop's minute, so one poll runs.
        later(61_000)
        waitFor("Hello from the admin")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        val loads = hits("get.php")
        // Each new command gets a new cid; the refresh must cause more get.php requests.
        ctl.put("cid", 2).put("cmd", "refresh")
        later(61_000)
        waitFor(t("تم تحديث المحتوى"))
        assertTrue(hits("get.php") > loads)
        ctl.put("blocked", 1).put("bmsg", "This box is blocked")
        later(61_000)
        waitFor("This box is blocked")
        // The block message must survive BACK.
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(Stand.shows("This box is blocked"))
    }

    @Test fun adminLogoutFromConfig() = with(StartUse) {
        // Answered at the first config fetch, while the shell's notifications fetch is under way.
        cfg().getJSONObject("ctl").put("cid", 1).put("cmd", "logout").put("msg", "Signed out by the admin")
        // Collects exceptions thrown on the test thread while the logout overlaps the
        // notifications fetch; the handler is removed before the check.
        val thrown = ArrayList<Throwable>(); Thread.currentThread().setUncaughtExceptionHandler { _, e -> thrown += e }
        Stand.start(); signIn("demo", "demo123")
        waitFor("Signed out by the admin")
        assertNull(m.info)
        later(3000); Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), thrown)
        // No layer may remain above the stage after the logout.
        assertSame(m.stage, m.topLayer())
        m.finish()
        Stand.start()
        Stand.until(what = "login screen") { fields().isNotEmpty() }
        // The next start shows login, because the logout removed the saved session.
        assertNull(m.core.sess)
    }
}
