/*
 * Holds one AI provider's identity, connection status and capabilities, and derives from them
 * whether it can run inference, which tasks it serves and a printable capability summary.
 */
package com.evsatra.buddy.ai.network

data class AIProviderProfile(
    val id: String,
    val label: String,
    val source: AISource,
    val kindLabel: String,
    val model: String,
    val status: AIStatus,
    val capabilities: List<AICapability>,
    val authRequirement: String,
    val costTier: String,
    val usageNote: String,
    val detail: String = "",
    val latencyMs: Long = 0L,
    val appPackage: String = "",
    val enabled: Boolean = true,
) {
    /**
     * Inference readiness depends on status alone; the enabled flag is not consulted.
     */
    fun inferenceCapable(): Boolean = status == AIStatus.CONNECTED

    fun supports(task: AITask): Boolean = when (task) {
        AITask.VISION -> AICapability.VISION in capabilities
        AITask.CODING -> AICapability.CODING in capabilities
        AITask.RESEARCH -> AICapability.RESEARCH in capabilities
        // ANALYSIS and QUICK accept either of two capabilities, so a provider listing only
        // REASONING matches ANALYSIS, QUICK and REASONING.
        AITask.ANALYSIS -> AICapability.REASONING in capabilities || AICapability.LONG_CONTEXT in capabilities
        AITask.QUICK -> AICapability.FAST in capabilities || AICapability.REASONING in capabilities
        AITask.REASONING -> AICapability.REASONING in capabilities
    }

    /**
     * With no capabilities the joined string is empty, so "general" is returned instead.
     */
    fun capabilityLine(): String = capabilities.joinToString(", ") { it.label }.ifBlank { "general" }
}
