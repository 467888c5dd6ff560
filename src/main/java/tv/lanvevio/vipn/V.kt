/*
 * Plain mutable holder: only t is fixed at construction, and every other field starts empty, zero,
 * false or null until callers set it, with no logic of its own.
 */
package tv.lanvevio.vipn

/** Состояние раздела. */
class V(val t: String) {
    /**
     * Null until assigned, so callers must check before invoking.
     */
    var refresh: (() -> Unit)? = null
    var nav: String? = null
    var title = ""
    var actorPhoto = ""
    var actorName = ""
    var focus: String? = null
    var item: Item? = null
    var origin: Pair<String, Int>? = null
    var q = ""
    var loadedN = 0
    var lastLive: String? = null

    var cats: List<CatRef>? = null
    var active = 0
    var mixed = false
    var seg = false
    var tile = false
    var tab: String? = null
    var season: String? = null
    var actorId = 0
    var kinds = listOf<String>()
    var sec: String? = null
    var kind = ""
    var restoring = false
}
