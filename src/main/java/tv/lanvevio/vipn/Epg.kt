/*
 * Keeps one cached guide object, loaded through main.core.epg(), and answers what is airing on a
 * named stream. load must fill d first, because forName, cur and native all return null without
 * it. load also clears the per-name memo and sets skew so that now() follows the guide's clock.
 * forName finds a stream's channel entry by trying the guide's "map" overrides first and then the
 * key built by sig. cur and native then read that entry's "p" rows of [startSec, stopSec, ...].
 */
package tv.lanvevio.vipn

import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// EPG guide
object Epg {
    var at = 0L
    var d: JSONObject? = null
    /**
     * Set by load as guide "now" in ms minus "got"; native subtracts it again to turn guide times
     * back into device milliseconds.
     */
    private var skew = 0L          // ms added to device time
    private val memo = HashMap<String, JSONObject?>()

    class Cur(val cur: JSONArray?, val next: JSONArray?, val i: Int)

    // Show key for a channel name (alkass / beIN SPORTS normalization), "" when none
    fun sig(name: String): String {
        // The padding spaces let word-boundary and token matches work at both ends of the name.
        var s = ((name.lowercase()).let { " $it " })
        s = s.replace(Regex("(?:بي|بى)\\s*(?:ان|إن|أن)\\s*(?:سبورتس|سبورت|سبورث)|بين\\s*سبورتس?|beinsports"), " bein sports ")
        s = s.replace(Regex("(?:بي|بى)\\s*(?:ان|إن|أن)"), " bein ")
        s = s.replace(Regex("\\bbe\\s+in\\b"), " bein ")
        // Event channels never get a key.
        if (Regex("event|إيفنت|ايفنت|حدث").containsMatchIn(s)) return ""
        s = s.replace(Regex("[-_|.()\\[\\]{}]"), " ")
        // ALKASS: alkass 1..10, shoof/شوف is ignored
        if (Regex("\\bal\\s*kass\\b|\\balkass\\b|الكاس|الكأس").containsMatchIn(s) && !Regex("shoof|شوف").containsMatchIn(s)) {
            val wm = mapOf("one" to 1, "two" to 2, "three" to 3, "four" to 4, "five" to 5, "six" to 6, "seven" to 7, "eight" to 8, "nine" to 9, "ten" to 10,
                "الأولى" to 1, "الاولى" to 1, "الثانية" to 2, "الثالثة" to 3, "الرابعة" to 4, "الخامسة" to 5, "السادسة" to 6, "السابعة" to 7, "الثامنة" to 8)
            var k = 0
            // The first number word or 1–2 digit token wins; "al kass two hd" gives k = 2 and
            // returns "alkass 2".
            for (w in s.split(Regex("\\s+"))) { wm[w]?.let { k = it }; if (k > 0) break; if (Regex("^\\d{1,2}$").matches(w)) { k = w.toInt(); break } }
            // When no token matched, a digit glued to a word still counts: in "alkass4 hd" it
            // finds 4. A number followed by "p" is skipped.
            if (k == 0) Regex("(?:^|[^\\d])(\\d{1,2})(?![\\d])(?!\\s*p\\b)").find(s)?.let { k = it.groupValues[1].toInt() }
            return if (k in 1..10) "alkass $k" else ""
        }
        // beIN SPORTS — token pick by tier, number and language
        if (!s.contains("bein")) return ""
        s = s.replace(Regex("[_\\-|:.,()\\[\\]{}+]"), " ")
        // Splits glued forms such as "bein2" into "bein 2". The next replace rejoins "4 k" as
        // "4k".
        s = s.replace(Regex("([a-z\\u0600-\\u06ff])(\\d)"), "$1 $2")
        s = s.replace(Regex("(\\d)([a-z])"), "$1 $2")
        s = s.replace(Regex("\\b(\\d) k\\b"), "$1k")
        var tier = ""; var num = ""; var lang = ""; var fourk = false
        for (t in s.split(Regex("\\s+"))) when {
            t.isEmpty() -> {}
            t == "max" -> tier = "max"
            t == "xtra" || t == "extra" || t == "إكسترا" || t == "اكسترا" -> tier = "xtra"
            t == "afc" -> tier = "afc"
            t == "news" || t == "الإخبارية" || t == "الاخبارية" || t == "أخبار" || t == "اخبار" -> tier = "news"
            t == "nba" -> tier = "nba"
            t == "english" || t == "eng" || t == "en" -> lang = "english"
            t == "french" || t == "fr" || t == "francais" || t == "français" -> lang = "french"
            t == "4k" || t == "uhd" -> fourk = true
            // Only the first usable number from 1 to 20 is kept.
            Regex("^\\d{1,2}$").matches(t) && num.isEmpty() -> { val nn = t.toInt(); if (nn in 1..20) num = nn.toString() }
        }
        // News and NBA keys carry no number.
        if (tier == "news" || tier == "nba") return "sports $tier"
        if (tier.isNotEmpty()) return "sports $tier" + if (num.isNotEmpty()) " $num" else ""
        if (num.isEmpty()) return if (fourk) "sports 4k" else ""
        // "beIN SPORTS 3 EN" has the tokens bein, sports, 3, en, which give "sports 3 english".
        return "sports $num" + if (lang.isNotEmpty()) " $lang" else ""
    }

    suspend fun load(main: Main, force: Boolean): JSONObject? {
        // The cached guide is reused for 15 minutes. If the fetch fails, the old d is returned,
        // which may be null.
        if (!force && d?.let { System.currentTimeMillis() - at < 15 * 60 * 1000 } == true) return d
        val j = main.core.epg() ?: return d
        d = j; at = j.optLong("got", System.currentTimeMillis()); memo.clear()
        if (j.has("now") && j.has("got")) skew = j.optLong("now") * 1000 - j.optLong("got")
        return d
    }

    fun now(): Long = (System.currentTimeMillis() + skew) / 1000

    // Seconds to local "HH:mm"
    fun hm(sec: Long): String {
        val c = Calendar.getInstance()
        c.timeInMillis = sec * 1000
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    // Resolve a stream name to a guide channel object (map override by name, else sig)
    fun forName(name: String): JSONObject? {
        val d = this.d ?: return null; if (!d.truthy("on")) return null
        val ch = d.optJSONObject("ch") ?: return null
        // Misses are stored as null too, so each name is resolved once per load.
        if (memo.containsKey(name)) return memo[name]
        val low = name.lowercase()
        var key = ""
        // Map rows are [substring, key] and are matched case-insensitively; the first hit wins,
        // even if its key is absent from ch.
        d.optJSONArray("map")?.let { a -> for (i in 0 until a.length()) { val r = a.optJSONArray(i) ?: continue; val m = r.optString(0); if (m.isNotEmpty() && low.contains(m.lowercase())) { key = r.optString(1); break } } }
        if (key.isEmpty()) {
            key = sig(name)
            // If a language key is missing, the plain key is tried: "sports 3 english" falls back
            // to "sports 3".
            if (key.isNotEmpty() && !ch.has(key)) { val base = key.replace(Regex(" (english|french)$"), ""); key = if (ch.has(base)) base else "" }
        }
        val o = if (key.isNotEmpty()) ch.optJSONObject(key) else null
        memo[name] = o; return o
    }

    fun cur(ch: JSONObject?): Cur? {
        val p = ch?.optJSONArray("p") ?: return null
        val n = now()
        var idx = -1
        for (i in 0 until p.length()) {
            val r = p.optJSONArray(i) ?: continue
            // The scan stops at the first future start, so it relies on rows sorted by start. idx
            // ends on the last row with start ≤ n < stop.
            if (r.optLong(0) > n) break
            if (r.optLong(1) > n) idx = i
        }
        // When nothing is airing, the first future row comes back as next, with cur null.
        if (idx < 0) { for (i in 0 until p.length()) { val r = p.optJSONArray(i) ?: continue; if (r.optLong(0) > n) return Cur(null, r, i) }; return null }
        var ni = idx + 1
        // Rows that already started, for example overlaps, are skipped so next begins after now.
        while (ni < p.length() && (p.optJSONArray(ni)?.optLong(0) ?: 0L) <= n) ni++
        return Cur(p.optJSONArray(idx), p.optJSONArray(ni), idx)
    }

    // Up to six programmes from the current one: [[startMs, stopMs, title, desc], ...]
    fun native(name: String): JSONArray? {
        val d = this.d ?: return null; if (!d.truthy("on")) return null
        if (!(d.optJSONObject("show")?.truthy("bar") == true)) return null
        val ch = forName(name) ?: return null
        val cu = cur(ch) ?: return null
        val list = ch.optJSONArray("p") ?: return null
        val out = JSONArray()
        // Starts at cu.i, which is the next programme's index when nothing is airing.
        for (i in cu.i until minOf(list.length(), cu.i + 6)) {
            val r = list.optJSONArray(i) ?: continue
            val (t, desc) = title(r)
            out.put(JSONArray().put(r.optLong(0) * 1000 - skew).put(r.optLong(1) * 1000 - skew).put(t).put(desc))
        }
        return out
    }

    /**
     * When Lang.en is true, fields 2 and 3 are used. Otherwise field 4 is used, falling back to
     * field 2, with field 5 as the description.
     */
    fun title(p: JSONArray): Pair<String, String> =
        if (Lang.en) Pair(p.optString(2), p.optString(3))
        else { val ar = p.optString(4); Pair(ar.ifEmpty { p.optString(2) }, p.optString(5)) }
}
