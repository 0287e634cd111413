/*
 * Builds the universal-AI part of the main screen and the confirmation dialogs for studio actions,
 * all backed by the shared mesh. refreshUniversal redraws the connection list from mesh.universal
 * each time it is called. The discover and connect actions do their mesh work on the IO
 * dispatcher, then return to the main thread to redraw the list and show the resulting text in a
 * dialog. The lateinit fields mesh, universalContainer and universalStatus must be assigned before
 * any of these methods run, or access throws.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.ai.universal.IntegrationLevel
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.util.Ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {

    private lateinit var mesh: BuddyMesh
    private lateinit var universalContainer: LinearLayout
    private lateinit var universalStatus: TextView

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope,
     * and Main.immediate runs a launch at once when it is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * These getters read Ui on every access, so each redraw picks up the current colours.
     */
    private val textPrimary: Int get() = Ui.text
    private val surfaceAlt: Int get() = Ui.surfaceAlt

    /**
     * Shows the stored pending plan, or a fallback explanation when pendingPlan() returns null.
     * Nothing runs unless the user taps Implement, which passes the original request to
     * runStudioAction("apply", …).
     */
    private fun confirmStudioApply(request: String) {
        val plan = mesh.studio.store.pendingPlan()
        val message = buildString {
            append(plan?.render() ?: "No plan is stored yet, so Buddy plans first. File contents are produced one file at a time, originals are backed up, and the build runs afterwards.")
            append("\n\nThis edits the project source in Termux and runs its build.")
        }
        // The message is capped at 5000 characters so a long rendered plan stays within the
        // dialog.
        AlertDialog.Builder(this)
            .setTitle("Implement this change?")
            .setMessage(message.take(5000))
            .setPositiveButton("Implement") { _, _ -> runStudioAction("apply", request) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Only the Export button starts the "deploy" action; Cancel just dismisses the dialog.
     */
    private fun confirmStudioDeploy() {
        AlertDialog.Builder(this)
            .setTitle("Export the built APK?")
            .setMessage("Copies app-debug.apk to Downloads in Termux shared storage. Buddy never installs or publishes anything by itself.")
            .setPositiveButton("Export") { _, _ -> runStudioAction("deploy") }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Clears the container first, so repeated calls replace rows instead of adding duplicates.
     * Candidates whose id already belongs to a connection are dropped. For example, connections
     * {a} and candidates {a, b} leave pending = [b].
     */
    fun refreshUniversal() {
        universalStatus.text = mesh.universal.statusLine()
        universalContainer.removeAllViews()
        val connections = mesh.universal.connections()
        val connectedIds = connections.map { it.target.id }.toSet()
        val pending = mesh.universal.candidates().filterNot { it.id in connectedIds }

        if (connections.isEmpty()) {
            universalContainer.addView(subtitle("Nothing connected yet. Tap Discover; the network scan is opt-in."))
        }
        for (connection in connections) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
            }
            row.addView(title(connection.target.label + " · " + connection.level.label, 12.5f, textPrimary))
            row.addView(subtitle(connection.target.capabilityLine() + " · " + connection.healthLine()))
            // The last error is shown only when it is non-blank, cut to 180 characters.
            if (connection.lastError.isNotBlank()) row.addView(subtitle(connection.lastError.take(180)))
            val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            buttons.addView(actionButton("Test") { runUniversalTest(connection.target.id) })
            // Ask is offered only when canAsk() is true; Test, Handoff and Disconnect always
            // appear.
            if (connection.canAsk()) buttons.addView(actionButton("Ask") { showUniversalAsk(connection.target.id) })
            buttons.addView(actionButton("Handoff") { showUniversalHandoff(connection.target.id) })
            buttons.addView(actionButton("Disconnect") { confirmUniversalDisconnect(connection.target.id) })
            row.addView(buttons)
            universalContainer.addView(row, universalRowParams())
        }

        if (pending.isNotEmpty()) {
            universalContainer.addView(subtitle("Discovered — not connected (${pending.size}):"))
            // At most 8 pending rows are drawn. With 12 pending, 8 rows appear and then a "Show
            // all 12" button.
            for (target in pending.take(8)) {
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                    setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
                }
                row.addView(title(target.label + " · " + target.level.label, 12.5f, textPrimary))
                row.addView(subtitle(target.detail.take(200)))
                // Launch-only targets get Open, which goes to the handoff flow, because a connect
                // probe would not connect them.
                if (target.level == IntegrationLevel.LAUNCH_ONLY) {
                    row.addView(actionButton("Open") { showUniversalHandoff(target.id) })
                } else {
                    row.addView(actionButton("Connect") { runUniversalConnect(target.id) })
                }
                universalContainer.addView(row, universalRowParams())
            }
            if (pending.size > 8) universalContainer.addView(actionButton("Show all ${pending.size}") { showUniversalTargetsDialog() })
        }
    }

    /**
     * Full-width rows sized to their content, with a 5dp top margin between them.
     */
    private fun universalRowParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ui.dp(this@MainActivity, 5)
        }

    private fun runUniversalDiscover(discoveryScope: String) {
        toast(if (discoveryScope == "network") "Scanning the local network…" else "Discovering AI systems…")
        scope.launch {
            // The dialog shows statusLine() as read after discovery, not the value returned by the
            // discovery call.
            val result = withContext(Dispatchers.IO) {
                with(mesh.universal) {
                    if (discoveryScope == "network") discoverAndProbeNetwork() else discoverOnDevice()
                    statusLine()
                }
            }
            refreshUniversal()
            // The dialog is skipped if the activity closed while the work was running, because it
            // would have no live window to attach to.
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Universal AI discovery")
                    .setMessage(result.take(6000))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    private fun runUniversalConnect(id: String) {
        toast("Running a live probe…")
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // The probe text comes first, so the title below is chosen from its prefix. "OK"
                // gives Connected, "LAUNCH-ONLY" gives Launch-only app, and anything else gives
                // Not connected.
                with(mesh.universal) { probe(id) + "\n\n" + statusLine() }
            }
            refreshUniversal()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(
                        when {
                            result.startsWith("OK") -> "Connected"
                            result.startsWith("LAUNCH-ONLY") -> "Launch-only app"
                            else -> "Not connected"
                        },
                    )
                    .setMessage(result.take(4000))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

}
