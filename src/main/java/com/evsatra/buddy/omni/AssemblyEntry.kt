package com.evsatra.buddy.omni

/** One AI app in the assembly report. */
data class AssemblyEntry(
    val id: String,
    val label: String,
    val packageName: String,
    val installed: Boolean,
    val level: OmniLevel,
    /** The route Buddy actually uses for this app on this device, right now. */
    val route: String,
    /** What is left for the operator, or blank when fully connected. */
    val pending: String,
) {
    /**
     * Whitespace-only pending counts as nothing left; an app that is not installed is never
     * connected.
     */
    val connected: Boolean get() = installed && pending.isBlank()
}
