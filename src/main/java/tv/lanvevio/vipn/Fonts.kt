package tv.lanvevio.vipn

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import java.util.HashMap

// Maps a weight int to the matching bundled Cairo face, cached per weight bucket;
// falls back to Typeface.DEFAULT when the font can't be loaded.
object Fonts {
    private val typefaceCache = HashMap<Int, Typeface>()
    fun get(c: Context, w: Int): Typeface {
        // Weights below 600 all use regular; e.g. 650 maps to 600.
        val bucket = if (w >= 900) 900 else if (w >= 800) 800 else if (w >= 700) 700 else if (w >= 600) 600 else 400
        return typefaceCache.getOrPut(bucket) {
            val res = when { bucket >= 900 -> R.font.cairo_black; bucket >= 800 -> R.font.cairo_w800; bucket >= 700 -> R.font.cairo_bold; bucket >= 600 -> R.font.cairo_w600; else -> R.font.cairo_regular }
            // A load failure caches Typeface.DEFAULT for that bucket, so it is not retried.
            try { ResourcesCompat.getFont(c, res) } catch (e: Exception) { null } ?: Typeface.DEFAULT
        }
    }
}
