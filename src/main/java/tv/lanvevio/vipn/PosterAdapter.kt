package tv.lanvevio.vipn

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

// Poster-card adapter: recycled cards, bound only while visible.
class PosterAdapter(
  val m: Main,
  val home: Boolean,
  val cardW: Float = 100f,
  // returns the two label lines for an item's card (second may be null)
  val opts: (Item, kind: String) -> Pair<String?, String?> =
    { _, k -> (if (k == "series") "SERIES" else "MOVIE") to null },
  val onOpen: ((Item, String) -> Unit)? = null,
  // watch progress per item, shown on the card
  val progOf: ((Item) -> Int)? = null) :
  RecyclerView.Adapter<PosterAdapter.VH>() {

  class VH(val c: PosterCard) : RecyclerView.ViewHolder(c)

  var items = listOf<Pair<Item, String>>()          // (item, kind)

  fun set(n: List<Pair<Item, String>>) {
    /**
     * Skips the full refresh when the list has the same ids and kinds in the same order, so other
     * changed fields on an item with the same id do not rebind.
     */
    if (n.size == items.size && n.indices.all { n[it].first.id == items[it].first.id && n[it].second == items[it].second }) return
    items = n; notifyDataSetChanged()
  }

  fun add(n: List<Pair<Item, String>>) {
    // New items go after the old end, e.g. 20 existing plus 10 new notifies an insertion at 20
    // with a count of 10.
    val s = items.size; items = items + n; notifyItemRangeInserted(s, n.size)
  }

  override fun getItemCount() = items.size

  override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
    val card = PosterCard(m, home, cardW)
    card.layoutParams = RecyclerView.LayoutParams(m.ui(cardW), ViewGroup.LayoutParams.WRAP_CONTENT)
      .apply { if (home) marginEnd = m.ui(11) }
    return VH(card)
  }

  override fun onBindViewHolder(h: VH, pos: Int) {
    val (item, kind) = items[pos]
    val (tagLabel, sub) = opts(item, kind)
    h.c.bind(item, kind, tagLabel, sub, progOf?.invoke(item) ?: 0, m.favs.contains("$kind:${item.id}"), m.yrMem[kind + item.id] ?: "")
    h.c.setTag(R.id.lx_key, "k:$kind:${item.id}")
    // Uses openItem when no onOpen handler was given.
    h.c.setOnClickListener { (onOpen ?: { i: Item, kk: String -> m.openItem(i, kk) }).invoke(item, kind) }
    h.c.longPress = { m.favToggle(item, kind, h.c) }
    // fetch the year when the card doesn't show one yet, then rebind if the card still shows this item
    if (h.c.tYear.visibility != View.VISIBLE && (kind == "vod" || kind == "series")) {
      m.wantYear(item, kind) {
        // The holder may have been recycled for another item before the year arrives, so it
        // rebinds only if it still shows this exact instance.
        if (h.c.item === item) h.c.bind(item, kind, tagLabel, sub, progOf?.invoke(item) ?: 0, m.favs.contains("$kind:${item.id}"), m.yrMem[kind + item.id] ?: "")
      }
    }
  }
}
