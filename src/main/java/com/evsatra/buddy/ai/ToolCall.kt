package com.evsatra.buddy.ai

/** A tool call requested by a model provider. */
data class ToolCall(
    val id: String,
    val name: String,
    val arguments: String,
)
