package tv.lanvevio.vipn

import android.content.Context

/** Secrets (the saved password) in app-private preferences, apart from Kv. */
class Secure(ctx: Context) {
    private val p = ctx.getSharedPreferences("lx_secure", Context.MODE_PRIVATE)
    fun get(k: String): String = p.getString(k, null) ?: ""
    fun set(k: String, v: String) { p.edit().putString(k, v).apply() }
    fun del(k: String) { p.edit().remove(k).apply() }
}
