package com.evsatra.buddy.workspace

import com.evsatra.buddy.goal.OutcomeState

/**
 * The result of a finished workflow run: what happened at each step and the
 * overall outcome, with a closing summary.
 */
data class WorkflowReport(
    val name: String,
    val goal: String,
    val steps: List<WorkflowStepResult>,
    val outcome: OutcomeState,
    val summary: String,
    val ledgerIds: List<String> = emptyList(),
) {
    /** Readable text form of the report; goal and detail lines are truncated. */
    fun render(): String = buildString {
        // The heading pairs the run name with the overall outcome label; the goal is capped at 200
        // characters.
        appendLine("WORKFLOW: $name — ${outcome.label}")
        appendLine("Goal: ${goal.take(200)}")
        steps.forEachIndexed { i, s ->
            appendLine("${i + 1}. [${s.state.label}] ${s.title} (${s.capabilityId} · ${s.level.label})")
            // Each step shows at most 6 detail lines of 300 characters each, indented under its
            // numbered entry.
            s.detail.lineSequence().take(6).forEach { appendLine("   ${it.take(300)}") }
        }
        // The summary is appended in full, with no trailing newline.
        append(summary)
    }
}
