package tv.lanvevio.vipn

import org.json.JSONObject

class Core {

    /** Saved login: user name and whether a password is stored. */
    class Saved(val user: String, val hasPass: Boolean)

    /** A section result: ok flag plus movie and series lists. */
    class Works(val ok: Boolean, val movies: List<Item>, val series: List<Item>)

    /** A playable stream: url, the user-agent to send, live flag, title. */
    class Play(val url: String, val ua: String, val live: Boolean, val title: String)

    /** Remote settings. */
    class Remote {
        /**
         * The JSON sections stay null until assigned, so readers must null-check them.
         */
        var update: JSONObject? = null
        var ctl: JSONObject? = null
        var live: Boolean = false
        var tv: JSONObject? = null
        var app: JSONObject? = null
        var notice: String = ""
        var v: Long = 0; var at: Long = 0; var maintOn: Boolean = false; var maintMsg: String = ""
        var srvAt: Long = 0
        var sig: String = ""
    }

    // ---- Filmography detail ----
    class Detail(val kind: String, val id: Int, val name: String, val icon: String,
                 val backdrop: String, val trailer: String, val plot: String, val genre: String,
                 val year: String, val rating: String, val duration: String, val cast: String,
                 val director: String, val ext: String, val codec: String,
                 val tm: Int, val seasons: LinkedHashMap<String, List<Ep>>)
    /**
     * Detail.seasons groups these by season key; as a LinkedHashMap it iterates seasons in
     * insertion order, not sorted order.
     */
    class Ep(val id: Int, val num: String, val title: String, val ext: String,
             val icon: String, val duration: String, val codec: String)

    // ---- In-app notifications ----
    class Notif(val key: String, val kind: String, val title: String, val message: String,
                val date: String, var unread: Boolean)

    @Volatile private var ua: String? = null

}
