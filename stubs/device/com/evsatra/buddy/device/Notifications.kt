package com.evsatra.buddy.device

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.robolectric.Robolectric

/**
 * Stands in for Android's notification system towards the app's notification listener (the
 * service of its manifest that handles NotificationListenerService): [grantAccess] switches it on
 * as the user does in the notification access settings, [post] posts a notification from another
 * app that the listener receives through onNotificationPosted.
 */
object Notifications {
    private var nextId = 1

    fun grantAccess(app: Application) {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener(app).flattenToString())
    }

    fun post(app: Application, packageName: String, title: String, text: String) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(listener(app).className) as Class<NotificationListenerService>
        val service = Robolectric.buildService(cls).create().get()
        val notification = Notification.Builder(app, "messages").setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info).build()
        val id = nextId++
        service.onNotificationPosted(StatusBarNotification(packageName, packageName, id, null, 10_000 + id, 0,
            notification, Process.myUserHandle(), null, System.currentTimeMillis()))
    }

    private fun listener(app: Application): ComponentName =
        app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
            .firstOrNull()?.serviceInfo?.let { ComponentName(it.packageName, it.name) } ?: error("no notification listener in the manifest")
}
