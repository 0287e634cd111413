package com.evsatra.buddy.ai.universal

/**
 * Exactly what Buddy is able to do with a target, from strongest to weakest.
 */
enum class IntegrationLevel(val label: String, val description: String) {
    /**
     * Declaration order is the strongest-to-weakest order; ladder() returns it, so reordering
     * entries changes the ladder.
     */
    FULL_NATIVE(
        "Full native integration",
        "Buddy speaks the system's own protocol and can run requests in-process.",
    ),
    DIRECT_PROTOCOL(
        "Direct protocol integration",
        "Buddy talks to the system over a documented protocol such as HTTP or the Ollama API.",
    ),
    AGENT_TOOL(
        "Agent/tool integration",
        "Buddy invokes an agent, CLI or MCP tool endpoint and receives structured results.",
    ),
    AUTHORIZED_BROWSER(
        "Authorized browser integration",
        "Buddy drives a page inside its own browser window with the user's signed-in session.",
    ),
    OS_HANDOFF(
        "Operating-system handoff",
        "Buddy opens the system and hands over the request; the system's own UI does the work.",
    ),
    /**
     * Last and weakest; from() falls back to it, so an unknown stored value never claims more than
     * launching.
     */
    LAUNCH_ONLY(
        "Launch-only integration",
        "Buddy can only open the app. No conversation, prompt or result is exchanged.",
    );

    /** True only when prompt + system go in and text comes back. */
    val callable: Boolean
        get() =
            this == FULL_NATIVE || this == DIRECT_PROTOCOL || this == AGENT_TOOL

    /**
     * callable is true only for the first three levels; AUTHORIZED_BROWSER and below are not
     * callable by that rule.
     */
    companion object {
        /** Case-insensitive lookup by name; unknown values fall back to LAUNCH_ONLY. */
        fun from(raw: String): IntegrationLevel =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: LAUNCH_ONLY

        /** Strongest first. */
        fun ladder(): List<IntegrationLevel> = entries.toList()
    }
}
