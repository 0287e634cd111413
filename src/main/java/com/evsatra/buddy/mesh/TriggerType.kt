package com.evsatra.buddy.mesh

/** Trigger kinds with their display labels. */
enum class TriggerType(val label: String) {
    /**
     * Labels are display text, separate from the constant names.
     */
    INTERVAL("Every N minutes"),
    DAILY("Every day at a time"),
    NOTIFICATION("When a notification matches"),
}
