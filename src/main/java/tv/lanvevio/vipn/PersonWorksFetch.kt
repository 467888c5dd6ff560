package tv.lanvevio.vipn

/** يجلب أعمال ممثل من الموقع. يعيد null عند أي خطأ. */
suspend fun personWorksFetch(core: Core, base: String, id: Int): HttpResult? =
    try { core.net.getText(base + "person_works.php?id=" + id, "Lanvevio-Web", 12000) }
    catch (e: Exception) { null }
