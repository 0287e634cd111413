/*
 * Lists the memory categories, each with a display label and a short description. MemoryEntry
 * stores the constant name rather than the label, so renaming a constant makes previously saved
 * entries load as KNOWLEDGE.
 */
package com.evsatra.buddy.memory

/** Categories of long-term memory Buddy can keep. */
enum class MemoryType(val label: String, val description: String) {
    PREFERENCE("Preferences", "How you like tasks done"),
    CONVERSATION("Conversation", "Useful continuity from earlier talks"),
    PROJECT("Projects", "Ongoing work and its state"),
    SKILL("Skills", "Reusable procedures Buddy has learned"),
    TASK("Tasks", "Interrupted or completed autonomous tasks"),
    KNOWLEDGE("Knowledge", "Research findings worth keeping"),
    BROWSER_SESSION("Sessions", "Permitted site and session context"),
    FEEDBACK("Feedback", "Corrections that should change behaviour"),
}
