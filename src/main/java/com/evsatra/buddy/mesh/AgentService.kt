package com.evsatra.buddy.mesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.evsatra.buddy.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the process alive while queued work runs after an autopilot or
 * notification trigger. Its notification (channel "buddy_overlay", shared with TaskQueue and the
 * overlay, created here when missing) shows the queue's status line. It checks [TaskQueue.isIdle]
 * every few seconds and stops itself once nothing is running or queued.
 */
class AgentService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watcher: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val queue = BuddyMesh.get(this).queue
        startForeground(NOTIFICATION_ID, notification(queue.statusLine()))
        // One watcher per service instance; a second start while it runs only refreshes the text.
        if (watcher?.isActive != true) {
            watcher = scope.launch {
                while (!queue.isIdle) delay(CHECK_INTERVAL_MS)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(text: String): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.buddy_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = getString(R.string.buddy_channel_description) },
            )
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_buddy_notification)
            .setContentTitle(getString(R.string.buddy_notification_title))
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "buddy_overlay"
        /** TaskQueue's own notifications use 4210. */
        private const val NOTIFICATION_ID = 4211
        private const val CHECK_INTERVAL_MS = 5_000L

        fun start(context: Context) {
            // The task is already queued and the in-process worker runs it either way, so a start
            // the system refuses (background start limits) is ignored rather than thrown at the
            // trigger.
            runCatching { context.startForegroundService(Intent(context, AgentService::class.java)) }
        }
    }
}
