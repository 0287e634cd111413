package com.evsatra.buddy.ai.network

/** One model's answer in a consultation; a failed call has ok false and its [error]. */
data class AIResponse(
    val providerId: String,
    val providerLabel: String,
    val ok: Boolean,
    val text: String = "",
    val error: String = "",
    val latencyMs: Long = 0,
    /** The specialist role the model was given; empty outside the SPECIALIST strategy. */
    val role: String = "",
)
