package tv.lanvevio.vipn

suspend fun showShellNotifs(main: Main, title: String, button: String) {
    val pair = main.core.notifs(false)
    if (pair != null) {
        main.unread = pair.second as Int
        main.drawBell()
    }
    // Only a toast if the stage is covered or a full view is open; otherwise unread resets.
    if (main.topLayer() != main.stage || getHub(main).fullView() != null) {
        main.toast(title)
    } else {
        main.msgBox(title, button, "")
        main.core.notifs(true)
        main.unread = 0
        main.drawBell()
    }
}
