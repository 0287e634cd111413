package com.evsatra.buddy.omni

/** What Buddy can do with an [OmniTarget]. */
enum class OmniLevel(val label: String) {
    /**
     * Declaration order runs from no access to fullest integration.
     */
    MISSING("not installed"),
    CONNECTIVITY("open only"),
    INTERACTION("share sheet"),
    TOOL_INTEGRATION("tool integration"),
}
