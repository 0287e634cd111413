/*
 * Infers capabilities, a cost tier and a role label by matching keywords against lowercase
 * provider, model or family names. analyze works on a ProviderConfig, and analyzeInstalled works
 * on a family string such as those from InstalledAIAppDetector. roleFor turns a capability list
 * and a task into a role name. Both analyzers collect their results in insertion-ordered sets, so
 * repeated matches appear only once and the output order follows the order of the checks.
 */
package com.evsatra.buddy.ai.network

import com.evsatra.buddy.ai.ProviderConfig
import com.evsatra.buddy.ai.ProviderKind
import java.util.Locale

class ModelCapabilityAnalyzer {
    fun analyze(config: ProviderConfig): List<AICapability> {
        val name = "${config.name} ${config.model}".lowercase(Locale.US)
        // Keeps insertion order and drops duplicates; e.g. an OLLAMA model "llama3:8b" adds FAST
        // twice but yields [LOCAL, FAST, REASONING].
        val out = linkedSetOf<AICapability>()
        if (config.kind == ProviderKind.OLLAMA) { out += AICapability.LOCAL; out += AICapability.FAST }
        // Every result from analyze includes REASONING.
        out += AICapability.REASONING
        if (config.visionCapable()) out += AICapability.VISION
        else if (listOf("vision", "4o", "gemini", "claude-3", "grok-vision").any(name::contains)) out += AICapability.VISION
        if (listOf("deepseek", "coder", "codestral", "qwen-coder", "starcoder", "gpt-4.1").any(name::contains)) out += AICapability.CODING
        if (listOf("grok", "perplexity", "sonar", "research", "gemini-1.5-pro", "gemini-2").any(name::contains)) out += AICapability.RESEARCH
        // e.g. "gpt-4o-mini" with visionCapable() false gives REASONING, VISION ("4o"),
        // LONG_CONTEXT ("gpt-4") and FAST ("mini").
        if (listOf("opus", "sonnet", "gpt-4", "gpt-5", "o1", "o3", "gemini-2.5", "70b", "72b").any(name::contains)) out += AICapability.LONG_CONTEXT
        if (listOf("mini", "flash", "haiku", "8b", "7b", "3b", "small", "lite").any(name::contains)) out += AICapability.FAST
        return out.toList()
    }

    fun analyzeInstalled(family: String): List<AICapability> {
        val name = family.lowercase(Locale.US)
        // The result always starts with REASONING and always ends with FAST; e.g. "Grok" gives
        // REASONING, VISION, RESEARCH, FAST.
        val out = linkedSetOf(AICapability.REASONING)
        if (listOf("gemini", "chatgpt", "copilot", "grok").any(name::contains)) out += AICapability.VISION
        if (name.contains("grok") || name.contains("perplexity")) out += AICapability.RESEARCH
        if (name.contains("deepseek") || name.contains("qwen")) out += AICapability.CODING
        out += AICapability.FAST
        return out.toList()
    }

    fun costTier(config: ProviderConfig): String {
        // OLLAMA configs return this tier before the model name is checked.
        if (config.kind == ProviderKind.OLLAMA) return "free · on-device/self-hosted"
        val model = config.model.lowercase(Locale.US)
        // The "low" branch is checked first, so "o3-mini" is "low" even though "o3" is a "high"
        // keyword.
        return when {
            listOf("mini", "flash", "haiku", "8b", "7b", "small", "lite").any(model::contains) -> "low"
            listOf("opus", "o1", "o3", "gpt-5", "sonnet", "pro").any(model::contains) -> "high"
            else -> "medium"
        }
    }

    /**
     * A task-specific role applies only if the matching capability is present; e.g. a CODING task
     * without CODING falls through to "lead reasoning", and since analyze always adds REASONING,
     * "generalist" comes only from lists that lack it.
     */
    fun roleFor(capabilities: List<AICapability>, task: AITask): String = when {
        task == AITask.CODING && AICapability.CODING in capabilities -> "implementation"
        task == AITask.RESEARCH && AICapability.RESEARCH in capabilities -> "evidence"
        task == AITask.VISION && AICapability.VISION in capabilities -> "visual analysis"
        AICapability.REASONING in capabilities -> "lead reasoning"
        else -> "generalist"
    }
}
