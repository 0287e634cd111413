package com.evsatra.buddy.studio

import org.json.JSONArray
import org.json.JSONObject

/**
 * The plan the Studio renders before it writes any file.
 *
 * [summary] is one plain-language line; [edits] is what it intends to change;
 * [verification] is how the change is to be checked.
 */
data class StudioPlan(
    val summary: String,
    val edits: List<StudioEdit>,
    val verification: String,
    val request: String,
) {
    /** The text the user is shown. */
    fun render(): String = buildString {
        appendLine("PLAN: ${summary}")
        appendLine("Files (${edits.size}):")
        edits.forEach {
            append("- ").append(if (it.creates) "create " else "modify ").append(it.path).appendLine()
            // Only the rendered text is capped: why at 200 characters, verification at 400. Stored
            // values keep their full length.
            if (it.why.isNotBlank()) append("  why: ").append(it.why.take(200)).appendLine()
        }
        if (verification.isNotBlank()) append("Verification: ").append(verification.take(400)).appendLine()
        append("Nothing has been written yet.")
    }.trim()

    /** The untouched request is stored alongside the plan. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("summary", summary)
        put("request", request)
        put("verification", verification)
        val arr = JSONArray()
        edits.forEach { e ->
            arr.put(JSONObject().apply {
                put("path", e.path); put("action", e.action); put("why", e.why)
            })
        }
        // Written under files, the key fromJson requires.
        put("files", arr)
    }

    companion object {
        fun fromJson(json: JSONObject): StudioPlan? {
            val summary = json.optString("summary")
            // A missing files array rejects the whole plan, while other absent fields just read as
            // empty strings.
            val arr = json.optJSONArray("files") ?: return null
            val edits = mutableListOf<StudioEdit>()
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val path = e.optString("path")
                // Entries without a path are skipped rather than failing the plan.
                if (path.isBlank()) continue
                // An absent action defaults to modify.
                edits += StudioEdit(path, e.optString("action", "modify"), e.optString("why"))
            }
            // A plan left with no usable edit is rejected, so a returned plan always has at least
            // one file.
            if (edits.isEmpty()) return null
            return StudioPlan(summary, edits, json.optString("verification"), json.optString("request"))
        }
    }
}
