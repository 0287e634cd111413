/*
 * Holds one step's title, capability, permission level, outcome state and detail text, and turns
 * them into a JSON object.
 */
package com.evsatra.buddy.workspace

import com.evsatra.buddy.goal.OutcomeState
import org.json.JSONObject

/** The recorded outcome of one executed or assisted step. */
data class WorkflowStepResult(
    val title: String,
    val capabilityId: String,
    val level: PermissionLevel,
    val state: OutcomeState,
    val detail: String,
) {
    /**
     * Enums are stored by name rather than label, and detail keeps only its first 500 characters.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("title", title)
        .put("capabilityId", capabilityId)
        .put("level", level.name)
        .put("state", state.name)
        .put("detail", detail.take(500))
}
