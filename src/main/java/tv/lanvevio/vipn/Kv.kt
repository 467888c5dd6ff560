package tv.lanvevio.vipn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Key→JSON store backed by one file per key under filesDir/kv, with an in-memory
 * mirror. Reads return the parsed JSON value; writes update the mirror at once
 * and persist on a background thread.
 */
class Kv(ctx: Context) {
    private val dir = File(ctx.filesDir, "kv").apply { mkdirs() }
    private val mem = ConcurrentHashMap<String, Any>()
    private val writer = Executors.newSingleThreadExecutor()
    /**
     * Caching this marker for absent keys stops later gets from hitting the disk again.
     */
    private val NULL = Any()  // tombstone: key known-absent (avoids re-reading disk)

    private fun file(key: String): File {
        // Hashing makes any key a valid filename of 40 hex characters.
        val d = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
        return File(dir, d.joinToString("") { "%02x".format(it) } + ".json")
    }

    /** Returns the stored JSON value: a JSONObject, a JSONArray, or a boxed
     *  primitive (String/Number/Boolean); null when absent. */
    fun get(key: String): Any? {
        mem[key]?.let { return if (it === NULL) null else it }
        var v: Any? = null
        val f = file(key)
        // A stored JSON null, an unreadable file and a parse failure all read back as absent.
        try { if (f.exists()) v = JSONTokener(f.readText()).nextValue().let { if (it == JSONObject.NULL) null else it } } catch (_: Throwable) {}
        mem[key] = v ?: NULL
        return v
    }

    fun obj(key: String): JSONObject? = get(key) as? JSONObject
    fun arr(key: String): JSONArray? = get(key) as? JSONArray
    fun str(key: String, d: String = ""): String = get(key)?.toString() ?: d
    fun long_(key: String, d: Long = 0L): Long {
        val v = get(key)
        // Numbers and numeric strings both convert, so "42" gives 42; anything else returns d.
        return (v as? Number)?.toLong() ?: (v as? String)?.toLongOrNull() ?: d
    }
    fun long(key: String, d: Long = 0L): Long = long_(key, d)

    /** v: JSONObject / JSONArray / String / Number / Boolean (JSON-serialized),
     *  or null / JSONObject.NULL to delete. Mirror updates instantly; disk async. */
    fun set(key: String, v: Any?) {
        if (v == null || v == JSONObject.NULL) { del(key); return }
        mem[key] = v
        // Plain strings are stored quoted so they read back as strings, not numbers.
        val json = if (v is JSONObject || v is JSONArray || v !is String) v.toString() else JSONObject.quote(v)
        val f = file(key)
        // A single writer thread runs sets and deletes in call order, so the last call for a key
        // wins on disk.
        writer.execute {
            // Writing to a temp file and renaming avoids partial files. If rename fails because
            // the target exists, the old file is removed and rename retried.
            try { val tmp = File(f.path + ".tmp"); tmp.writeText(json); if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) } } catch (_: Throwable) {}
        }
    }
    fun del(key: String) {
        // The mirror marks the key absent at once, even before the file is deleted.
        mem[key] = NULL
        val f = file(key)
        writer.execute { try { f.delete() } catch (_: Throwable) {} }
    }
}
