/*
 * Mutable state holder: kind, id, title and icon are fixed at construction, while every other
 * field starts false, 0, empty or null and is set by outside code, including two coroutine Job
 * slots and two callbacks.
 */
package tv.lanvevio.vipn

import android.view.View
import kotlinx.coroutines.Job

class P(
    val kind: String,
    val id: Int,
    val title: String,

    val icon: String,
) {
    /**
     * None of these flags are read or written inside this class.
     */
    var on = false
    var preview = false
    var failed = false
    var full = false
    var fullAsk = false
    var fromStart = false
    var fsReq = false

    var posTimer: Job? = null

    var onAt = 0L

    var rt: Job? = null
    var vid: View? = null

    var onZap: ((Item) -> Unit)? = null
    var ext: String = ""
    var codec: String = ""
    var cat: String = ""
    var liveList: List<Item> = emptyList()
    var group: String = ""
    var series: SeriesRef? = null

    var pq: Int = 0
    var ph: Txt? = null

    var lastR: String = ""
    var showErr: ((String) -> Unit)? = null
}
