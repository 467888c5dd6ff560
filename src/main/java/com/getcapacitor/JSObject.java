/*
 * The app's own small shim of the Capacitor plugin API, not the Capacitor library (see Bridge).
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put throws no checked exception (the plugins never catch JSONException); a value
 *  JSONObject refuses (NaN, a null key) is left out. */
public class JSObject extends JSONObject {

    public JSObject() {}

    @Override public JSObject put(String k, boolean v) { try { super.put(k, v); } catch (JSONException ignored) {} return this; }
    @Override public JSObject put(String k, int v) { try { super.put(k, v); } catch (JSONException ignored) {} return this; }
    @Override public JSObject put(String k, long v) { try { super.put(k, v); } catch (JSONException ignored) {} return this; }
    @Override public JSObject put(String k, double v) { try { super.put(k, v); } catch (JSONException ignored) {} return this; }
    @Override public JSObject put(String k, Object v) { try { super.put(k, v); } catch (JSONException ignored) {} return this; }
}
