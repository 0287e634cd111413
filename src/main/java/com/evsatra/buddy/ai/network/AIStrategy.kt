package com.evsatra.buddy.ai.network

/** How several model answers are combined into one. */
enum class AIStrategy(val label: String) {
    SYNTHESIS("Synthesis"),
    CRITIQUE("Critique"),
    SPECIALIST("Specialist roles");

    companion object {
        /**
         * Matches the constant name ignoring case, not the label; unknown or empty input falls
         * back to SYNTHESIS.
         */
        fun from(raw: String): AIStrategy = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: SYNTHESIS
    }
}
