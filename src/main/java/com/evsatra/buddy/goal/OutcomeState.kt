/*
 * Seven states, each with a display label. Milestone persists them by constant name and falls back
 * to PLANNED.
 */
package com.evsatra.buddy.goal

/** Outcome / milestone status. */
enum class OutcomeState(val label: String) {
    PLANNED("Planned"),
    IN_PROGRESS("In progress"),
    COMPLETED("Completed"),
    VERIFIED("Verified"),
    FAILED("Failed"),
    WAITING_FOR_USER("Waiting for you"),
    BLOCKED("Blocked");
}
