/*
 * Result of a probe: ok, level and message are always set, while failure paths leave the remaining
 * fields at defaults.
 */
package com.evsatra.buddy.ai.universal

data class ProbeOutcome(
    val ok: Boolean,
    val level: IntegrationLevel,
    val message: String,
    val endpoint: String = "",
    val model: String = "",
    val models: List<String> = emptyList(),
    val tools: List<String> = emptyList(),
    val capabilities: List<UniversalCapability> = emptyList(),
    val latencyMs: Long = 0,
)
