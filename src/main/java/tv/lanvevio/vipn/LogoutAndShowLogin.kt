package tv.lanvevio.vipn

/** Logs out, then shows the login screen. */
suspend fun logoutAndShowLogin(main: Main) {
    // Logout is awaited before the login screen is shown.
    main.core.logout()
    main.showLogin("")
}
