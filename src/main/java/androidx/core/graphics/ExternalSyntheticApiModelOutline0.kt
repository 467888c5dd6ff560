/*
 * Static helpers that build a JobWorkItem or ShortcutInfo.Builder, cast to
 * MediaBrowser.ItemCallback, or do nothing; they share no state.
 */
package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo

public object ExternalSyntheticApiModelOutline0 {
  @JvmStatic
  public fun newJobWorkItem(intent: Intent): JobWorkItem {
    return JobWorkItem(intent)
  }

  @JvmStatic
  public fun newShortcutInfoBuilder(context: Context, s: String):
      android.content.pm.ShortcutInfo.Builder {
    return ShortcutInfo.Builder(context, s)
  }

  @JvmStatic
  public fun castToItemCallback(o: Any?): android.media.browse.MediaBrowser.ItemCallback? {
    // Null passes through; a non-null object of another type throws ClassCastException.
    return o as android.media.browse.MediaBrowser.ItemCallback?
  }

  @JvmStatic
  public fun noop() {
  }
}
