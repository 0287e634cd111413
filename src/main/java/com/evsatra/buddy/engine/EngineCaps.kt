/*
 * Parses the engine's capability JSON into tools and a model line, then renders them as a
 * plain-text report. [from] builds the instance once from the reply; [render] only reads it,
 * splitting tools into available and missing.
 */
package com.evsatra.buddy.engine

import org.json.JSONObject

/** What the engine can do on this device, parsed from its `/capabilities` reply. */
data class EngineCaps(
    val tools: List<EngineTool>,
    val provider: String,
    val model: String,
    val detail: String,
) {
    fun render(): String = buildString {
        append("ENGINE CAPABILITIES\n")
        append("Model: ").append(if (model.isBlank()) "none answering" else "$model via $provider").append('\n')
        // The detail text appears only when no model answers, cut to 400 characters.
        if (model.isBlank() && detail.isNotBlank()) append("  ").append(detail.take(400)).append('\n')
        // Partition keeps the reply's order within each group.
        val (available, missing) = tools.partition { it.available }
        append("\nAvailable (").append(available.size).append("):\n")
        available.forEach { t ->
            append("- ").append(t.name)
            if (t.version.isNotBlank()) append(' ').append(t.version)
            if (t.capabilities.isNotEmpty()) append(" · ").append(t.capabilities.joinToString(", "))
            append('\n')
        }
        // The missing names go on one line; when none are missing, trim() drops the trailing
        // newline instead.
        if (missing.isNotEmpty()) append("\nNot available (").append(missing.size).append("): ")
            .append(missing.joinToString(", ") { it.name })
    }.trim()

    companion object {
        /**
         * Tools come from the "tools" array of objects; missing fields read as "", false or an
         * empty list. The model line comes from the "model" object, as in EngineHealth.
         */
        fun from(json: JSONObject): EngineCaps {
            val tools = mutableListOf<EngineTool>()
            json.optJSONArray("tools")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped rather than read as empty
                    // tools.
                    val t = arr.optJSONObject(i) ?: continue
                    val caps = t.optJSONArray("capabilities")
                    tools += EngineTool(
                        name = t.optString("name"),
                        available = t.optBoolean("available"),
                        version = t.optString("version"),
                        capabilities = if (caps == null) emptyList() else (0 until caps.length()).map { caps.optString(it) },
                    )
                }
            }
            // A missing "model" object reads as blank fields, so render shows "none answering".
            val model = json.optJSONObject("model") ?: JSONObject()
            return EngineCaps(tools, model.optString("provider"), model.optString("model"), model.optString("detail"))
        }
    }
}
