package tv.lanvevio.vipn

import org.json.JSONObject

/** A logged-in Xtream account: its host, credentials, account summary and the user agent it answers to. */
class Sess(var server: String, val user: String, val pass: String, var info: JSONObject, var ua: String)
