/*
 * Glide target that sizes and places a loaded bitmap so that the sub-rectangle given in rect, as
 * fractions of the bitmap, sits centred in the area, shifted by dx and dy percent. On failure the
 * container's content is replaced by the label filling it.
 */
package tv.lanvevio.vipn

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import org.json.JSONArray

class TileTarget(
    private val rect: JSONArray,
    private val width: Float,
    private val height: Float,
    private val zoom: Double,
    private val imageView: ImageView,
    private val dx: Double,
    private val dy: Double,
    private val container: Box,
    private val label: Txt,
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(bm: Bitmap, transition: Transition<in Bitmap>?) {
        val bw = bm.width.toFloat()
        val bh = bm.height.toFloat()
        val fx = rect.optDouble(0).toFloat()
        val fy = rect.optDouble(1).toFloat()
        val fw = rect.optDouble(2).toFloat()
        val fh = rect.optDouble(3).toFloat()
        // Takes the smaller fit of the rect into 76% of width and 60% of height, times zoom; e.g.
        // width 1000, fw 0.5, bw 800 gives 760/400 = 1.9 horizontally.
        val scale = Math.min(width * 0.76f / (fw * bw), height * 0.60f / (fh * bh)) * zoom.toFloat()
        imageView.setImageBitmap(bm)
        val lp = FrameLayout.LayoutParams(Math.round(bw * scale), Math.round(bh * scale))
        // Subtracting the rect centre's scaled offset lines that point up with the area centre
        // plus dx% of width.
        lp.leftMargin = Math.round(width / 2f + dx.toFloat() * width / 100f - (fx + fw / 2f) * bw * scale)
        lp.topMargin = Math.round(height / 2f + dy.toFloat() * height / 100f - (fy + fh / 2f) * bh * scale)
        imageView.layoutParams = lp
        // The image becomes fully opaque only after it has been sized and positioned.
        imageView.alpha = 1.0f
    }

    override fun onLoadCleared(placeholder: Drawable?) {}

    override fun onLoadFailed(errorDrawable: Drawable?) {
        container.removeAllViews()
        container.addView(label, FrameLayout.LayoutParams(-1, -1))
    }
}
