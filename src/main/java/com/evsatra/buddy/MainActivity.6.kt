/*
 * Builds the user-model, goal and AI-provider sections of the screen from plain LinearLayout rows.
 * All data is read from a BuddyMesh, and user actions are written back to it. Each refresh method
 * clears its container and rebuilds it from the mesh, so button handlers change mesh state first
 * and then call the matching refresh to redraw. The two dialogs collect text fields, check them on
 * the positive button, pass the values to the goal engine and then refresh the goals. The lateinit
 * mesh must be assigned before any refresh or dialog runs.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.ai.network.AISource
import com.evsatra.buddy.goal.Goal
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.util.Ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    /**
     * Coroutines started here run on the main thread, at once when already on it, and the
     * SupervisorJob keeps one failed provider test from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val textPrimary: Int
    private val surfaceAlt: Int
    /**
     * Reading it before assignment throws UninitializedPropertyAccessException, so every refresh
     * and dialog depends on it being set first.
     */
    private lateinit var mesh: BuddyMesh

    // user model
    private lateinit var userModelStatus: TextView
    private lateinit var userModelContainer: LinearLayout

    private lateinit var aiNetworkStatus: TextView
    private lateinit var aiNetworkContainer: LinearLayout

    /**
     * The status line counts usable traits against all observed ones, and only the first ten
     * traits each get a row with pin and forget buttons.
     */
    private fun refreshUserModel() {
        val traits = mesh.userModel.all()
        // With 7 traits of which 3 report usable(), the status reads "3 validated · 7 observed ·
        // fully editable".
        val validated = traits.count { it.usable() }
        userModelStatus.text = "$validated validated · ${traits.size} observed · fully editable"
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        userModelContainer.removeAllViews()
        if (traits.isEmpty()) {
            userModelContainer.addView(subtitle(
                "Nothing validated yet. Explicit preferences and corrections will appear here."))
            return
        }
        for (t in traits.take(10)) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
            }
            row.addView(subtitle(
                "[${t.category.label}] ${t.statement.take(200)}"))
            // Confidence is a fraction shown as a truncated percent, so 0.876 displays as 87%.
            row.addView(subtitle(
                "${(t.confidence * 100).toInt()}% · seen ${t.evidenceCount}× · ${t.scope}" +
                    (if (t.pinned) " · pinned" else "")))
            val r = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            r.addView(actionButton(if (t.pinned) "Unpin" else "Pin") {
                // The toggle flips the pinned value captured when this row was built, then
                // rebuilds the list so the label and state match the model.
                mesh.userModel.setPinned(t.id, !t.pinned); refreshUserModel() })
            r.addView(actionButton("Forget") {
                mesh.userModel.forget(t.id); refreshUserModel() })
            row.addView(r)
            userModelContainer.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 5) })
        }
    }

    /**
     * The dialog is prefilled from the goal's stored metric fields, so saving unchanged fields
     * writes the same values back.
     */
    private fun showMetricDialog(goal: Goal) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 8),
                Ui.dp(this@MainActivity, 18), 0)
        }
        val name = input("Outcome measured, e.g. monthly income", goal.metricName)
        val unit = input("Unit, e.g. USD or customers", goal.metricUnit)
        // A target of zero or less leaves the field empty rather than showing 0.
        val target = input("Target value", if (goal.targetValue > 0)
            com.evsatra.buddy.goal.Goal.formatNumber(goal.targetValue) else "")
            .apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL }
        val current = input("Measured result now",
            com.evsatra.buddy.goal.Goal.formatNumber(goal.currentValue)).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val evidence = input("Evidence or source", goal.metricEvidence)
        box.addView(name); box.addView(unit); box.addView(target)
        box.addView(current); box.addView(evidence)
        AlertDialog.Builder(this)
            .setTitle("Outcome measurement")
            .setMessage("A plan or draft is preparation. Only a measured result counts toward achievement.")
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                if (name.text.toString().trim().isBlank()) {
                    // A blank outcome name stops the save; the dialog still closes, because
                    // AlertDialog dismisses after a button click.
                    toast("What outcome should be measured?"); return@setPositiveButton
                }
                // Target text that does not parse becomes 0.0, and the goal's baseline is passed
                // through unchanged.
                mesh.goalEngine.setOutcomeMetric(goal.id,
                    name.text.toString().trim(), unit.text.toString().trim(),
                    target.text.toString().trim().toDoubleOrNull() ?: 0.0,
                    goal.baselineValue)
                // A reading is recorded only when the current-value field is non-empty; text that
                // fails to parse records 0.0 with the given evidence.
                current.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
                    mesh.goalEngine.recordMetric(goal.id, it.toDoubleOrNull() ?: 0.0,
                        evidence.text.toString().trim())
                }
                // Redraws the goals so the new metric and reading appear without leaving the
                // screen.
                refreshGoals(); toast("Measurement saved")
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * A goal is created only when both the name and the success description are non-blank after
     * trimming; otherwise only a toast is shown.
     */
    private fun showAddGoalDialog() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 8),
                Ui.dp(this@MainActivity, 18), 0)
        }
        val name = input("Goal, e.g. Launch my side business", "")
        val target = input("What does success look like?", "")
        box.addView(name); box.addView(target)
        AlertDialog.Builder(this)
            .setTitle("New goal")
            .setView(box)
            .setPositiveButton("Create") { _, _ ->
                val g = name.text.toString().trim()
                val t = target.text.toString().trim()
                if (g.isNotBlank() && t.isNotBlank()) {
                    mesh.goalEngine.createGoal(g, t)
                    refreshGoals()
                    toast("Goal created")
                } else toast("Goal and outcome are both required")
            }
            .setNegativeButton("Cancel", null).show()
    }

    // ── AI provider network

    private fun refreshAiNetwork() {
        // The profile list is read once, and every row and button below works on this snapshot.
        val aiProfiles = mesh.aiRegistry.profiles()
        // Three status lines are stacked: registry, connectors and usage summary.
        aiNetworkStatus.text = "${mesh.aiRegistry.statusLine()}\n${mesh.aiConnectors.statusLine()}\n${mesh.aiUsage.summary()}"
        aiNetworkContainer.removeAllViews()
        if (aiProfiles.isEmpty()) {
            aiNetworkContainer.addView(subtitle(
                "No providers configured. Add an API provider above to give Buddy intelligence."))
            return
        }
        for (p in aiProfiles) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
            }
            row.addView(title("${p.label} · ${p.status.label}", 12.5f, textPrimary))
            row.addView(subtitle(
                "${p.capabilityLine()} · ${p.costTier}" +
                    (if (p.enabled) "" else " · disabled")))
            row.addView(subtitle(p.detail.take(200)))
            row.addView(subtitle("Health: ${p.usageNote.take(120)}"))
            val rowButtons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Providers installed as apps get no Test or Enable buttons; they get "Open app" only
            // when a package name is known, and otherwise no buttons at all.
            if (p.source != AISource.INSTALLED_APP) {
                rowButtons.addView(actionButton("Test") {
                    // The test is launched on the activity scope, so the click handler returns at
                    // once while the check runs.
                    scope.launch { testProvider(p) }
                })
                rowButtons.addView(actionButton(if (p.enabled) "Disable" else "Enable") {
                    // The flag is flipped from the snapshot value, then the section is rebuilt to
                    // show the new state.
                    mesh.aiRegistry.setEnabled(p.id, !p.enabled)
                    refreshAiNetwork()
                })
            } else if (p.appPackage.isNotBlank()) {
                rowButtons.addView(actionButton("Open app") {
                    mesh.aiRegistry.openApp(p.appPackage)
                })
            }
            row.addView(rowButtons)
            aiNetworkContainer.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 5) })
        }
    }
}
