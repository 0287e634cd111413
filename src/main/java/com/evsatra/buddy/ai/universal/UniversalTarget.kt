/*
 * Describes one automation target as an immutable record, renders it as short display strings, and
 * converts it to and from a JSON object. toJson writes every property under a key that fromJson
 * reads back, storing the environment and level by enum name and capabilities as an array of
 * names. fromJson is the only place that rejects input: a record without a non-blank id yields
 * null, while unusable capability or tool entries are dropped instead of failing the whole record.
 */
package com.evsatra.buddy.ai.universal

import org.json.JSONArray
import org.json.JSONObject

/**
 * A discoverable automation point. One shape covers every kind of target
 * and three integration levels:
 *
 *  - [IntegrationLevel.DIRECT_PROTOCOL] - a network endpoint.
 *  - [IntegrationLevel.AGENT_TOOL] - a local command/agent.
 *  - [IntegrationLevel.LAUNCH_ONLY]  - an installed app that can be opened.
 */
data class UniversalTarget(
    val id: String,
    val label: String,
    val environment: UniversalEnvironment,
    val adapterId: String,
    val level: IntegrationLevel = IntegrationLevel.LAUNCH_ONLY,
    /** Base URL for API-ready targets; empty otherwise. */
    val url: String = "",
    /** Package name for app-level integrations; empty otherwise. */
    val packageName: String = "",
    /** Preferred/discovered model id, when known. */
    val model: String = "",
    /** Command/agent name for AGENT_TOOL targets; empty otherwise. */
    val command: String = "",
    /** How auth/pairing works for this target; empty when none. */
    val authNote: String = "",
    val detail: String = "",
    val discoveredBy: String = "",
    val discoveredAt: Long = 0L,
    val capabilities: List<UniversalCapability> = emptyList(),
    val tools: List<String> = emptyList()
) {
    fun levelLine(): String = level.label

    /**
     * With no capabilities the joined string is blank, so the fallback text is returned instead of
     * an empty string.
     */
    fun capabilityLine(): String =
        capabilities.joinToString(", ") { it.label }.ifBlank { "none verified" }

    /**
     * Parts are joined with " · " and blank optional fields are skipped, so label "Chat" with only
     * url "u" set gives "Chat · " plus the level label plus " · u".
     */
    fun summary(): String = buildString {
        append(label)
        append(" · ")
        append(level.label)
        if (url.isNotBlank()) {
            append(" · ").append(url)
        }
        if (packageName.isNotBlank()) {
            append(" · ").append(packageName)
        }
        if (model.isNotBlank()) {
            append(" · ").append(model)
        }
    }

    /**
     * The keys "adapter" and "package" differ from the property names, and fromJson depends on
     * these exact spellings.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("label", label)
        put("environment", environment.name)
        put("adapter", adapterId)
        put("level", level.name)
        put("url", url)
        put("package", packageName)
        put("model", model)
        put("command", command)
        put("authNote", authNote)
        put("detail", detail)
        put("discoveredBy", discoveredBy)
        put("discoveredAt", discoveredAt)
        put("capabilities", JSONArray(capabilities.map { it.name }))
        put("tools", JSONArray(tools))
    }

    companion object {
        /**
         * Callers must handle null, which is returned when "id" is missing or blank.
         */
        fun fromJson(json: JSONObject): UniversalTarget? {
            val id = json.optString("id")
            if (id.isBlank()) return null
            val capabilities = mutableListOf<UniversalCapability>()
            json.optJSONArray("capabilities")?.let { array ->
                for (index in 0 until array.length()) {
                    // Entries for which UniversalCapability.from returns null are skipped, so one
                    // unknown name does not discard the rest.
                    UniversalCapability.from(array.optString(index))?.let(capabilities::add)
                }
            }
            val tools = mutableListOf<String>()
            json.optJSONArray("tools")?.let { array ->
                for (index in 0 until array.length()) {
                    val tool = array.optString(index)
                    // Blank entries are dropped, so ["a", "", "b"] is restored as ["a", "b"].
                    if (tool.isNotBlank()) tools.add(tool)
                }
            }
            // The label falls back to the id only when the "label" key is absent. The adapter
            // falls back to "openai" in the same way, and a missing discoveredAt becomes 0.
            return UniversalTarget(
                id = id,
                label = json.optString("label", id),
                environment = UniversalEnvironment.from(json.optString("environment")),
                adapterId = json.optString("adapter", "openai"),
                level = IntegrationLevel.from(json.optString("level")),
                url = json.optString("url"),
                packageName = json.optString("package"),
                model = json.optString("model"),
                command = json.optString("command"),
                authNote = json.optString("authNote"),
                detail = json.optString("detail"),
                discoveredBy = json.optString("discoveredBy"),
                discoveredAt = json.optLong("discoveredAt", 0L),
                capabilities = capabilities,
                tools = tools
            )
        }
    }
}
