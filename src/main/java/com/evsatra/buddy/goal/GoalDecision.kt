/*
 * Outcome of handling a goal: started with a task and report, a clarifying question, or a plain
 * answer with an optional hint.
 */
package com.evsatra.buddy.goal

import com.evsatra.buddy.mesh.TaskRecord

sealed class GoalDecision {
    data class Started(val goal: Goal, val task: TaskRecord, val report: String, val interpretation: GoalInterpretation) : GoalDecision()
    data class Clarify(val question: String, val goal: Goal, val interpretation: GoalInterpretation) : GoalDecision()
    data class Answer(val hint: String = "") : GoalDecision()
}
