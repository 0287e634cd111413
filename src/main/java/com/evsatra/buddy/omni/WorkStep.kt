/*
 * Holds one step of a WorkSession: its fixed title and prompt, plus the status, output, provider
 * and attempts that change in place. toJson and fromJson share the same six keys, which
 * WorkSession nests in its steps array.
 */
package com.evsatra.buddy.omni

import org.json.JSONException
import org.json.JSONObject

data class WorkStep(
    val title: String,
    val prompt: String,
    var status: String = "pending",   // pending | done | failed
    var output: String = "",
    var provider: String = "",
    var attempts: Int = 0,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("title", title)
        put("prompt", prompt)
        put("status", status)
        put("output", output)
        put("provider", provider)
        put("attempts", attempts)
    }

    companion object {
        /**
         * A blank prompt falls back to the title. A missing status becomes pending.
         */
        fun fromJson(json: JSONObject): WorkStep = WorkStep(
            title = json.optString("title"),
            prompt = json.optString("prompt").ifBlank { json.optString("title") },
            status = json.optString("status", "pending"),
            output = json.optString("output"),
            provider = json.optString("provider"),
            attempts = json.optInt("attempts"),
        )
    }
}
