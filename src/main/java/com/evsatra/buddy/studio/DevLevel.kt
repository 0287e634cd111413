package com.evsatra.buddy.studio

/**
 * What the Studio is allowed to do. Each level is a concrete capability set.
 */
enum class DevLevel(val label: String, val description: String) {
    OBSERVE("Observe", "Read the project tree, key files, git status and logs."),
    DESIGN("Design", "Research and produce an implementation plan without touching files."),
    MODIFY("Modify", "Create and edit project files. Every change is backed up first."),
    TEST("Test", "Run the project's build and diagnostics and read the output."),
    REPAIR("Repair", "Apply a targeted fix to a file the compiler reported, then rebuild."),
    DEPLOY("Deploy", "Copy a built APK to shared storage. Installing it is still your tap.");

    companion object {
        /** Matches either the enum name or the label, ignoring case. */
        fun from(raw: String): DevLevel? = values().firstOrNull {
            // Returns null when nothing matches, so callers must handle an unknown level. Name and
            // label differ only in case, so either spelling resolves.
            it.name.equals(raw, true) || it.label.equals(raw, true)
        }
    }
}
