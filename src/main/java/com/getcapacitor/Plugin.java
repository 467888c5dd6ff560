/*
 * The app's own small shim of the Capacitor plugin API, not the Capacitor library (see Bridge).
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of the Lanvevio*Plugin classes. The host attaches the activity, the bridge and one listener. */
public class Plugin {

    /** Receives every notifyListeners(event, data) of the plugin. */
    public interface Listener { void on(String event, JSObject data); }

    private Activity activity;
    private Bridge bridge;
    private Listener listener;

    public void attach(Activity activity, Bridge bridge, Listener listener) {
        this.activity = activity;
        this.bridge = bridge;
        this.listener = listener;
    }

    public Activity getActivity() { return activity; }
    public Context getContext() { return activity; }
    public Bridge getBridge() { return bridge; }

    /** Calls the listener at once, on the calling thread; without a listener the event is dropped. */
    protected void notifyListeners(String event, JSObject data) {
        Listener l = listener;
        if (l != null) l.on(event, data);
    }

    protected void handleOnPause() {}
    protected void handleOnResume() {}
    protected void handleOnDestroy() {}

    public void pause() { handleOnPause(); }
    public void resume() { handleOnResume(); }
    public void destroy() { handleOnDestroy(); }
}
