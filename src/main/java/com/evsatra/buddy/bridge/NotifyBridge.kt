package com.evsatra.buddy.bridge

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hand-off point between [BuddyNotificationListener] and the rest of the app: every captured
 * notification is kept in a bounded in-memory list (newest first, for summaries) and passed to the
 * registered listeners, e.g. Autopilot's notification triggers. Holds nothing across process
 * restarts.
 */
object NotifyBridge {

    private const val MAX_RECENT = 50
    private val recent = ArrayDeque<BuddyNotification>()
    private val listeners = CopyOnWriteArrayList<(BuddyNotification) -> Unit>()

    fun record(n: BuddyNotification) {
        synchronized(recent) {
            recent.addFirst(n)
            while (recent.size > MAX_RECENT) recent.removeLast()
        }
        // A throwing listener is ignored so the others still get the notification.
        listeners.forEach { runCatching { it(n) } }
    }

    fun addListener(l: (BuddyNotification) -> Unit) {
        listeners += l
    }

    /** Up to [limit] captured notifications, newest first. */
    fun recent(limit: Int): List<BuddyNotification> = synchronized(recent) { recent.take(limit) }

    /** True when the user has granted notification access to [BuddyNotificationListener]. */
    fun isEnabled(context: Context): Boolean {
        val me = ComponentName(context, BuddyNotificationListener::class.java)
        val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").orEmpty()
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
    }
}
