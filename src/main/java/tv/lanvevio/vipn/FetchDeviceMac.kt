package tv.lanvevio.vipn

/** This device's MAC as reported by the core. */
suspend fun fetchDeviceMac(main: Main): Pair<String, Boolean> = main.core.deviceMac()
