/*
 * Starts the phone remote plugin's HTTP server on a plain Robolectric activity and calls it over
 * loopback with HttpURLConnection. start() reports the token and port through the PluginCall's ok
 * callback, and the listener given to attach records each event as name:state. A request with a
 * wrong token must get 403 and raise no event. /ping with the right token answers with a small
 * JSON body and raises one remote event with the state seen. destroy() runs in finally, so the
 * plugin is torn down even when an assertion fails.
 */
package tv.lanvevio.vipn;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone remote's server: a wrong token gets 403; /ping with the shown token answers and tells the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanvevioRemotePluginTest {

    @Test
    public void refusesWrongTokenAndAnswersPing() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LanvevioRemotePlugin p = new LanvevioRemotePlugin();
        // A copy-on-write list, because events may be added by the server's thread while the test
        // reads them.
        List<String> events = new CopyOnWriteArrayList<>();
        p.attach(a, null, (ev, d) -> events.add(ev + ":" + d.optString("state")));
        // A one-element array lets the anonymous callback hand the result out.
        JSObject[] r = new JSObject[1];
        p.start(new PluginCall(new JSONObject(), new PluginCall.Done() {
            @Override public void ok(JSObject res) { r[0] = res; }
            @Override public void fail(String msg) {}
        }));
        String tok = r[0].getString("token");
        int port = r[0].getInt("port");
        try {
            // Putting x in front of the token makes it fail to match, and only the status code is
            // compared.
            assertEquals("403", get(port, "/ping?k=x" + tok).split(" ")[0]);
            assertEquals("[]", events.toString());
            assertEquals("200 {\"ok\":1}", get(port, "/ping?k=" + tok));
            assertEquals("[remote:seen]", events.toString());
        } finally {
            p.destroy();
        }
    }

    /**
     * Returns the status code and the body as one string; for codes of 400 and above the body
     * comes from the error stream, since getInputStream throws for those.
     */
    private static String get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
