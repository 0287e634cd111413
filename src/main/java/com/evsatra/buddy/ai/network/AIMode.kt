/*
 * Defines the four ways models can be chosen to answer, each carrying a label and a description,
 * and parses a stored name back into a mode.
 */
package com.evsatra.buddy.ai.network

/** How Buddy chooses the models that answer. */
enum class AIMode(val label: String, val description: String) {
    AUTOMATIC(
        "Automatic",
        "Buddy routes each task to the best available model, with a second model for important reasoning work.",
    ),

    COLLABORATE(
        "All-AI collaboration",
        "Buddy asks several models, compares their answers and synthesizes the result.",
    ),

    DIRECTED(
        "User-directed",
        "Only the models you select are used.",
    ),

    SINGLE(
        "Single model",
        "One best-fit model answers; the network is not consulted. Useful for speed and cost.",
    );

    companion object {
        /**
         * Matches the enum name case-insensitively, so "single" gives SINGLE, and any unrecognized
         * name falls back to AUTOMATIC instead of throwing.
         */
        fun from(raw: String): AIMode = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: AUTOMATIC
    }
}
