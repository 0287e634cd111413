/*
 * Records one operation done under a capability: its permission level, target, decision, result,
 * whether it was verified and an undo token. Entries round-trip through org.json via toJson and
 * fromJson.
 */
package com.evsatra.buddy.workspace

import java.util.UUID
import org.json.JSONObject

data class LedgerEntry(
    val id: String = "led_${UUID.randomUUID().toString().take(6)}",
    val at: Long = System.currentTimeMillis(),
    val capabilityId: String,
    val operation: String,
    val level: PermissionLevel,
    val target: String,
    val decision: String,
    val result: String,
    val verified: Boolean = false,
    val undoToken: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("at", at); put("capabilityId", capabilityId); put("operation", operation)
        put("level", level.name); put("target", target); put("decision", decision)
        // The result is cut to its first 500 characters, so an entry read back may hold a shorter
        // result than the one written.
        put("result", result.take(500)); put("verified", verified); put("undoToken", undoToken)
    }
    companion object {
        /**
         * Unlike Grant.fromJson, no new id is generated when "id" is missing. A missing time
         * becomes the current time.
         */
        fun fromJson(json: JSONObject) = LedgerEntry(
            id = json.optString("id"), at = json.optLong("at", System.currentTimeMillis()),
            capabilityId = json.optString("capabilityId"), operation = json.optString("operation"),
            level = PermissionLevel.fromName(json.optString("level")),
            target = json.optString("target"), decision = json.optString("decision"),
            result = json.optString("result"), verified = json.optBoolean("verified", false),
            undoToken = json.optString("undoToken"),
        )
    }
}
