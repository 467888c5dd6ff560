/*
 * Cleans an activation code and checks its shape, then posts it to the activate endpoint with a
 * stored device tag and the device MAC. If the reply has a truthy "ok", it saves the code, user
 * and label under "actcode" and returns the user and pass. Other replies and any exception return
 * a failed Res.
 */
package tv.lanvevio.vipn

import org.json.JSONObject

suspend fun activateCoroutine(code: String, core: Core): Res = try {
    val c = code.trim().replace(Regex("\\s+"), "")
    if (!c.matches(Regex("^[A-Za-z0-9-]{4,25}$"))) Res(false, "BAD", "اكتب الكود صح")
    else {
        val st = core.kv.obj("appcfgst") ?: JSONObject()
        // The tag is generated only when missing, then persisted so later activations reuse it.
        if (st.optString("d").isEmpty()) { st.put("d", core.newDeviceTag()); core.kv.set("appcfgst", st) }
        val mac = core.deviceMac().first
        val r = core.net.postForm(Core.endpoint("activate.php"), mapOf("code" to c, "d" to st.optString("d"), "mac" to mac, "v" to "3.5.2".replace(Regex("[^0-9.]"), "")))
        if (r != null && r.truthy("ok")) {
            core.kv.set("actcode", JSONObject().put("code", c).put("user", r.optString("user")).put("label", r.optString("label").take(60)))
            Res(true, user = r.optString("user"), pass = r.optString("pass"))
        } else Res(false, r?.optString("code")?.ifEmpty { null } ?: "DENY",
            r?.optString("error")?.ifEmpty { null } ?: "الكود غير صالح")
    }
} catch (e: Exception) { Res(false, "NET", "تعذر الاتصال بالموقع – تأكد من الإنترنت") }
