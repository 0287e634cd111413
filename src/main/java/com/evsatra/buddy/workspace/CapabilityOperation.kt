/*
 * Holds one operation of a capability with its permission level, and converts it to and from
 * JSONObject using the same keys in both directions.
 */
package com.evsatra.buddy.workspace

import org.json.JSONObject

data class CapabilityOperation(
    val id: String,
    val label: String,
    val level: PermissionLevel,
    val description: String,
    val verification: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("label", label)
        put("level", level.name)
        put("description", description)
        put("verification", verification)
    }

    companion object {
        /**
         * Absent fields read as empty strings, and an absent label falls back to the id.
         */
        fun fromJson(json: JSONObject): CapabilityOperation = CapabilityOperation(
            id = json.optString("id"),
            label = json.optString("label", json.optString("id")),
            level = PermissionLevel.fromName(json.optString("level")),
            description = json.optString("description"),
            verification = json.optString("verification"),
        )
    }
}
