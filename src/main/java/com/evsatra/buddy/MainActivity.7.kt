/*
 * Each engine and AI acquisition action follows the same path: it reads input fields on the main
 * thread, runs a blocking helper on the IO dispatcher, then refreshes the matching status text. It
 * shows the helper's text in a dialog only if the activity is still alive. All engine state
 * (pairing, directory, port, strategy, last task id) lives on mesh.engine, which the refresh
 * methods read and cycleEngineStrategy writes.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.evsatra.buddy.mesh.BuddyMesh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    /**
     * Must be assigned before any refresh or action runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mesh: BuddyMesh

    private lateinit var engineStatus: TextView
    private lateinit var engineDirField: EditText
    private lateinit var enginePortField: EditText
    private lateinit var engineTaskField: EditText
    private lateinit var engineApprove: CheckBox
    private lateinit var engineStrategyButton: TextView
    private lateinit var acquisitionStatus: TextView
    private lateinit var acquisitionIdField: EditText
    private lateinit var acquisitionPromptField: EditText

    /**
     * SupervisorJob keeps one failed action from cancelling the others, and Main.immediate skips
     * redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private fun probeAiModels() {
        toast("Testing configured models…")
        scope.launch {
            // The report is truncated to 4000 characters so the dialog message stays bounded.
            val report = withContext(Dispatchers.IO) { probeAiModelsReport() }
            refreshAiNetwork()
            // A dialog can't attach to an activity that is finishing or destroyed, so the result
            // is dropped in that case.
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Model connectivity")
                    .setMessage(report.take(4000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    // ---------- Termux engine actions ----------

    private fun refreshEngine() {
        val engine = mesh.engine
        engineStatus.text = buildString {
            append(if (engine.paired()) "Paired: ${engine.directory} · 127.0.0.1:${engine.port}" else "Not paired yet")
            append(" · strategy ").append(engine.strategy)
            if (engine.lastTaskId.isNotBlank()) append(" · last ").append(engine.lastTaskId)
        }
        // Fields are filled only when blank, so text the user is editing survives later refreshes.
        if (engineDirField.text.isNullOrBlank()) engineDirField.setText(engine.directory.ifBlank { "~/evsatra-engine" })
        if (enginePortField.text.isNullOrBlank()) enginePortField.setText(engine.port.toString())
        engineStrategyButton.text = "Strategy: ${engine.strategy}"
    }

    private fun runEngineAction(action: String) {
        val dir = engineDirField.text.toString()
        // An empty or non-numeric port such as "abc" falls back to 8791.
        val port = enginePortField.text.toString().toIntOrNull() ?: 8791
        toast("Engine: $action…")
        scope.launch {
            // dir and port are captured before the launch, so edits made while the action runs
            // don't affect it.
            val result = withContext(Dispatchers.IO) { engineActionResult(action, dir, port) }
            refreshEngine()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Termux engine · $action")
                    .setMessage(result.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun cycleEngineStrategy() {
        val order = listOf("auto", "native", "simple", "crew", "swarm", "autogen")
        // An unknown strategy gives index -1, which is coerced to 0 and so advances to "native".
        val current = order.indexOf(mesh.engine.strategy).coerceAtLeast(0)
        // The index wraps at the end: "autogen" at 5 gives (5 + 1) % 6 = 0, which is "auto".
        val next = order[(current + 1) % order.size]
        mesh.engine.strategy = next
        refreshEngine()
        toast("Strategy: $next")
    }

    private fun confirmEngineTask() {
        val task = engineTaskField.text.toString().trim()
        if (task.isEmpty()) {
            toast("Describe the task first")
            return
        }
        // The checkbox is read when the dialog opens, so toggling it before pressing Run has no
        // effect on the task.
        val allow = engineApprove.isChecked
        AlertDialog.Builder(this)
            .setTitle("Run this task in Termux?")
            .setMessage(
                task.take(1500) +
                    "\n\nStrategy: ${mesh.engine.strategy}" +
                    "\nTermux tools: ${if (allow) "allowed for this task" else "blocked (text only)\n\nReasoning uses the local model on this device. Commands are reported as evidence only when the engine actually runs them."}"
            )
            .setPositiveButton("Run") { _, _ -> runEngineTask(task, allow) }
            .setNegativeButton("Cancel", null).show()
    }

    private fun runEngineTask(task: String, allow: Boolean) {
        toast("Engine working…")
        scope.launch {
            val result = withContext(Dispatchers.IO) { engineTaskResult(task, allow) }
            refreshEngine()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Engine result")
                    .setMessage(result.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

    private fun refreshAcquisition() {
        acquisitionStatus.text = buildString {
            append(
                if (mesh.engine.paired()) "Engine paired — catalog, install pipeline and registry are live"
                else "Pair the Termux engine above first"
            )
            // This counts the entries returned by aiLevels.levels(), whether or not the engine is
            // paired.
            append(" · ").append(mesh.aiLevels.levels().size)
            append(" installed AI app(s), open/share level unless a real endpoint exists")
        }
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so "a, ,b" yields ["a", "b"].
     */
    fun acquireIds(): List<String> =
        acquisitionIdField.text.toString().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun runAcquireAction(action: String, allowLarge: Boolean = false) {
        val id = acquisitionIdField.text.toString().trim()
        val prompt = acquisitionPromptField.text.toString()
        // Only these actions need an id; any other action goes ahead with an empty one.
        if (action in setOf("install", "test", "remove", "invoke") && id.isEmpty()) {
            toast("Type the catalog or registry id first")
            return
        }
        // Invoke also needs a non-blank prompt, but other actions pass the prompt through as
        // typed, even if empty.
        if (action == "invoke" && prompt.isBlank()) {
            toast("Type a prompt for Invoke first")
            return
        }
        toast("AI acquisition: $action…")
        scope.launch {
            // The id is trimmed here, but the prompt is passed exactly as entered.
            val result = withContext(Dispatchers.IO) { aiAcquisitionResult(action, id, allowLarge, prompt) }
            refreshAcquisition()
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("AI · $action")
                    .setMessage(result.take(20000))
                    .setPositiveButton("Close", null).show()
            }
        }
    }

}
