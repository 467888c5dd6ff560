/*
 * Plays streams from a local test server through the VLC player plugin inside a plain Robolectric
 * activity and checks the states it reports. setUp gives the plugin a bridge made of two nested
 * FrameLayouts, and every state object the plugin emits is added to states. Playback timers run on
 * the main Looper, so the helpers take turns: a short real sleep lets fetches go on, then the
 * Looper's clock moves ahead. await() repeats this until a named state shows up. tearDown destroys
 * the plugin before it stops the server.
 */
package tv.lanvevio.vipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.FrameLayout;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.StubServer;

/** The VLC player (on the libVLC stand-in) plays a stand-in server stream to its end, and reports an error for a stream the server refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanvevioVlcPluginTest {
    private StubServer server;
    private LanvevioVlcPlugin p;
    private final List<JSONObject> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        server = StubServer.start(0, new File("stubs/data"));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The layer sits inside the page, so layer() gives the plugin a view within the one
        // getWebView() returns.
        FrameLayout page = new FrameLayout(a), layer = new FrameLayout(a);
        page.addView(layer);
        a.setContentView(page);
        p = new LanvevioVlcPlugin();
        p.attach(a, new Bridge() {
            @Override public View getWebView() { return page; }
            @Override public FrameLayout layer() { return layer; }
            // pageFocus does nothing, because no page here takes focus back.
            @Override public void pageFocus() {}
        }, (ev, d) -> states.add(d));
    }

    @After
    public void tearDown() {
        // The plugin is destroyed before the server stops.
        p.destroy();
        server.stop();
    }

    @Test
    public void playsMovieToItsEnd() throws Exception {
        start("/movie/demo/demo123/2001.mp4");
        await("ready");
        // Moves the Looper clock 7 s ahead, past the 6 s clip, so playback can reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        await("ended");
        JSONObject last = null;
        // Keeps the last progress report, which is the one sent at the end.
        for (JSONObject s : states) if (s.optString("state").equals("progress")) last = s;
        // The clip is 6 s: at the end the whole length is reported as the position.
        assertTrue(String.valueOf(last), last != null && last.optLong("dur") > 5000 && last.optLong("dur") <= 6000
                && last.optLong("pos") == last.optLong("dur"));
    }

    @Test
    public void unknownStreamEndsInError() throws Exception {
        // Id 99999 is not in the server's catalogue, so the server refuses it.
        start("/movie/demo/demo123/99999.mp4");
        await("error");
        // No ready state means the error came before playback started.
        assertEquals(0, count("ready"));
    }

    @Test
    public void retryOfAStoppedStreamLeavesTheNextOne() throws Exception {
        start("/movie/demo/demo123/99999.mp4");
        // the start's buffering, then the error's: its first retry waits 800 ms
        for (int i = 0; i < 300 && count("buffering") < 2; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); }
        // The stop falls inside the retry wait, so the pending retry must not outlive it.
        p.stop(new PluginCall(new JSONObject(), new PluginCall.Done() {
            @Override public void ok(JSObject r) {}
            @Override public void fail(String msg) {}
        }));
        // Clearing states makes the counts below cover only the new stream.
        states.clear();
        start("/movie/demo/demo123/2001.mp4");
        await("ready");
        // Twenty rounds move the Looper 2 s ahead, more than the 800 ms retry delay, so a leftover
        // retry would show up as extra buffering or an error.
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        assertEquals(states.toString(), 1, count("buffering") + count("error"));   // the start's own
    }

    @Test
    public void errorAfterALongPlayEndsItsRetries() throws Exception {
        start("/movie/demo/demo123/2001.mp4");
        await("ready");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));   // open past the 20 s that renew the retries
        // Stopping the server makes every later request to it fail.
        server.stop();
        // gearBtn is private, so reflection reads it in order to open the settings menu.
        Field gear = LanvevioVlcPlugin.class.getDeclaredField("gearBtn");
        gear.setAccessible(true);
        ((View) gear.get(p)).performClick();
        // Opens a submenu and then picks an entry, each found by the start of its text.
        click("فك الترميز");
        click("برمجي (SW)");                                // the other decoder replays the media: it fails
        await("error");
    }

    /**
     * Walks the view tree breadth-first from the decor view, adding children to the same list
     * while going through it, and clicks the first clickable TextView whose text starts with the
     * given text; if none matches, the test fails.
     */
    private void click(String text) {
        List<View> all = new java.util.ArrayList<>(List.of(p.getActivity().getWindow().getDecorView()));
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().startsWith(text)) { v.performClick(); return; }
            if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) all.add(((ViewGroup) v).getChildAt(c));
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Starts a server path, and fail[0] catches a rejection by the plugin so that it fails the
     * test at once.
     */
    private void start(String path) throws Exception {
        String[] fail = new String[1];
        p.start(new PluginCall(new JSONObject().put("url", server.base() + path).put("title", "t"), new PluginCall.Done() {
            @Override public void ok(JSObject r) {}
            @Override public void fail(String msg) { fail[0] = msg; }
        }));
        assertEquals(null, fail[0]);
    }

    /** Runs the main Looper (its clock 100 ms a step) while the fetches run, until the state comes. */
    private JSONObject await(String st) throws Exception {
        // 300 rounds allow about 6 s of real time and 30 s of Looper time before giving up.
        for (int i = 0; i < 300; i++) {
            for (JSONObject s : states) if (s.optString("state").equals(st)) return s;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no " + st + " in " + states);
    }

    /**
     * Counts how many reported states carry the given name.
     */
    private int count(String st) {
        int n = 0;
        for (JSONObject s : states) if (s.optString("state").equals(st)) n++;
        return n;
    }
}
