/*
 * Android activity that drives the Omni tools, Omni work and Buddy Studio panels from their
 * buttons. Long tasks follow one pattern: show a toast, launch on the main-thread scope, and run
 * the blocking call on Dispatchers.IO. The matching status views are then refreshed, and the
 * result appears in a dialog capped at 20000 characters, but only while the activity is still
 * alive. `mesh` must be assigned before any handler runs, because every panel reads its state from
 * it.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.studio.DevLevel
import com.evsatra.buddy.util.RefreshGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    lateinit var mesh: BuddyMesh
    private lateinit var omniToolsStatus: TextView
    private lateinit var omniWorkAutoButton: TextView
    private lateinit var omniWorkField: EditText
    private lateinit var omniWorkStatus: TextView
    private lateinit var studioBuildField: EditText
    private lateinit var studioLevelsContainer: LinearLayout
    private lateinit var studioPathField: EditText
    private lateinit var studioStatus: TextView
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs the
     * code before the first suspension at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Throttles status refreshes per key. A non-forced refresh is skipped when `due` returns
     * false.
     */
    private val refreshGate = RefreshGate()

    private fun runTermuxTools() {
        toast("Reading the Termux tool catalog…")
        scope.launch {
            val catalog = withContext(Dispatchers.IO) { termuxToolCatalog() }
            refreshOmniTools(force = true)
            // The IO call can finish after the activity is closing, and showing a dialog on a
            // finishing or destroyed activity would fail, so the dialog is skipped then.
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Termux tools")
                    .setMessage(catalog.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun refreshOmniTools(force: Boolean = false) {
        // Returns quietly until the status view exists, so this can be called before the panel is
        // built.
        if (!::omniToolsStatus.isInitialized) return
        // `force` bypasses the gate. After reading the catalog, runTermuxTools forces a refresh so
        // the line is current, even within 20000 ms of the last refresh.
        if (!force && !refreshGate.due("omni-tools", 20000L)) return
        scope.launch {
            val statuses = withContext(Dispatchers.IO) { omniToolsLine() }
            if (!isFinishing && !isDestroyed) omniToolsStatus.text = statuses
        }
    }

    // ---- Omni work --------------------------------------------------------

    private fun startOmniWork() {
        val goal = omniWorkField.text.toString().trim()
        // The goal is trimmed first, so a field holding only spaces counts as empty and no
        // planning starts.
        if (goal.isEmpty()) {
            toast("Type the task first")
            return
        }
        toast("Planning the work…")
        scope.launch {
            val session = withContext(Dispatchers.IO) { planOmniWork(goal) }
            refreshOmniWork()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Work session")
                    .setMessage(session.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun continueOmniWork() {
        toast("Continuing…")
        scope.launch {
            val summary = withContext(Dispatchers.IO) { continueWork() }
            refreshOmniWork()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Work · continue")
                    .setMessage((summary + "\n\n" + mesh.omniWork.status()).take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun stopOmniWork() {
        // Runs directly on the main thread with no coroutine, so the status shown right after it
        // already reflects the stop.
        mesh.omniWork.stop()
        refreshOmniWork()
        toast("Work stopped")
    }

    private fun toggleOmniWorkAuto() {
        mesh.omniWork.autoContinue = !mesh.omniWork.autoContinue
        refreshOmniWork()
        toast("Auto-continue ${if (mesh.omniWork.autoContinue) "on" else "off"}")
    }

    private fun refreshOmniWork() {
        // Only the status view is checked. The auto button is assumed to be built together with
        // it.
        if (!::omniWorkStatus.isInitialized) return
        omniWorkStatus.text = mesh.omniWork.status()
        omniWorkAutoButton.text = "Auto: ${if (mesh.omniWork.autoContinue) "on" else "off"}"
    }

    // ---- Buddy Studio -----------------------------------------------------

    private fun refreshStudio() {
        studioStatus.text = mesh.studio.status()
        // Only blank fields are filled from the store, so text the user typed survives later
        // refreshes.
        if (studioPathField.text.isNullOrBlank()) {
            studioPathField.setText(mesh.studio.store.projectPath)
        }
        if (studioBuildField.text.isNullOrBlank()) {
            studioBuildField.setText(mesh.studio.store.testCommand)
        }
        val granted = mesh.studio.store.levels()
        // All toggles are rebuilt on every refresh. For example, seven levels would give rows of
        // three, three and one.
        studioLevelsContainer.removeAllViews()
        // Lay the level toggles out in rows of three
        DevLevel.values().toList().chunked(3).forEach { chunk ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            chunk.forEach { level ->
                val isShared = level in granted
                row.addView(actionButton(
                    "${level.label} ${if (isShared) "on" else "off"}"
                ) {
                    // `isShared` was captured when the button was built. The click sets the
                    // opposite value, and then refreshStudio rebuilds every button so the captured
                    // values match the store again.
                    mesh.studio.grant(level, !isShared)
                    refreshStudio()
                })
            }
            studioLevelsContainer.addView(row)
        }
    }

    private fun runStudioAction(action: String, request: String = "", path: String = "") {
        toast("Buddy Studio: $action…")
        scope.launch {
            // Note the argument order: studioAction takes the path before the request, while this
            // method takes the request first.
            val report = withContext(Dispatchers.IO) { studioAction(action, path, request) }
            refreshStudio()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Buddy Studio · $action")
                    .setMessage(report.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

}
