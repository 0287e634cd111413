/*
 * Turns CatalogEntry rows and a DeviceProfile into one plain-text report string. The two filters
 * on CatalogEntry.usable put each row in exactly one section. Usable rows use CatalogEntry.line,
 * with each reason on its own indented line, while blocked rows show name, verdict and reasons
 * joined on one line.
 */
package com.evsatra.buddy.engine

// Renders the device summary first, then every catalog entry split into
// what can run here and what is blocked, with the reasons.
data class CatalogView(
    val rows: List<CatalogEntry>,
    val profile: DeviceProfile
) {
    /**
     * limit caps only the usable listing, and blocked rows are capped at 25. The headings count
     * full sizes, so with 100 usable rows the heading says 100 while only 70 are listed.
     */
    fun render(limit: Int = 70): String = buildString {
        appendLine(profile.summary())
        appendLine()

        val usable = rows.filter { it.usable }
        val blocked = rows.filter { !it.usable }

        appendLine("CAN RUN HERE (${usable.size})")
        if (usable.isEmpty()) appendLine("- nothing in the catalog fits this device right now")
        usable.take(limit).forEach { e ->
            appendLine("- ${e.line()}")
            e.reasons.forEach { appendLine("    $it") }
        }

        if (blocked.isNotEmpty()) {
            appendLine()
            appendLine("BLOCKED ON THIS DEVICE (${blocked.size})")
            blocked.take(25).forEach { e ->
                append("- ${e.name}: ${e.verdict}")
                if (e.reasons.isNotEmpty()) append(" — ${e.reasons.joinToString("; ")}")
                appendLine()
            }
        }

        // The note is appended without a newline. The appendLine at 98 ends it, and the one at 99
        // leaves a blank line before the closing notice.
        if (profile.unknown.isNotEmpty()) {
            appendLine()
            append("Not readable on this device: ${profile.unknown.joinToString(", ")}")
        }
        appendLine()
        appendLine()
        append("Nothing on this list is installed. Installing runs the pipeline, " +
            "and an AI becomes a Buddy tool only after its test really passes.")
    }
}
