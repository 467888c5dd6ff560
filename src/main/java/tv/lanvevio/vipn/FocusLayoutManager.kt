package tv.lanvevio.vipn

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Horizontal row that moves focus to the neighbouring item, scrolling it into view
// first when it is not laid out yet.
class FocusLayoutManager(main: Main, private val prow: RecyclerView) :
    LinearLayoutManager(main, RecyclerView.HORIZONTAL, false) {
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) return null
        val holder = prow.findContainingItemView(focused) ?: return null
        val pos = getPosition(holder)
        val next = pos + if (direction == View.FOCUS_RIGHT) 1 else -1
        // An unlaid neighbour is scrolled to and focused in a posted callback; returning focused
        // keeps focus in the row meanwhile.
        if (next in 0 until itemCount) {
            val view = findViewByPosition(next)
            if (view != null) return view
            scrollToPosition(next)
            prow.post { findViewByPosition(next)?.requestFocus() }
            return focused
        }
        // Only left past the first item returns null, letting default search leave the row.
        return if (direction == View.FOCUS_LEFT && next < 0) null else focused
    }
}
