/*
 * Turns an engine health reply in JSON into a flat record and renders it as a short multi-line
 * status text. `from` reads the top-level fields and the nested "model" and "frameworks" objects,
 * putting defaults in place of missing keys. `render` then formats only the values stored on the
 * instance.
 */
package com.evsatra.buddy.engine

import org.json.JSONObject

/** Engine status, parsed from a JSON health reply. */
data class EngineHealth(
    val ok: Boolean,
    val version: String,
    val python: String,
    val root: String,
    val port: Int,
    val tools: Int,
    val provider: String,
    val model: String,
    val modelReady: Boolean,
    val frameworks: Map<String, Boolean>,
    val tasks: Int,
    val detail: String,
) {
    fun render(): String = buildString {
        // Only the port comes from the reply, while the host is always printed as loopback.
        append(if (ok) "OK: engine " else "ERROR: engine ").append(version).append(" on 127.0.0.1:").append(port).append('\n')
        append("Python ").append(python).append(" · root ").append(root).append('\n')
        append("Model: ")
        // `from` sets `modelReady` only when the model name is non-blank.
        if (modelReady) {
            append(model).append(" via ").append(provider).append(" (no API key)")
        } else {
            append("none answering")
            // Long failure detail is cut to 400 characters.
            if (detail.isNotBlank()) append("\n  ").append(detail.take(400))
        }
        append('\n').append("Tools available: ").append(tools)
        append('\n').append("Frameworks: ")
        append(frameworks.entries.joinToString(", ") { (k, v) -> "$k ${if (v) "on" else "off"}" })
        append('\n').append("Tasks recorded: ").append(tasks)
    }

    companion object {
        fun from(json: JSONObject): EngineHealth {
            // A missing "model" becomes an empty object, so its strings read as empty and
            // `modelReady` is false.
            val model = json.optJSONObject("model") ?: JSONObject()
            // A LinkedHashMap keeps frameworks in the order `keys()` yields them.
            val frameworks = LinkedHashMap<String, Boolean>()
            val f = json.optJSONObject("frameworks") ?: JSONObject()
            // A framework counts as on only when its entry is an object whose "available" is true.
            f.keys().forEach { key -> frameworks[key] = f.optJSONObject(key)?.optBoolean("available") == true }
            return EngineHealth(
                ok = json.optBoolean("ok"),
                version = json.optString("version", "?"),
                python = json.optString("python", "?"),
                root = json.optString("root", ""),
                port = json.optInt("port"),
                tools = json.optInt("tools_available"),
                provider = model.optString("provider"),
                model = model.optString("model"),
                modelReady = model.optString("model").isNotBlank(),
                frameworks = frameworks,
                tasks = json.optInt("tasks"),
                detail = model.optString("detail"),
            )
        }
    }
}
