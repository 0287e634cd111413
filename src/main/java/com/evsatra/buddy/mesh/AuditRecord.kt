package com.evsatra.buddy.mesh

import org.json.JSONObject

/**
 * One line of the security audit trail kept by AuditStore: who ([actor]) did what ([action]) to
 * what ([target]), the gate's [decision] and the [outcome], stamped at [at].
 */
data class AuditRecord(
    val at: Long,
    val actor: String,
    val action: String,
    val target: String,
    val decision: String,
    val outcome: String,
) {
    /** Keys must match those read in fromJson. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("at", at)
        put("actor", actor)
        put("action", action)
        put("target", target)
        put("decision", decision)
        put("outcome", outcome)
    }

    companion object {
        fun fromJson(json: JSONObject): AuditRecord = AuditRecord(
            at = json.optLong("at", 0L),
            actor = json.optString("actor"),
            action = json.optString("action"),
            target = json.optString("target"),
            decision = json.optString("decision"),
            outcome = json.optString("outcome"),
        )
    }
}
