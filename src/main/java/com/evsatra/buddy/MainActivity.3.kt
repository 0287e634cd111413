/*
 * Hosts Buddy's control centre: each section is rebuilt from the mesh and from live permission
 * checks, not from cached view state. onResume attaches the approval UI, registers the approval
 * and mesh listeners, requeues tasks waiting for approval, schedules one debounced refresh of
 * every section and tries the gateway auto-start once per instance. onPause undoes the
 * registration in reverse order. All work runs on the main thread through scope, which onDestroy
 * cancels.
 */
package com.evsatra.buddy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.bridge.BuddyAccessibilityService
import com.evsatra.buddy.bridge.NotifyBridge
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.mesh.MeshBus
import com.evsatra.buddy.overlay.BuddyOverlayService
import com.evsatra.buddy.security.ApprovalBroker
import com.evsatra.buddy.util.Ui
import com.evsatra.buddy.workspace.PermissionLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Buddy's control centre.
 */
class MainActivity : Activity() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate lets the
     * refresh coroutines touch views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var mesh: BuddyMesh

    // Theme.
    private val accent = 0xFF7C9CFF.toInt()
    private val textPrimary = 0xFFEDEFF3.toInt()
    private val textDim = 0xFF858B98.toInt()
    private val surfaceAlt = 0xFF1C2230.toInt()
    /**
     * Debounce flag for refreshAll. It is set when a pass is scheduled and cleared when that pass
     * starts.
     */
    private var refreshQueued = false
    /**
     * Held per activity instance, so it survives pause and resume but not recreation.
     */
    private var autoStartTried = false

    // Persistent views.
    private lateinit var runtimeStatus: TextView
    private lateinit var startButton: TextView
    private lateinit var providersContainer: LinearLayout
    private lateinit var accessContainer: LinearLayout

    /**
     * Both listeners are added in onResume and removed in onPause, so they must be initialised
     * before the first onResume.
     */
    private lateinit var meshListener: MeshBus.Listener
    private lateinit var approvalListener: ApprovalBroker.Listener

    override fun onResume() {
        super.onResume()
        // The approval UI is attached before its listener is added; onPause removes the listener
        // before detaching, the mirror order.
        mesh.security.approvals.attachUi()
        mesh.security.approvals.addListener(approvalListener)
        MeshBus.add(meshListener)
        // Runs on every resume, so tasks left waiting for approval while the screen was away are
        // queued again.
        mesh.queue.requeueWaitingApproval()
        refreshAll()
        refreshGalaxy()
        // The gateway auto-start is only attempted once.
        if (!autoStartTried) { autoStartTried = true; maybeAutoStartOmniGateway() }
    }

    override fun onPause() {
        // Unregistration reverses onResume's order, so no callback arrives after the approval UI
        // is detached.
        mesh.security.approvals.removeListener(approvalListener)
        MeshBus.remove(meshListener)
        mesh.security.approvals.detachUi()
        super.onPause()
    }

    override fun onDestroy() {
        // Cancelling drops any pending debounced refresh, so no view is updated after destruction.
        scope.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for this request code is handled; any other result gets only the super
        // call.
        if (requestCode == 4401 && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            // Keeps only the read and write grant bits from the returned flags, the bits
            // takePersistableUriPermission is given here.
            val flags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // If persisting throws, the failure is swallowed and the folder is still recorded
            // below.
            runCatching { contentResolver.takePersistableUriPermission(uri, flags) }
            // Takes the last path segment after its final colon, e.g. "primary:Notes" gives
            // "Notes". A null or blank result becomes "Connected folder".
            val name = uri.lastPathSegment?.substringAfterLast(':')?.ifBlank { null } ?: "Connected folder"
            // Grant CREATE_EDIT workspace access on the picked folder.
            mesh.workspaceStore.grant("workspace.files", PermissionLevel.CREATE_EDIT,
                uri.toString(), name)
            // Called directly rather than through refreshAll, so the new grant shows before the
            // toast.
            refreshWorkspace()
            toast("Folder connected: $name")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rebuilds the screen whether or not the permission was granted, so rows show the real
        // current state.
        refreshAll()
    }

    // ---- Refresh ----

    private fun refreshAll() {
        // Calls made while a pass is pending are dropped. For example, a permission result
        // arriving within 80 ms of onResume yields a single pass.
        if (refreshQueued) return
        refreshQueued = true
        scope.launch {
            delay(80)
            // Cleared before the pass runs, so a call made during the pass schedules a fresh one.
            refreshQueued = false
            refreshRuntime()
            refreshAccess()
            refreshProviders()
            refreshRouting()
            refreshCapabilities()
            refreshAutopilot()
            refreshTasks()
            refreshSkills()
            refreshMemory()
            refreshGoals()
            refreshUserModel()
            refreshWorkspace()
            refreshAiNetwork()
            refreshUniversal()
            refreshEngine(); refreshAcquisition(); refreshOmni(); refreshOmniTools(); refreshOmniWork(); refreshStudio()
            refreshSecurity()
        }
    }

    private fun refreshRuntime() {
        // The service's running state drives the status text, the button label and the colour
        // together.
        val running = BuddyOverlayService.isRunning()
        runtimeStatus.text = if (running)
            "Running. Tap for chat, drag to move, double-tap for the radial menu, long-press to talk."
        else "Stopped. Start it to place the floating companion over your phone."
        startButton.text = if (running) "Stop buddy" else "Start buddy"
        runtimeStatus.setTextColor(if (running) accent else textDim)
    }

    private fun refreshAccess() {
        // Rows are rebuilt from scratch each time, and each row's state comes from a fresh
        // permission check.
        accessContainer.removeAllViews()
        accessContainer.addView(accessRow(
            "Draw over other apps",
            "Required. Lets the buddy and its browser window float over other apps.",
            android.provider.Settings.canDrawOverlays(this)
        ) {
            startActivity(Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        })

        accessContainer.addView(accessRow(
            "Microphone",
            "Required for voice. Long-press the buddy to talk.",
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 21)
        })

        accessContainer.addView(accessRow(
            "Notifications",
            "Keeps the foreground service visible and reports task progress.",
            androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled()
        ) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Older devices go to the
            // app's notification settings.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 22)
            } else openAppNotificationSettings()
        })

        accessContainer.addView(accessRow(
            "Accessibility engine",
            "Reads the current screen, taps and types by element, and enables screen capture on Android 11+. Without it only web browsing and device tools work.",
            BuddyAccessibilityService.isEnabled(this)
        ) {
            startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
        })

        accessContainer.addView(accessRow(
            "Notification access (autopilot triggers)",
            "Lets the buddy summarise notifications and trigger scheduled work when one matches.",
            NotifyBridge.isEnabled(this)
        ) {
            // Open the listener settings; fall back to the main settings screen if that fails.
            val direct = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            // If starting the listener-settings intent throws, the general settings screen opens
            // instead.
            if (runCatching { startActivity(direct) }.isFailure) {
                startActivity(Intent(android.provider.Settings.ACTION_SETTINGS))
            }
        })
    }

    private fun refreshProviders() {
        providersContainer.removeAllViews()
        // An empty list shows the placeholder and returns before any rows are built.
        val providers = mesh.providers.providers()
        if (providers.isEmpty()) {
            providersContainer.addView(subtitle("No providers yet. Add one to give Buddy a brain."))
            return
        }
        // Each row compares its id with this default id. The default gets a 1 dp accent border;
        // every other row gets colour 0 and width 0.
        val def = mesh.providers.defaultId()
        providers.forEach { p ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12).toFloat(),
                    if (p.id == def) accent else 0, if (p.id == def) Ui.dp(this@MainActivity, 1) else 0)
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9),
                    Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
            }
            // A blank provider name falls back to its kind's label.
            val name = p.name.ifBlank { p.kind.label }
            row.addView(title(name, 13.5f, textPrimary))
            // Reads as kind label and model, then " · DEFAULT" only on the default and " · vision"
            // when visionCapable is true.
            row.addView(subtitle("${p.kind.label} · ${p.model}${if (p.id == def) " · DEFAULT" else ""}${if (p.visionCapable()) " · vision" else ""}"))
            row.addView(subtitle(chatUrlForDisplay(p)))
            val btns = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 6), 0, 0)
            }
            // The current default gets no "Make default" button.
            if (p.id != def) btns.addView(actionButton("Make default") {
                // Routing is redrawn too because it depends on which provider is default.
                mesh.providers.setDefault(p.id); refreshProviders(); refreshRouting()
                toast("Default provider: ${p.name}")
            })
            btns.addView(actionButton("Delete") {
                // Deleting also redraws routing and capabilities, which both depend on the
                // provider list.
                mesh.providers.delete(p.id); refreshProviders(); refreshRouting(); refreshCapabilities()
            })
            row.addView(btns)
            // The 6 dp top margin spaces the rows apart.
            providersContainer.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 6) })
        }
    }

    companion object

}
