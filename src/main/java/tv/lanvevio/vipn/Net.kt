package tv.lanvevio.vipn

import android.content.Context
import android.media.MediaDrm
import android.provider.Settings
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.NetworkInterface
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class Net(private val ctx: Context) {

    private val base = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /** The last network failure that sent a request to the DNS rescue path (a diagnostic text). */
    @Volatile var lastDnsLog = ""

    private fun client(readMs: Int): OkHttpClient {
        if (LxDns.on(ctx)) return LxDns.client(ctx, readMs)
        return base.newBuilder()
            .readTimeout(readMs.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout((readMs + 15000).toLong(), TimeUnit.MILLISECONDS)
            .build()
    }

    // SSRF / URL dogrulama: sadece http(s) hedeflerine istek at.
    private fun req(url: String, ua: String): Request {
        require(url.startsWith("http://") || url.startsWith("https://")) { "blocked address" }
        return Request.Builder().url(url)
            .header("User-Agent", ua)
            .header("Accept", "*/*")
            .build()
    }

    /** Istek at. LxDns aciksa yalniz onun istemcisi kullanilir; degilse daha once kurtarilmis
     *  adresler dogrudan kurtarma istemcisiyle denenir, asil yol ag hatasi ya da 451/403
     *  verirse kurtarma istemcisiyle yeniden denenir. */
    fun open(url: String, ua: String, readMs: Int): Response {
        val r = req(url, ua)
        if (LxDns.on(ctx)) return client(readMs).newCall(r).execute()
        if (LxDns.rescued(ctx, url)) {
            // A rescued address tries the rescue client first. Any failure there is swallowed and
            // the normal path below runs, so a stale rescue mark costs one extra attempt rather
            // than an error.
            try { return LxDns.rescueClient(readMs).newCall(r).execute() } catch (_: Exception) {}
        }
        val resp = try {
            client(readMs).newCall(r).execute()
        } catch (e: IOException) {
            // Kurtarma yalniz gercek ag/host hatasinda (cozumleme/baglanti/TLS/zaman asimi) denensin.
            val retry = e is UnknownHostException || e is ConnectException ||
                e is SocketTimeoutException || e is NoRouteToHostException ||
                e is SSLException
            // Other IOExceptions propagate unchanged, with no rescue attempt.
            if (!retry) throw e
            lastDnsLog = e.toString()
            try {
                val fb = LxDns.rescueClient(readMs).newCall(r).execute()
                // The address is marked rescued only after the rescue client returned a response.
                // If rescue also throws, the original network exception is rethrown, not the
                // rescue one.
                LxDns.rescue(ctx, url); return fb
            } catch (_: Exception) { throw e }
        }
        // HTTP yanit kodlariyla da kurtar: 451/403 ise rescue'u dene.
        val c = resp.code
        if (c == 451 || c == 403) {
            try {
                val fb = LxDns.rescueClient(readMs).newCall(r).execute()
                // Only a 2xx rescue answer replaces the original, and resp is closed before
                // returning it. Otherwise the original 451/403 response is returned still open,
                // and the caller owns whichever response comes back.
                if (fb.code in 200..299) {
                    resp.close(); LxDns.rescue(ctx, url); return fb
                }
                fb.close() // rescue de kapali yanit verdi -> asil yaniti geri ver
            } catch (_: Exception) { /* rescue de basarisiz -> asil yaniti geri ver */ }
        }
        return resp
    }

    /** Verilen zaman asimiyla metin indir; 400 ve ustu kodlarda govde bos doner. */
    fun getText(url: String, ua: String, timeoutMs: Int): HttpResult =
        open(url, ua, timeoutMs).use { resp ->
            HttpResult(resp.code, if (resp.code < 400) (resp.body?.string() ?: "") else "")
        }

    /** POST form gonderip yaniti JSON olarak oku; govde yoksa ya da JSON degilse null. */
    fun postForm(url: String, data: Map<String, String>): JSONObject? {
        val form = FormBody.Builder().apply { data.forEach { (k, v) -> add(k, v) } }.build()
        val r = Request.Builder().url(url).post(form)
            .header("Accept", "application/json").build()
        val c = if (LxDns.on(ctx)) LxDns.client(ctx, 25000) else base.newBuilder()
            .readTimeout(25L, TimeUnit.SECONDS).build()
        c.newCall(r).execute().use { resp ->
            val body = resp.body?.string() ?: return null
            return try { JSONObject(body) } catch (_: Exception) { null }
        }
    }

    /** m3u listesini satir satir okuyup paket kumelerini cikar; sirayla denenen UA'lardan
     *  ilk sonuc veren kazanir. Liste RAM'e alinmaz: yalniz stream-id'ler ve dizi adlari
     *  kucuk setlerde biriktirilir. */
    fun playlist(url: String, uas: List<String>): PackageSets? {
        for (ua in uas) {
            // A null result (status 400 or above, no body, no matching lines) or any exception
            // moves on to the next user agent. The result is null only when every agent fails or
            // the list is empty.
            try { readPlaylist(url, ua)?.let { return it } } catch (_: Exception) {}
        }
        return null
    }

    private val ITEM = Regex("/(live|movie|series)/[^/]+/[^/]+/(\\d+)(?:\\.[A-Za-z0-9]+)?(?:\\?.*)?$")
    private val ITEM_LIVE = Regex("^https?://[^/]+/[^/]+/[^/]+/(\\d+)(?:\\.[A-Za-z0-9]+)?$")

    private fun readPlaylist(url: String, ua: String): PackageSets? {
        open(url, ua, 180000).use { resp ->
            if (resp.code >= 400) return null
            val body = resp.body ?: return null
            BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8), 8192).use { br ->
                val live = HashSet<Int>(); val movie = HashSet<Int>(); val series = HashSet<String>()
                var pending: String? = null
                var n = 0
                var line = br.readLine()
                while (line != null) {
                    val t = line.trim()
                    if (t.isEmpty()) { line = br.readLine(); continue }
                    if (t[0] == '#') {
                        if (t.startsWith("#EXTINF")) {
                            var nm = ""
                            val comma = t.lastIndexOf(',')
                            if (comma >= 0) nm = t.substring(comma + 1).trim()
                            // The title after the last comma wins, and tvg-name is only a fallback
                            // when that title is blank.
                            if (nm.isEmpty()) Regex("tvg-name=\"([^\"]*)\"").find(t)?.let { nm = it.groupValues[1] }
                            pending = nm
                        }
                    } else {
                        var typ = ""; var sid = 0
                        val m = ITEM.find(t)
                        // An id that does not fit in Int becomes 0, and it is still counted and
                        // stored.
                        if (m != null) { typ = m.groupValues[1]; sid = m.groupValues[2].toIntOrNull() ?: 0 }
                        else {
                            val l = ITEM_LIVE.find(t)
                            if (l != null) { typ = "live"; sid = l.groupValues[1].toIntOrNull() ?: 0 }
                        }
                        if (typ.isNotEmpty()) {
                            n++
                            when (typ) {
                                "live" -> live.add(sid)
                                "movie" -> movie.add(sid)
                                else -> {
                                    // A series line without a preceding #EXTINF uses an empty
                                    // name. If the resulting key is empty nothing is stored, but
                                    // the line still counts in n.
                                    val nm = pending ?: ""
                                    val key = M3u.nameKey(M3u.seriesBase(nm))
                                    if (key.isNotEmpty()) series.add(key)
                                }
                            }
                        }
                        // Her adres satiri bekleyen #EXTINF adini tuketir.
                        pending = null
                    }
                    line = br.readLine()
                }
                // n counts matched address lines including duplicates, so it can exceed the
                // combined set sizes.
                return if (n > 0) PackageSets(live, movie, series, n) else null
            }
        }
    }

    /** Kutunun gercek ethernet MAC'i: once eth0..eth2, sonra eth/en ile baslayan arayuzler;
     *  bulunamazsa bos. */
    fun realMac(): String {
        for (i in listOf("eth0", "eth1", "eth2")) macOf(i).let { if (it.isNotEmpty()) return it }
        try {
            for (ni in NetworkInterface.getNetworkInterfaces()) {
                val n = ni.name ?: continue
                if (n.startsWith("eth") || n.startsWith("en")) macOf(n).let { if (it.isNotEmpty()) return it }
            }
        } catch (_: Exception) {}
        return ""
    }

    // Sifir, yer tutucu ve yayin MAC'lerini gecersiz say.
    private fun goodMac(m: String?): Boolean {
        // Only the 17-character colon form such as "aa:bb:cc:dd:ee:ff" passes. Lowercasing makes
        // the comparison case-insensitive.
        if (m == null || m.length != 17) return false
        val l = m.lowercase()
        return l != "00:00:00:00:00:00" && l != "02:00:00:00:00:00" && l != "ff:ff:ff:ff:ff:ff"
    }

    // Once NetworkInterface API'si, gecerli deger vermezse sysfs'teki adres dosyasi.
    private fun macOf(name: String): String {
        try {
            val hw = NetworkInterface.getByName(name)?.hardwareAddress
            if (hw != null && hw.size == 6) {
                // "%02x" on a signed Byte still gives two hex digits, for example -1 becomes "ff".
                val s = hw.joinToString(":") { "%02x".format(it) }
                if (goodMac(s)) return s
            }
        } catch (_: Exception) {}
        try {
            val f = File("/sys/class/net/$name/address")
            if (f.canRead()) {
                val s = f.readText().trim().lowercase()
                if (goodMac(s)) return s
            }
        } catch (_: Exception) {}
        return ""
    }

    /** Cihaz parmak izi: Widevine cihaz id, alinamazsa ANDROID_ID; ikisi de yoksa bos. */
    @Suppress("DEPRECATION", "HardwareIds")
    fun deviceFp(): String {
        var raw = ""
        try {
            val drm = MediaDrm(UUID(-1301668207276963122L, -6645017420763422227L))
            try {
                drm.getPropertyByteArray("deviceUniqueId")
                    .takeIf { it.size >= 8 && it.any { b -> b != 0.toByte() } }
                    ?.let { raw = it.joinToString("") { b -> "%02x".format(b) } }
            } finally { drm.release() }
        } catch (_: Throwable) {}
        if (raw.isEmpty()) {
            try {
                val i = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                // Blank, short or one fixed value are rejected and leave raw empty.
                if (!i.isNullOrEmpty() && i.length >= 8 && i != "9774d56d682e549c") raw = i.lowercase()
            } catch (_: Throwable) {}
        }
        if (raw.isEmpty()) return ""
        // Ham kimlik yerine SHA-256 ozeti kullanilir; 02: oneki yerel-atanmis MAC bicimi verir.
        val md = MessageDigest.getInstance("SHA-256")
        val hash = md.digest(("lanvevio-dev|$raw").toByteArray())
        // Result is "02:" plus the first 5 hash bytes, 17 characters in the same shape goodMac
        // checks, e.g. "02:xx:xx:xx:xx:xx".
        return "02:" + (0 until 5).joinToString(":") { "%02x".format(hash[it]) }
    }
}
