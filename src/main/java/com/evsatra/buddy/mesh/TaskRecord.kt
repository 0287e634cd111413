/*
 * Holds one task's mutable progress state and its plan, and saves and restores it as JSON. Callers
 * change status, stepIndex and the text fields in place, and isTerminal and progressLine derive a
 * view from status, plan and stepIndex. toJson writes all fields by name, storing enums as
 * constant names, and fromJson reads them back with defaults instead of failing.
 */
package com.evsatra.buddy.mesh

import com.evsatra.buddy.goal.OutcomeState
import java.util.UUID
import org.json.JSONObject

/**
 * A task: the plan, how far along it is, and everything needed to resume
 * it from where it stopped. Serializable to and from JSON.
 */
data class TaskRecord(
    val id: String = "task_${UUID.randomUUID().toString().take(8)}",
    val goal: String,
    val source: String = "chat",
    val createdAt: Long = System.currentTimeMillis(),
    var status: TaskStatus = TaskStatus.QUEUED,
    var plan: TaskPlan? = null,
    var stepIndex: Int = 0,      // zero-based index of the current step
    var result: String = "",
    var error: String = "",
    var note: String = "",
    var updatedAt: Long = System.currentTimeMillis(),

    val requiresApproval: Boolean = false,
    val goalId: String = "",     // id of the goal this task serves
    var outcome: OutcomeState = OutcomeState.PLANNED,
    var strategy: String = "",
) {
    /**
     * DONE, FAILED and CANCELLED count as terminal; QUEUED, RUNNING, WAITING_APPROVAL and PAUSED
     * do not.
     */
    val isTerminal: Boolean get() = status == TaskStatus.DONE ||
        status == TaskStatus.FAILED || status == TaskStatus.CANCELLED

    fun progressLine(): String = when (status) {
        TaskStatus.QUEUED -> "queued"
        // Shows the one-based step number capped at the step count, e.g. stepIndex 4 with 3 steps
        // gives "step 3/3"; with no plan or no steps it reads "planning".
        TaskStatus.RUNNING -> plan?.takeIf { it.steps.isNotEmpty() }
            ?.let { "step ${(stepIndex + 1).coerceAtMost(it.steps.size)}/${it.steps.size}" } ?: "planning"
        TaskStatus.WAITING_APPROVAL -> "waiting for your approval"
        TaskStatus.PAUSED -> "paused"
        TaskStatus.DONE -> "done"
        TaskStatus.FAILED -> "failed"
        TaskStatus.CANCELLED -> "cancelled"
    }

    /**
     * plan is written only when non-null, so fromJson reads an absent key back as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("goal", goal); put("source", source); put("createdAt", createdAt)
        put("status", status.name)
        plan?.let { put("plan", it.toJson()) }
        put("stepIndex", stepIndex); put("result", result); put("error", error)
        put("note", note); put("updatedAt", updatedAt)
        put("requiresApproval", requiresApproval); put("goalId", goalId)
        put("outcome", outcome.name); put("strategy", strategy)
    }

    companion object {
        fun fromJson(json: JSONObject): TaskRecord {
            // A missing id gets a fresh random id on every call, and missing timestamps take the
            // current time; an absent or unknown status or outcome name makes valueOf throw, which
            // runCatching turns into QUEUED or PLANNED.
            return TaskRecord(
                id = json.optString("id", "task_${UUID.randomUUID().toString().take(8)}"),
                goal = json.optString("goal", ""),
                source = json.optString("source", "chat"),
                createdAt = json.optLong("createdAt", System.currentTimeMillis()),
                status = runCatching { TaskStatus.valueOf(json.optString("status")) }.getOrDefault(TaskStatus.QUEUED),
                plan = json.optJSONObject("plan")?.let { TaskPlan.fromJson(it) },
                stepIndex = json.optInt("stepIndex", 0),
                result = json.optString("result", ""),
                error = json.optString("error", ""),
                note = json.optString("note", ""),
                updatedAt = json.optLong("updatedAt", System.currentTimeMillis()),
                requiresApproval = json.optBoolean("requiresApproval", false),
                goalId = json.optString("goalId", ""),
                outcome = runCatching { OutcomeState.valueOf(json.optString("outcome")) }.getOrDefault(OutcomeState.PLANNED),
                strategy = json.optString("strategy", ""),
            )
        }
    }
}
