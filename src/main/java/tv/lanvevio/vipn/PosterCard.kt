/*
 * Builds a focusable poster tile whose rounded, clipped frame stacks several layers: a gradient
 * background tinted by the title's hue, a watermark mark, the poster image, a bottom shade, the
 * title, type/rating/year tags, a progress strip and a favourite heart. Outside home mode, a
 * caption sits below the frame. The constructor assembles this view tree once. bind then fills it
 * for each item, hiding every overlay that has no data, and clears the old image before Img.load
 * runs. While the card has focus, dispatchDraw paints a gold ring over the frame after the
 * children draw.
 */
package tv.lanvevio.vipn

import android.graphics.Canvas
import android.graphics.Color
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.Locale

/* ----------------------------------------------------------------------- */
/*  Stylized poster card — gradient art, icon watermark, overlay texts.     */

class PosterCard(val m: Main, val home: Boolean, val w: Float) : Box(m) {

    val bg =  PosterBg(m)
    val img = ImageView(m).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val markIv = ImageView(m).apply {
        setImageResource(R.drawable.lx_mark); scaleType = ImageView.ScaleType.FIT_CENTER
    }
    val frame = Box(m)
    val name = m.txt("", 14.5f, 700, hex("#f3efe6")).center()
    val tgs = m.col(3)
    val tType = tag(false); val tRate = tag(true); val tYear = tag(true)
    val pb = FrameLayout(m)
    val pbIn = View(m)
    val heart = Heart(m)
    val cap = m.txt("", 14, 400, hex("#aaa496")).center().one()

    var item: Item? = null
    var kind = ""
    /**
     * Home cards use a fixed height of 170, while other cards keep a 2:3 poster shape, so w = 120
     * gives 180.
     */
    val imgH = if (home) 170f else w * 1.5f

    private fun tag(dark: Boolean) = m.txt("", if (home) 10 else 12, 800,
        if (dark) Color.WHITE else m.gold2).one().apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(m.ui(if (home) 6 else 5), 0, m.ui(if (home) 6 else 5), 0)
        background = StyDrawable(if (dark) Sty(bg = rgba(12,12,16,0.96f),
            radius = m.u(if (home) 4 else 5), bw = m.u(1).coerceAtLeast(1f),
            bc = withA(Color.WHITE, 0.14f))
        else Sty(bg = withA(Color.BLACK, 0.55f), radius = m.u(if (home) 4 else 5)))
    }

    private val ringSt = Sty(radius = m.u(if (home) 12 else 8),
        ring = m.u(3.5f), ringC = withA(m.gold, 0.95f),
        outline = m.u(1.2f), outlineC = withA(Color.WHITE, 0.9f),
        outlineOff = m.u(3.5f))

    init {
        st = Sty(radius = m.u(9))
        focusScale = if (home) 1.08f else 1.06f
        frame.apply {
            st = Sty(radius = m.u(if (home) 12 else 8),
                bw = m.u(1).coerceAtLeast(1f), bc = m.th.bdA(.45f))
            fst = st.copy { bc = m.gold }
            clipRound = true
        }
        // gradient art
        frame.addView(bg, FrameLayout.LayoutParams(-1,-1))
        // The watermark is 74% of the card width and centred, and a bottom margin of 28% of the
        // image height lifts it clear of the title area.
        frame.addView(markIv, FrameLayout.LayoutParams(
            (m.u(w)*0.74f).toInt(), -1, Gravity.CENTER).apply { bottomMargin = (m.u(imgH)*0.28f).toInt() })
        // The image is added after the watermark, so a loaded poster covers it even though markIv
        // stays visible underneath.
        frame.addView(img, FrameLayout.LayoutParams(-1,-1))
        frame.addView(BottomShade(m), FrameLayout.LayoutParams(-1,-1))
        // title
        name.maxLines = 2; name.ellipsize = TextUtils.TruncateAt.END
        name.setShadowLayer(m.u(6), 0f, m.u(2), Color.BLACK)
        name.textDirection = View.TEXT_DIRECTION_ANY_RTL
        // A spacing multiplier of 0.62 packs a two-line title tightly into the bottom margin area.
        name.setLineSpacing(0f, 0.62f)
        frame.addView(name, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)
            .apply { leftMargin = m.ui(6); rightMargin = m.ui(6); bottomMargin = m.ui(6) })
        // top tags
        val tagH = m.ui(if (home) 17 else 20)
        tgs.addView(tType, LinearLayout.LayoutParams(-2, tagH))
        tgs.addView(tRate, LinearLayout.LayoutParams(-2, tagH))
        frame.addView(tgs, FrameLayout.LayoutParams(-2, -2)
            .apply { leftMargin = m.ui(if (home) 5 else 7); topMargin = m.ui(if (home) 5 else 7) })
        frame.addView(tYear, FrameLayout.LayoutParams(-2, tagH, Gravity.END)
            .apply { rightMargin = m.ui(if (home) 5 else 7); topMargin = m.ui(if (home) 5 else 7) })
        // progress
        pb.setBackgroundColor(withA(Color.WHITE, .2f))
        pbIn.setBackgroundColor(m.gold)
        pb.addView(pbIn, FrameLayout.LayoutParams(0,-1))
        frame.addView(pb, FrameLayout.LayoutParams(-1, m.ui(4), Gravity.BOTTOM))
        // fav
        frame.addView(heart, FrameLayout.LayoutParams(m.ui(20), m.ui(19), Gravity.END)
            .apply { topMargin = m.ui(36); rightMargin = m.ui(8) })
        // layout
        val col = m.col()
        col.addView(frame, LinearLayout.LayoutParams(-1, m.ui(imgH)))
        if (!home) col.addView(cap, LinearLayout.LayoutParams(-1, m.ui(19)).apply { topMargin = m.ui(3) })
        addView(col, FrameLayout.LayoutParams(-1,-2))
        isFocusable = true; isClickable = true
        // Focus changes are mirrored into frame.lit, so the frame styling follows whether this
        // card has focus.
        onChange = { frame.lit = isFocused }
    }

    fun bind(it: Item, kind: String, tagLabel: String?, sub: String?, prog: Int, fav: Boolean, yr0: String) {
        item = it; this.kind = kind
        val title = it.name.trim()
        name.text = title
        bg.h = hue(title)
        // A rating that is not numeric, or that falls outside (0, 10], yields an empty string and
        // hides the rating tag.
        val r = it.rating.toDoubleOrNull() ?: 0.0
        // Locale.US keeps a dot as the decimal mark, so "8" becomes "8.0" in every locale.
        val rs = if (r > 0 && r <= 10) "%.1f".format(Locale.US, r) else ""
        if (tagLabel != null) { tType.text = t(tagLabel); tType.visibility = View.VISIBLE } else tType.visibility = View.GONE
        if (rs.isNotEmpty()) {
            // star glyph tinted, rating value in the default color
            val star = SpannableString("\u2605 " + rs)
            // The span covers only index 0, which is the star glyph.
            star.setSpan(ForegroundColorSpan(m.gold2), 0, 1, 0)
            tRate.text = star; tRate.visibility = View.VISIBLE
        } else tRate.visibility = View.GONE
        // The tag column collapses entirely when both of its tags are gone, so it takes no space.
        tgs.visibility = if (tType.visibility == View.VISIBLE || tRate.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        // Gives group 1 of the first YR_END pattern that matches the raw name, or an empty string
        // when none match.
        val yr = YR_END.firstNotNullOfOrNull { re -> re.find(it.name)?.groupValues?.get(1) } ?: ""
        // The year is taken in this order: the item's own year via yearOf, then the caller's yr0,
        // then the year found in the name.
        val yearTxt = yearOf(it.year).ifEmpty { yr0 }.ifEmpty { yr }
        if (yearTxt.isNotEmpty()) { tYear.text = yearTxt; tYear.visibility = View.VISIBLE } else tYear.visibility = View.GONE
        // The caption prefers the supplied subtitle and falls back to the year text.
        cap.text = sub ?: yearTxt
        if (prog > 0) {
            pb.visibility = View.VISIBLE
            // Posting defers the work until layout, so pb.width is known; with width 200 and prog
            // 37, the fill is 200 * 37 / 100 = 74 px.
            pb.post { pbIn.layoutParams = FrameLayout.LayoutParams(
                pb.width * prog / 100, -1) }
        } else pb.visibility = View.GONE
        heart.visibility = if (fav) View.VISIBLE else View.GONE

        // Clearing the previous drawable and re-showing the watermark means a reused card shows
        // the mark, not the last poster, until the new image arrives.
        img.setImageDrawable(null); markIv.visibility = View.VISIBLE
        Img.load(img, it.icon, true, fade = true)
    }

    override fun dispatchDraw(c: Canvas) {
        super.dispatchDraw(c)
        // The ring is drawn after super, so it sits on top of all children, and only once the
        // frame has been laid out.
        if (isFocused && frame.width > 0) {
            c.save()
            // frame coordinates inside root — translate
            val fx = frame.left.toFloat() + (frame.parent as View).left
            val fy = frame.top.toFloat() + (frame.parent as View).top
            c.translate(fx, fy)
            StyPaint.draw(c, ringSt, frame.width.toFloat(), frame.height.toFloat())
            c.restore()
        }
    }
}
