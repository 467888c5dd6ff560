package tv.lanvevio.vipn

/** Ag durumu ozeti. */
class NetInfo(val kind: String,
              val ssid: String,
              val ghz: Int,
              val level: Int,
              val link: Int,
              val ssidHidden: Boolean = false)
