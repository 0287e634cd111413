package com.evsatra.buddy.bridge

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Notification capture: extracts title and text from each posted
 * notification and hands it to [NotifyBridge]. Requires the user to grant
 * notification access in system settings.
 */
class BuddyNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val n = sbn ?: return
        // Skip our own notifications; notifications without any text are dropped below.
        if (n.packageName == packageName) return
        val extras = n.notification?.extras ?: return
        // "android.title" and "android.text" are the standard Notification extras keys.
        val title = extras.getCharSequence("android.title")?.toString().orEmpty()
        // Big text is used only when the text extra is absent, not when it is empty.
        val text = extras.getCharSequence("android.text")?.toString()
            ?: extras.getCharSequence("android.bigText")?.toString()
            ?: ""
        if (title.isBlank() && text.isBlank()) return

        val pm = packageManager
        // If the package can't be looked up, its package name serves as the app label.
        val appLabel = runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(n.packageName, 0)).toString()
        }.getOrDefault(n.packageName)

        NotifyBridge.record(
            BuddyNotification(
                appLabel = appLabel,
                packageName = n.packageName,
                title = title,
                text = text,
                postedAt = n.postTime,
            ),
        )
    }
}
