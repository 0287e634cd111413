/*
 * Talks to a chat-completions endpoint in the OpenAI wire format. Text turns go to AiClient after
 * the system text is put first as a system message. Vision builds its own single-message request
 * and posts it through HttpJson. AiConfig is rebuilt from the provider's fields on every complete
 * call.
 */
package com.evsatra.buddy.ai

import com.evsatra.buddy.core.AiConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adapter for the OpenAI chat-completions wire format. Completions go through the [AiClient] tool loop.
 */
class OpenAiAdapter(override val provider: ProviderConfig) : ModelAdapter {

    private fun config() = AiConfig(provider.baseUrl, provider.model, provider.apiKey, provider.temperature, provider.maxToolRounds)

    override fun complete(system: String, history: List<ChatMessage>, tools: List<ToolSpec>): AiResult {
        val transcript = buildList {
            // A blank system string adds no system message, so the transcript is then just the
            // history.
            if (system.isNotBlank()) add(ChatMessage("system", system))
            addAll(history)
        }
        return AiClient(config()).complete(transcript, tools)
    }

    override fun vision(prompt: String, jpegBase64: String): AiResult {
        // A blank visionModel falls back to the chat model.
        val model = provider.visionModel.takeIf { it.isNotBlank() } ?: provider.model
        val imageContent = JSONArray().apply {
            put(JSONObject().put("type", "text").put("text", prompt))
            // The image is sent inline as a data URL, so jpegBase64 must be bare base64 without a
            // data: prefix.
            put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$jpegBase64")))
        }
        val body = JSONObject().apply {
            put("model", model)
            put("max_tokens", 900)
            put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", imageContent)))
        }.toString()

        val url = provider.baseUrl.trimEnd('/') + "/chat/completions"
        // A blank key sends no Authorization header at all.
        val headers = buildMap { if (provider.apiKey.isNotBlank()) put("Authorization", "Bearer ${provider.apiKey}") }
        val reply = HttpJson.post(url, headers, body)
        if (!reply.ok) return AiResult.Failure(HttpJson.failure(reply))

        return runCatching {
            val choices = JSONObject(reply.body).optJSONArray("choices")
            // This return leaves vision directly, because the runCatching lambda is inline.
            if (choices == null || choices.length() == 0) return AiResult.Failure("The endpoint returned no choices.")
            val message = choices.getJSONObject(0).optJSONObject("message")
                ?: return AiResult.Failure("The endpoint returned no message.")
            // An explicit JSON null content gives an empty reply text.
            val text = if (message.isNull("content")) "" else message.optString("content", "")
            AiResult.Success(ChatMessage("assistant", text))
        }.getOrElse { AiResult.Failure("Could not parse the vision reply: ${it.message}") }
    }
}
