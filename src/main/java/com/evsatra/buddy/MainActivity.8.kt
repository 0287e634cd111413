/*
 * Runs the Omni panel of the activity. Confirmation dialogs guard the Termux install and remove
 * actions. refreshOmni either shows a cached assembly report or fetches a new one off the main
 * thread, and renderOmniAssembly turns that report into one row per AI app. Every coroutine runs
 * in a main-thread scope: blocking work is wrapped in withContext(Dispatchers.IO), and results are
 * applied only while the activity is neither finishing nor destroyed. assemblySignature remembers
 * the last rendered report so that an unchanged report leaves the view tree alone.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.omni.AssemblyReport
import com.evsatra.buddy.omni.OmniAccessibilityBridge
import com.evsatra.buddy.omni.OmniGatewayBoot
import com.evsatra.buddy.util.Ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
class MainActivity : Activity() {

    companion object

    lateinit var mesh: BuddyMesh
    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread.
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var omniStatus: TextView
    /**
     * Starts as null, so the first report always renders.
     */
    private var assemblySignature: String? = null
    private lateinit var omniAssemblyStatus: TextView
    private lateinit var omniAssemblyContainer: LinearLayout
    private lateinit var omniAutostartButton: TextView
    private lateinit var omniPortField: EditText
    private lateinit var acquisitionIdField: EditText

    /** Confirm before installing a catalog resource; "Allow large" permits downloads of 1 GB or more. */
    private fun confirmAcquireInstall() {
        // The id is trimmed, so an id of only spaces counts as empty and no dialog opens.
        val id = acquisitionIdField.text.toString().trim()
        if (id.isEmpty()) { toast("Type the catalog id first, for example llama3.2-1b"); return }
        // Install passes false and Allow large passes true as the second argument of
        // runAcquireAction. Cancel only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Install an AI through Termux?")
            .setMessage(
                "Resource: $id\n\n" +
                "The engine validates compatibility, RAM and storage, downloads and installs, configures, " +
                "then runs a real test. Only a passing resource becomes a Buddy tool; a download alone is " +
                "not success.\n\n" +
                "Models and downloads of 1 GB or more need \"Allow large\" — nothing large is fetched " +
                "without that second confirmation.",
            )
            .setPositiveButton("Install") { _, _ -> runAcquireAction("install", false) }
            .setNeutralButton("Allow large") { _, _ -> runAcquireAction("install", true) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Confirm before removing an installed resource and its registry entry. */
    private fun confirmAcquireRemove() {
        val id = acquisitionIdField.text.toString().trim()
        if (id.isEmpty()) { toast("Type the registry id first"); return }
        // Remove calls runAcquireAction with the action name alone.
        AlertDialog.Builder(this)
            .setTitle("Remove an installed AI?")
            .setMessage(
                id + " will be uninstalled or its downloaded model deleted, and its registry entry removed. " +
                "System packages installed with pkg are never removed by Buddy; the engine reports that instead.",
            )
            .setPositiveButton("Remove") { _, _ -> runAcquireAction("remove") }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Assemble = scan the phone and render; Connect = drive one AI's real setup. */
    private fun refreshOmni(force: Boolean = false) {
        // Returns early until omniStatus has been assigned. The other view fields are assumed to
        // be set along with it.
        if (!::omniStatus.isInitialized) return
        // The saved port is filled in only when the field is blank, so a port the user typed is
        // never overwritten.
        if (omniPortField.text.isNullOrBlank()) {
            omniPortField.setText(mesh.omni.port.toString())
        }
        val omniAccess = OmniAccessibilityBridge.status(this)
        omniAutostartButton.text = "Autostart: ${if (OmniGatewayBoot.enabled(this)) "on" else "off"}"

        // Never probe the gateway from the UI thread; a cached report is shown as is.
        val cached = mesh.omniAssembly.cached()
        // When not forced and a cached report exists, the method renders on the spot with no IO. A
        // missing summary falls back to the pending text.
        if (!force && cached != null) {
            val summary = mesh.omni.cachedSummary() ?: "gateway: first check pending"
            omniStatus.text = "$summary · $omniAccess"
            renderOmniAssembly(cached)
            return
        }
        omniStatus.text = "Checking the gateway on 127.0.0.1:${mesh.omni.port}… · $omniAccess"
        scope.launch {
            // Both checks run on the IO dispatcher.
            val summary = withContext(Dispatchers.IO) { summarizeOmni(this@MainActivity) }
            // This runs only after the summary check has finished, so the two checks run one after
            // the other, not in parallel.
            val fresh = withContext(Dispatchers.IO) { assemblyReport(this@MainActivity, force) }
            // The activity may have closed while the IO work ran, so the views are touched only if
            // it is still alive.
            if (!isFinishing && !isDestroyed) {
                // Accessibility status is read again because it may have changed during the
                // checks.
                omniStatus.text = "$summary · ${OmniAccessibilityBridge.status(this@MainActivity)}"
                renderOmniAssembly(fresh)
                refreshOmniTools(force)
            }
        }
    }

    private fun renderOmniAssembly(report: AssemblyReport) {
        // The signature covers the report time, gateway and bridge flags, and each entry's id,
        // level, route and pending text. Because the time is included, a report with a new time
        // always re-renders, while the same cached report rendered twice is skipped.
        val sig = "${report.at}|${report.gatewayUp}|${report.bridgeEnabled}|" +
            report.entries.joinToString(",") { "${it.id}:${it.level.name}:${it.route}:${it.pending}" }
        if (sig == assemblySignature) return     // nothing changed; don't touch the tree
        assemblySignature = sig

        omniAssemblyStatus.text =
            "${report.connectedCount} of ${report.installedCount} installed AI app(s) " +
                "fully connected · gateway ${if (report.gatewayUp) "up" else "down"} · " +
                "omni bridge ${if (report.bridgeEnabled) "enabled" else "off"}"

        // Old rows are removed so that rebuilding does not duplicate entries.
        omniAssemblyContainer.removeAllViews()
        report.entries.forEach { e ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, Ui.dp(this@MainActivity, 6), 0, 0)
            }
            val info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // ✓ marks a connected app, · an installed but unconnected one, and — one that is not
            // installed. Connected takes precedence.
            val mark = if (e.connected) "✓ " else if (e.installed) "· " else "— "
            info.addView(Ui.label(this,
                "$mark${e.label}  ·  ${e.level.label}", 12f,
                if (e.connected) accent else textPrimary, true))
            val detail = e.route +
                (if (e.pending.isNotBlank()) " · left: ${e.pending}" else "")
            info.addView(Ui.label(this, detail, 10.5f, textDim))
            // Zero width with weight 1 lets the text column fill the space left over by the
            // button.
            row.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val action = if (e.installed) "Connect" else "Install"
            // Both Install and Connect call connectOmniApp with the entry's id and label.
            row.addView(actionButton(action) { connectOmniApp(e.id, e.label) })
            omniAssemblyContainer.addView(row)
        }
    }

    /** Run the assembler, then render and show its report. */
    private fun assembleOmni() {
        toast("Assembling every AI on this phone…")
        scope.launch {
            // Forces a full scan and skips the cached report.
            val report = withContext(Dispatchers.IO) { assemblyReport(this@MainActivity, force = true) }
            if (!isFinishing && !isDestroyed) {
                renderOmniAssembly(report)
                // The rendered report is cut to 20000 characters before it is shown.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Omni assembly")
                    .setMessage(report.render().take(20000))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    /** Connect one AI app and show the result. */
    private fun connectOmniApp(appId: String, label: String) {
        toast("Connecting $label…")
        scope.launch {
            val out = withContext(Dispatchers.IO) { connectApp(this@MainActivity, appId) }
            // Starts a forced refresh on the main thread before the alive check here. refreshOmni
            // repeats that check inside its own launch.
            refreshOmni(force = true)
            if (!isFinishing && !isDestroyed) {
                // The connect output is cut to 8000 characters.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Connect · $label")
                    .setMessage(out.take(8000))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    private fun toggleOmniAutostart() {
        // Flips the stored setting. The non-forced refresh then updates the autostart label,
        // reusing the cached report if there is one.
        val next = !OmniGatewayBoot.enabled(this)
        OmniGatewayBoot.setEnabled(this, next)
        refreshOmni()
        if (!next) {
            toast("Gateway auto-start off")
            return
        }
        // The explanatory dialog appears only when auto-start is turned on. Start now calls
        // startOmniGateway.
        AlertDialog.Builder(this)
            .setTitle("Gateway auto-start on")
            .setMessage(
                "Buddy now tries to start the gateway when the phone boots and when this " +
                "screen opens, using Termux's own RUN_COMMAND service.\n\n" +
                "That only works when ~/.termux/termux.properties contains " +
                "allow-external-apps = true and Termux has been opened once since boot.\n\n" +
                "The dependable route is Termux:Boot: copy " +
                "termux-engine/boot/evsatra-gateway.sh to ~/.termux/boot/ and chmod 700 it. " +
                "It then starts at every boot with no app involved.\n\n" +
                "Script Buddy calls: ${OmniGatewayBoot.script(this)}\n\n" +
                "Nothing is reported as running unless /health really answers.",
            )
            .setPositiveButton("Start now") { _, _ -> startOmniGateway() }
            .setNegativeButton("Close", null)
            .show()
    }
}
