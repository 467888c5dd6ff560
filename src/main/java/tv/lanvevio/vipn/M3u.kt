package tv.lanvevio.vipn

import java.util.Locale

/**
 * Title normalization and package filtering for M3U items.
 */
object M3u {

    /** Normalize a title for membership matching. */
    fun nameKey(s0: String): String {
        var s = s0.lowercase(Locale.ROOT)
        // Arabic-Indic digits ٠-٩ (U+0660-0669) -> 0-9, then Persian ۰-۹ (U+06F0-06F9) -> 0-9
        val sb = StringBuilder()
        for (c in s) {
            val cp = c.code
            val mapped = when {
                cp in 0x0660..0x0669 -> (cp - 0x0660 + '0'.code).toChar()
                cp in 0x06F0..0x06F9 -> (cp - 0x06F0 + '0'.code).toChar()
                cp == 0x0671 || cp == 0x0625 || cp == 0x0623 || cp == 0x0622 -> 'ا' // alef variants
                cp == 0x0649 || cp == 0x0626 || cp == 0x06CC -> 'ي' // alef maksura, ye-hamza, Persian ye
                cp == 0x0624 -> 'و' // waw-hamza
                cp == 0x0629 -> 'ه' // teh-marbuta
                cp == 0x06AF || cp == 0x06A9 -> 'ك' // gaf, keheh
                cp == 0x00E9 || cp == 0x00E8 || cp == 0x00EA -> 'e' // é è ê
                cp == 0x00E1 || cp == 0x00E0 || cp == 0x00E2 -> 'a' // á à â
                cp == 0x00F3 || cp == 0x00F4 -> 'o' // ó ô
                cp == 0x00FC || cp == 0x00FA -> 'u' // ü ú
                cp == 0x00EF || cp == 0x00ED -> 'i' // ï í
                cp == 0x00F1 -> 'n' // ñ
                cp == 0x00E7 -> 'c' // ç
                else -> c
            }
            sb.append(mapped)
        }
        s = sb.toString()
        s = DIAC.replace(s, "")
        // This runs after lowercasing and before punctuation is stripped, so a leading "ar | " or
        // "en:" tag is removed; later pipes and colons would be gone.
        s = PREFIX.replaceFirst(s, "")
        // Only brackets holding up to 25 characters are removed; longer bracketed text stays.
        s = BRACK.replace(s, " ")
        // Removes standalone years 1920 to 2049, e.g. "film 2019".
        s = YR.replace(s, " ")
        s = NONW.replace(s, " ").trim()
        // Padding lets QUALITY's leading space and trailing lookahead match tags at the very start
        // or end of the title.
        s = " $s "
        s = QUALITY.replace(QUALITY.replace(s, " "), " ")
        return s.replace(Regex("\\s+"), " ").trim()
    }

    /** Series base title with season/episode suffixes stripped. */
    fun seriesBase(t: String): String = EP2.replaceFirst(EP1.replaceFirst(t, ""), "")

    /** Package-gate a level's items: series match by normalized title, live/vod by item id. */
    fun filter(kind: String, items: List<Item>, sets: PackageSets?): List<Item> {
        if (sets == null) return items
        return if (kind == "series") {
            val set = sets.series
            // An empty set, like a null sets, means no gating: every item passes. Set entries must
            // already be nameKey output.
            if (set.isEmpty()) items else items.filter { set.contains(nameKey(it.name)) }
        } else {
            val set = if (kind == "vod") sets.vod else sets.live
            if (set.isEmpty()) items else items.filter { set.contains(it.id) }
        }
    }

    private val DIAC = Regex("[\u064b-\u065f\u0670\u0640]")
    private val QUALITY = Regex(
        "\\s(4k|uhd|fhd|hd|sd|hdr|1080p|720p|480p|2160p|bluray|web ?dl|webrip|hdtv|" +
            "x264|x265|hevc|multi|dubbed|subbed|sub|مترجم|مترجمه|مدبلج|مدبلجه|كامل|كاملا|" +
            "فيلم|مسلسل|اون لاين|اونلاين)(?=\\s)"
    )
    private val PREFIX = Regex("^\\s*[a-z]{2,3}\\s*[|:]\\s*")
    private val BRACK = Regex("[\\[({][^\\])}]{0,25}[\\])}]")
    private val YR = Regex("(?<![0-9])(19[2-9][0-9]|20[0-4][0-9])(?![0-9])")
    private val NONW = Regex("[^\\p{L}\\p{N}]+")
    private val EP1 = Regex("\\s*[(\\[]?\\s*S\\s*\\d+\\s*[.\\- ]?\\s*E\\s*\\d+.*$", RegexOption.IGNORE_CASE)
    private val EP2 = Regex("\\s*[-–]?\\s*(season|الموسم)\\s*\\d+.*$", RegexOption.IGNORE_CASE)
}
