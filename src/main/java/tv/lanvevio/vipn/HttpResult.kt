package tv.lanvevio.vipn

/** Status code and body text of one request. */
class HttpResult(val status: Int, val text: String)
