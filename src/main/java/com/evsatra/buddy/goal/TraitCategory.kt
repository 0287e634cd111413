/*
 * Lists six kinds of remembered fact about the user, each with a label for display. WORK_PATTERN
 * is the only one whose label is not its name recased.
 */
package com.evsatra.buddy.goal

/** What kind of fact a trait represents. */
enum class TraitCategory(val label: String) {
    GOAL("Goal"),                  // what the user wants to achieve
    KNOWLEDGE("Knowledge"),        // a stable fact about the user
    PREFERENCE("Preference"),      // taste / style / constraint
    WORK_PATTERN("Working style"), // how they work
    PROGRESS("Progress"),         // how far along something is
    FEEDBACK("Feedback");         // praise / criticism about our behaviour
}
