package com.evsatra.buddy.ai.universal

/** Result of asking a target for an answer. */
data class CallOutcome(
    val ok: Boolean,
    val text: String = "",
    val message: String = "",
    val model: String = "",
    val latencyMs: Long = 0,
)
