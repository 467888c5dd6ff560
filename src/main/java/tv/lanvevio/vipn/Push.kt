/*
 * Turns incoming Firebase Cloud Messaging pushes into either a callback into the running UI or a
 * system notification. The companion's register, given the Main activity, asks for the
 * notification permission on API 33+ and initializes Firebase if needed. It then fetches the
 * token, stores it under "pushtok" and sends it with a "push_token" request. onNewToken only
 * stores a refreshed token. When the shared onMsg hook is set and the process is in the
 * foreground, messages go to the hook. Otherwise show posts them on the "lanvevio_alerts" channel,
 * and tapping opens Main.
 */
package tv.lanvevio.vipn

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

class Push : FirebaseMessagingService() {

    companion object {
        /**
         * Volatile because UI code sets the hook while the service reads it. When it is null,
         * every message becomes a notification.
         */
        @Volatile
        var onMsg: ((String, String) -> Unit)? = null

        /**
         * Each step has its own try, so a failed permission request still lets token registration
         * run. Every failure is swallowed.
         */
        fun register(m: Main) {
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    if (m.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        m.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 77)
                    }
                }
            } catch (ignored: Throwable) {}
            try {
                // Firebase from the resource values (google_app_id, gcm_defaultSenderId, ...), once.
                if (FirebaseApp.getApps(m).isEmpty()) FirebaseApp.initializeApp(m)
                // Runs only on success, so a failed token fetch stores and sends nothing.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener { tok: String? ->
                    if (!tok.isNullOrEmpty()) {
                        // Store the token locally and report it to the server
                        m.scope.launch {
                            try {
                                // Stored before the request, so the token is kept locally even if
                                // reporting it throws.
                                m.core.kv.set("pushtok", tok)
                                m.core.request("push_token", mapOf("fcm" to tok, "dp" to "1"))
                            } catch (ignored: Throwable) {}
                        }
                    }
                }
            } catch (ignored: Throwable) {}
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only stored here. The server receives a token only when register runs.
        try { App.core.kv.set("pushtok", token) } catch (ignored: Throwable) {}
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        val d = msg.data
        var t = d["title"]
        var b = d["body"]
        // Data fields take precedence. When the data title is null or empty, both fields come from
        // the notification, which replaces any data body.
        if ((t.isNullOrEmpty()) && msg.notification != null) {
            t = msg.notification?.title
            b = msg.notification?.body
        }
        // For example, data {body:"x"} with no notification payload passes this check, and the
        // title falls back to "LANVEVIO".
        if (t == null && b == null) return
        val title = t ?: "LANVEVIO"
        val body = b ?: ""
        // Read once into a local so that clearing the hook concurrently cannot lead to calling
        // null.
        val hook = onMsg
        // While the app is in the foreground the UI handles the message itself
        if (hook != null && inForeground()) {
            hook(title, body)
        } else {
            show(title, body)
        }
    }

    private fun inForeground(): Boolean {
        return try {
            val info = ActivityManager.RunningAppProcessInfo()
            // Fills info for this process. Any error counts as background, so the message becomes
            // a notification.
            ActivityManager.getMyMemoryState(info)
            info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } catch (e: Throwable) { false }
    }

    private fun show(title: String, body: String) {
        val c = applicationContext
        val mgr = c.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (Build.VERSION.SDK_INT >= 26 && mgr != null) {
            if (mgr.getNotificationChannel("lanvevio_alerts") == null) {
                val ch = NotificationChannel(
                    "lanvevio_alerts", "إشعارات LANVEVIO", NotificationManager.IMPORTANCE_HIGH
                )
                ch.enableVibration(true)
                mgr.createNotificationChannel(ch)
            }
        }
        val launch = Intent(c, Main::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, which is updated in place.
        val pi = PendingIntent.getActivity(
            c, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        )
        val n = NotificationCompat.Builder(c, "lanvevio_alerts")
            .setSmallIcon(R.drawable.ic_bell)
            .setColor(0xFFE50914.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pi)
        try {
            // The id is the time in ms modulo 100000, so it falls in 0..99999. For example,
            // 1234567 gives 34567. Posts exactly 100 s apart reuse an id and replace each other.
            NotificationManagerCompat.from(c)
                .notify((System.currentTimeMillis() % 100000).toInt(), n.build())
        } catch (ignored: SecurityException) {}
    }
}
