/*
 * Runs a small HTTP server on the device's LAN address so that a phone browser can drive the app.
 * start picks a six-digit token and a port, saves both in shared preferences, and launches a
 * daemon accept loop that gives each connection its own thread. handle parses the request line and
 * rejects any request whose k parameter does not match the token. It then routes by path to the
 * remote page, theme images, or the state, search, channel and open calls on the static Provider,
 * or to run, which turns button names into key events, volume changes, seeks or a "remote" event
 * for the web layer. lastSeen is stamped on every authorized request and drives the "seen" flag
 * that start and status report.
 */
package tv.lanvevio.vipn;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

/* Lanvevio Remote: mini-HTTP server inside the app. The phone opens
 * http://<LAN-IP>:<port>/?k=<token> and a web remote.html sends
 * commands which are re-emitted into the WebView as JS events. */
@CapacitorPlugin(name = "LanvevioRemote")
public class LanvevioRemotePlugin extends Plugin {

    /* واجهة بيوصلها التطبيق عشان الريموت يتحكم فيه (الحالة/القنوات/البحث) */
    public interface Provider {
        String state();           /* JSON */
        String search(String q);  /* JSON */
        String channels();        /* JSON (اختياري) */
        void open(String id);
        void seek(long t, boolean rel);
    }

    /**
     * Static and volatile, so any part of the app can install it and server threads read the
     * latest value. While it is null, the JSON routes answer with empty defaults and open and seek
     * do nothing.
     */
    public static volatile Provider provider;

    /**
     * An empty token means the server is stopped; handle checks for empty before comparing, so
     * every request fails while it is empty.
     */
    private volatile String token = "";
    private volatile int port = 0;
    /**
     * Uptime in milliseconds of the last request that passed the token check; 0 means none since
     * the last start or stop.
     */
    private volatile long lastSeen = 0;
    private ServerSocket server;
    private Thread loop;
    private String page = null;
    /**
     * Counts failed token checks; it is reset only when start builds a new server.
     */
    private volatile int bad = 0;

    private android.content.SharedPreferences prefs() {
        return getContext().getSharedPreferences("lx_remote", android.content.Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void start(final PluginCall call) {
        JSObject r = new JSObject();
        try {
            // A new socket is built only when none is open; a repeated call just reports the
            // current address, port and token.
            if (server == null || server.isClosed()) {
                bad = 0;
                String tk = prefs().getString("tok", "");
                // A saved token is reused only if it is exactly six digits; otherwise a new one is
                // drawn, zero-padded, so nextInt returning 4217 becomes "004217".
                if (tk == null || !tk.matches("\\d{6}")) {
                    tk = String.format(java.util.Locale.US, "%06d", new java.security.SecureRandom().nextInt(1000000));
                    prefs().edit().putString("tok", tk).apply();
                }
                token = tk;
                /* نفس البورت الأخير عشان الرابط ما يتغيرش بين ريستارت والتاني */
                int want = prefs().getInt("port", 8765);
                ServerSocket s = null;
                // Tries the saved port first (default 8765); if it cannot bind, the loop scans
                // 8765 to 8775 inclusive and stops at the first bind.
                try { s = new ServerSocket(want); port = want; } catch (Exception ignore) {}
                for (int p = 8765; p <= 8775 && s == null; p++) {
                    try { s = new ServerSocket(p); port = p; } catch (Exception ignore) {}
                }
                // Only a saved or in-range port is persisted; the ephemeral port from the port-0
                // fallback is not stored, so the next start retries the saved port.
                if (s != null) prefs().edit().putInt("port", port).apply();
                if (s == null) { s = new ServerSocket(0); port = s.getLocalPort(); }
                server = s;
                loop = new Thread(this::serve, "lx-remote");
                // Daemon, so the accept loop alone does not keep the process alive.
                loop.setDaemon(true);
                loop.start();
            }
            String ip = localIp();
            // ok reflects only whether a LAN address was found; with no address the url is empty
            // even though the server is listening.
            r.put("ok", ip != null);
            r.put("ip", ip == null ? "" : ip);
            r.put("port", port);
            r.put("token", token);
            r.put("url", ip != null ? "http://" + ip + ":" + port + "/?k=" + token : "");
            // True when an authorized request came within the last 15 seconds, e.g. lastSeen
            // 100000 and now 110000 gives 10000 < 15000.
            r.put("seen", lastSeen > 0 && android.os.SystemClock.uptimeMillis() - lastSeen < 15000);
        } catch (Exception e) {
            r.put("ok", false);
            r.put("error", String.valueOf(e.getMessage()));
        }
        call.resolve(r);
    }

    @PluginMethod
    public void stop(final PluginCall call) { stopNow(); call.resolve(); }

    @PluginMethod
    public void status(final PluginCall call) {
        JSObject r = new JSObject();
        // True while a server socket is open.
        r.put("on", server != null && !server.isClosed());
        r.put("seen", lastSeen > 0 && android.os.SystemClock.uptimeMillis() - lastSeen < 15000);
        call.resolve(r);
    }

    /**
     * Closing the socket makes accept in serve throw, which ends the loop. Clearing the token
     * makes every request read after this point fail the token check.
     */
    private void stopNow() {
        try { if (server != null) server.close(); } catch (Exception ignore) {}
        server = null;
        token = "";
        lastSeen = 0;
    }

    @Override
    protected void handleOnDestroy() { stopNow(); super.handleOnDestroy(); }

    /* IP الشبكة المحلية الحقيقية (متجاهلة بيانات/اتصالات) */
    private static String localIp() {
        String best = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName() == null ? "" : ni.getName().toLowerCase(java.util.Locale.US);
                if (name.startsWith("rmnet") || name.startsWith("ccmni")
                        || name.startsWith("tun") || name.startsWith("ppp")) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String ip = a.getHostAddress();
                    if (a.isSiteLocalAddress()) {
                        if (name.startsWith("wlan") || name.startsWith("eth")) return ip;
                        if (best == null) best = ip;
                    }
                }
            }
        } catch (Exception ignore) {}
        return best;
    }

    private void serve() {
        // Captures the socket once, so this loop serves only the server it was started for and
        // ends when that socket closes or accept fails.
        final ServerSocket s = server;
        while (s != null && !s.isClosed()) {
            try {
                final Socket c = s.accept();
                // One thread per connection, so a slow client does not hold up accept.
                new Thread(() -> handle(c)).start();
            } catch (Exception e) { break; }
        }
    }

    private void handle(final Socket c) {
        try {
            // An 8000 ms read timeout bounds how long a silent client holds its thread; the
            // timeout throws into the catch, which closes the socket.
            c.setSoTimeout(8000);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null) { c.close(); return; }
            // Headers are read and discarded up to the blank line and any body is never read, so
            // all input arrives through the query string.
            String hdr; do { hdr = in.readLine(); } while (hdr != null && !hdr.isEmpty());
            /* "GET /path?query HTTP/1.1" */
            String[] parts = line.split(" ");
            // For "GET /c?k=123456&c=up HTTP/1.1" the path is "/c" and the query is
            // "k=123456&c=up"; a line without a space falls back to "/".
            String path = parts.length > 1 ? parts[1] : "/";
            String query = "";
            int qi = path.indexOf('?');
            if (qi >= 0) { query = path.substring(qi + 1); path = path.substring(0, qi); }
            /* الباب الوحيد هو التوكن؛ بعد 40 محاولة غلط بنقفل السيرفر */
            String rt = param(query, "k");
            OutputStream out = c.getOutputStream();
            if (token.isEmpty() || !token.equals(rt)) {
                bad++;
                // The server stops on the 41st failed request, since the count must exceed 40;
                // that request still receives its 403.
                if (bad > 40) stopNow();
                send(out, 403, "text/plain; charset=utf-8",
                    "LANVEVIO: افتح الريموت من الكود اللي على الشاشة".getBytes(StandardCharsets.UTF_8));
                c.close(); return;
            }
            // Stamped only after the token check passes, so rejected requests never count as seen.
            lastSeen = android.os.SystemClock.uptimeMillis();

            if (path.equals("/") || path.equals("/index.html")) {
                send(out, 200, "text/html; charset=utf-8", page());
            } else if (path.equals("/c")) {
                // The reply is ok whether or not run recognises the command.
                run(param(query, "c"), param(query, "t"));
                send(out, 200, "application/json", "{\"ok\":1}".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/themes/[a-z]{2,12}\\.jpg")) {
                byte[] data = asset("public" + path);
                if (data.length == 0) {
                    /* ما فيش صورة في الويب => نستخدم صور الأندرويد مباشرة */
                    String key = path.substring(8, path.length() - 4);
                    data = themePic(key);
                }
                /* النوع الصحيح حسب توقيع الملف */
                String tt = "image/jpeg";
                // WebP files start with "RIFF" and carry "WEBP" at offset 8, and PNG has "PNG" at
                // bytes 1 to 3; anything else, including themePic's output, is labelled JPEG.
                if (data.length > 12 && data[0] == 'R' && data[8] == 'W') tt = "image/webp";
                else if (data.length > 4 && data[1] == 'P' && data[2] == 'N') tt = "image/png";
                // Empty data means neither an asset nor a drawable was found.
                if (data.length == 0) send(out, 404, "text/plain", "no".getBytes(StandardCharsets.UTF_8));
                else send(out, 200, tt, data);
            } else if (path.equals("/lx-mark.png")) {
                send(out, 200, "image/png", asset("public/lx-mark.png"));
            } else if (path.equals("/s")) {
                Provider p = provider;
                String st = p != null ? p.state() : "{}";
                send(out, 200, "application/json; charset=utf-8", withVol(st).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/q")) {
                Provider p = provider;
                String q = param(query, "q");
                send(out, 200, "application/json; charset=utf-8",
                        (p != null ? p.search(q) : "[]").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ch")) {
                Provider p = provider;
                send(out, 200, "application/json; charset=utf-8",
                        (p != null ? p.channels() : "{}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/o")) {
                Provider p = provider;
                if (p != null) p.open(param(query, "id"));
                send(out, 200, "application/json", "{\"ok\":1}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/manifest.json")) {
                // The token is embedded in start_url and the icon src so a saved shortcut passes
                // the token check; a new token makes it stale.
                String m = "{\"name\":\"LANVEVIO Remote\",\"short_name\":\"LANVEVIO\",\"start_url\":\"/?k=" + token +
                    "\",\"display\":\"standalone\",\"background_color\":\"#0d0805\",\"theme_color\":\"#0d0805\"," +
                    "\"icons\":[{\"src\":\"/lx-mark.png?k=" + token + "\",\"sizes\":\"240x121\",\"type\":\"image/png\"}]}";
                send(out, 200, "application/manifest+json", m.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ping")) {
                // Tells the web layer a remote is connected without changing lastSeen beyond the
                // normal stamp.
                JSObject ev = new JSObject(); ev.put("state", "seen"); notifyListeners("remote", ev);
                send(out, 200, "application/json", "{\"ok\":1}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(out, 404, "text/plain", "no".getBytes(StandardCharsets.UTF_8));
            }
            c.close();
        } catch (Exception ignore) {
            try { c.close(); } catch (Exception e2) {}
        }
    }

    /**
     * Adds vol as a percentage of the music stream's maximum, e.g. current 7 of 15 gives
     * round(46.67) = 47, and mute, which reads false below API 23. If st does not parse as a JSON
     * object or the audio calls throw, st is returned unchanged.
     */
    private String withVol(String st) {
        try {
            JSONObject o = new JSONObject(st);
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int mx = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cu = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            o.put("vol", mx > 0 ? Math.round(cu * 100f / mx) : 0);
            o.put("mute", android.os.Build.VERSION.SDK_INT >= 23 && am.isStreamMute(AudioManager.STREAM_MUSIC));
            return o.toString();
        } catch (Throwable t) { return st; }
    }

    /**
     * Returns the URL-decoded value of the first pair whose raw name matches exactly, so "+"
     * becomes a space. A name without "=", a missing key or a decoding failure all give "", never
     * null.
     */
    private static String param(String query, String key) {
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            if (k.equals(key)) {
                try { return java.net.URLDecoder.decode(i < 0 ? "" : kv.substring(i + 1), "UTF-8"); }
                catch (Exception e) { return ""; }
            }
        }
        return "";
    }

    /**
     * Only 200 gets the "OK" reason and every other code is sent as "Error". Content-Length is the
     * body's byte count, and Connection: close matches the one-request-per-socket handling.
     */
    private static void send(OutputStream out, int code, String type, byte[] body) throws Exception {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\n"
                + "X-Content-Type-Options: nosniff\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /* صور خلفيات الأندرويد أصلاً (نفس الصور الحقيقية للثيمات) */
    private final java.util.HashMap<String, byte[]> thumbs = new java.util.HashMap<>();
    private synchronized byte[] themePic(String key) {
        byte[] c = thumbs.get(key);
        if (c != null) return c;
        try {
            // getIdentifier returns 0 when no drawable named theme_<key> exists. Failures are not
            // cached, so a missing key is looked up again on every request.
            int id = getContext().getResources().getIdentifier("theme_" + key, "drawable", getContext().getPackageName());
            if (id == 0) return new byte[0];
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            // Decodes at a quarter of the width and height (about 1/16 of the pixels). The bitmap
            // is recycled right after compressing, since only the JPEG bytes are kept.
            o.inSampleSize = 4; /* مصغرة */
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeResource(getContext().getResources(), id, o);
            if (bm == null) return new byte[0];
            java.io.ByteArrayOutputStream o2 = new java.io.ByteArrayOutputStream();
            bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 78, o2);
            bm.recycle();
            byte[] b = o2.toByteArray();
            thumbs.put(key, b);
            return b;
        } catch (Throwable t) { return new byte[0]; }
    }

    /**
     * Reads the whole asset; a missing or unreadable file yields an empty array, which the theme
     * route treats as not found.
     */
    private byte[] asset(String file) {
        try (InputStream in = getContext().getAssets().open(file);
             java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream()) {
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * Caches remote.html as a String after the first successful read and re-encodes it per
     * response. On failure a placeholder is returned and page stays null, so the next request
     * retries the read.
     */
    private byte[] page() {
        try {
            if (page == null) {
                InputStream in = getContext().getAssets().open("public/remote.html");
                java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) o.write(b, 0, n);
                in.close();
                page = new String(o.toByteArray(), StandardCharsets.UTF_8);
            }
            return page.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "<h1>LYDEX</h1>".getBytes(StandardCharsets.UTF_8);
        }
    }

    /* الأزرار اللي لها مفاتيح Android حقيقية */
    private void run(String c, String t) {
        // Unknown button names leave key at 0, so they fall through to the event at the end.
        int key = 0;
        switch (c) {
            case "play": key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
            case "ok": key = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "up": key = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": key = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": key = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": key = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "rew": key = KeyEvent.KEYCODE_MEDIA_REWIND; break;
            case "ffw": key = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD; break;
            case "back": key = KeyEvent.KEYCODE_BACK; break;
            case "menu": key = KeyEvent.KEYCODE_MENU; break;
            case "chup": key = KeyEvent.KEYCODE_CHANNEL_UP; break;
            case "chdn": key = KeyEvent.KEYCODE_CHANNEL_DOWN; break;
            case "info": key = KeyEvent.KEYCODE_INFO; break;
        }
        AudioManager am = null;
        try { am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE); } catch (Throwable t2) {}
        switch (c) {
            // FLAG_SHOW_UI shows the system volume panel on the device.
            case "volup": if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); return;
            case "voldn": if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); return;
            // ADJUST_TOGGLE_MUTE needs API 23, so below that mute does nothing.
            case "mute": if (am != null && android.os.Build.VERSION.SDK_INT >= 23) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI); return;
            case "seek":
                // t must parse as a long; seek is absolute and rel is relative. A missing or
                // malformed t is swallowed silently.
                if (provider != null) { try { provider.seek(Long.parseLong(t), false); } catch (Throwable x) {} } return;
            case "rel":
                if (provider != null) { try { provider.seek(Long.parseLong(t), true); } catch (Throwable x) {} } return;
            case "vol":
                if (am != null) { try {
                    int mx = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int p = Integer.parseInt(t);
                    // t is a percentage of the stream maximum, clamped to 0..max, e.g. max 15 and
                    // 50 gives round(7.5) = 8, and 150 gives 15.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(mx, Math.round(mx * (p / 100f)))), AudioManager.FLAG_SHOW_UI);
                } catch (Throwable x) {} } return;
        }
        if (key != 0) {
            // Injects a down/up pair synchronously. If that throws, the fallback dispatches the
            // same pair to the current Activity on the UI thread, and does nothing without an
            // Activity.
            try { new android.app.Instrumentation().sendKeyDownUpSync(key); return; }
            catch (Throwable ignore) {
                final Activity a = getActivity();
                final int kk = key;
                if (a != null) a.runOnUiThread(() -> {
                    try {
                        long tt = android.os.SystemClock.uptimeMillis();
                        a.dispatchKeyEvent(new KeyEvent(tt, tt, KeyEvent.ACTION_DOWN, kk, 0));
                        a.dispatchKeyEvent(new KeyEvent(tt, android.os.SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, kk, 0));
                    } catch (Throwable x) {}
                });
                return;
            }
        }
        // Commands that are neither keys nor volume or seek reach the web layer as a "remote"
        // event carrying c and t, with a null t sent as "".
        JSObject ev = new JSObject();
        ev.put("c", c);
        ev.put("t", t == null ? "" : t);
        notifyListeners("remote", ev);
    }
}
