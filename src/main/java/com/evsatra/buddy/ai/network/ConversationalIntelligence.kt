/*
 * Turns a chat message into a routing plan and, when that plan calls for it, a multi-model
 * consultation whose result is formatted for a system prompt. plan scores the message with keyword
 * heuristics (complexity and detectTask), reads the stored mode and strategy from prefs, and
 * counts inference profiles in the registry to decide whether to collaborate. The returned
 * ChatPlan then drives primaryAdapter and consult, and a ConsensusReport from consult feeds
 * networkBlock. Prefs are read on every plan call, so a changed mode takes effect on the next
 * message.
 */
package com.evsatra.buddy.ai.network

import com.evsatra.buddy.ai.ModelAdapter
import com.evsatra.buddy.core.BuddyPrefs
import java.util.Locale

/**
 * Plans how a chat turn should reach the network: whether to consult
 * models, which strategy fits, which model is primary, and how to weave the
 * consensus back into the chat. Provider calls go through [coordinator]/[router].
 */
class ConversationalIntelligence(
    private val registry: AIProviderRegistry,
    private val router: AIModelRouter,
    private val coordinator: MultiModelCoordinator,
    private val prefs: BuddyPrefs,
) {
    data class ChatPlan(
        val task: AITask,
        val mode: AIMode,
        val strategy: AIStrategy,
        val collaborate: Boolean,
        val complexity: Int,
        val primary: AIProviderProfile?,
        val note: String = "",
    )

    fun plan(message: String): ChatPlan {
        val mode = AIMode.from(prefs.aiMode)
        val task = detectTask(message)
        val complexity = complexity(message)
        val available = registry.inferenceProfiles().size
        val collaborate = when (mode) {
            AIMode.DIRECTED -> false      // only ai_ask (the agent) consults in directed mode
            AIMode.SINGLE -> false
            // Collaboration needs at least two inference profiles, since one model cannot give
            // several perspectives.
            AIMode.COLLABORATE -> available >= 2
            AIMode.AUTOMATIC -> available >= 2 && complexity >= 2
        }
        /**
         * Prefers a currently available provider and otherwise takes the best one for the task, so
         * primary can still be null.
         */
        val primary = router.bestAvailable(task) ?: router.best(task)
        /**
         * Mode notes are checked before the provider count, so in SINGLE mode with no providers
         * the note reports the mode, not the missing provider.
         */
        val note = when {
            mode == AIMode.SINGLE -> "Single-model mode: the network is not consulted."
            mode == AIMode.DIRECTED -> "Directed mode: the network is only used when ai_ask names providers."
            available == 0 -> "No connected API model; configure a provider."
            else -> ""
        }
        return ChatPlan(task, mode, strategyFor(task, complexity, mode), collaborate, complexity, primary, note)
    }

    /** The chat adapter the plan routes to; falls back to the supplied one. */
    fun primaryAdapter(plan: ChatPlan, fallback: () -> ModelAdapter?): ModelAdapter? =
        plan.primary?.let { router.adapter(it) } ?: fallback()

    /** A provider outside [exclude] to fail over to. */
    fun failoverAdapter(exclude: Set<String>, task: AITask): ModelAdapter? =
        router.best(task, exclude)?.let { router.adapter(it) }

    /**
     * Consult the network for a multi-perspective answer. Best-effort: returns
     * null on any coordinator failure.
     */
    fun consult(plan: ChatPlan, message: String, context: String): ConsensusReport? {
        // A non-collaborative plan skips the coordinator entirely.
        if (!plan.collaborate) return null
        return try {
            coordinator.ask(
                message,
                plan.task,
                plan.mode,
                plan.strategy,
                maxModels = 3,
                context = context,
            )
        } catch (_: Throwable) {
            // Any Throwable, including Errors, becomes null, so callers handle a failed consult
            // the same way as a skipped one.
            null
        }
    }

    /** Compact, citation-able block for the synthesis model's system prompt. null when no model answered. */
    fun networkBlock(report: ConsensusReport): String? {
        // Only successful responses are listed, and with none the block is omitted rather than
        // built around an empty synthesis.
        val ok = report.responses.filter { it.ok }
        if (ok.isEmpty()) return null
        return buildString {
            append("NETWORK SYNTHESIS (").append(report.mode.label).append(" · ")
                .append(report.strategy.label).append(")\n")
            append("Models consulted: ")
                .append(ok.joinToString(", ") { it.providerLabel + (if (it.role.isNotBlank()) " [${it.role}]" else "") })
                .append('\n')
            // Length caps keep the prompt bounded: 4000 characters of synthesis, at most 6
            // agreements and 8 disagreements, each cut to 240 characters.
            append("Synthesis:\n").append(report.synthesis.take(4000)).append('\n')
            if (report.agreements.isNotEmpty()) {
                append("Agreements:\n")
                report.agreements.take(6).forEach { append("- ").append(it.take(240)).append('\n') }
            }
            if (report.disagreements.isNotEmpty()) {
                append("Disagreements:\n")
                report.disagreements.take(8).forEach { append("- ").append(it.take(240)).append('\n') }
            }
            append("Verification: ")
                .append(if (report.verified) "independently reviewed by ${report.verifier}; this is model judgment, not ground truth." else "not independently verified. Treat the synthesis as a proposal.")
                .append('\n')
            append("Disagreement is part of the evidence; do not hide or average it away.")
        }.trim()
    }

    /**
     * The first matching branch wins, so "fix the Kotlin budget bug" is CODING, not ANALYSIS.
     * Matching is by substring, so "capital" counts as containing "api".
     */
    fun detectTask(message: String): AITask {
        val m = message.lowercase(Locale.US)
        return when {
            // VISION needs both an image word and a question word; "photo" alone falls through to
            // later checks.
            m.containsAny("screenshot", "image", "photo", "picture", "look at") &&
                m.containsAny("what", "describe", "explain", "see") -> AITask.VISION
            m.containsAny("code", "function", "bug", "compile", "kotlin", "python", "javascript", "api", "database", "sql") -> AITask.CODING
            m.containsAny("market", "competitor", "research", "sources", "find out", "look up", "prospect", "customer") -> AITask.RESEARCH
            m.containsAny("budget", "revenue", "cost", "calculate", "analysis", "analyze", "analyse", "forecast", "strategy", "pricing", "profit", "invoice") -> AITask.ANALYSIS
            // QUICK is reached only when no keyword branch matched and the message is short and
            // scores at most 1.
            message.length < 140 && complexity(message) <= 1 -> AITask.QUICK
            else -> AITask.REASONING
        }
    }

    /**
     * Each rule adds its points once, however many words in its list match. Example: "Compare plan
     * A vs plan B under $500 per month." gets +1 for comparison and +1 for constraints, while
     * three digits and one sentence mark add nothing, for a total of 2.
     */
    fun complexity(message: String): Int {
        val m = message.lowercase(Locale.US)
        var c = 0
        if (message.length > 220) c++
        if (message.length > 450) c++
        if (message.count { it == '.' || it == '!' || it == '?' } >= 3) c++
        if (DECISION_WORDS.any { m.contains(it) }) c += 2
        if (COMPARE_WORDS.any { m.contains(it) }) c++
        if (CONSTRAINT_WORDS.any { m.contains(it) }) c++
        if (m.split(" and ").size >= 3) c++
        if (m.count { it.isDigit() } >= 4) c++   // looks like numbers/quantities
        return c
    }

    /**
     * RESEARCH always gets SPECIALIST and CODING always gets SYNTHESIS; other tasks move to
     * CRITIQUE only at complexity 3 or more.
     */
    private fun strategyFor(task: AITask, complexity: Int, mode: AIMode): AIStrategy {
        // Outside Automatic mode the stored strategy preference applies.
        if (mode != AIMode.AUTOMATIC) return AIStrategy.from(prefs.aiStrategy)
        return when (task) {
            AITask.RESEARCH -> AIStrategy.SPECIALIST
            AITask.ANALYSIS -> if (complexity >= 3) AIStrategy.CRITIQUE else AIStrategy.SYNTHESIS
            AITask.CODING -> AIStrategy.SYNTHESIS
            else -> if (complexity >= 3) AIStrategy.CRITIQUE else AIStrategy.SYNTHESIS
        }
    }

    companion object {
        private val DECISION_WORDS = listOf(
            "should i", "which is better", "worth it", "invest", "hire", "fire", "pricing",
            "business decision", "important", "risky", "legal", "medical", "contract",
            "strategy", "trade-off", "tradeoff",
        )
        /**
         * "better" also matches inside "which is better", so that phrase scores +3 in total.
         */
        private val COMPARE_WORDS = listOf("compare", "versus", " vs ", "better", "pros and cons", "options")
        private val CONSTRAINT_WORDS = listOf(
            "budget", "deadline", "under $", "per month", "by friday", "must", "cannot", "can't", "limit", "without",
        )

        /**
         * Only the receiver is lowercased, so the needles must already be lowercase to match.
         */
        private fun String.containsAny(vararg needles: String): Boolean {
            val lower = lowercase(Locale.US)
            return needles.any { lower.contains(it) }
        }
    }
}
