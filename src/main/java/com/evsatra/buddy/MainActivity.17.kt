/*
 * Builds the dialogs that turn typed form input into provider configs, scheduled autopilot jobs
 * and skills, and stores each one through the mesh or the skill store. Each save handler trims the
 * fields, stops with a toast when a required field is empty, fills blank or unparsable fields with
 * defaults, and then calls the refresh methods for the lists the new item affects. Choices made in
 * spinners and toggles are held in local variables that the save handler reads when it runs. Small
 * view helpers style labels and cards from a fixed palette. The mesh and skill store are lateinit,
 * so they must be assigned before any save handler runs.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.evsatra.buddy.ai.ProviderConfig
import com.evsatra.buddy.ai.ProviderKind
import com.evsatra.buddy.core.Skill
import com.evsatra.buddy.core.SkillStore
import com.evsatra.buddy.mesh.AutopilotJob
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.mesh.TriggerType
import com.evsatra.buddy.util.Ui
import java.util.Locale
import kotlin.jvm.internal.Ref

class MainActivity : Activity() {

    /**
     * Readable from outside but assigned only inside the activity; reading it before assignment
     * throws.
     */
    lateinit var mesh: BuddyMesh
        private set
    /**
     * Used only by the skill dialog's save handler.
     */
    private lateinit var skillStore: SkillStore

    // ── Palette ──
    private val surface = 0xFF101A33.toInt()
    /**
     * Text colour for section labels.
     */
    private val accent = 0xFF8B5CF6.toInt()
    /**
     * Muted colour for subtitles.
     */
    private val textDim = 0xFF8FA3C4.toInt()

    /**
     * The kind comes in as a mutable reference, so the handler uses the kind selected when Save is
     * pressed, not the one selected when the form was built.
     */
    private fun saveNewProvider(
        modelField: EditText,
        activity: MainActivity,
        nameField: EditText,
        kind: Ref.ObjectRef<ProviderKind>,
        baseUrlField: EditText,
        keyField: EditText,
        visionField: EditText,
    ) {
        val model = modelField.text.toString().trim()
        // The model is the only required field; when it is empty, a toast is shown and nothing is
        // saved.
        if (model.isEmpty()) return activity.toast("A model name is required")
        // A blank name falls back to the kind's label and a blank base URL to the kind's default
        // URL. The API key and vision model are kept as typed, even when empty.
        val provider = ProviderConfig(
            name = nameField.text.toString().trim().ifBlank { kind.element.label },
            kind = kind.element,
            baseUrl = baseUrlField.text.toString().trim().ifBlank { kind.element.defaultBaseUrl },
            model = model,
            apiKey = keyField.text.toString().trim(),
            visionModel = visionField.text.toString().trim(),
        )
        activity.mesh.providers.save(provider)
        // Only the first provider saved while no default exists becomes the default; later saves
        // leave the default unchanged.
        if (activity.mesh.providers.defaultId().isBlank()) {
            activity.mesh.providers.setDefault(provider.id)
        }
        // A new provider can change the provider list, routing and capabilities, so all three are
        // redrawn.
        activity.refreshProviders()
        activity.refreshRouting()
        activity.refreshCapabilities()
        activity.toast("Provider saved")
    }

    private fun showAddJobDialog() {
        val d = Ui.dp(this, 20)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d, Ui.dp(this@MainActivity, 8), d, 0)
        }
        val name = input("Job name", "Morning briefing")
        val goal = input("What should Buddy do each time?", "").apply { minLines = 2 }
        val interval = input("Interval minutes (for interval triggers)", "60").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val hour = input("Daily hour 0-23", "8").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val minute = input("Daily minute 0-59", "0").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val keyword = input("Notification keyword (optional)", "")
        // Holds INTERVAL until the spinner callback reports a choice; the callback maps the row
        // index straight into the enum's value order.
        var trigger = TriggerType.INTERVAL
        val triggerRow = spinner("Trigger", TriggerType.values().map { it.label }, 0) { i -> trigger = TriggerType.values()[i] }
        // Holds true until the toggle reports a change.
        var approval = true
        val approvalRow = toggle("Ask me before each run", true) { approval = it }
        // Fields are added in this order, so the trigger choice appears directly above its timing
        // fields.
        listOf(name, goal, triggerRow, interval, hour, minute, keyword, approvalRow).forEach { form.addView(it) }
        AlertDialog.Builder(this)
            .setTitle("Schedule a job")
            .setView(form)
            .setPositiveButton("Save") { _, _ ->
                val n = name.text.toString().trim()
                val g = goal.text.toString().trim()
                // An empty name or goal stops the save with a toast and keeps no partial job.
                if (n.isEmpty() || g.isEmpty()) return@setPositiveButton toast("Name and goal are required")
                // Numbers that fail to parse fall back to defaults: an interval of "" or "abc"
                // becomes 60, and an empty hour becomes 8. Setting nextRunAt to the current time
                // makes the job due at once.
                mesh.autopilot.save(
                    AutopilotJob(
                        title = n, goal = g, trigger = trigger,
                        intervalMinutes = interval.text.toString().toIntOrNull() ?: 60,
                        hour = hour.text.toString().toIntOrNull() ?: 8,
                        minute = minute.text.toString().toIntOrNull() ?: 0,
                        keyword = keyword.text.toString().trim(),
                        requiresApproval = approval,
                        nextRunAt = java.lang.System.currentTimeMillis(),
                    ),
                )
                refreshAutopilot()
                toast("Job scheduled")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showAddSkillDialog() {
        val d = Ui.dp(this, 20)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d, Ui.dp(this@MainActivity, 8), d, 0)
        }
        val name = input("Name", "")
        val desc = input("One-line description", "")
        val triggers = input("Trigger phrases, comma separated", "")
        val prompt = input("Prompt the buddy should follow", "").apply { minLines = 3; gravity = Gravity.TOP }
        val steps = input("Steps, one per line (optional)", "").apply { minLines = 2; gravity = Gravity.TOP }
        val schedule = input("Repeat every N minutes (0 = manual)", "0").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        listOf(name, desc, triggers, prompt, steps, schedule).forEach { form.addView(it) }
        AlertDialog.Builder(this)
            .setTitle("New skill")
            .setView(form)
            .setPositiveButton("Save") { _, _ ->
                val n = name.text.toString().trim()
                val p = prompt.text.toString().trim()
                if (n.isEmpty() || p.isEmpty()) return@setPositiveButton toast("Name and prompt are required")
                // An empty or non-numeric entry gives 0, which means the skill only runs manually.
                val minutes = schedule.text.toString().toIntOrNull() ?: 0
                // The id is "skill_" plus the first 8 characters of a random UUID. Triggers are
                // split on commas and steps on newlines, and blank entries are dropped, so "a, ,b"
                // gives [a, b].
                val skill = Skill(
                    id = "skill_" + java.util.UUID.randomUUID().toString().take(8),
                    name = n,
                    description = desc.text.toString().trim(),
                    prompt = p,
                    triggers = triggers.text.toString().split(',').map { it.trim() }.filter { it.isNotBlank() },
                    steps = steps.text.toString().split('\n').map { it.trim() }.filter { it.isNotBlank() },
                    scheduleMinutes = minutes.coerceAtLeast(0),
                )
                skillStore.save(skill)
                // A negative entry such as -5 is stored as 0 and creates no job, because this
                // check uses the raw value, not the coerced one.
                if (minutes > 0) {
                    // A repeating skill is saved as an interval autopilot job
                    // linked to the skill.
                    mesh.autopilot.save(
                        AutopilotJob(
                            title = "Skill: ${skill.name}",
                            goal = skill.prompt,
                            trigger = TriggerType.INTERVAL,
                            intervalMinutes = minutes,
                            skillId = skill.id,
                            requiresApproval = true,
                            nextRunAt = java.lang.System.currentTimeMillis(),
                        ),
                    )
                    refreshAutopilot()
                }
                refreshSkills()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun openAppNotificationSettings() {
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        // If the per-app notification screen cannot be started, the exception is caught and the
        // general settings screen opens instead.
        runCatching { startActivity(i) }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    // ── View helpers ──

    private fun title(text: String, size: Float, color: Int) =
        Ui.label(this, text, size, color, bold = true)

    /**
     * A 12sp dim label with a small top gap and extra line spacing for multi-line text.
     */
    private fun subtitle(text: String) = Ui.label(this, text, 12f, textDim).apply {
        setPadding(0, Ui.dp(this@MainActivity, 4), 0, 0)
        setLineSpacing(Ui.dp(this@MainActivity, 2).toFloat(), 1f)
    }

    /**
     * Upper-cased with Locale.US, so the result does not depend on the device locale, and shown
     * with wide letter spacing.
     */
    private fun sectionLabel(text: String) = Ui.label(this, text.uppercase(Locale.US), 11f, accent, bold = true).apply {
        setPadding(Ui.dp(this@MainActivity, 2), Ui.dp(this@MainActivity, 20), 0, Ui.dp(this@MainActivity, 8))
        letterSpacing = 0.12f
    }

    /**
     * A vertical container with rounded corners, a 1dp border and full width, with a 4dp gap below
     * so stacked cards stay apart.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = Ui.rounded(surface, Ui.dp(this@MainActivity, 18), 0xFF1C2C36.toInt(), Ui.dp(this@MainActivity, 1))
        setPadding(
            Ui.dp(this@MainActivity, 14),
            Ui.dp(this@MainActivity, 12),
            Ui.dp(this@MainActivity, 14),
            Ui.dp(this@MainActivity, 14),
        )
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = Ui.dp(this@MainActivity, 4) }
    }

    companion object
}
