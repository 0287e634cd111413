/*
 * Records a grant of a permission level on a capability, with optional scope and label, a creation
 * time and an enabled flag. toJson writes the level by its enum name, and fromJson reads it back
 * through PermissionLevel.fromName.
 */
package com.evsatra.buddy.workspace

import java.util.UUID
import org.json.JSONObject

data class Grant(
    val id: String = "grant_${UUID.randomUUID().toString().take(6)}",
    val capabilityId: String,
    val level: PermissionLevel,
    val scope: String = "",
    val label: String = "",
    val at: Long = System.currentTimeMillis(),
    var enabled: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("capabilityId", capabilityId); put("level", level.name)
        put("scope", scope); put("label", label); put("at", at); put("enabled", enabled)
    }
    companion object {
        /**
         * Missing fields get defaults: a fresh random id, the current time and enabled true. An
         * absent or unknown level becomes READ.
         */
        fun fromJson(json: JSONObject) = Grant(
            id = json.optString("id", "grant_${UUID.randomUUID().toString().take(6)}"),
            capabilityId = json.optString("capabilityId"),
            level = PermissionLevel.fromName(json.optString("level")),
            scope = json.optString("scope"), label = json.optString("label"),
            at = json.optLong("at", System.currentTimeMillis()),
            enabled = json.optBoolean("enabled", true),
        )
    }
}
