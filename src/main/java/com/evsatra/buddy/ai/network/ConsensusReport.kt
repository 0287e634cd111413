package com.evsatra.buddy.ai.network

/**
 * The rendered outcome of one consultation. Carries every raw response and an
 * explicit independent-review verdict — never just the tidied synthesis.
 */
data class ConsensusReport(
    val question: String,
    val mode: AIMode,
    val strategy: AIStrategy,
    val task: AITask,
    val responses: List<AIResponse>,
    val synthesis: String,
    val agreements: List<String>,
    val disagreements: List<String>,
    /** The independent review outcome. False means it was not established. */
    val verified: Boolean,
    val verifier: String,
    val notes: List<String>,
) {
    /** The chat-ready transcript: every model consulted, every failure, and whether
     *  the synthesis was independently reviewed. */
    fun render(): String = buildString {
        append("AI NETWORK — ").append(mode.label).append(" · ").append(strategy.label)
            .append(" · task ").append(task.label).append('\n')
        append("Question: ").append(question.take(400)).append("\n\n")
        append("Models consulted: ").append(responses.size).append('\n')
        for (r in responses) {
            append("- ").append(r.providerLabel)
            if (r.role.isNotBlank()) append(" (").append(r.role).append(')')
            append(" · ").append(if (r.ok) "answered" else "failed")
            append(" · ").append(r.latencyMs).append(" ms\n")
            if (!r.ok) append("    error: ").append(r.error.take(200)).append('\n')
        }
        // Every free-text field is capped (question 400, synthesis 5000, items 300, notes 240), so
        // one runaway answer cannot swamp the chat message.
        append("\nSYNTHESIS\n").append(synthesis.take(5000)).append("\n\n")
        // An empty list drops its heading entirely. Agreements stop at six and disagreements at
        // eight.
        if (agreements.isNotEmpty()) {
            append("AGREEMENTS\n")
            for (a in agreements.take(6)) append("- ").append(a.take(300)).append('\n')
        }
        if (disagreements.isNotEmpty()) {
            append("DISAGREEMENTS\n")
            for (d in disagreements.take(8)) append("- ").append(d.take(300)).append('\n')
        }
        append('\n')
        append(
            if (verified) {
                "Independent review: the verifier judged the synthesis supported by the answers. " +
                    "This is model review, not ground truth."
            } else {
                "Independent review: not established. Treat the synthesis as a proposal."
            },
        )
        // The verifier's name follows either verdict, so the reader sees who declined to confirm
        // as well as who confirmed.
        if (verifier.isNotBlank()) append(" Verifier: ").append(verifier).append('.')
        append('\n')
        for (note in notes) append("- ").append(note.take(240)).append('\n')
        // Raw answers, so the user can audit the synthesis against the models.
        append("\nModel answers (for audit):\n")
        // Failed responses already show their error above, so only answered ones are replayed
        // here: at most the first four, each cut to 1200 characters.
        for (r in responses.filter { it.ok }.take(4)) {
            append("\n### ").append(r.providerLabel).append('\n')
            append(r.text.take(1200)).append('\n')
        }
    }.trim()
}
