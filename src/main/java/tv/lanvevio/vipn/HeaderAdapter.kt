/*
 * Prepends one fixed-height header row to a `PosterAdapter`. Position 0 uses view type 1 and gets
 * a wrapper around the supplied header view; every other position is handed to the inner adapter
 * with the position shifted down by one.
 */
package tv.lanvevio.vipn

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

/** Row 0 = a static header that scrolls away with the posters; rows 1.. = posters. */
class HeaderAdapter(
    val header: View,
    val inner: PosterAdapter,
    val headerH: Int,
    val gap: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class HV(v: View) : RecyclerView.ViewHolder(v)

    override fun getItemCount() = inner.itemCount + 1
    override fun getItemViewType(position: Int) = if (position == 0) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            (header.parent as? ViewGroup)?.removeView(header)
            val wrap = FrameLayout(parent.context)
            wrap.addView(header, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START).apply { bottomMargin = headerH - (headerH * 56 / 72) })
            wrap.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, headerH)
            return HV(wrap)
        }
        return inner.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header row has nothing to bind.
        if (position > 0) inner.onBindViewHolder(holder as PosterAdapter.VH, position - 1)
    }
}
