/*
 * Holds chat-endpoint settings and round-trips them through a JSONObject under the same key names,
 * so toJson output feeds straight back into fromJson. fromJson falls back to DEFAULTS for each
 * missing key, and chatCompletionsUrl derives the request URL from baseUrl.
 */
package com.evsatra.buddy.core

import org.json.JSONObject

/**
 * Configuration for any OpenAI-compatible Chat Completions endpoint.
 */
data class AiConfig(
    val baseUrl: String = "https://api.openai.com/v1",
    val model: String = "gpt-4o-mini",
    val apiKey: String = "", // optional
    val temperature: Double = 0.6,
    val maxToolRounds: Int = 6,
) {
    /**
     * Trims spaces and trailing slashes, then appends the path only if absent, so "x/v1/" becomes
     * "x/v1/chat/completions" and an already suffixed URL is kept.
     */
    fun chatCompletionsUrl(): String {
        val trimmed = baseUrl.trim().trimEnd('/')
        return if (trimmed.endsWith("/chat/completions")) trimmed else "$trimmed/chat/completions"
    }

    /**
     * The key may be blank, so only the URL and model are checked.
     */
    val isUsable: Boolean get() = baseUrl.isNotBlank() && model.isNotBlank()

    fun toJson() = JSONObject().apply {
        put("baseUrl", baseUrl); put("model", model); put("apiKey", apiKey)
        put("temperature", temperature); put("maxToolRounds", maxToolRounds)
    }

    companion object {
        val DEFAULTS = AiConfig()

        fun fromJson(json: JSONObject) = AiConfig(
            baseUrl = json.optString("baseUrl", DEFAULTS.baseUrl),
            model = json.optString("model", DEFAULTS.model),
            apiKey = json.optString("apiKey", DEFAULTS.apiKey),
            temperature = json.optDouble("temperature", DEFAULTS.temperature),
            maxToolRounds = json.optInt("maxToolRounds", DEFAULTS.maxToolRounds),
        )
    }
}
