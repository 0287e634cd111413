/*
 * Holds one registry entry, which from() builds from engine JSON and line() formats for
 * AiRegistryView. optString turns missing string fields into empty strings, and a missing
 * available flag reads as false.
 */
package com.evsatra.buddy.engine

import org.json.JSONObject

/**
 * One resource tracked by the engine's AI registry.
 */
data class AiResource(
    val id: String,
    val name: String,
    val kind: String,
    val status: String,
    val adapter: String,
    val model: String,
    val version: String,
    val capabilities: List<String>,
    val available: Boolean,
    val health: String,
    val detail: String,
) {
    fun line(): String = buildString {
        // The check mark marks available entries; every other entry gets a dot.
        append(if (available) "✓ " else "· ")
        append(name)
        append(" [").append(kind).append("]")
        append(" · ").append(status)
        // A blank version or model is skipped, so no empty segments appear in the line.
        if (version.isNotBlank()) append(" · v").append(version)
        append(" · ").append(adapter)
        if (model.isNotBlank()) append(" · ").append(model)
        // The detail goes on an indented second line, cut to its first 180 characters.
        if (detail.isNotBlank()) append("\n    ").append(detail.take(180))
    }

    companion object {
        fun from(json: JSONObject): AiResource {
            val caps = mutableListOf<String>()
            // When the capabilities array is missing, the list stays empty.
            json.optJSONArray("capabilities")?.let { array ->
                for (i in 0 until array.length()) caps += array.optString(i)
            }
            return AiResource(
                id = json.optString("id"),
                name = json.optString("name"),
                kind = json.optString("kind"),
                status = json.optString("status"),
                adapter = json.optString("adapter"),
                model = json.optString("model"),
                version = json.optString("version"),
                capabilities = caps,
                available = json.optBoolean("available"),
                health = json.optString("health"),
                detail = json.optString("detail"),
            )
        }
    }
}
