/*
 * Capacitor plugin that fetches an update APK, reports download progress, checks the downloaded
 * archive and opens a downloads folder for the user. startDownload either queues the file with the
 * system DownloadManager or, on Android 9 and lower when asked, starts ownStart's background
 * thread. downloadStatus reads progress from the DownloadManager row or from the static own_*
 * fields that the thread updates under the OWN lock. apkReady and cleanup find the same file again
 * through apkFile, which cleans the name the same way startDownload does. openDownloads tries
 * candidate intents in order and uses the pause/resume timestamps to decide which one actually
 * left the app.
 */
package tv.lanvevio.vipn;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "LanvevioUpdate")
public class LanvevioUpdatePlugin extends Plugin {

    // ── محرك تنزيل داخلي (لأجهزة Android ≤ 9 بدل DownloadManager)
    // حالة التنزيل الداخلي تُخزَّن هنا وتُقرأ عبر downloadStatus
    private static final Object OWN = new Object();
    /**
     * Each ownStart increments this; a worker whose captured run no longer matches stops writing,
     * so only the newest download updates the shared state.
     */
    private static int own_run = 0;          // معرّف الجولة الحالية (لإلغاء الجولات السابقة)
    private static String own_state = "none"; // none | run | done | failed
    private static long own_done = 0, own_total = 0;
    private static String own_err = null;

    // يفتح رابط http/https في تطبيق خارجي
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url");
        // Only http and https links are passed on, and FLAG_ACTIVITY_NEW_TASK is set because the
        // plugin context may not be an Activity.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) { call.reject("bad url"); return; }
        try {
            Intent vi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(vi);
            call.resolve();
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }
    // بدء تحميل APK — يُعيد id لـdownloadStatus.
    // يضع الملف في مجلد Downloads العمومي، أو في مجلد التطبيق الخاص عند priv.
    @PluginMethod
    public void startDownload(PluginCall call) {
        String url = call.getString("url");
        String name = call.getString("name", "LANVEVIO-update.apk");
        // call.getBoolean may return null, and Boolean.TRUE.equals turns that into false instead
        // of failing on unboxing.
        final boolean priv = Boolean.TRUE.equals(call.getBoolean("priv", false)); // الملف الخاص
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) { call.reject("bad url"); return; }
        // own:true (Android ≤9) ⇒ محرك تنزيل داخلي بدل DownloadManager
        if (Boolean.TRUE.equals(call.getBoolean("own", false)) && Build.VERSION.SDK_INT <= 28) {
            // Every character outside letters, digits, dot, underscore and dash becomes an
            // underscore, e.g. "my app(1).apk" becomes "my_app_1_.apk"; the same rule in apkFile
            // and cleanup lets them find this file again.
            String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
            // Returns at once; the caller polls downloadStatus with id "own" to learn the result.
            ownStart(url, safe); // غير متزامن؛ الواجهة تستعلم عبر downloadStatus({id:"own"})
            JSObject ret = new JSObject();
            ret.put("id", "own");
            ret.put("name", safe);
            call.resolve(ret);
            return;
        }
        try {
            String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // امسح تنزيلات قديمة بنفس الاسم من DownloadManager لئلا تتنافس مع الجديد
            try {
                Cursor oldc = dm.query(new DownloadManager.Query());
                if (oldc != null) {
                    while (oldc.moveToNext()) {
                        String t = oldc.getString(oldc.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                        if (safe.equals(t)) {
                            long oid = oldc.getLong(oldc.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                            dm.remove(oid);
                        }
                    }
                    oldc.close();
                }
            } catch (Exception ignored) {}
            // امسح ملف الوجهة القديم إن وُجد
            try {
                // The earlier file at the destination is deleted so the new download is not stored
                // under a renamed copy beside it; failures here are ignored and the enqueue still
                // happens.
                java.io.File oldF = apkFile(safe, priv);
                if (oldF != null && oldF.exists()) oldF.delete();
            } catch (Exception ignored) {}
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(safe);
            req.setMimeType("application/vnd.android.package-archive");
            req.addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36");
            // Asking for an uncompressed body keeps the bytes-downloaded count comparable with the
            // total size that the status check relies on.
            req.addRequestHeader("Accept-Encoding", "identity"); // بلا ضغط
            req.addRequestHeader("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (priv) req.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, safe); // private: App-specific storage
            else req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safe);
            // The numeric id is returned as a string, and downloadStatus parses it back with
            // Long.parseLong.
            long id = dm.enqueue(req);
            JSObject ret = new JSObject();
            ret.put("id", String.valueOf(id));
            ret.put("name", safe);
            call.resolve(ret);
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }
    // حالة/تقدّم تنزيل؛ عند الاكتمال يُتحقق من وجود الملف وحجمه وقابليته للتحليل.
    @PluginMethod
    public void downloadStatus(PluginCall call) {
        // "own" selects the internal engine; any other value must be a numeric DownloadManager id.
        String idStr = call.getString("id", "");
        if ("own".equals(idStr)) { // التنزيل الداخلي
            JSObject ret = new JSObject();
            synchronized (OWN) {
                ret.put("state", own_state);
                ret.put("done", own_done);
                ret.put("total", own_total);
                // For the internal engine, done already means the byte count matched and the
                // rename succeeded, so valid is always true in that state.
                if ("done".equals(own_state)) { ret.put("valid", true); ret.put("size", own_done); }
                if (own_err != null) ret.put("msg", own_err);
            }
            call.resolve(ret);
            return;
        }
        try {
            // A non-numeric id throws NumberFormatException, which the outer catch turns into a
            // rejection.
            long id = Long.parseLong(call.getString("id", "0"));
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cur = dm.query(new DownloadManager.Query().setFilterById(id));
            JSObject ret = new JSObject();
            // Defaults for when no row matches the id, such as a download removed by cleanup:
            // state none with zero counts.
            ret.put("state", "none"); ret.put("done", 0); ret.put("total", 0);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    int st = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    ret.put("done", cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    long total = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    ret.put("total", total);
                    // Every status other than successful or failed (pending, running, paused) is
                    // reported as run.
                    ret.put("state", st == DownloadManager.STATUS_SUCCESSFUL ? "done"
                        : (st == DownloadManager.STATUS_FAILED ? "failed" : "run"));
                    if (st == DownloadManager.STATUS_SUCCESSFUL) {
                        // تحقق من الملف نفسه لا من علم SUCCESSFUL وحده؛ عند خطأ غير متوقع يبقى valid صحيحاً
                        boolean valid = true;
                        try {
                            // The file is found from the name and priv passed to this call, not
                            // from the DownloadManager row, so they must match the values given to
                            // startDownload.
                            String name = call.getString("name", "LANVEVIO-VIP.apk");
                            boolean priv = Boolean.TRUE.equals(call.getBoolean("priv", false));
                            java.io.File f = apkFile(name, priv);
                            long total2 = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            PackageInfo info = getContext().getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 0);
                            long soFar = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // Example: total 5,000,000 and soFar 5,000,000 give sizeOk true; soFar
                            // 4,900,000 gives false; a total of -1 or 0 (unknown) always passes.
                            boolean sizeOk = (total2 <= 0) || (soFar == total2); // total معلوم ⇒ يجب تطابق الحجم
                            long flen = 0; try { flen = f.length(); } catch (Exception ignore) {}
                            ret.put("size", flen > 0 ? flen : soFar); // حجم الملف الفعلي إن وُجد
                            // unseen and noparse are reported as separate flags; valid below is
                            // set from the size check alone.
                            if (!f.exists() || flen == 0) {
                                // DownloadManager أبلغ بالنجاح لكن الملف غير موجود فعلياً
                                ret.put("unseen", true);
                            } else if (info == null) {
                                ret.put("noparse", true); // الملف موجود لكن لم يُحلَّل كـAPK
                            }
                            // If anything above throws, this line is skipped and valid stays true.
                            valid = sizeOk; // true يعني الحجم كامل ومطابق للمطلوب
                        } catch (Exception pe) {}
                        ret.put("valid", valid);
                    }
                }
                cur.close();
            }
            call.resolve(ret);
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }

    /**
     * Tries the two system documents-UI packages in order and returns the first one that is
     * installed and enabled; a missing package throws and is skipped.
     */
    private String docsPkg(PackageManager pm) { // حزمة مدير مستندات النظام المفعّلة، أو null
        String[] p = { "com.google.android.documentsui", "com.android.documentsui" };
        for (String pkg : p) {
            try { ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                  if (ai != null && ai.enabled) return pkg; } catch (Exception ignored) {}
        }
        return null;
    }

    // يتتبع الانتقال للخلفية لمعرفة ما إذا فُتح المستكشف فعلاً
    private volatile long pausedAt = 0, resumedAt = 0;
    @Override protected void handleOnPause() { pausedAt = SystemClock.uptimeMillis(); super.handleOnPause(); }
    @Override protected void handleOnResume() { resumedAt = SystemClock.uptimeMillis(); super.handleOnResume(); }

    // قائمة طرق فتح مجلد التنزيلات مرتبة بالأولوية.
    // كل طريقة: [مفتاح, Intent, تخفيف StrictMode]. طرق "folder" تمرّر file:// فتحتاج
    // سياسة VM مخففة أثناء الفتح لتفادي FileUriExposedException.
    private List<Object[]> downloadWays() {
        // Candidates are added only when resolveActivity finds a handler, so the list can be empty
        // and its length changes from device to device. Order: documents UI, up to three folder
        // MIME types, the system downloads screen, then a file-manager launcher.
        List<Object[]> ways = new ArrayList<>();
        PackageManager pm = getContext().getPackageManager();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // مسار content:// لمجلد Download الأساسي
        final String DOWNLOADS_DOC = "content://com.android.externalstorage.documents/document/primary%3ADownload";
        // 0) مدير مستندات أندرويد مباشرة على Download
        try {
            String docs = docsPkg(pm);
            if (docs != null) {
                Intent in = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(DOWNLOADS_DOC), "vnd.android.document/directory")
                    .setPackage(docs);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (in.resolveActivity(pm) != null) ways.add(new Object[]{ "docs", in, false });
            }
        } catch (Exception ignore) {}
        // 1) مجلد التنزيلات مباشرة بعدة أنواع MIME
        String[] mimes = { "resource/folder", "inode/directory", "vnd.android.document/directory" };
        for (String mime : mimes) {
            try { Intent in = new Intent(Intent.ACTION_VIEW)
                      .setDataAndType(Uri.fromFile(downloads), mime);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Each MIME type that resolves is added as its own entry, so the same folder can
                // be tried up to three times with different types.
                if (in.resolveActivity(pm) != null) ways.add(new Object[]{ "folder", in, true });
            } catch (Exception ignore) {}
        }
        // 2) شاشة التنزيلات في النظام
        try { Intent in = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (in.resolveActivity(pm) != null) ways.add(new Object[]{ "downloads", in, false });
        } catch (Exception ignore) {}
        // 3) تشغيل أول مدير ملفات مثبّت من قائمة معروفة
       try {
            // The documents package's launch intent is tried first; the list below is used only
            // while launch is still null, and the first installed package wins.
            Intent launch = pm.getLaunchIntentForPackage(docsPkg(pm) == null ? "" : docsPkg(pm));
            String[] fm = { "com.alphainventor.filemanager",
                "com.lonelycatgames.Xplore",
                "com.estrongs.android.pop",
                "com.google.android.apps.nbu.files",
                "com.mi.android.globalFileexplorer",
                "com.android.fileexplorer",
                "com.droidlogic.FileBrower",
                "com.softwinner.TvdFileManager",
                "com.rockchip.mediacenter" };
            for (String p : fm) {
                if (launch != null) break;
                launch = pm.getLaunchIntentForPackage(p);
            }
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A plain launch intent opens the file manager at its own start screen, not
                // necessarily at the Download folder.
                ways.add(new Object[]{ "app", launch, false });
            }
        } catch (Exception ignore) {}
        return ways;
    }

    @PluginMethod
    public void openDownloads(PluginCall call) {
        List<Object[]> ways = downloadWays();
        // With nothing to try, the call still resolves, with how as an empty string.
        if (ways.isEmpty()) { JSObject ret = new JSObject(); ret.put("how", ""); call.resolve(ret); return; }
        int start = 0; // next:true ⇒ ابدأ بالطريقة التالية لآخر طريقة نجحت
        // Example: with 5 ways and lastWay 4, next:true starts at index 0 because of the modulo;
        // without next, or before any success, it starts at 0.
        if (call.getBoolean("next", false) && lastWay >= 0) start = (lastWay + 1) % ways.size();
        tryWay(call, ways, start, 0);
    }
    /**
     * Static, so the last working index outlives this plugin instance; it is only an index into
     * whatever list downloadWays builds next time.
     */
    private static int lastWay = -1;
    private void tryWay(PluginCall call, List<Object[]> ways, int idx, int tried) {
        // tried counts attempts, so every way is tried at most once per call even though idx wraps
        // around.
        if (tried >= ways.size()) { JSObject ret = new JSObject(); ret.put("how", ""); call.resolve(ret); return; }
        int at = idx % ways.size();
        Object[] w = ways.get(at);
        long t0 = SystemClock.uptimeMillis();
        StrictMode.VmPolicy old = StrictMode.getVmPolicy();
        try {
            if ((Boolean) w[2]) StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            getContext().startActivity((Intent) w[1]);
        } catch (Exception e) {
            StrictMode.setVmPolicy(old);
            // A launch that throws moves straight on to the next way without waiting.
            tryWay(call, ways, idx + 1, tried + 1);
            return;
        } finally {
            StrictMode.setVmPolicy(old);
        }
        // The call is resolved only after this delayed check on the main thread, so each failed
        // attempt adds about 1.6 seconds.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Example with t0 1000: paused at 1100 and still not resumed counts as success;
            // resumed at 1500 is only 400 ms away, so the next way is tried; resumed at 2500 is
            // 1400 ms, above 1200, so it counts as success.
            boolean alive = pausedAt >= t0 && (resumedAt < pausedAt || (resumedAt - pausedAt) > 1200);
            if (alive) { // ذهب التطبيق للخلفية ولم يعد فوراً ⇒ الطريقة نجحت
                lastWay = at;
                JSObject ret = new JSObject(); ret.put("how", (String) w[0]); call.resolve(ret);
            } else {
                tryWay(call, ways, idx + 1, tried + 1);
            }
        }, 1600);
    }

    // تنزيل داخلي غير متزامن إلى Downloads العمومي: يتبع التحويلات يدوياً، يكتب إلى ملف .part
    // ثم يعيد تسميته. كل استدعاء جديد يلغي الجولة السابقة عبر own_run.
    private void ownStart(String url, String name) {
        final int run;
        // The previous worker is cancelled and progress is reset in one locked step, so a poll
        // never sees the new run with old counts.
        synchronized (OWN) { run = ++own_run; own_state = "run"; own_done = 0; own_total = 0; own_err = null; }
        final File f = apkFile(name, false); // في Downloads العمومي كي يراه المستكشف
        new Thread(() -> {
            HttpURLConnection c = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                if (f == null) throw new Exception("no folder");
                // The .part file sits in the same folder as the target, so renameTo only renames
                // within one directory.
                File tmp = new File(f.getParentFile(), name + ".part");
                f.getParentFile().mkdirs();
                if (tmp.exists()) tmp.delete();
                String cur = url;
                // Example: hops 0 to 5 each follow a 3xx Location, so up to six redirects are
                // followed; a 3xx at hop 6 is not followed and fails as "HTTP 302" or similar.
                for (int hop = 0; ; hop++) { // redirects يدويًا (للحفاظ على الرؤوس)
                    URL u = new URL(cur);
                    c = (HttpURLConnection) u.openConnection();
                    // Automatic redirects are off so each hop gets the same User-Agent and
                    // Accept-Encoding headers set below.
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(20000);
                    c.setReadTimeout(30000);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36");
                    c.setRequestProperty("Accept-Encoding", "identity");
                    int code = c.getResponseCode();
                    if (code >= 300 && code < 400 && hop < 6) {
                        String loc = c.getHeaderField("Location");
                        c.disconnect();
                        if (loc == null) throw new Exception("redirect");
                        // Resolving Location against the current URL handles relative paths such
                        // as "/files/app.apk".
                        cur = new URL(u, loc).toString(); // يدعم التحويلات النسبية
                        continue;
                    }
                    if (code != 200) throw new Exception("HTTP " + code);
                    // getContentLength gives -1 when the length is unknown; own_total is then
                    // stored as 0 and the completeness check below is skipped.
                    long total = c.getContentLength();
                    // A superseded worker returns here without touching shared state, and the
                    // finally block closes what it opened.
                    synchronized (OWN) { if (run != own_run) return; own_total = (total > 0 ? total : 0); }
                    in = c.getInputStream();
                    out = new FileOutputStream(tmp);
                    // 64 KiB buffer; progress is published after every chunk written.
                    byte[] buf = new byte[65536];
                    long done = 0; int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        // Checked on every chunk, so a new ownStart stops the old transfer within
                        // one read.
                        synchronized (OWN) { if (run != own_run) return; own_done = done; }
                    }
                    // Streams are closed and nulled before the rename so the file is flushed and
                    // the finally block does not close them twice.
                    out.close(); out = null;
                    in.close(); in = null;
                    if (total > 0 && done != total) throw new Exception("incomplete");
                    // The target is deleted first so renameTo does not fail because the old file
                    // is still there.
                    if (f.exists()) f.delete();
                    if (!tmp.renameTo(f)) throw new Exception("rename");
                    // done is set only if this run is still current, after the size check and the
                    // rename succeed.
                    synchronized (OWN) { if (run == own_run) own_state = "done"; }
                    return;
                }
            } catch (Exception e) {
                // A failure from a superseded run is dropped so it cannot overwrite the newer
                // run's state; the message falls back to the string "null" when the exception has
                // none.
                synchronized (OWN) { if (run == own_run) { own_state = "failed"; own_err = String.valueOf(e.getMessage()); } }
            } finally {
                try { if (out != null) out.close(); } catch (Exception ignore) {}
                try { if (in != null) in.close(); } catch (Exception ignore) {}
                try { if (c != null) c.disconnect(); } catch (Exception ignore) {}
            }
        }).start();
    }

    /**
     * Builds the path in the app's own external Downloads folder when priv is set, otherwise in
     * the public Downloads folder. Null is returned only on the priv path, when app external
     * storage is unavailable. String.valueOf turns a null name into "null" instead of throwing.
     */
    private File apkFile(String name, boolean priv) {
         String nm = String.valueOf(name).replaceAll("[^A-Za-z0-9._-]", "_");
         if (priv) {
         File d = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
         return d == null ? null : new File(d, nm);
    }
         return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nm);
}

    // حالة إذن التخزين (مطلوب من Android 6 حتى 9؛ غير ذلك يُعدّ متاحاً)
    private boolean storageOk() {
        // Write permission is checked only on SDK 23 to 28; earlier versions grant it at install,
        // and from 29 the result is treated as available.
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 29) return true;
        return getContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
    @PluginMethod
    public void storage(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", storageOk()); ret.put("sdk", Build.VERSION.SDK_INT);
        // The prompt can only be shown on SDK 23 to 28 because storageOk is true elsewhere; the
        // call resolves right away, without waiting for the user's choice.
        if (!storageOk() && Boolean.TRUE.equals(call.getBoolean("ask", false))) {
            try { getActivity().requestPermissions(new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 7301); ret.put("asked", true); }
            catch (Exception e) { ret.put("asked", false); }
        }
        call.resolve(ret);
    }
    // تنظيف تنزيلات قديمة بنفس الاسم (إزالتها من DownloadManager + حذف الملفات و.part)
    @PluginMethod
    public void cleanup(PluginCall call) {
        // Uses the same cleaning rule as startDownload so titles and file names match what it
        // created.
        String name = String.valueOf(call.getString("name", "LANVEVIO-VIP.apk")).replaceAll("[^A-Za-z0-9._-]", "_");
        int removed = 0;
        try {
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cur = dm.query(new DownloadManager.Query());
            if (cur != null) { while (cur.moveToNext()) { String t = cur.getString(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                // removed counts each removed DownloadManager row and each deleted APK; deleted
                // .part files are not counted, e.g. one row plus the public file gives 2.
                if (name.equals(t)) { long oid = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)); dm.remove(oid); removed++; } }
                cur.close(); }
        } catch (Exception ignore) {}
        // Both the public and the private location are cleared, since the name does not tell which
        // one startDownload used.
        for (boolean priv : new boolean[]{ false, true }) {
            try { java.io.File f = apkFile(name, priv); if (f != null && f.exists() && f.delete()) removed++; java.io.File tmp = f == null ? null : new java.io.File(f.getParentFile(), name + ".part"); if (tmp != null && tmp.exists()) tmp.delete(); } catch (Exception ignore) {}
        }
        JSObject ret = new JSObject(); ret.put("removed", removed); call.resolve(ret);
    }
    // هل ملف الـAPK صالح (يُحلَّل، لنفس الحزمة، وإصداره أحدث من المثبّت)؟
    @PluginMethod
    public void apkReady(PluginCall call) {
        JSObject ret = new JSObject(); ret.put("ok", false);

        try {
            // Only the public Downloads copy is checked, the one ownStart writes and the non-priv
            // DownloadManager path uses.
            File f = apkFile(call.getString("name", "LANVEVIO-VIP.apk"), false); // عمومي فقط
            int expect = call.getInt("code", 0); // رقم الإصدار المتوقع من المستدعي (0 = أي إصدار)
            if (f != null && f.exists() && f.length() > 0) {
                PackageInfo info = getContext().getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 0);

            
                // An archive that does not parse or belongs to another package leaves ok false,
                // with neither code nor old in the result.
                if (info != null && getContext().getPackageName().equals(info.packageName)) {
                    // getLongVersionCode exists from SDK 28; before that the int versionCode field
                    // is read.
                    long apkCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
                    PackageInfo me = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    long myCode = Build.VERSION.SDK_INT >= 28 ? me.getLongVersionCode() : me.versionCode;
                    ret.put("code", apkCode);
                    // Example: installed 40. An APK with code 40 or lower is deleted and reported
                    // old. Code 42 with expect 0 or 42 gives ok true; code 42 with expect 43 gives
                    // ok false and no old flag.
                    if (apkCode <= myCode) {
                        try { f.delete(); } catch (Exception ig) {}
                        ret.put("old", true);
                    } else if (expect <= 0 || apkCode == expect) {
                        ret.put("ok", true);
                    }
                }
            }
        } catch (Exception ignore) {}
        call.resolve(ret);
    }
}
