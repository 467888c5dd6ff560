package tv.lanvevio.vipn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Runtime Arabic ↔ English UI translation. Loads the bundled i18n.json asset:
 * exact-match dictionaries (E / EA) plus regex rule packs (R / RA) applied when
 * no dictionary entry matches.
 */
object Lang {
    private lateinit var ctx: Context
    private val E = HashMap<String, String>(); private val EA = HashMap<String, String>()
    private val R = ArrayList<Pair<Regex, String>>(); private val RA = ArrayList<Pair<Regex, String>>()
    /**
     * Arabic block U+0600–U+06FF and ASCII Latin letters detect which script a string contains.
     */
    private val AR = Regex("[\u0600-\u06FF]"); private val LAT = Regex("[A-Za-z]")

    fun init(c: Context) {
        ctx = c.applicationContext
        // If the asset is missing or malformed, the tables stay partly or fully empty and tr
        // returns strings unchanged.
        try {
            val asset = c.assets.open("i18n.json").bufferedReader().use { it.readText() }
            val root = JSONObject(asset)
            load(root.getJSONObject("E"), E); load(root.getJSONObject("EA"), EA)
            loadRules(root.getJSONArray("R"), R); loadRules(root.getJSONArray("RA"), RA)
        } catch (_: Exception) {}
    }

    private fun load(o: JSONObject, into: HashMap<String, String>) {
        val it = o.keys(); while (it.hasNext()) { val k = it.next(); into[k] = o.getString(k) }
    }
    private fun loadRules(a: JSONArray, into: ArrayList<Pair<Regex, String>>) {
        // An invalid pattern drops only that rule.
        for (i in 0 until a.length()) { val p = a.getJSONArray(i); try { into.add(Regex(p.getString(0)) to p.getString(1)) } catch (_: Exception) {} }
    }

    fun pref(): String = ctx.getSharedPreferences("lx_ui", 0).getString("lang", "auto") ?: "auto"
    /**
     * Any value other than "ar" or "en" is stored as "auto". Cached translations are dropped.
     */
    fun setPref(p: String) { ctx.getSharedPreferences("lx_ui", 0).edit().putString("lang", if (p == "ar" || p == "en") p else "auto").apply(); cache.clear() }
    /** Effective language: explicit picker wins, else follow the device. */
    fun lang(): String = when (val p = pref()) { "ar", "en" -> p; else -> if (Locale.getDefault().language.startsWith("ar")) "ar" else "en" }
    val en: Boolean get() = lang() == "en"

    private val cache = HashMap<String, String>()

    /** Translate a string to the active UI language (the main render primitive). */
    fun tr(s: String): String {
        val english = en
        val probe = if (english) AR else LAT
        if (!probe.containsMatchIn(s)) return s                 // nothing in the source script
        // The direction prefix keeps cached results for the two languages from colliding.
        val key = (if (english) "e|" else "a|") + s; cache[key]?.let { return it }
        val t = s.trim()
        val dict = if (english) E else EA
        val rules = if (english) R else RA
        // The lookup uses the trimmed text, but the original string is edited, so surrounding
        // whitespace survives: " X " becomes " Y ".
        val out = dict[t]?.let { s.replace(t, it) } ?: run {
            // Rules are tried in asset order and only the first match applies. With no match the
            // string is returned unchanged.
            var r = s; for ((re, rep) in rules) if (re.containsMatchIn(t)) { r = s.replace(t, re.replace(t, rep)); break }; r
        }
        // Past 3000 entries the whole cache is cleared to bound memory.
        if (cache.size > 3000) cache.clear(); cache[key] = out
        return out
    }
}
