package com.evsatra.buddy.overlay

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.WindowManager
import com.evsatra.buddy.MainActivity
import com.evsatra.buddy.R
import com.evsatra.buddy.mesh.ApprovalRequest
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.security.ApprovalBroker

/**
 * The floating buddy's foreground service. While it runs it keeps the "buddy_overlay"
 * notification up and is the approval surface: MainActivity shows no approval dialog while the
 * service runs, so every request gets an Approve / Deny dialog over the other apps here.
 *
 * Intents carry [ACTION_TOGGLE_PANEL], [ACTION_SHOW_RADIAL] or [ACTION_REFRESH]; the floating
 * buddy itself (GL view, chat panel, radial menu) hangs off those handlers.
 */
class BuddyOverlayService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private val approvals by lazy { BuddyMesh.get(this).security.approvals }
    /** Open approval dialogs by request id, so a request resolved elsewhere closes its dialog. */
    private val dialogs = HashMap<String, AlertDialog>()

    private val approvalListener = object : ApprovalBroker.Listener {
        override fun onApprovalRequested(request: ApprovalRequest) {
            main.post { showApproval(request) }
        }

        override fun onApprovalResolved(id: String, approved: Boolean) {
            main.post { dialogs.remove(id)?.dismiss() }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        startForeground(NOTIFICATION_ID, notification())
        // Attached before the listener, so a request replayed to the listener finds a UI.
        approvals.attachUi()
        approvals.addListener(approvalListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE_PANEL -> togglePanel()
            ACTION_SHOW_RADIAL -> showRadial()
            ACTION_REFRESH -> refresh()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        approvals.removeListener(approvalListener)
        approvals.detachUi()
        dialogs.values.forEach { runCatching { it.dismiss() } }
        dialogs.clear()
        running = false
        super.onDestroy()
    }

    /** The chat panel is not built yet; its toggle lands here. */
    private fun togglePanel() = Unit

    /** The radial menu is not built yet; its request lands here. */
    private fun showRadial() = Unit

    /** Re-read the customization once there is a floating buddy to apply it to. */
    private fun refresh() = Unit

    private fun showApproval(request: ApprovalRequest) {
        if (request.id in dialogs) return
        val dialog = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog_Alert))
            .setTitle("Approve this action?")
            .setMessage("${request.action.replace('_', ' ')}\n\n${request.detail}\n\n${request.risk}")
            .setPositiveButton("Approve") { _, _ -> approvals.resolve(request.id, true) }
            .setNegativeButton("Deny") { _, _ -> approvals.resolve(request.id, false) }
            .setCancelable(false)
            .create()
        dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        dialog.setOnDismissListener { dialogs.remove(request.id) }
        // Without the overlay permission the dialog cannot show; the request then times out.
        if (runCatching { dialog.show() }.isSuccess) dialogs[request.id] = dialog
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.buddy_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.buddy_channel_description) },
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_buddy_notification)
            .setContentTitle(getString(R.string.buddy_notification_title))
            .setContentText(getString(R.string.buddy_notification_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "buddy_overlay"
        const val ACTION_TOGGLE_PANEL = "com.evsatra.buddy.action.TOGGLE_PANEL"
        const val ACTION_SHOW_RADIAL = "com.evsatra.buddy.action.SHOW_RADIAL"
        const val ACTION_REFRESH = "com.evsatra.buddy.action.REFRESH"
        private const val NOTIFICATION_ID = 4101

        @Volatile private var running = false

        fun isRunning(): Boolean = running

        fun start(context: Context) {
            context.startForegroundService(Intent(context, BuddyOverlayService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BuddyOverlayService::class.java))
        }

        fun togglePanel(context: Context) {
            context.startService(Intent(context, BuddyOverlayService::class.java).setAction(ACTION_TOGGLE_PANEL))
        }
    }
}
