package com.evsatra.buddy.ai.universal

/** The result of an MCP handshake probe: initialize followed by tools/list. */
data class McpProbe(
    val ok: Boolean,
    val tools: List<String>,
    val message: String,
    val latencyMs: Long = 0,
)
