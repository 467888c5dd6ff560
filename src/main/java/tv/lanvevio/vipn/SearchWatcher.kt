/*
 * Debounces a search field. Each afterTextChanged cancels the coroutine held in tj and launches a
 * new one on main.scope, which waits 450 ms and then calls viewSearchRun with the watcher's fixed
 * arguments. tj, last and job are Ref.ObjectRef holders, so the creator and the search see the
 * same current values.
 */
package tv.lanvevio.vipn

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SearchWatcher(private val tj: Ref.ObjectRef<Job?>, private val main: Main, private val input: EditText, private val last: Ref.ObjectRef<String>, private val v: V, private val out: LinearLayout, private val job: Ref.ObjectRef<Job?>, private val q: Int, private val w: Float) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Debounce: restart the pending search on every edit
        tj.element?.cancel()
        tj.element = main.scope.launch {
            // The search runs only after 450 ms with no further edit. For example, with keystrokes
            // 300 ms apart, every pending run is cancelled and only the last one fires.
            delay(450)
            // The last and job refs are passed through unchanged. This class never reads them.
            viewSearchRun(input, last, v, out, main, job, q, w)
        }
    }
}
