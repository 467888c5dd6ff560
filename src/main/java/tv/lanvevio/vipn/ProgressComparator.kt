package tv.lanvevio.vipn

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

// Orders progress keys by their stored "t" timestamp, missing entries count as 0.
class ProgressComparator(val map: JSONObject) : Comparator<String> {

    override fun compare(p0: String?, p1: String?): Int {
        // A non-object value or a missing "t" also yields 0.
        val p0time = map.optJSONObject(p0)?.optLong("t") ?: 0L
        val p1time = map.optJSONObject(p1)?.optLong("t") ?: 0L
        // Ascending, so t=5 sorts before t=9 and untimed keys come first.
        return compareValues(p0time, p1time)
    }
}
