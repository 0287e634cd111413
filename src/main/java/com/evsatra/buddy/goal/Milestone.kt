/*
 * Holds one step toward a goal with its outcome state, evidence text, kind and timestamps, and
 * round-trips it through a JSONObject. toJson writes enums by constant name and fromJson reads
 * them back with valueOf, so renaming a constant makes stored values fall back to defaults.
 */
package com.evsatra.buddy.goal

import java.util.UUID
import org.json.JSONObject

data class Milestone(
    val id: String = "ms_" + UUID.randomUUID().toString().take(6),
    val title: String,
    var state: OutcomeState = OutcomeState.PLANNED,
    var evidence: String = "",
    val kind: MilestoneKind = MilestoneKind.PREPARATION,
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
) {
    fun toJson() = JSONObject().apply {
        put("id", id); put("title", title); put("state", state.name); put("evidence", evidence)
        put("kind", kind.name); put("createdAt", createdAt); put("updatedAt", updatedAt)
    }
    companion object {
        /**
         * A missing or unknown state or kind becomes PLANNED or PREPARATION. A missing id gets a
         * fresh random one, and missing timestamps take the current time.
         */
        fun fromJson(json: JSONObject) = Milestone(
            id = json.optString("id", "ms_" + UUID.randomUUID().toString().take(6)),
            title = json.optString("title", ""),
            state = runCatching { OutcomeState.valueOf(json.optString("state")) }.getOrDefault(OutcomeState.PLANNED),
            evidence = json.optString("evidence", ""),
            kind = runCatching { MilestoneKind.valueOf(json.optString("kind")) }.getOrDefault(MilestoneKind.PREPARATION),
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            updatedAt = json.optLong("updatedAt", System.currentTimeMillis()),
        )
    }
}
