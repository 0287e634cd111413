package com.evsatra.buddy.ai

/**
 * One message of a model conversation, in provider-neutral form. [role] is "system", "user",
 * "assistant" or "tool". An assistant message may carry [toolCalls]; a tool message answers the
 * call named by [toolCallId] (and [toolName]) with its result in [content].
 */
data class ChatMessage(
    val role: String,
    val content: String? = null,
    val toolCalls: List<ToolCall> = emptyList(),
    val toolCallId: String? = null,
    val toolName: String? = null,
)
