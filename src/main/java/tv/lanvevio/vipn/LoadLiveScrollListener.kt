/*
 * Pages the live-channel list from scroll events, loading more once the user nears the end of the
 * loaded items. Ref holders let this listener read done, busy and page values that change after it
 * is built.
 */
package tv.lanvevio.vipn

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

// Loads the next page once the list is scrolled to within 8 items of its end.
class LoadLiveScrollListener(
  private val done: Ref.BooleanRef,
  private val busy: Ref.BooleanRef,
  private val all: ArrayList<Item>,
  private val page: Ref.IntRef,
  private val token: Ref.IntRef,
  private val main: Main,
  private val catRef: Ref.ObjectRef<CatRef>,
  private val okf: () -> Boolean,
  private val left: FrameLayout,
  private val spin: Spinner,
  private val emptyView: Ref.ObjectRef<View?>,
  private val total: Ref.IntRef,
  private val ad: LiveAdapter,
  private val catCount: Txt,
  private val box: FrameLayout,
  private val state: V,
) : RecyclerView.OnScrollListener() {
  override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
    // The cast assumes a LinearLayoutManager; any other manager, or none, throws here.
    val lm = r.layoutManager as LinearLayoutManager
    // With 40 items, loading starts once the last visible position reaches 32. With fewer than 8
    // items the threshold is negative, so any scroll triggers a load. While busy or done is set,
    // scrolling starts no further load.
    if (!done.element && !busy.element && lm.findLastVisibleItemPosition() >= all.size - 8) loadLiveNext(busy, done, page, token, main, catRef, okf, left, spin, emptyView, total, all, ad, catCount, box, state)
  }
}
