/*
 * Builds one Core at application start, readable everywhere through App.core.
 */
package tv.lanvevio.vipn

import android.app.Application

class App : Application() {
    override fun onCreate() { super.onCreate(); core = Core(this) }
    companion object {
        lateinit var core: Core
            private set
    }
}
