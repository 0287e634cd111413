/*
 * Renders three dashboard panels in an Activity: saved skills, stored memories with their counts,
 * and goals. Each refresh method empties its container, reads fresh data from a store or from the
 * mesh, and builds one card per item. Buttons on a card change the underlying data and then call
 * the same refresh again, so the panel shows the state after the change. Every lateinit field,
 * both stores and views, must be assigned before any refresh runs, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.evsatra.buddy

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.core.ConversationStore
import com.evsatra.buddy.core.NotesStore
import com.evsatra.buddy.core.SkillStore
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.util.Ui

class MainActivity : Activity() {
    private lateinit var prefs: BuddyPrefs
    /**
     * Unlike the stores around it, mesh is public; refreshMemory and refreshGoals read memory,
     * goals and goalEngine through it.
     */
    lateinit var mesh: BuddyMesh
    private lateinit var skillStore: SkillStore
    private lateinit var conversation: ConversationStore
    private lateinit var notesStore: NotesStore

    private lateinit var skillsContainer: LinearLayout
    private lateinit var memoryStatus: TextView
    private lateinit var memoryContainer: LinearLayout
    private lateinit var goalsStatus: TextView
    private lateinit var goalsContainer: LinearLayout

    /**
     * Passed as the third argument to title for skill and goal card headings.
     */
    val textPrimary: Int
    /**
     * Passed to Ui.rounded as the fill of every card background in all three panels.
     */
    val surfaceAlt: Int

    // ── Skills ───────────────────────────────────────────────────────────────
    private fun refreshSkills() {
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        skillsContainer.removeAllViews()
        val skills = skillStore.all()
        // An empty store gets one placeholder line and no cards.
        if (skills.isEmpty()) {
            skillsContainer.addView(subtitle("No skills yet."))
            return
        }
        skills.forEach { skill ->
            val holder = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 12))
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9),
                    Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 9))
            }
            holder.addView(title(skill.name, 13.5f, textPrimary))
            holder.addView(subtitle(skill.description))
            if (skill.triggers.isNotEmpty()) {
                holder.addView(subtitle("Triggers: ${skill.triggers.joinToString(", ")}"))
            }
            // The run count appears only together with the step count, so a skill with 3 steps and
            // 5 runs shows "3 steps · run 5 times", while a stepless skill shows neither figure.
            if (skill.steps.isNotEmpty()) holder.addView(subtitle("${skill.steps.size} steps · run ${skill.runCount} times"))
            // A zero or negative interval adds no schedule line.
            if (skill.scheduleMinutes > 0) {
                holder.addView(subtitle("Scheduled every ${skill.scheduleMinutes} minutes via autopilot"))
            }
            holder.addView(actionButton("Delete") {
                // Deletes by id and rebuilds the whole list rather than removing only this card.
                skillStore.delete(skill.id)
                refreshSkills()
            })
            // Each card fills the container width, with a 6dp gap above it.
            skillsContainer.addView(holder, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 6) })
        }
    }

    // ── Memory ───────────────────────────────────────────────────────────────
    private fun refreshMemory() {
        // The status line needs the conversation turns, the notes and the per-type memory counts
        // before any cards are built.
        val turns = conversation.load()
        val notes = notesStore.all()
        val counts = mesh.memory.counts()
        memoryStatus.text = buildString {
            // Only types with a count above zero are listed, so a type labelled fact with 3
            // entries and another type with 0 give "3 facts", followed by the turn and note
            // totals.
            append(counts.entries.filter { it.value > 0 }.joinToString(" · ") {
                "${it.value} ${it.key.label}s"
            })
            append(" · ${turns.size} turns · ${notes.size} notes")
        }
        memoryContainer.removeAllViews()
        // At most the first 8 entries, in the order all() returns them, become rows, while the
        // status line still counts everything.
        val recent = mesh.memory.all().take(8)
        if (recent.isEmpty()) {
            memoryContainer.addView(subtitle("No stored memories yet."))
            return
        }
        recent.forEach { entry ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 10))
                setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7),
                    Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 7))
            }
            // Each row shows the type label and the entry text cut to 180 characters.
            row.addView(subtitle("[${entry.type.label}] ${entry.text.take(180)}"))
            row.addView(actionButton("Forget") {
                // Forgetting by id and then rerunning refreshMemory also recomputes the counts in
                // the status line.
                mesh.memory.forget(entry.id)
                refreshMemory()
            })
            memoryContainer.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 5) })
        }
    }

    // ── Goals ────────────────────────────────────────────────────────────────
    private fun refreshGoals() {
        // active() supplies the cards and the active figure, while all() only provides the total.
        val list = mesh.goals.active()
        val active = list.size
        val all = mesh.goals.all().size
        goalsStatus.text = "$active active · $all total · " +
                if (prefs.goalModeEnabled) "goal mode on" else "goal mode off"
        goalsContainer.removeAllViews()
        if (list.isEmpty()) {
            goalsContainer.addView(subtitle(
                "No goals yet. Tell Buddy what you want to achieve and it becomes a tracked goal with milestones and a strategy."
            ))
            return
        }
        // At most 6 goals get cards, even when more are active.
        list.take(6).forEach { goal ->
            val holder = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(surfaceAlt, Ui.dp(this@MainActivity, 11))
                setPadding(Ui.dp(this@MainActivity, 11), Ui.dp(this@MainActivity, 8),
                    Ui.dp(this@MainActivity, 11), Ui.dp(this@MainActivity, 8))
            }
            holder.addView(title(goal.title, 13.5f, textPrimary))
            holder.addView(subtitle("${goal.status.label} · ${goal.progressLabel()} · priority ${goal.priority}"))
            if (goal.outcome.isNotBlank()) {
                holder.addView(subtitle(goal.outcome.take(220)))
            }
            if (goal.strategy.isNotBlank()) {
                holder.addView(subtitle("Strategy: ${goal.strategy.take(140)}"))
            }
            // A strategy-review warning can only appear when the goal has a metric name; otherwise
            // the prompt to add one is shown instead.
            if (goal.metricName.isNotBlank()) {
                holder.addView(subtitle("Outcome metric: ${goal.metricLabel()}"))
                if (goal.strategyReviewNeeded) {
                    holder.addView(subtitle("Measured result is below target — the strategy needs review."))
                }
            } else {
                holder.addView(subtitle("No measurable outcome yet. Add one so preparation isn't mistaken for success."))
            }
            // Only the first 4 milestones are listed, and each title is cut to 100 characters.
            goal.milestones.take(4).forEach { milestone ->
                holder.addView(subtitle(
                    "· [${milestone.kind.label}] ${milestone.state.label}: ${milestone.title.take(100)}"
                ))
            }
            if (goal.blockers.isNotEmpty()) {
                // The blockers are joined first and then cut to 160 characters, so the last
                // blocker can end mid-text.
                holder.addView(subtitle("Needs you: ${goal.blockers.joinToString("; ").take(160)}"))
            }
            val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // A paused goal offers Resume, and every other status offers Pause, so exactly one of
            // the two buttons appears.
            if (goal.status == com.evsatra.buddy.goal.GoalStatus.PAUSED) {
                actions.addView(actionButton("Resume") {
                    mesh.goalEngine.setStatus(goal.id, com.evsatra.buddy.goal.GoalStatus.ACTIVE)
                    refreshGoals()
                })
            } else {
                actions.addView(actionButton("Pause") {
                    mesh.goalEngine.setStatus(goal.id, com.evsatra.buddy.goal.GoalStatus.PAUSED)
                    refreshGoals()
                })
            }
            // Unlike the other action buttons, this one does not call refreshGoals itself.
            actions.addView(actionButton("Record result") {
                showMetricDialog(goal)
            })
            actions.addView(actionButton("Achieved") {
                mesh.goalEngine.setStatus(goal.id, com.evsatra.buddy.goal.GoalStatus.ACHIEVED)
                refreshGoals()
            })
            actions.addView(actionButton("Delete") {
                mesh.goalEngine.deleteGoal(goal.id)
                refreshGoals()
            })
            holder.addView(actions)
            goalsContainer.addView(holder, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = Ui.dp(this@MainActivity, 6) })
        }
    }
}
