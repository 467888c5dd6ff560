/*
 * Refreshes the unread badge, then shows only a toast when another layer or a full hub view covers
 * the stage, else a message box.
 */
package tv.lanvevio.vipn

suspend fun showShellNotifs(main: Main, title: String, body: String) {
    val pair = main.core.notifs(false)
    if (pair != null) {
        main.unread = pair.second
        main.drawBell()
    }
    if (main.topLayer() != main.stage || getHub(main).fullView() != null) {
        main.toast(title)
    } else {
        main.msgBox(title, body, "")
        // Calling notifs(true) once the box is shown goes with resetting the badge to zero.
        main.core.notifs(true)
        main.unread = 0
        main.drawBell()
    }
}
