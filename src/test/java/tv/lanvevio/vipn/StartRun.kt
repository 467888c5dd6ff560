package tv.lanvevio.vipn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyCharacterMap
import android.view.KeyEvent
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the stand-in server on a loopback port, Core pointed at it, App and
 * Main under Robolectric with native graphics. Plays the steps file given by -Dsteps (one a line:
 * key NAME, text STRING, wait MS, shot NAME) and writes target/shots/NAME.png for each shot with
 * the texts on screen, and the phone remote's address once it runs. Its name keeps it out of the
 * test command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi", shadows = [KeyInstrumentation::class])
class StartRun {
    @Test
    fun run() {
        println("stand-in server: " + Stand.server.base())
        Stand.start()
        Stand.pump(3000)
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: listOf("shot start")
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val (cmd, arg) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (cmd) {
                "key" -> Stand.key(KeyEvent.keyCodeFromString("KEYCODE_" + arg.uppercase()))
                "text" -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray())
                    ?.forEach { Stand.act!!.dispatchKeyEvent(it) }.also { Stand.pump(150) }
                "wait" -> Stand.pump(arg.toLong())
                "shot" -> shot(arg)
                else -> println("unknown step: $line")
            }
        }
    }

    private fun shot(name: String) {
        val root = Stand.act!!.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File("target/shots/$name.png").apply { parentFile.mkdirs() }
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== shot $name -> $f")
        Stand.texts(root).forEach { println("  $it") }
        // The phone remote's address once the shell started it (its token and port are in the app's preferences).
        Stand.act!!.getSharedPreferences("lx_remote", 0).run { getString("tok", null)?.let { println("phone remote: http://127.0.0.1:${getInt("port", 8765)}/?k=$it") } }
    }
}
