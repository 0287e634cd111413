/*
 * Milestone stores these two kinds by constant name and reloads them the same way.
 */
package com.evsatra.buddy.goal

/** Whether a milestone is preparation or a real outcome. */
enum class MilestoneKind(val label: String) {
    PREPARATION("Preparation"),
    OUTCOME("Outcome")
}
