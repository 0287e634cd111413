/*
 * Formats a Skill as one dash-prefixed line giving its name and description.
 */
package com.evsatra.buddy.ai

import com.evsatra.buddy.core.Skill

internal object SkillSummary : (Skill) -> CharSequence {
    /**
     * The step count and the comma-joined triggers are appended only when those lists are
     * non-empty, so a skill with two steps and no triggers ends in " (2 steps)".
     */
    override fun invoke(it: Skill): CharSequence =
        "- ${it.name}: ${it.description}${if (it.steps.isEmpty()) "" else " (${it.steps.size} steps)"}${if (it.triggers.isEmpty()) "" else " · triggers: ${it.triggers.joinToString(", ")}"}"
}
