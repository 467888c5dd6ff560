package tv.lanvevio.vipn

import org.json.JSONArray
import org.json.JSONObject

/** One catalogue entry (channel, movie or series) as the lists keep it. added: unix seconds;
 *  num: channel number; tm: TMDb id; n: the name normalised for search. */
class Item(val id: Int, val name: String, val icon: String, val rating: String, val cat: String,
           var added: Long, val ext: String = "", val year: String = "", val num: Int = 0, val tm: Int = 0) {
    val n = Store.norm(name)

    fun toJson(): JSONArray = JSONArray().put(id).put(name).put(icon).put(rating).put(cat).put(added)
        .put(ext).put(year).put(num).put(tm)

    companion object {
        fun fromJson(a: JSONArray) = Item(a.optInt(0), a.optString(1), a.optString(2), a.optString(3),
            a.optString(4), a.optLong(5), a.optString(6), a.optString(7), a.optInt(8), a.optInt(9))

        /** An Xtream stream row (get_live_streams, get_vod_streams, get_series); null without an id. */
        fun compact(kind: String, o: JSONObject): Item? {
            fun s(k: String) = o.opt(k)?.takeIf { it != JSONObject.NULL }?.toString() ?: ""
            val id = s(if (kind == "series") "series_id" else "stream_id").toIntOrNull()?.takeIf { it > 0 } ?: return null
            return Item(id, s("name"), s(if (kind == "series") "cover" else "stream_icon"), s("rating"),
                s("category_id"), s("added").ifEmpty { s("last_modified") }.toLongOrNull() ?: 0L,
                s("container_extension"), yearOf(o.opt("year"), o.opt("releaseDate")), o.optInt("num"), o.optInt("tmdb"))
        }

        /** The first whole-word year 1900-2099 in the values (as CardsKt.yearOf), else "". */
        fun yearOf(vararg v: Any?): String =
            v.firstNotNullOfOrNull { Regex("""\b(19|20)\d{2}\b""").find(it?.toString() ?: "")?.value } ?: ""
    }
}
