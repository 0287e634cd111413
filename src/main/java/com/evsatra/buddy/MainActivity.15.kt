/*
 * Shows the state of the app's capability mesh and lets the user act on it: workspace grants,
 * audited security actions, and start and stop controls for the overlay service. Each refresh
 * method reads fresh data from the mesh and rebuilds its section's views from scratch. Button
 * callbacks change the store first and then call the refresh again, so the screen always reflects
 * the store. The lateinit mesh and container fields must be assigned before any refresh runs. Slow
 * work runs on the IO dispatcher and returns to the main-thread scope to touch views.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.mesh.AuditRecord
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.overlay.BuddyOverlayService
import com.evsatra.buddy.util.Ui
import com.evsatra.buddy.workspace.ConnectionStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {

    companion object {
        /**
         * Request code passed to startActivityForResult, so the folder picker's result can be told
         * apart from other results.
         */
        private const val WORKSPACE_FOLDER_REQUEST = 4401
    }

    private lateinit var mesh: BuddyMesh

    private lateinit var workspaceStatus: TextView
    private lateinit var workspaceContainer: LinearLayout

    private lateinit var securityContainer: LinearLayout

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others, and Main.immediate
     * runs at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * ARGB colours are written as Long literals because values above Int.MAX_VALUE need one, then
     * narrowed to the packed Int form.
     */
    private val textPrimary = 0xFF0E1116.toInt()
    private val surfaceAlt = 0xFFF7F9FC.toInt()

    // ---- Business workspace ------------------------------------------------

    private fun refreshWorkspace() {
        val snapshot = mesh.capabilities.all()
        // Counts both CONNECTED and AVAILABLE as reachable, so the statuses CONNECTED, AVAILABLE
        // and NEEDS_SETUP give 2.
        val connected = snapshot.count { it.status == ConnectionStatus.CONNECTED || it.status == ConnectionStatus.AVAILABLE }
        val grants = mesh.workspaceStore.grants()
        // The ledger figure is the size of the list that ledger(300) returns, not a separate
        // total.
        workspaceStatus.text = "$connected reachable · ${grants.count { it.enabled }} grant(s) · ${mesh.workspaceStore.ledger(300).size} ledger entries"

        // Every refresh rebuilds the list, so old rows must go first or they would be duplicated.
        workspaceContainer.removeAllViews()

        if (grants.isEmpty()) {
            workspaceContainer.addView(
                subtitle("No resources connected yet. Connect a folder to read and write your business documents; grants can be revoked at any time."),
            )
        }
        grants.forEach { grant ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                )
            }
            // Shows the " · disabled" suffix only for disabled grants.
            row.addView(title("${grant.capabilityId} · ${grant.level.label}${if (grant.enabled) "" else " · disabled"}", 12.5f, textPrimary))
            // Falls back to the scope when the label is blank, and cuts the text to 120
            // characters.
            row.addView(subtitle((grant.label.ifBlank { grant.scope }).take(120)))
            val controls = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            controls.addView(
                actionButton(if (grant.enabled) "Disable" else "Enable") {
                    // The callback holds the grant as it was at this render, so the view is
                    // rebuilt to pick up the new state and flip the button text.
                    mesh.workspaceStore.setEnabled(grant.id, !grant.enabled)
                    refreshWorkspace()
                },
            )
            controls.addView(
                actionButton("Revoke") {
                    mesh.workspaceStore.revoke(grant.id)
                    refreshWorkspace()
                    toast("Access revoked")
                },
            )
            row.addView(controls)
            workspaceContainer.addView(
                row,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(this@MainActivity, 5) },
            )
        }

        // Names at most four capabilities that need setup, separated by commas.
        val waiting = snapshot.filter { it.status == ConnectionStatus.NEEDS_SETUP }
        if (waiting.isNotEmpty()) {
            workspaceContainer.addView(
                subtitle("Needs setup: ${waiting.take(4).joinToString(", ") { it.id }}"),
            )
        }

        // A separate, smaller ledger call supplies only the newest few entries for display.
        val recent = mesh.workspaceStore.ledger(4)
        if (recent.isNotEmpty()) {
            workspaceContainer.addView(subtitle("Recent actions:"))
            recent.forEach { entry ->
                workspaceContainer.addView(subtitle("${entry.capabilityId} ${entry.operation} · ${entry.decision} · ${entry.result.take(80)}"))
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun pickWorkspaceFolder() {
        // Asks for read, write and persistable URI permission on the chosen tree.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
        }
        // startActivityForResult throws ActivityNotFoundException when no app handles the intent,
        // and that failure is turned into a toast.
        runCatching { startActivityForResult(intent, WORKSPACE_FOLDER_REQUEST) }
            .onFailure { toast("No document picker is available on this device") }
    }

    /** Builds a business snapshot report off the main thread and shows it in a dialog. */
    private fun runBusinessSnapshot() {
        // Uses the first active goal's outcome, or a default phrase when there is none.
        val goal = mesh.goals.active().firstOrNull()?.outcome ?: "operate the business"
        toast("Reading the authorized workspace…")
        scope.launch {
            // The report is built on the IO dispatcher, and the coroutine resumes on the main
            // thread with the result.
            val report = withContext(Dispatchers.IO) { mesh.workflowReport(goal) }
            refreshWorkspace()
            // The activity may have finished while the report ran, and showing a dialog on a
            // finished activity fails.
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Business snapshot — ${report.outcome.label}")
                .setMessage(report.render().take(6000))
                .setPositiveButton("Close", null)
                .show()
        }
    }

    // ---- Security ----------------------------------------------------------

    private fun refreshSecurity() {
        securityContainer.removeAllViews()
        val pending = mesh.security.approvals.pendingCount()
        securityContainer.addView(
            subtitle(
                if (pending > 0) "$pending action(s) waiting for your approval."
                else "No pending approvals. Every tool call is recorded below.",
            ),
        )
        // Shows only the latest eight records, or a placeholder message when there are none.
        val records = mesh.security.audit.latest(8)
        if (records.isEmpty()) {
            securityContainer.addView(subtitle("No audited actions yet."))
            return
        }
        // Day, short month name and 24-hour time in the device locale.
        val timeFormat = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
        records.forEach { record ->
            securityContainer.addView(
                subtitle(
                    "${timeFormat.format(Date(record.at))} · ${toolLabel(record)} · " +
                        "${record.decision}${if (record.outcome.isNotBlank()) " · ${record.outcome.take(70)}" else ""}",
                ),
            )
        }
    }

    /**
     * A blank target yields the action alone; otherwise the action is followed by the first 60
     * characters of the target.
     */
    private fun toolLabel(record: AuditRecord): String =
        if (record.target.isBlank()) record.action else "${record.action} ${record.target.take(60)}"

    // ---- Runtime ------------------------------------------------------------

    private fun toggleService() {
        // Acts as a toggle: a running service is stopped, and control returns before the start
        // path.
        if (BuddyOverlayService.isRunning()) {
            BuddyOverlayService.stop(this)
            refreshRuntime()
            return
        }
        // The overlay permission must be granted before starting; refreshAccess updates the
        // permission section.
        if (!Settings.canDrawOverlays(this)) {
            toast("Grant the overlay permission first.")
            refreshAccess()
            return
        }
        BuddyOverlayService.start(this)
        scope.launch {
            // Waits 600 ms so the start has time to take effect before the runtime section is
            // redrawn.
            delay(600)
            refreshRuntime()
        }
    }

    private fun openPanel() {
        if (!BuddyOverlayService.isRunning()) {
            toast("Start the buddy first.")
            return
        }
        BuddyOverlayService.togglePanel(this)
    }

    private fun openRadial() {
        if (!BuddyOverlayService.isRunning()) {
            toast("Start the buddy first.")
            return
        }
        // Sends an explicit intent carrying the SHOW_RADIAL action to the running service.
        startService(Intent(this, BuddyOverlayService::class.java).setAction("com.evsatra.buddy.action.SHOW_RADIAL"))
    }

}
