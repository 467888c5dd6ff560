/*
 * The app's own small shim of the Capacitor plugin API, not the Capacitor library (see Bridge).
 */
package com.getcapacitor;

import org.json.JSONObject;

/** One call of a plugin method: its options and where the answer goes. */
public class PluginCall {

    /** Gets the answer at once, on the thread that resolves or rejects. */
    public interface Done {
        void ok(JSObject result);
        void fail(String msg);
    }

    private final JSONObject data;
    private final Done done;

    public PluginCall(JSONObject data, Done done) {
        this.data = data;
        this.done = done;
    }

    public JSONObject getData() { return data; }

    public String getString(String k) { return getString(k, null); }

    public String getString(String k, String def) {
        Object v = data.opt(k);
        return v instanceof String ? (String) v : def;
    }

    public Boolean getBoolean(String k, Boolean def) {
        Object v = data.opt(k);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /** Any Number counts (Kotlin puts Int and Long). */
    public Integer getInt(String k, Integer def) {
        Object v = data.opt(k);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public Double getDouble(String k, Double def) {
        Object v = data.opt(k);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    public void resolve() { done.ok(new JSObject()); }
    public void resolve(JSObject r) { done.ok(r); }
    public void reject(String msg) { done.fail(msg); }
}
