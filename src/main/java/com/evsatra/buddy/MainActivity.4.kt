/*
 * Builds the main screen's changing sections from the state held by a BuddyMesh: a model picker
 * for each role, a capability report, cards for scheduled autopilot jobs and cards for the most
 * recent tasks. Each refresh method clears its container and rebuilds every child view from fresh
 * data, so calling it again never duplicates rows. Button, spinner and toggle handlers write
 * through to the mesh, then call the same refresh method to redraw. The mesh and containers are
 * lateinit and must be assigned before a refresh runs; only refreshTasks checks its container
 * first.
 */
package com.evsatra.buddy

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.mesh.AgentRole
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.mesh.StepStatus
import com.evsatra.buddy.mesh.TaskStatus
import com.evsatra.buddy.util.Ui
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    lateinit var mesh: BuddyMesh
    private lateinit var capabilitiesText: TextView
    private lateinit var routingContainer: LinearLayout
    private lateinit var autopilotContainer: LinearLayout
    private lateinit var tasksContainer: LinearLayout

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * launched work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Design tokens
    private val accent: Int
    val textPrimary: Int
    private val textDim: Int
    val surfaceAlt: Int

    /**
     * Each role's spinner lists "Auto (default)" at position 0 and then the providers in stored
     * order, so spinner position i maps to providers[i - 1]; with no providers the section stays
     * empty.
     */
    private fun refreshRouting() {
        routingContainer.removeAllViews()
        val providers = mesh.providers.providers()
        if (providers.isEmpty()) return
        val head = Ui.label(this, "Model per role", 12.5f, textPrimary, true).apply {
            setPadding(0, Ui.dp(this@MainActivity, 14), 0, 0)
        }
        routingContainer.addView(head)
        // A blank provider name falls back to its model string, so every entry has a label.
        val labels = listOf("Auto (default)") + providers.map { it.name.ifBlank { it.model } }
        val routing = mesh.providers.routing()
        AgentRole.values().forEach { role ->
            val current = routing[role]
            // indexOfFirst gives -1 when the role has no route or its provider id no longer
            // exists, so adding 1 selects Auto; a route to the second provider gives index 2.
            val index = providers.indexOfFirst { it.id == current } + 1
            val spin = spinner(role.label, labels, index.coerceAtLeast(0)) { i ->
                val m = mesh.providers.routing().toMutableMap()
                // Choosing Auto removes the role's key rather than storing a value, so an absent
                // key means default routing.
                if (i == 0) m.remove(role)
                else providers.getOrNull(i - 1)?.let { m[role] = it.id }
                mesh.providers.saveRouting(m)
            }
            routingContainer.addView(spin)
        }
    }

    private fun refreshCapabilities() {
        capabilitiesText.text = mesh.capabilityReport()
        capabilitiesText.setTextColor(textDim)
    }

    /**
     * Shows one card per job with its summary, approval mode, next run, goal, last run and
     * controls, or a single placeholder line when no jobs exist.
     */
    fun refreshAutopilot() {
        autopilotContainer.removeAllViews()
        val jobs = mesh.autopilot.jobs()
        if (jobs.isEmpty()) {
            autopilotContainer.addView(subtitle("No scheduled jobs."))
            return
        }
        val fmt = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
        jobs.forEach { job ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12))
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9),
                    Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
            }
            card.addView(title(job.name, 13f, textPrimary))
            // The next run time is added only when nextRunAt is positive, giving for example "… ·
            // auto · next 3 Mar 09:15".
            card.addView(subtitle(job.summary() +
                (if (job.requiresApproval) " · approval required" else " · auto") +
                (if (job.nextRunAt > 0L) " · next ${fmt.format(Date(job.nextRunAt))}" else "")))
            card.addView(subtitle(job.goal.take(180)))
            if (job.lastStatus.isNotBlank()) {
                card.addView(subtitle("Last run: ${job.lastStatus} ${job.lastResult.take(80)}"))
            }
            card.addView(toggle("Enabled", job.enabled) { on ->
                mesh.autopilot.save(job.copy(enabled = on))
                scope.launch { rescheduleAutopilot(this@MainActivity) }
            })
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0)
            }
            row.addView(actionButton("Run now") {
                // The runNow reply is shown with a leading "OK: " removed, and the list is rebuilt
                // so the last-run line updates.
                toast(mesh.autopilot.runNow(job.id).removePrefix("OK: "))
                refreshAutopilot()
            })
            row.addView(actionButton("Delete") {
                mesh.autopilot.delete(job.id)
                refreshAutopilot()
            })
            card.addView(row)
            autopilotContainer.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ui.dp(this@MainActivity, 6)
            })
        }
    }

    private fun refreshTasks() {
        if (!::tasksContainer.isInitialized) return
        val holder = tasksContainer
        holder.removeAllViews()
        // At most six tasks are listed.
        val tasks = mesh.taskStore.latest(6)
        if (tasks.isEmpty()) {
            holder.addView(subtitle("No tasks yet. Ask Buddy for something that needs several steps."))
            return
        }
        val fmt = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
        tasks.forEach { task ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12))
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9),
                    Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
            }
            // Terminal tasks are drawn dim and active ones in the accent colour.
            val color = if (task.isTerminal()) textDim else accent
            // The status name is shown with only its first letter capitalised, so FAILED becomes
            // "Failed"; Locale.US keeps the case mapping the same on every device.
            card.addView(title("${task.status.name.lowercase(Locale.US).replaceFirstChar {
                it.uppercase(Locale.US)
            }} · ${task.progressLine()}", 12.5f, color))
            card.addView(subtitle(task.goal.take(180)))
            val plan = task.plan
            if (plan != null) {
                // Counts finished steps against the plan size, for example "2/5 steps · " followed
                // by the task id.
                val done = plan.steps.count { it.status == StepStatus.DONE }
                card.addView(subtitle("$done/${plan.steps.size} steps · ${task.id}"))
            } else {
                card.addView(subtitle(task.id))
            }
            card.addView(subtitle("Updated " + fmt.format(Date(task.updatedAt))))
            if (task.result.isNotBlank()) {
                card.addView(subtitle("Result: " + task.result.take(260)))
            }
            // The error line appears only for a failed task whose error text is not blank.
            if (task.status == TaskStatus.FAILED && task.error.isNotBlank()) {
                card.addView(subtitle("Error: " + task.error.take(180)))
            }
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0)
            }
            // Running and queued tasks offer Pause, paused tasks offer Resume, and other statuses
            // get neither button.
            when (task.status) {
                TaskStatus.RUNNING, TaskStatus.QUEUED -> row.addView(actionButton("Pause") {
                    mesh.queue.pause(task.id)
                    refreshTasks()
                })
                TaskStatus.PAUSED -> row.addView(actionButton("Resume") {
                    mesh.queue.resume(task.id)
                    refreshTasks()
                })
                else -> { }
            }
            // Cancel is added for every non-terminal status, next to Pause or Resume.
            if (!task.isTerminal()) {
                row.addView(actionButton("Cancel") {
                    mesh.queue.cancel(task.id)
                    refreshTasks()
                })
            }
            card.addView(row)
            holder.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ui.dp(this@MainActivity, 6)
            })
        }
    }

}
