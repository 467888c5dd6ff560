package tv.lanvevio.vipn

import android.app.Activity
import android.app.Instrumentation
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import stub.StubServer

/**
 * Test helper: one stand-in server per JVM (Core's backend property points at it before App
 * starts), and the waits and key presses that drive the app the way a remote control would.
 */
object Stand {
    val server: StubServer by lazy {
        StubServer.start(Integer.getInteger("lx.port", 0), File(System.getProperty("lx.data", "stubs/data")))
            .also { System.setProperty("lx.backend", it.base()) }
    }

    /** Runs the main looper and lets the IO threads work, for ms of real time. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Pumps until ok() holds; fails after ms. */
    fun until(ms: Long = 15000, what: String = "condition", ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; on screen: ${texts(null)}")
            pump(50)
        }
    }

    var act: Activity? = null

    /** Starts Main the way a TV does: out of touch mode, so D-pad focus works. */
    fun start(): Activity {
        server.read.clear()   // each start finds the stand-in's notifications unread
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        return Robolectric.buildActivity(Main::class.java).setup().get().also { a ->
            act = a
            // Robolectric's Activity.getCurrentFocus answers a field it never sets; the app reads it.
            a.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> shadowOf(a).setCurrentFocus(now) }
            pump(300)
        }
    }

    /** A key as the window delivers it, then pumps. */
    fun key(code: Int, a: Activity = act!!) { press(code, a); pump(150) }

    /** A key as the window delivers it: to the activity, then, if nothing took an arrow, to focus search. */
    fun press(code: Int, a: Activity) {
        val t = SystemClock.uptimeMillis()
        val took = a.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        a.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP; KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT; KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> 0
        }
        if (!took && dir != 0) a.window.decorView.findFocus()?.focusSearch(dir)?.requestFocus(dir)
    }

    /** The texts of the shown TextViews, in tree order. */
    fun texts(root: View?): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        (root ?: act?.window?.decorView)?.let { walk(it) }
        return out
    }

    fun shows(s: String) = texts(null).any { it.contains(s) }
}

/**
 * Host piece for the tests and the start command (StartRun), where the phone remote's keys arrive:
 * Robolectric's Instrumentation.sendKeyDownUpSync delivers nothing. Here it hands the key to the
 * resumed activity on the main looper as the window would (Stand.press), and waits for it.
 */
@Implements(Instrumentation::class)
class KeyInstrumentation : ShadowInstrumentation() {
    @Implementation
    protected fun sendKeyDownUpSync(key: Int) {
        val done = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post {
            ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).firstOrNull()?.let { Stand.press(key, it) }
            done.countDown()
        }
        done.await(5, TimeUnit.SECONDS)
    }
}
