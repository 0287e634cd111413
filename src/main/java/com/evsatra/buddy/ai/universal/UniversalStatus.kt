/*
 * Lists the observed states of a target, each with a display label.
 */
package com.evsatra.buddy.ai.universal

/**
 * Observed state of a target.
 */
enum class UniversalStatus(val label: String) {
    CONNECTED("Connected"),
    DISCOVERED("Discovered"),
    NEEDS_SETUP("Needs setup"),
    UNREACHABLE("Unreachable"),
    FAILED("Failing checks"),
    DISCONNECTED("Disconnected");

    companion object {
        /**
         * Matches names case-insensitively; unrecognised or blank text becomes DISCOVERED instead
         * of failing.
         */
        fun from(raw: String): UniversalStatus =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: DISCOVERED
    }
}
