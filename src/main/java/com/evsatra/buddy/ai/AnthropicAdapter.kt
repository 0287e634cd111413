/*
 * Converts the app's chat history and tool specs into Anthropic Messages API JSON, posts it
 * through HttpJson, and turns the reply back into an AiResult. complete walks the history once,
 * merging consecutive user and tool turns into shared user messages, then rebuilds one assistant
 * ChatMessage from the reply's text and tool_use blocks. vision sends a single user message
 * holding a base64 JPEG plus a prompt and keeps only the reply text. Non-ok HTTP replies and parse
 * errors are returned as AiResult.Failure values instead of thrown.
 */
package com.evsatra.buddy.ai

import org.json.JSONArray
import org.json.JSONObject

/** Calls Anthropic's Messages API. */
class AnthropicAdapter(override val provider: ProviderConfig) : ModelAdapter {

    override fun complete(
        system: String,
        history: List<ChatMessage>,
        tools: List<ToolSpec>
    ): AiResult {
        val messages = JSONArray()
        // Consecutive user and tool turns share one user message.
        var openUserBlocks: JSONArray? = null

        // Only an assistant turn resets the open array, so the next user or tool turn starts a
        // fresh user message. For example, user, tool, tool, assistant, user becomes user[text,
        // tool_result, tool_result], assistant[...], user[text].
        fun closeUserTurn() { openUserBlocks = null }

        for (m in history) {
            when (m.role) {
                "tool" -> {
                    if (openUserBlocks == null) {
                        openUserBlocks = JSONArray()
                        // The empty array is attached to messages before it is filled, and later
                        // puts through openUserBlocks add blocks to that same array, so they still
                        // reach the payload.
                        messages.put(
                            JSONObject().apply {
                                put("role", "user"); put("content", openUserBlocks)
                            }
                        )
                    }
                    openUserBlocks!!.put(
                        JSONObject().apply {
                            put("type", "tool_result")
                            // A missing call id or content is sent as an empty string instead of
                            // being omitted.
                            put("tool_use_id", m.toolCallId ?: "")
                            put("content", m.content ?: "")
                        }
                    )
                }
                "assistant" -> {
                    closeUserTurn()
                    val content = JSONArray()
                    // Blank text is dropped, so a turn holding only tool calls produces only
                    // tool_use blocks.
                    m.content?.takeIf { it.isNotBlank() }?.let {
                        content.put(JSONObject().apply {
                            put("type", "text"); put("text", it)
                        })
                    }
                    m.toolCalls.forEach { call ->
                        content.put(
                            JSONObject().apply {
                                put("type", "tool_use")
                                put("id", call.id)
                                put("name", call.name)
                                // Arguments are stored as a JSON string. A blank string becomes an
                                // empty object, and an unparseable one falls back to an empty
                                // object instead of failing the request.
                                put(
                                    "input",
                                    try { JSONObject(call.arguments.ifBlank { "{}" }) }
                                    catch (e: Throwable) { JSONObject() }
                                )
                            }
                        )
                    }
                    // An assistant turn with no text and no tool calls is left out. Because
                    // closeUserTurn already ran, the user turns around it stay as two separate
                    // user messages.
                    if (content.length() > 0) {
                        messages.put(JSONObject().apply {
                            put("role", "assistant"); put("content", content)
                        })
                    }
                }
                else -> {
                    // Every role other than tool and assistant, including user, is sent as user
                    // text.
                    if (openUserBlocks == null) {
                        openUserBlocks = JSONArray()
                        messages.put(
                            JSONObject().apply {
                                put("role", "user"); put("content", openUserBlocks)
                            }
                        )
                    }
                    openUserBlocks!!.put(
                        JSONObject().apply { put("type", "text"); put("text", m.content ?: "") }
                    )
                }
            }
        }

        val payload = JSONObject().apply {
            put("model", provider.model)
            // Output is capped at 4096 tokens per completion, while vision uses 900.
            put("max_tokens", 4096)
            put("temperature", provider.temperature)
            // The system prompt is a top-level field and is left out when blank.
            if (system.isNotBlank()) put("system", system)
            put("messages", messages)
            if (tools.isNotEmpty()) {
                put(
                    "tools",
                    JSONArray().apply {
                        tools.forEach { t ->
                            put(JSONObject().apply {
                                put("name", t.name)
                                put("description", t.description)
                                // The spec's parameters object is passed through unchanged as the
                                // tool's input schema.
                                put("input_schema", t.parameters)
                            })
                        }
                    }
                )
            }
        }

        // Trailing slashes are trimmed from the base URL so that joining it with /messages yields
        // exactly one slash.
        val reply = HttpJson.post(
            "${provider.baseUrl.trimEnd('/')}/messages",
            mapOf("x-api-key" to provider.apiKey, "anthropic-version" to "2023-06-01"),
            payload.toString()
        )
        if (!reply.ok) return AiResult.Failure(HttpJson.failure(reply))

        return try {
            val json = JSONObject(reply.body)
            // An error object in the body is reported as a failure even when the HTTP status was
            // ok.
            json.optJSONObject("error")?.let {
                return AiResult.Failure(it.optString("message", "Anthropic returned an error."))
            }
            val blocks = json.optJSONArray("content")
                ?: return AiResult.Failure("Anthropic returned no content blocks.")
            val text = StringBuilder()
            val calls = ArrayList<ToolCall>()
            for (i in 0 until blocks.length()) {
                // Entries that are not objects, and block types other than text and tool_use, are
                // skipped.
                val block = blocks.optJSONObject(i) ?: continue
                when (block.optString("type")) {
                    "text" -> text.append(block.optString("text", ""))
                    "tool_use" -> calls.add(
                        ToolCall(
                            id = block.optString("id", "call_$i"),
                            name = block.optString("name", ""),
                            arguments = block.optJSONObject("input")?.toString() ?: "{}"
                        )
                    )
                }
            }
            // Text blocks are joined with no separator, and the tool calls keep their reply order.
            AiResult.Success(ChatMessage("assistant", text.toString(), calls))
        } catch (e: Throwable) {
            AiResult.Failure("Could not parse the Anthropic reply: ${e.message}")
        }
    }

    override fun vision(prompt: String, jpegBase64: String): AiResult {
        val payload = JSONObject().apply {
            // A blank vision model falls back to the chat model. No temperature or system prompt
            // is sent here.
            put("model", provider.visionModel.ifBlank { provider.model })
            put("max_tokens", 900)
            put(
                "messages",
                JSONArray().put(
                    JSONObject().apply {
                        put("role", "user")
                        put(
                            "content",
                            JSONArray()
                                .put(
                                    JSONObject().apply {
                                        put("type", "image")
                                        put(
                                            "source",
                                            JSONObject().apply {
                                                put("type", "base64")
                                                // The media type is fixed, so callers must pass
                                                // base64 JPEG data.
                                                put("media_type", "image/jpeg")
                                                put("data", jpegBase64)
                                            }
                                        )
                                    }
                                )
                                .put(JSONObject().apply { put("type", "text"); put("text", prompt) })
                        )
                    }
                )
            )
        }
        val reply = HttpJson.post(
            "${provider.baseUrl.trimEnd('/')}/messages",
            mapOf("x-api-key" to provider.apiKey, "anthropic-version" to "2023-06-01"),
            payload.toString()
        )
        if (!reply.ok) return AiResult.Failure(HttpJson.failure(reply))
        return try {
            // Unlike complete, this path does not check for an error object, and any tool_use
            // blocks are ignored.
            val blocks = JSONObject(reply.body).optJSONArray("content")
                ?: return AiResult.Failure("Anthropic returned no content.")
            val text = StringBuilder()
            for (i in 0 until blocks.length()) {
                blocks.optJSONObject(i)?.let {
                    if (it.optString("type") == "text") text.append(it.optString("text", ""))
                }
            }
            AiResult.Success(ChatMessage("assistant", text.toString()))
        } catch (e: Throwable) {
            AiResult.Failure("Could not parse the vision reply: ${e.message}")
        }
    }
}
