/*
 * Names the engine kinds a plan step can run on, and maps free-form engine names onto them through
 * a fuzzy lookup.
 */
package com.evsatra.buddy.mesh

/** A capability engine that can execute a plan step. */
enum class EngineKind(val label: String) {
    ANSWER("Direct answer"),
    RESEARCH("Research engine"),
    DOM_BROWSER("DOM browser"),
    VISUAL("Visual / accessibility"),
    LOCAL_TOOLS("Device tools"),
    REMOTE_BROWSER("Remote browser runtime");

    companion object {
        /**
         * Matches substrings in fixed priority, so "Playwright browser" gives REMOTE_BROWSER and
         * "web search" gives DOM_BROWSER. Null or blank input gives ANSWER. Each constant's own
         * lowercased name maps back to itself.
         */
        fun fromName(raw: String?): EngineKind {
            val name = raw?.trim()?.lowercase().orEmpty()
            return when {
                "remote" in name || "playwright" in name -> REMOTE_BROWSER
                "visual" in name || "screen" in name || "vision" in name -> VISUAL
                "browser" in name || "dom" in name || "web" in name -> DOM_BROWSER
                "research" in name || "search" in name -> RESEARCH
                "local" in name || "device" in name || "app" in name -> LOCAL_TOOLS
                else -> ANSWER
            }
        }
    }
}
