/*
 * Holds one AI provider's connection settings and converts them to and from a JSONObject. toJson
 * writes every field under its own key, with kind stored as its enum name; fromJson reads them
 * back and fills any missing key from the kind's defaults.
 */
package com.evsatra.buddy.ai

import java.util.UUID
import org.json.JSONObject

data class ProviderConfig(
    val id: String = "provider_" + UUID.randomUUID().toString().take(8),
    val name: String,
    val kind: ProviderKind,
    val baseUrl: String,
    val model: String,
    val apiKey: String = "",
    val visionModel: String = "",
    val temperature: Double = 0.4,
    val maxToolRounds: Int = 5
) {
    fun isUsable(): Boolean = baseUrl.isNotBlank() && model.isNotBlank()

    /**
     * Ollama counts as vision-capable only when a vision model is set; every other kind counts as
     * capable even without one.
     */
    fun visionCapable(): Boolean = visionModel.isNotBlank() || kind != ProviderKind.OLLAMA

    fun label(): String = if (name.isBlank()) model else "$name · $model"

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("kind", kind.name)
        put("baseUrl", baseUrl)
        put("model", model)
        put("apiKey", apiKey)
        put("visionModel", visionModel)
        put("temperature", temperature)
        put("maxToolRounds", maxToolRounds)
    }

    companion object {
        fun fromJson(json: JSONObject): ProviderConfig {
            // An absent or unknown kind name makes valueOf throw, so the kind falls back to
            // OPENAI_COMPATIBLE, whose defaults then fill any missing name, baseUrl and model.
            val kind = runCatching { ProviderKind.valueOf(json.optString("kind")) }
                .getOrDefault(ProviderKind.OPENAI_COMPATIBLE)
            return ProviderConfig(
                id = json.optString("id", "provider_" + UUID.randomUUID().toString().take(8)),
                name = json.optString("name", kind.label),
                kind = kind,
                baseUrl = json.optString("baseUrl", kind.defaultBaseUrl),
                model = json.optString("model", kind.defaultModel),
                apiKey = json.optString("apiKey", ""),
                visionModel = json.optString("visionModel", ""),
                temperature = json.optDouble("temperature", 0.4),
                maxToolRounds = json.optInt("maxToolRounds", 5)
            )
        }
    }
}
