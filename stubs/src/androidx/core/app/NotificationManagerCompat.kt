package androidx.core.app

import android.app.NotificationManager
import android.content.Context

/**
 * Stand-in for AndroidX core's `androidx.core.app.NotificationManagerCompat` (not available to
 * this build), reduced to the members the app calls. Hands on to the framework
 * `NotificationManager`.
 */
class NotificationManagerCompat private constructor(private val manager: NotificationManager) {

    fun areNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()

    companion object {
        fun from(context: Context): NotificationManagerCompat =
            NotificationManagerCompat(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }
}
