package tv.lanvevio.vipn;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * Global DNS for Lanvevio via OkHttp DoH, for main requests and for VLC
 * (plain http links get their host swapped for an IPv4 literal).
 * Modes: auto / google / cf / quad9 / opendns; client() resolves "auto" through Google's DoH too.
 *
 * Auto-rescue: a host can be recorded in prefs ("rescue:host" = timestamp);
 * for the following 24 hours rescued() reports it. rescueClient() and rescueUrl()
 * resolve through Cloudflare, then Google, regardless of the chosen mode.
 */
public final class LxDns {
  private LxDns() {}

  /**
   * Cached DoH answers live 10 min (600,000 ms) and are keyed by host alone, so every resolver
   * shares them, the rescue one included, until they expire or setMode clears them.
   */
  private static final int TTL_MS = 10 * 60 * 1000;
  private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
  private static final java.util.concurrent.ConcurrentHashMap<String, Object[]> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * 24 h = 86,400,000 ms.
   */
  private static final long RESCUE_MS = 24L * 60 * 60 * 1000;   // 24 ساعة
  private static volatile String mode = null;
  private static OkHttpClient client = null;
  private static String clientMode = "";
  private static volatile Dns R_RESCUE = null;                  // cf → google (عمداً مش تابع لوضع المستخدم)
  private static volatile OkHttpClient RESCUE_CLIENT = null;
  public static String mode(Context c) {
    // Read from prefs once, then served from memory; setMode keeps the two in step.
    if (mode == null) {
      mode = norm(c.getApplicationContext()
        .getSharedPreferences("lanvevio_dns", Context.MODE_PRIVATE).getString("mode", "auto"));
    }
    return mode;
  }

  /**
   * Saves the mode, updates memory, then drops the cache and the client so the next client(c) call
   * builds with the new resolver.
   */
  public static synchronized void setMode(Context c, String m) {
    m = norm(m);
    c.getApplicationContext().getSharedPreferences("lanvevio_dns", Context.MODE_PRIVATE)
      .edit().putString("mode", m).apply();
    mode = m;
    CACHE.clear();
    client = null; // سيُعاد بناؤه عند أول طلب
    clientMode = "";
  }

  /** True when a mode other than "auto" is selected. */
  public static boolean on(Context c) {
    return !"auto".equals(mode(c));
  }

  /**
   * Null or any unknown value becomes "auto".
   */
  private static String norm(String m) {
    return "google".equals(m) || "cf".equals(m) || "quad9".equals(m) || "opendns".equals(m)
      ? m
      : "auto";
  }

  // ===== إنقاذ تلقائي =====

  /** استخرج اسم المضيف من رابط. */
  private static String hostOf(String url) {
    try {
      java.net.URI u = new java.net.URI(url);
      String h = u.getHost();
      return h == null ? "" : h.toLowerCase(java.util.Locale.US);
    } catch (Throwable e) {
      return "";
    }
  }

  /** سجّل المضيف كمضيف إنقاذ بوقت التسجيل. */
  public static void rescue(Context c, String url) {
    String h = hostOf(url);
    // IPv4 literals are never recorded, so rescued() is always false for them.
    if (h.isEmpty() || IPV4.matcher(h).matches()) return; // مفيش دومين أصلاً
    c.getApplicationContext().getSharedPreferences("lanvevio_dns", Context.MODE_PRIVATE)
      .edit().putLong("rescue:" + h, System.currentTimeMillis()).apply();
  }

  /** هل المضيف مسجّل إنقاذ ولسه جوه الـ 24 ساعة؟ */
  public static boolean rescued(Context c, String url) {
    String h = hostOf(url);
    if (h.isEmpty() || IPV4.matcher(h).matches()) return false;
    long ts = c.getApplicationContext()
      .getSharedPreferences("lanvevio_dns", Context.MODE_PRIVATE).getLong("rescue:" + h, 0);
    // 0 means never recorded; the window is strictly under 24 h.
    return ts > 0 && System.currentTimeMillis() - ts < RESCUE_MS;
  }

  /** DNS إنقاذ ثابت: cloudflare ثم google — مش بيلمس اختيار المستخدم. */
  private static synchronized Dns rescueDns() {
    if (R_RESCUE == null) {
      final Picked cf = new Picked("cf");
      final Picked go = new Picked("google");
      R_RESCUE = new Dns() {
        @Override
        public List<InetAddress> lookup(String h) throws UnknownHostException {
          // cf already falls back to system DNS when its DoH fails, so google is tried only if
          // that also throws; google's exception reaches the caller.
          try {
            return cf.lookup(h);
          } catch (Throwable e) {
            return go.lookup(h);
          }
        }
      };
    }
    return R_RESCUE;
  }

  /** عميل الإنقاذ — نفس شكل العميل الأساسي بس بـ DNS الإنقاذ. */
  public static synchronized OkHttpClient rescueClient(int timeoutMs) {
    if (RESCUE_CLIENT == null) {
      RESCUE_CLIENT = new OkHttpClient.Builder()
        .dns(rescueDns())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build();
    }
    // Derived per call; the read timeout is at least 1 s, e.g. 200 → 1000 ms, 8000 → 8000 ms. The
    // connect timeout stays 15 s.
    return RESCUE_CLIENT.newBuilder()
      .readTimeout(Math.max(1000, timeoutMs), TimeUnit.MILLISECONDS)
      .build();
  }

  /** نسخة الإنقاذ من رابط VLC: المضيف مستبدل بأول IPv4 من DNS الإنقاذ.
      روابط https أو اللي مضيفها IP بترجع زي ما هي. */
  public static String rescueUrl(String url) {
    try {
      // Only plain http; an https link with its host swapped for an IP would have its certificate
      // checked against the IP.
      if (url == null || !url.startsWith("http://")) return url;
      java.net.URI u = new java.net.URI(url);
      String host = u.getHost();
      if (host == null || IPV4.matcher(host).matches()) return url;
      for (InetAddress a : rescueDns().lookup(host)) {
        byte[] b = a.getAddress();
        // Skips non-IPv4 answers; the first 4-byte address wins.
        if (b.length != 4) continue;
        int idx = url.indexOf(host, 7);
        if (idx < 0) return url;
        return url.substring(0, idx) + a.getHostAddress()
          + url.substring(idx + host.length());
      }
    } catch (Throwable ignored) {}
    // Reached when no IPv4 answer came back or anything threw.
    return url;
  }

  /** عميل عادي بـ DNS النظام (مفيش Dns مخصوص). */
  private static OkHttpClient sys = null;
  /**
   * No custom Dns: ignores both the chosen mode and the rescue resolver. Connect timeout is 12 s.
   */
  public static synchronized OkHttpClient sysClient(int timeoutMs) {
    if (sys == null) {
      sys = new OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build();
    }
    return sys.newBuilder()
      .readTimeout(Math.max(1000, timeoutMs), TimeUnit.MILLISECONDS)
      .build();
  }

  public static synchronized OkHttpClient client(Context c) {
    String m = mode(c);
    // Rebuilt whenever the mode changed, so a client never outlives its mode; "auto" builds a
    // Google resolver.
    if (client == null || !m.equals(clientMode)) {
      client = new OkHttpClient.Builder()
        .dns(new Picked(m))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build();
      clientMode = m;
    }
    return client;
  }

  public static OkHttpClient client(Context c, int timeoutMs) {
    return client(c).newBuilder()
      .readTimeout(Math.max(1000, timeoutMs), TimeUnit.MILLISECONDS)
      .build();
  }

  /** يعيد نسخة "http://host" بينقل عنوان IPv4 إذا كان الإصلاح العام شغّال; خلافاً يعيد الرابط كما هو. */
  public static String vlcUrl(Context c, String url) {
    try {
      // In "auto" mode links stay untouched.
      if (!on(c)) return url;
      if (url == null || !url.startsWith("http://")) return url;
      java.net.URI u = new java.net.URI(url);
      String host = u.getHost();
      if (host == null || IPV4.matcher(host).matches()) return url;
      String ip = null;
      // Goes through the mode resolver, so the cache and the system fallback apply.
      for (InetAddress a : client(c).dns().lookup(host)) {
        if (a.getAddress().length == 4) {
          ip = a.getHostAddress();
          break;
        }
      }
      if (ip == null) return url;
      int idx = url.indexOf(host, 7);
      if (idx < 0) return url;
      return url.substring(0, idx) + ip + url.substring(idx + host.length());
    } catch (Throwable e) {
      return url;
    }
  }

  /** حلّال: يجرّب DoH حسب الوضع المختار; لو فشل ينزل لـ DNS النظام. */
  private static final class Picked implements Dns {
    private final DnsOverHttps doh;
    /**
     * If building throws, doh stays null and every lookup goes to system DNS.
     */
    Picked(String m) { DnsOverHttps d = null;
      try {
        // Separate client for the DoH queries themselves; the bootstrap addresses let it reach the
        // endpoint without resolving the endpoint's name first.
        OkHttpClient ic = new OkHttpClient.Builder()
          .connectTimeout(6, TimeUnit.SECONDS)
          .readTimeout(6, TimeUnit.SECONDS)
          .build();
        DnsOverHttps.Builder b = new DnsOverHttps.Builder()
          .client(ic)
          .includeIPv6(false)
          .resolvePrivateAddresses(true);
        if ("quad9".equals(m)) {
          b.url(HttpUrl.get("https://dns10.quad9.net/dns-query"))
            .bootstrapDnsHosts(
              InetAddress.getByName("9.9.9.10"),
              InetAddress.getByName("149.112.112.10"));
        } else if ("opendns".equals(m)) {
          b.url(HttpUrl.get("https://doh.opendns.com/dns-query"))
            .bootstrapDnsHosts(
              InetAddress.getByName("208.67.222.222"),
              InetAddress.getByName("208.67.220.220"));
        } else if ("cf".equals(m)) {
          b.url(HttpUrl.get("https://cloudflare-dns.com/dns-query"))
            .bootstrapDnsHosts(
              InetAddress.getByName("1.1.1.1"),
              InetAddress.getByName("1.0.0.1"));
        } else {
          b.url(HttpUrl.get("https://dns.google/dns-query"))
            .bootstrapDnsHosts(
              InetAddress.getByName("8.8.8.8"),
              InetAddress.getByName("8.8.4.4"));
        }
        d = b.build();
      } catch (Throwable ignored) {}
      doh = d;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
      // Null, IPv4 literals and anything with ':' (IPv6) bypass DoH and the cache.
      if (host == null || IPV4.matcher(host).matches() || host.indexOf(':') >= 0)
        return Dns.SYSTEM.lookup(host);
      // كاش داخلي لنتايج الـ DoH لمدة TTL_MS.
      Object[] hit = CACHE.get(host);
      // hit[0] holds the absolute expiry in ms, hit[1] the address list.
      if (hit != null && (long) hit[0] > System.currentTimeMillis())
        return (List<InetAddress>) hit[1];
      if (doh != null) {
        try {
          List<InetAddress> got = doh.lookup(host);
          // Empty answers are not cached, so the next lookup asks DoH again.
          if (got != null && !got.isEmpty()) {
            // The same cached list object goes to every later hit.
            List<InetAddress> copy = new ArrayList<>(got);
            CACHE.put(host, new Object[] { System.currentTimeMillis() + TTL_MS, copy });
            return copy;
          }
        } catch (Throwable ignored) {}
      }
      // System DNS results are never cached.
      return Dns.SYSTEM.lookup(host);
    }
  }
}
