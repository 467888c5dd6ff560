/*
 * Robolectric test of LxChBar on a bare Activity. A hidden dock holds a row container and an
 * action row, and dock() takes both out. set() and epg() load a channel and its guide, while
 * controls() and show() decide what is visible. Visibility is read through shown(), and the hide
 * timer only runs when the test advances the main looper.
 */
package tv.lanvevio.vipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bar takes the player's rows out of its hidden dock, shows them with the controls, shows now/next and hides on time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LxChBarTest {

    @Test
    public void docksRowsShowsProgrammesAndHides() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(a);
        a.setContentView(host);
        // The Handler is on the main looper, so the bar's hide timer can fire only when the test
        // idles that looper.
        LxChBar bar = new LxChBar(a, host, new Handler(Looper.getMainLooper()), 1f, LxStats.Info::new);
        // As in the players: the rows sit in a dock layout that is hidden.
        LinearLayout dock = new LinearLayout(a), bars = new LinearLayout(a), actions = new LinearLayout(a);
        // The dock is GONE, so rows left in it would never show; the zero child count below proves
        // dock() moved both out.
        dock.setVisibility(View.GONE);
        TextView play = new TextView(a);
        play.setText("play");
        actions.addView(play);
        dock.addView(bars);
        dock.addView(actions);
        host.addView(dock);

        bar.dock(bars, actions);
        assertEquals(0, dock.getChildCount());
        long now = System.currentTimeMillis();
        bar.set(7, "Seven", "Sports", "");
        // Guide rows are start ms, end ms, title, text. Match runs from 600 000 ms ago to 600 000
        // ms ahead, so it is on now. Studio runs from then to 1 800 000 ms ahead, so it is next.
        bar.epg(new JSONArray()
                .put(new JSONArray().put(now - 600_000).put(now + 600_000).put("Match").put(""))
                .put(new JSONArray().put(now + 600_000).put(now + 1_800_000).put("Studio").put("")));
        assertEquals("", shown(host));

        bar.controls(true);
        assertTrue(play.isShown());
        String s = shown(host);
        // Channel cells are matched between bars so that 7 counts only as a whole text, while
        // titles are matched loosely.
        assertTrue(s, s.contains("|7|") && s.contains("|Seven|") && s.contains("|Sports|")
                && s.contains("Match") && s.contains("Studio"));

        bar.controls(false);
        bar.show(5000);
        assertFalse(play.isShown());
        assertTrue(shown(host).contains("Match"));
        // 5100 ms is 100 ms past the 5000 ms given to show(), so the hide callback has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("", shown(host));
    }

    /** Texts of the TextViews on screen, each between bars. */
    private static String shown(View v) {
        // isShown is false if any ancestor is hidden, so a hidden subtree adds nothing.
        if (v instanceof TextView) return v.isShown() ? "|" + ((TextView) v).getText() + "|" : "";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shown(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
