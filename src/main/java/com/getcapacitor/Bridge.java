/*
 * The app's own small shim of the Capacitor plugin API, not the Capacitor library: the players and
 * the other Lanvevio*Plugin classes were written as Capacitor plugins and run here without a web
 * view. PlayerHub is the Bridge.
 */
package com.getcapacitor;

import android.view.View;
import android.widget.FrameLayout;

/** What a plugin asks of its host: the page view, the layer it puts its views in, and a way to hand focus back to the page. */
public interface Bridge {
    View getWebView();
    FrameLayout layer();
    void pageFocus();
}
