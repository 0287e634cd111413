package com.evsatra.buddy.ai.network

/** The kind of work a question is, used to pick the models that fit it. */
enum class AITask(val label: String) {
    VISION("vision"),
    CODING("coding"),
    RESEARCH("research"),
    ANALYSIS("analysis"),
    QUICK("quick"),
    REASONING("reasoning");

    companion object {
        /** Matches the constant name ignoring case; unknown or empty input falls back to REASONING. */
        fun from(raw: String): AITask = entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) } ?: REASONING
    }
}
