package com.evsatra.buddy.ai.universal

/**
 * One thing a target was verified to do. Stored by constant name.
 */
enum class UniversalCapability(val label: String) {
    CHAT("chat"),
    MODELS("model list"),
    TOOLS("tools"),
    MCP_TOOLS("MCP tools"),
    SHELL("shell"),
    WEB("web"),
    HANDOFF("handoff"),
    LAUNCH("launch");

    companion object {
        /** Names match ignoring case; an unknown or blank value gives null, so callers can drop it. */
        fun from(raw: String): UniversalCapability? = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
    }
}
