package tv.lanvevio.vipn

import org.json.JSONObject

/** Outcome of a Core job: ok, or an error code with its message. info is the account summary,
 *  fast marks a remembered login restored without the network, user/pass come from activation. */
class Res(val ok: Boolean, val code: String = "", val error: String = "", val info: JSONObject? = null,
          val fast: Boolean = false, val user: String = "", val pass: String = "")
