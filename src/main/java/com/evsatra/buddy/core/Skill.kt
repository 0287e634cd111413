package com.evsatra.buddy.core

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * A reusable procedure Buddy can run: a prompt, ordered steps, preferred tools and a validation
 * rule, fired by trigger phrases or on a schedule. Persisted by [SkillStore] as JSON, so every
 * field after the first five has a default that is also used when a stored value is missing.
 */
data class Skill(
    val id: String,
    val name: String,
    val description: String,
    val prompt: String,
    /** Lower-case phrases; a message containing one of them fires the skill. */
    val triggers: List<String>,
    /** Approval kinds the skill asks for, e.g. "approval:send". */
    val approvalKinds: List<String> = emptyList(),
    val tools: List<String> = emptyList(),
    val steps: List<String> = emptyList(),
    /** What the skill takes as input, e.g. "free text goal". */
    val inputHint: String = "",
    /** The form of the report, e.g. "plain text report". */
    val notify: String = "",
    /** The rule the outcome must satisfy; blank means no validation step. */
    val validation: String = "",
    val errorPolicy: String = "",
    /** Named inputs and where their values come from, e.g. "threshold" to "ask me". */
    val inputs: Map<String, String> = emptyMap(),
    /** Minutes between scheduled runs; 0 means manual only. */
    val scheduleMinutes: Int = 0,
    val enabled: Boolean = true,
    val runCount: Int = 0,
    val updatedAtMillis: Long = System.currentTimeMillis(),
) {
    /** True when the lower-cased text contains any non-blank trigger phrase. */
    fun matches(text: String): Boolean {
        val lower = text.lowercase(Locale.US)
        return triggers.any { it.isNotBlank() && lower.contains(it.lowercase(Locale.US)) }
    }

    /** Keys must match those read in fromJson. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("description", description)
        put("prompt", prompt)
        put("triggers", JSONArray(triggers))
        put("approvalKinds", JSONArray(approvalKinds))
        put("tools", JSONArray(tools))
        put("steps", JSONArray(steps))
        put("inputHint", inputHint)
        put("notify", notify)
        put("validation", validation)
        put("errorPolicy", errorPolicy)
        put("inputs", JSONObject(inputs))
        put("scheduleMinutes", scheduleMinutes)
        put("enabled", enabled)
        put("runCount", runCount)
        put("updatedAt", updatedAtMillis)
    }

    companion object {
        /** Missing fields take the constructor defaults; a missing update time reads as 0. */
        fun fromJson(json: JSONObject): Skill = Skill(
            id = json.optString("id"),
            name = json.optString("name"),
            description = json.optString("description"),
            prompt = json.optString("prompt"),
            triggers = strings(json.optJSONArray("triggers")),
            approvalKinds = strings(json.optJSONArray("approvalKinds")),
            tools = strings(json.optJSONArray("tools")),
            steps = strings(json.optJSONArray("steps")),
            inputHint = json.optString("inputHint"),
            notify = json.optString("notify"),
            validation = json.optString("validation"),
            errorPolicy = json.optString("errorPolicy"),
            inputs = json.optJSONObject("inputs")?.let { o -> o.keys().asSequence().associateWith { o.optString(it) } }
                ?: emptyMap(),
            scheduleMinutes = json.optInt("scheduleMinutes", 0),
            enabled = json.optBoolean("enabled", true),
            runCount = json.optInt("runCount", 0),
            updatedAtMillis = json.optLong("updatedAt", 0L),
        )

        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else List(array.length()) { array.optString(it) }
    }
}
