package com.evsatra.buddy.ai

import com.evsatra.buddy.core.AiConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * One OpenAI chat-completions turn with tools: the transcript and tool specs go out, the assistant
 * message comes back with its text and any tool calls. The tool loop itself lives in the caller.
 */
class AiClient(private val config: AiConfig) {

    fun complete(messages: List<ChatMessage>, tools: List<ToolSpec>): AiResult {
        val body = JSONObject().apply {
            put("model", config.model)
            put("temperature", config.temperature)
            put("messages", JSONArray().apply { messages.forEach { put(toJson(it)) } })
            // An empty tool list is left out, since some servers reject an empty "tools" array.
            if (tools.isNotEmpty()) {
                put("tools", JSONArray().apply {
                    tools.forEach { t ->
                        put(JSONObject().put("type", "function").put("function", JSONObject()
                            .put("name", t.name).put("description", t.description).put("parameters", t.parameters)))
                    }
                })
                put("tool_choice", "auto")
            }
        }.toString()

        // A blank key sends no Authorization header at all.
        val headers = buildMap { if (config.apiKey.isNotBlank()) put("Authorization", "Bearer ${config.apiKey}") }
        val reply = HttpJson.post(config.chatCompletionsUrl(), headers, body)
        if (!reply.ok) return AiResult.Failure(HttpJson.failure(reply))

        return runCatching {
            val choices = JSONObject(reply.body).optJSONArray("choices")
            if (choices == null || choices.length() == 0) return AiResult.Failure("The endpoint returned no choices.")
            val message = choices.getJSONObject(0).optJSONObject("message")
                ?: return AiResult.Failure("The endpoint returned no message.")
            // An explicit JSON null content (usual alongside tool calls) becomes an empty text.
            val text = if (message.isNull("content")) "" else message.optString("content", "")
            val calls = ArrayList<ToolCall>()
            message.optJSONArray("tool_calls")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val call = arr.optJSONObject(i) ?: continue
                    val function = call.optJSONObject("function") ?: continue
                    calls.add(ToolCall(call.optString("id", "call_$i"), function.optString("name"), function.optString("arguments", "{}")))
                }
            }
            AiResult.Success(ChatMessage("assistant", text, calls))
        }.getOrElse { AiResult.Failure("Could not parse the model reply: ${it.message}") }
    }

    /** One transcript message in OpenAI form: assistant tool calls and tool results keep their ids. */
    private fun toJson(m: ChatMessage): JSONObject = JSONObject().apply {
        put("role", m.role)
        put("content", m.content ?: JSONObject.NULL)
        if (m.toolCalls.isNotEmpty()) {
            put("tool_calls", JSONArray().apply {
                m.toolCalls.forEach { c ->
                    put(JSONObject().put("id", c.id).put("type", "function")
                        .put("function", JSONObject().put("name", c.name).put("arguments", c.arguments)))
                }
            })
        }
        if (m.role == "tool") {
            put("tool_call_id", m.toolCallId ?: "")
            m.toolName?.let { put("name", it) }
        }
    }
}
