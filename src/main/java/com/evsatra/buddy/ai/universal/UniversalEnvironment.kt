/*
 * Names the places where a target can run, each with a display label.
 */
package com.evsatra.buddy.ai.universal

/**
 * Where a target runs.
 */
enum class UniversalEnvironment(val label: String) {
    LOCAL_RUNTIME("Local runtime"),
    LOCAL_NETWORK("Local network"),
    BROWSER_SESSION("Browser session"),
    ANDROID_APP("Android app"),
    MCP("MCP server"),
    AGENT_RUNTIME("Agent runtime"),
    AI_OS("AI operating environment"),
    CLOUD("Cloud service"),
    CONTAINER("Container or cluster");

    companion object {
        /**
         * Matches the enum name case-insensitively, so "cloud" gives CLOUD; unknown or blank text
         * falls back to LOCAL_RUNTIME.
         */
        fun from(raw: String): UniversalEnvironment =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: LOCAL_RUNTIME
    }
}
