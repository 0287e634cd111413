package com.evsatra.buddy.goal

/** Lifecycle of an outcome Buddy is tracking on the user's behalf. */
enum class GoalStatus(val label: String) {
    ACTIVE("Active"),
    /**
     * Label differs from the constant name, so display label, not name.
     */
    WAITING("Waiting on you"),
    BLOCKED("Blocked"),
    PAUSED("Paused"),
    ACHIEVED("Achieved"),
    ABANDONED("Abandoned"),
}
