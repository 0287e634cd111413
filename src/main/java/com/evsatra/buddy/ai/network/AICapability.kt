package com.evsatra.buddy.ai.network

/** A capability a model can have. */
enum class AICapability(val label: String) {
    /**
     * label is the display text and may differ from the constant name, as LONG_CONTEXT shows.
     */
    REASONING("reasoning"),
    VISION("vision"),
    CODING("coding"),
    RESEARCH("research"),
    LONG_CONTEXT("long context"),
    FAST("fast"),
    LOCAL("local"),
}
