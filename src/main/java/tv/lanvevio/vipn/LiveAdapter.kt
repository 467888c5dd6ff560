/*
 * Backs a RecyclerView of live channels, each row built in code with a number, a layered logo
 * tile, the name and a favorite heart. Pages of items are appended with add, and binding reads
 * sel, an item id, to mark the selected row and color its name gold. A click hands the item to
 * onChoose, while a long press toggles the favorite through Main and rebinds only that row. The
 * view holder keeps each child view so binding can update it directly.
 */
package tv.lanvevio.vipn

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class LiveAdapter(val m: Main) : RecyclerView.Adapter<LiveAdapter.VH>() {
    // Each item is paired with its display number: its own num, or a sequential position when it has none.
    val items = ArrayList<Pair<Item, Int>>()
    fun add(n: List<Item>, base: Int) {
        val s = items.size
        // With base 20 and nums [0, 7, 0] the stored numbers are 21, 7 and 23, because the
        // fallback uses the list index, not a count of unnumbered items.
        n.forEachIndexed { i, it -> items.add(it to (if (it.num > 0) it.num else base + i + 1)) }
        notifyItemRangeInserted(s, n.size)
    }
    /**
     * Rebinds every row without structural change, so a new sel or favorite state shows while
     * positions stay put.
     */
    fun refreshAll() { notifyItemRangeChanged(0, items.size) }
    fun clear() { items.clear(); notifyDataSetChanged() }
    fun refresh(id: Int) {
        val i = items.indexOfFirst { it.first.id == id }
        if (i >= 0) notifyItemChanged(i)
    }
    // Bring the channel onscreen, wait for its layout, then focus it.
    fun focusId(rv: RecyclerView, id: Int) {
        val i = items.indexOfFirst { it.first.id == id }
        if (i < 0) return
        // A row that is already laid out takes focus at once and the method returns without
        // scrolling.
        rv.findViewHolderForAdapterPosition(i)?.itemView?.let { it.requestFocus(); return }
        rv.scrollToPosition(i)
        // If the row still has no holder after the posted layout, nothing takes focus.
        rv.post { rv.findViewHolderForAdapterPosition(i)?.itemView?.requestFocus() }
    }
    var onChoose: ((Item) -> Unit)? = null
    /**
     * Holds an item id rather than a position; the default 0 marks a row selected only if some
     * item has id 0.
     */
    var sel = 0
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Each border width is clamped to at least 1 so a small density scale still leaves a
        // stroke.
        val b = Box(m).apply {
            st = Sty(bw = m.u(1).coerceAtLeast(1f), bc = Color.TRANSPARENT, radius = m.u(10))
            onSt = Sty(bg = withA(m.gold, 0.14f), bw = m.u(1).coerceAtLeast(1f),
                bc = Color.TRANSPARENT, radius = m.u(10))
            fst = Sty(bg = hex("#1c1810"), bw = m.u(1).coerceAtLeast(1f),
                bc = m.gold, radius = m.u(10), ringC = withA(m.gold, 0.55f),
                ring = m.u(2))
        }
        // LTR: number left, then the logo tile, name, favorite heart.
        val row = m.row(11).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            setPadding(m.ui(8), m.ui(4), m.ui(8), m.ui(4))
        }
        val num = m.txt("", 13, 400, hex("#9a9588")).center().one()
        row.addView(num, m.llp(44, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Logo tile: the poster gradient, the mark above it, and the channel logo on top;
        // while a logo is present its dark background hides the mark.
        val lg = android.widget.FrameLayout(m)
        val bgv = PosterBg(m).also { it.mark = false }
        lg.addView(bgv, android.widget.FrameLayout.LayoutParams(-1, -1))
        val mark = android.widget.ImageView(m).apply {
            setImageResource(R.drawable.lx_mark); scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            setPadding(m.ui(3), m.ui(3), m.ui(3), m.ui(3))
        }
        lg.addView(mark, android.widget.FrameLayout.LayoutParams(-1, -1))
        val logo = android.widget.ImageView(m).apply { scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            setPadding(m.ui(3), m.ui(3), m.ui(3), m.ui(3)) }
        lg.addView(logo, android.widget.FrameLayout.LayoutParams(-1, -1))
        // Rounding the outline and turning on clipToOutline clips all three layers of the tile to
        // the same corners.
        lg.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(v: android.view.View, o: android.graphics.Outline) {
                o.setRoundRect(0, 0, v.width, v.height, m.u(8)) }
        }
        lg.clipToOutline = true
        row.addView(lg, m.llp(36, 36))
        val name = m.txt("", 16, 600, hex("#f3efe6")).one().apply { gravity = Gravity.LEFT
            textDirection = android.view.View.TEXT_DIRECTION_LTR }
        row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val heart = Heart(m)
        row.addView(heart, m.llp(18, 17))
        b.addView(row, FrameLayout.LayoutParams(-1, -2))
        // Every row gets the same fixed height.
        b.layoutParams = RecyclerView.LayoutParams(-1, m.ui(42))
        b.isFocusable = true; b.isClickable = true
        return VH(b, num, lg, logo, bgv, name, heart)
    }
    override fun onBindViewHolder(h: VH, pos: Int) {
        val (item, num) = items[pos]
        h.num.text = num.toString()
        h.name.text = item.name
        h.b.on = item.id == sel
        h.name.setTextColor(if (item.id == sel) m.gold2 else hex("#f3efe6"))
        h.bgv.h = hue(item.name)
        // Holders are recycled, so the old logo is cleared first; otherwise a previous channel's
        // image would show while loading or when the icon is empty.
        h.logo.setImageDrawable(null)
        if (item.icon.isNotEmpty()) {
            h.logo.setBackgroundColor(hex("#0d0d10"))   // hide the mark only while a logo is present
            // When loading fails the background goes transparent again, so the mark beneath shows
            // through.
            Img.load(h.logo, item.icon, false, onFail = { h.logo.setBackgroundColor(Color.TRANSPARENT) })
        } else h.logo.setBackgroundColor(Color.TRANSPARENT)
        // Favorites are keyed with a "live:" prefix and the item id.
        h.heart.visibility = if (m.favs.contains("live:${item.id}")) View.VISIBLE else View.GONE
        h.b.setTag(R.id.lx_key, "ch:${item.id}")
        h.b.setOnClickListener { onChoose?.invoke(item) }
        // Rebinding only this row makes the heart follow the toggled favorite.
        h.b.longPress = { m.favToggle(item, "live", null); refresh(item.id) }
    }
    class VH(val b: Box, val num: Txt, val lg: android.widget.FrameLayout,
             val logo: android.widget.ImageView, val bgv: PosterBg, val name: Txt, val heart: Heart) : RecyclerView.ViewHolder(b)
}
