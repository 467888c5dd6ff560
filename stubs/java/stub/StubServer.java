// Stand-in for the app's backend (app_config.php, app_requests.php, recent.php, radio.php, epg.php,
// cast.php, person_works.php, person.php, app_stats.php, activate.php) and for an Xtream Codes
// server (player_api.php, get.php, /live /movie /series streams), for tests and local runs only.
// Every answer is built from the files in stubs/data and from the request; see stubs/README.md.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.\\w+$");
    private static final Pattern FILE = Pattern.compile("/(radio|img)/(\\w+)\\.\\w+$");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File dir;
    private final JSONObject config, cat, accounts, notifs, radio, epg, people;
    /** Requests per route (file name, or live/movie/series/radio/img) and plays per "play:kind:id". */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** Push token (fcm) per user, as app_requests.php push_token left it. */
    public final Map<String, String> push = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();        // token -> user
    /** Read notification keys per user, as notifs_read left them. */
    public final Map<String, Set<String>> read = new ConcurrentHashMap<>();

    private StubServer(int port, File dataDir) throws Exception {
        dir = dataDir;
        config = load("config.json"); cat = load("catalogue.json"); accounts = load("accounts.json");
        notifs = load("notifs.json"); radio = load("radio.json"); epg = load("epg.json"); people = load("people.json");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static StubServer start(int port, File dataDir) {
        try { return new StubServer(port, dataDir); } catch (Exception e) { throw new RuntimeException(e); }
    }
    public int port() { return http.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    /** The live config that app_config.php answers with; tests may change it (maintenance, ctl, ...). */
    public JSONObject config() { return config; }
    /** The live catalogue (live, vod, series, cats); tests may add items or change "added". */
    public JSONObject catalogue() { return cat; }

    public static void main(String[] a) throws Exception {
        File d = new File(a.length > 1 ? a[1] : "stubs/data");
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8099, d);
        System.out.println("Stand-in backend + Xtream server on " + s.base() + " (data " + d + "), until killed");
        Thread.currentThread().join();
    }

    private JSONObject load(String n) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, n).toPath()), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) q.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            Matcher sm = STREAM.matcher(path), fm = FILE.matcher(path);
            String name = sm.find() ? sm.group(1) : fm.find() ? fm.group(1) : path.substring(path.lastIndexOf('/') + 1);
            hits.merge(name, 1, Integer::sum);
            switch (name) {
                case "app_config.php": json(ex, new JSONObject(config.toString()).put("server_at", now())); break;
                case "app_requests.php": json(ex, requests(q)); break;
                case "activate.php": json(ex, new JSONObject().put("ok", 0).put("code", "DENY")
                        .put("error", "Code " + q.getOrDefault("code", "") + " is not valid")); break;
                case "recent.php": json(ex, recent(q.getOrDefault("h", ""))); break;
                case "radio.php": json(ex, radio(q.getOrDefault("h", ""))); break;
                case "epg.php": json(ex, epg()); break;
                case "cast.php": json(ex, cast(q)); break;
                case "person.php": json(ex, person(q.get("id"))); break;
                case "person_works.php": json(ex, personWorks(q.get("id"))); break;
                case "app_stats.php":
                    hits.merge("play:" + q.get("k") + ":" + q.get("i"), 1, Integer::sum);
                    json(ex, ok()); break;
                case "player_api.php": json(ex, playerApi(q)); break;
                case "get.php": {
                    JSONObject a = account(q.get("username"), q.get("password"));
                    if (a == null || !usable(a)) send(ex, 401, "text/plain", new byte[0]);
                    else text(ex, "audio/x-mpegurl; charset=utf-8", playlist(q.get("username"), q.get("password")));
                    break;
                }
                case "live": case "movie": case "series":
                    // Streams here check only that the username and password match, not the
                    // account's status or expiry as get.php does through usable, whereas a real
                    // Xtream Codes server refuses streams to a line that is not active.
                    if (account(sm.group(2), sm.group(3)) == null) send(ex, 401, "text/plain", new byte[0]);
                    else if (!known(name, sm.group(4))) send(ex, 404, "text/plain", new byte[0]);
                    else media(ex, "clip.ts", "video/mp2t");
                    break;
                case "radio":
                    if (find(radio.getJSONArray("st"), "i", fm.group(2)) == null) send(ex, 404, "text/plain", new byte[0]);
                    else media(ex, "radio.mp3", "audio/mpeg");
                    break;
                case "img": media(ex, "poster.jpg", "image/jpeg"); break;
                default: send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally { ex.close(); }
    }

    // ---------- backend ----------

    private JSONObject requests(Map<String, String> q) throws Exception {
        String act = q.getOrDefault("action", "");
        if (act.equals("auth")) {
            JSONObject a = account(q.get("username"), q.get("password"));
            if (a == null) return new JSONObject().put("ok", 0).put("code", "AUTH").put("error", "wrong username or password");
            String t = UUID.randomUUID().toString();
            tokens.put(t, a.getString("username"));
            return ok().put("token", t);
        }
        String u = tokens.get(q.getOrDefault("token", ""));
        if (u == null) return new JSONObject().put("ok", 0).put("code", "AUTH").put("error", "unknown token");
        Set<String> seen = read.computeIfAbsent(u, k -> ConcurrentHashMap.newKeySet());
        JSONArray ann = notifs.getJSONArray("announcements"), mine = notifs.getJSONArray("mine");
        if (act.equals("notifs")) {
            JSONArray a = new JSONArray(), m = new JSONArray();
            int unread = 0;
            for (int i = 0; i < ann.length(); i++) {
                JSONObject n = ann.getJSONObject(i);
                a.put(new JSONObject(n, new String[]{"id", "message", "created_at"}));
                if (!seen.contains("a" + n.optLong("id"))) unread++;
            }
            for (int i = 0; i < mine.length(); i++) {
                JSONObject n = mine.getJSONObject(i);
                boolean r = seen.contains("n" + n.optLong("id"));
                m.put(new JSONObject(n, new String[]{"id", "title", "message", "created_at"}).put("is_read", r ? 1 : 0));
                if (!r) unread++;
            }
            return ok().put("unread", unread).put("announcements", a).put("mine", m);
        }
        if (act.equals("notifs_read")) {
            for (int i = 0; i < ann.length(); i++) seen.add("a" + ann.getJSONObject(i).optLong("id"));
            for (int i = 0; i < mine.length(); i++) seen.add("n" + mine.getJSONObject(i).optLong("id"));
            return ok();
        }
        if (act.equals("push_token")) { push.put(u, q.getOrDefault("fcm", "")); return ok(); }
        return new JSONObject().put("ok", 0).put("error", "unknown action " + act);
    }

    /** Movies and series (in the package) added after handle h; h of the reply is the newest added. */
    private JSONObject recent(String h) throws Exception {
        long since = h.matches("\\d+") ? Long.parseLong(h) : 0, top = 0;
        JSONObject r = ok();
        for (String kind : new String[]{"vod", "series"}) {
            JSONArray src = cat.getJSONArray(kind), out = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                JSONObject it = src.getJSONObject(i);
                if (!it.optBoolean("pkg", true)) continue;
                long ad = it.optLong("added");
                top = Math.max(top, ad);
                if (ad > since) out.put(new JSONObject().put("id", it.optString("id")).put("name", it.optString("name"))
                        .put("icon", icon(kind, it)).put("rating", it.optString("rating")).put("cat", it.optString("cat"))
                        .put("added", String.valueOf(ad)).put("year", it.optString("year")));
            }
            r.put(kind.equals("vod") ? "movies" : "series", out);
        }
        if (top == 0) return ok().put("none", 1);
        if (top <= since) return ok().put("same", 1).put("h", String.valueOf(top));
        return r.put("h", String.valueOf(top));
    }

    private JSONObject radio(String h) throws Exception {
        String mine = Integer.toHexString(radio.toString().hashCode());
        if (mine.equals(h)) return ok().put("same", 1).put("h", mine);
        JSONObject r = new JSONObject(radio.toString()).put("ok", 1).put("h", mine);
        JSONArray cats = r.getJSONArray("cats"), st = r.getJSONArray("st");
        for (int i = 0; i < cats.length(); i++) {
            int c = 0;
            for (int j = 0; j < st.length(); j++) if (st.getJSONObject(j).optString("c").equals(cats.getJSONObject(i).optString("id"))) c++;
            cats.getJSONObject(i).put("c", c);
        }
        return r;
    }

    /** A day of programmes per guide channel, slots aligned so that now always falls in one. */
    private JSONObject epg() throws Exception {
        long now = now(), slot = epg.optLong("slot", 60) * 60, start = now / slot * slot - 6 * 3600;
        JSONObject src = epg.getJSONObject("ch"), ch = new JSONObject();
        for (java.util.Iterator<String> k = src.keys(); k.hasNext(); ) {
            String key = k.next();
            JSONArray shows = src.getJSONArray(key), p = new JSONArray();
            for (int i = 0; i < 24 * 3600 / slot; i++) {
                JSONArray s = shows.getJSONArray(i % shows.length());
                long t0 = start + i * slot;
                p.put(new JSONArray().put(t0).put(t0 + slot).put(s.get(0)).put(s.get(1)).put(s.get(2)).put(s.get(3)));
            }
            ch.put(key, new JSONObject().put("p", p));
        }
        return ok().put("now", now).put("on", epg.opt("on")).put("show", epg.opt("show")).put("map", epg.opt("map")).put("ch", ch);
    }

    private JSONObject cast(Map<String, String> q) throws Exception {
        String t = q.getOrDefault("t", "movie"), title = q.getOrDefault("q", "");
        int tm = q.getOrDefault("id", "").matches("\\d+") ? Integer.parseInt(q.get("id")) : 0;
        JSONObject w = find(cat.getJSONArray(t.equals("tv") ? "series" : "vod"), "name", title);
        if (tm == 0 && w != null) tm = w.optInt("tmdb");
        return new JSONObject().put("cast", castOf(t, tm, title));
    }

    /** People with a credit of kind t (movie|tv) on TMDb id tm, or on a work titled title. */
    private JSONArray castOf(String t, int tm, String title) throws Exception {
        JSONArray ps = people.getJSONArray("people"), out = new JSONArray();
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            JSONArray cr = p.getJSONArray("credits");
            for (int j = 0; j < cr.length(); j++) {
                JSONObject c = cr.getJSONObject(j), w = work(c);
                String ct = w != null ? w.optString("name") : c.optString("title");
                if (!t.equals(c.optString("t")) || !((tm > 0 && c.optInt("id") == tm) || (!title.isEmpty() && title.equalsIgnoreCase(ct)))) continue;
                out.put(new JSONObject().put("id", p.optInt("id")).put("name", p.optString("name"))
                        .put("character", c.optString("as")).put("photo", "{base}/img/p" + p.optInt("id") + ".jpg"));
                break;
            }
        }
        return out;
    }

    /** The catalogue item a credit points at by TMDb id, or null. */
    private JSONObject work(JSONObject c) throws Exception {
        return c.optInt("id") > 0 ? find(cat.getJSONArray(c.optString("t").equals("tv") ? "series" : "vod"), "tmdb", c.optString("id")) : null;
    }

    private JSONObject person(String id) throws Exception {
        JSONObject p = find(people.getJSONArray("people"), "id", id);
        JSONArray out = new JSONArray();
        if (p != null) {
            JSONArray cr = p.getJSONArray("credits");
            for (int i = 0; i < cr.length(); i++) {
                JSONObject c = cr.getJSONObject(i), w = work(c);
                String title = w != null ? w.optString("name") : c.optString("title");
                out.put(new JSONObject().put("t", c.optString("t")).put("id", c.optInt("id"))
                        .put("year", w != null ? w.optString("year") : c.optString("year"))
                        .put("title", title).put("orig", title).put("ar", c.optString("ar")));
            }
        }
        return new JSONObject().put("id", id).put("name", p != null ? p.optString("name") : "").put("credits", out);
    }

    private JSONObject personWorks(String id) throws Exception {
        JSONObject p = find(people.getJSONArray("people"), "id", id);
        if (p == null) return new JSONObject().put("ok", 0).put("error", "unknown person");
        if (p.optInt("ready") == 0) return ok().put("ready", 0);
        JSONArray cr = p.getJSONArray("credits"), m = new JSONArray(), s = new JSONArray();
        for (int i = 0; i < cr.length(); i++) {
            JSONObject c = cr.getJSONObject(i), w = work(c);
            if (w != null) (c.optString("t").equals("tv") ? s : m).put(w.optInt("id"));
        }
        return ok().put("ready", 1).put("movies", m).put("series", s);
    }

    // ---------- Xtream ----------

    private Object playerApi(Map<String, String> q) throws Exception {
        JSONObject a = account(q.get("username"), q.get("password"));
        if (a == null) return new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        String act = q.getOrDefault("action", ""), cid = q.get("category_id");
        switch (act) {
            case "get_live_categories": return cat.getJSONObject("cats").getJSONArray("live");
            case "get_vod_categories": return cat.getJSONObject("cats").getJSONArray("vod");
            case "get_series_categories": return cat.getJSONObject("cats").getJSONArray("series");
            case "get_live_streams": return rows("live", cid);
            case "get_vod_streams": return rows("vod", cid);
            case "get_series": return rows("series", cid);
            case "get_vod_info": return vodInfo(find(cat.getJSONArray("vod"), "id", q.get("vod_id")));
            case "get_series_info": return seriesInfo(find(cat.getJSONArray("series"), "id", q.get("series_id")));
        }
        JSONObject ui = new JSONObject().put("username", a.optString("username")).put("password", a.optString("password"))
                .put("message", "").put("auth", 1).put("status", a.optString("status")).put("exp_date", String.valueOf(exp(a)))
                .put("is_trial", "0").put("active_cons", "0").put("max_connections", a.optString("max_connections"))
                .put("allowed_output_formats", new JSONArray().put("m3u8").put("ts"));
        return new JSONObject().put("user_info", ui).put("server_info", new JSONObject().put("url", "127.0.0.1")
                .put("port", String.valueOf(port())).put("server_protocol", "http").put("timestamp_now", now()));
    }

    private JSONArray rows(String kind, String cid) throws Exception {
        JSONArray src = cat.getJSONArray(kind), out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = src.getJSONObject(i);
            if (cid == null || cid.equals(it.optString("cat"))) out.put(row(kind, it, i + 1));
        }
        return out;
    }

    /** One get_*_streams / get_series row in Xtream's field names. */
    private JSONObject row(String kind, JSONObject it, int n) throws Exception {
        JSONObject r = new JSONObject().put("num", it.optInt("num", n)).put("name", it.optString("name"))
                .put("category_id", it.optString("cat")).put("added", it.optString("added"));
        if (kind.equals("live")) return r.put("stream_type", "live").put("stream_id", it.optInt("id"))
                .put("stream_icon", icon(kind, it)).put("epg_channel_id", "").put("tv_archive", 0);
        r.put("rating", it.optString("rating")).put("rating_5based", it.optDouble("rating", 0) / 2)
                .put("year", it.optString("year")).put("tmdb", it.optString("tmdb"));
        if (kind.equals("vod")) return r.put("stream_type", "movie").put("stream_id", it.optInt("id"))
                .put("stream_icon", icon(kind, it)).put("container_extension", "mp4");
        return r.put("series_id", it.optInt("id")).put("cover", icon(kind, it)).put("plot", it.optString("plot"))
                .put("cast", castNames("tv", it)).put("director", it.optString("director")).put("genre", it.optString("genre"))
                .put("releaseDate", it.optString("year")).put("last_modified", it.optString("added"))
                .put("backdrop_path", new JSONArray()).put("youtube_trailer", "").put("episode_run_time", it.optString("min"));
    }

    private JSONObject vodInfo(JSONObject it) throws Exception {
        if (it == null) return new JSONObject().put("info", new JSONArray()).put("movie_data", new JSONArray());
        String img = icon("vod", it);
        JSONObject info = new JSONObject().put("name", it.optString("name")).put("o_name", it.optString("name"))
                .put("movie_image", img).put("cover_big", img).put("backdrop_path", new JSONArray().put(img))
                .put("youtube_trailer", "").put("plot", it.optString("plot")).put("genre", it.optString("genre"))
                .put("director", it.optString("director")).put("cast", castNames("movie", it))
                .put("releasedate", it.optString("year")).put("rating", it.optString("rating")).put("tmdb_id", it.optString("tmdb"));
        duration(info, it.optInt("min"));
        JSONObject md = new JSONObject().put("stream_id", it.optInt("id")).put("name", it.optString("name"))
                .put("added", it.optString("added")).put("category_id", it.optString("cat")).put("container_extension", "mp4");
        return new JSONObject().put("info", info).put("movie_data", md);
    }

    private JSONObject seriesInfo(JSONObject it) throws Exception {
        if (it == null) return new JSONObject().put("seasons", new JSONArray()).put("info", new JSONArray()).put("episodes", new JSONArray());
        JSONObject ss = it.getJSONObject("seasons"), eps = new JSONObject();
        JSONArray seasons = new JSONArray();
        for (java.util.Iterator<String> k = ss.keys(); k.hasNext(); ) {
            String s = k.next();
            JSONArray src = ss.getJSONArray(s), out = new JSONArray();
            for (int j = 0; j < src.length(); j++) {
                JSONArray e = src.getJSONArray(j);
                JSONObject ei = new JSONObject().put("movie_image", "{base}/img/ep" + e.optInt(0) + ".jpg");
                duration(ei, it.optInt("min"));
                out.put(new JSONObject().put("id", e.optString(0)).put("episode_num", j + 1)
                        .put("title", it.optString("name") + " - " + se(s, j + 1, "") + " - " + e.optString(1))
                        .put("container_extension", "mp4").put("season", Integer.parseInt(s))
                        .put("added", it.optString("added")).put("info", ei));
            }
            eps.put(s, out);
            seasons.put(new JSONObject().put("season_number", Integer.parseInt(s)).put("name", "Season " + s).put("episode_count", src.length()));
        }
        JSONObject info = row("series", it, 1);
        info.remove("num");
        return new JSONObject().put("seasons", seasons).put("info", info.put("tmdb_id", it.optString("tmdb"))).put("episodes", eps);
    }

    /** m3u_plus of the package: catalogue items flagged "pkg": false are left out. */
    private String playlist(String u, String p) throws Exception {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        String cred = "/" + URLEncoder.encode(u, "UTF-8") + "/" + URLEncoder.encode(p, "UTF-8") + "/";
        for (String kind : new String[]{"live", "vod", "series"}) {
            JSONArray src = cat.getJSONArray(kind);
            for (int i = 0; i < src.length(); i++) {
                JSONObject it = src.getJSONObject(i);
                if (!it.optBoolean("pkg", true)) continue;
                JSONObject c = find(cat.getJSONObject("cats").getJSONArray(kind), "category_id", it.optString("cat"));
                String g = c != null ? c.optString("category_name") : "", name = it.optString("name");
                if (kind.equals("live")) extinf(b, name, icon(kind, it), g, "{base}/live" + cred + it.optInt("id") + ".ts");
                else if (kind.equals("vod")) extinf(b, name, icon(kind, it), g, "{base}/movie" + cred + it.optInt("id") + ".mp4");
                else {
                    JSONObject ss = it.getJSONObject("seasons");
                    for (java.util.Iterator<String> k = ss.keys(); k.hasNext(); ) {
                        String s = k.next();
                        JSONArray e = ss.getJSONArray(s);
                        for (int j = 0; j < e.length(); j++)
                            extinf(b, name + " " + se(s, j + 1, " "), icon(kind, it), g, "{base}/series" + cred + e.getJSONArray(j).optInt(0) + ".mp4");
                    }
                }
            }
        }
        return b.toString();
    }

    private static void extinf(StringBuilder b, String n, String logo, String g, String url) {
        b.append("#EXTINF:-1 tvg-id=\"\" tvg-name=\"").append(n).append("\" tvg-logo=\"").append(logo)
                .append("\" group-title=\"").append(g).append("\",").append(n).append('\n').append(url).append('\n');
    }

    private boolean known(String kind, String id) throws Exception {
        if (!kind.equals("series")) return find(cat.getJSONArray(kind.equals("live") ? "live" : "vod"), "id", id) != null;
        JSONArray src = cat.getJSONArray("series");
        for (int i = 0; i < src.length(); i++) {
            JSONObject ss = src.getJSONObject(i).getJSONObject("seasons");
            for (java.util.Iterator<String> k = ss.keys(); k.hasNext(); ) {
                JSONArray e = ss.getJSONArray(k.next());
                for (int j = 0; j < e.length(); j++) if (e.getJSONArray(j).optString(0).equals(id)) return true;
            }
        }
        return false;
    }

    // ---------- helpers ----------

    private JSONObject account(String u, String p) throws Exception {
        JSONObject a = find(accounts.getJSONArray("accounts"), "username", u);
        return a != null && a.optString("password").equals(p) ? a : null;
    }
    private static long exp(JSONObject a) { return now() + a.optLong("exp_days") * 86400; }
    private static boolean usable(JSONObject a) { return a.optString("status").equals("Active") && exp(a) > now(); }

    private static JSONObject find(JSONArray a, String k, String v) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString(k).equalsIgnoreCase(String.valueOf(v))) return a.getJSONObject(i);
        return null;
    }

    private String castNames(String t, JSONObject it) throws Exception {
        JSONArray c = castOf(t, it.optInt("tmdb"), it.optString("name"));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < c.length(); i++) b.append(i > 0 ? ", " : "").append(c.getJSONObject(i).optString("name"));
        return b.toString();
    }

    private static String icon(String kind, JSONObject it) { return "{base}/img/" + kind + it.optInt("id") + ".jpg"; }
    private static String se(String s, int e, String gap) { return String.format("S%02d%sE%02d", Integer.parseInt(s), gap, e); }
    private static void duration(JSONObject o, int min) throws Exception {
        o.put("duration_secs", min * 60).put("duration", String.format("%02d:%02d:00", min / 60, min % 60))
                .put("video", new JSONObject().put("codec_name", "h264").put("width", 320).put("height", 180))
                .put("audio", new JSONObject().put("codec_name", "aac"));
    }
    private static long now() { return System.currentTimeMillis() / 1000; }
    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", 1); }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    /** Text answers name the stand-in's own address wherever the data says {base}. */
    private void text(HttpExchange ex, String type, String s) throws IOException {
        send(ex, 200, type, s.replace("{base}", base()).getBytes(StandardCharsets.UTF_8));
    }
    private void json(HttpExchange ex, Object o) throws IOException { text(ex, "application/json; charset=utf-8", o.toString()); }
    private void media(HttpExchange ex, String f, String type) throws IOException {
        send(ex, 200, type, Files.readAllBytes(new File(dir, "media/" + f).toPath()));
    }
    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
