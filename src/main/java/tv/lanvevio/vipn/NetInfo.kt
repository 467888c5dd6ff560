/*
 * Asks ConnectivityManager for the active connection; only for Wi-Fi does it query WifiManager for
 * the rest, while every other kind returns an empty name and zeros.
 */
package tv.lanvevio.vipn

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

/** Ag durumu ozeti. */
class NetInfo(val kind: String,
              val ssid: String,
              val ghz: Int,
              val level: Int,
              val link: Int,
              val ssidHidden: Boolean = false)

/** Kind (wifi, eth, cell, none), and for Wi-Fi the network name (hidden without the location permission), band, signal 0..4 and link Mbps. */
@Suppress("DEPRECATION")
fun netInfo(m: Main): NetInfo {
    val ni = (m.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    val kind = when {
        ni == null || !ni.isConnected -> "none"
        ni.type == ConnectivityManager.TYPE_WIFI -> "wifi"
        ni.type == ConnectivityManager.TYPE_ETHERNET -> "eth"
        else -> "cell"
    }
    if (kind != "wifi") return NetInfo(kind, "", 0, 0, 0)
    val wi = (m.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
    val ssid = wi.ssid.orEmpty().trim('"')
    /**
     * An empty name or UNKNOWN_SSID blanks the stored name and sets ssidHidden.
     */
    val hidden = ssid.isEmpty() || ssid == WifiManager.UNKNOWN_SSID
    val f = wi.frequency
    /**
     * Frequency in MHz picks the band: 5955 gives 6, 5180 gives 5, 2437 gives 2, and 0 or below
     * gives 0.
     */
    return NetInfo(kind, if (hidden) "" else ssid, if (f >= 5925) 6 else if (f >= 4900) 5 else if (f > 0) 2 else 0,
        WifiManager.calculateSignalLevel(wi.rssi, 5), wi.linkSpeed, hidden)
}
