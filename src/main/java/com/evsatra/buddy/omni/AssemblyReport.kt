/*
 * Builds a plain-text status report from per-app entries plus gateway and bridge flags. render()
 * writes a timestamped header with counts, one block per entry, a manual-steps list, and a fixed
 * closing note, then trims the result. The counts are recounted from entries on each access.
 */
package com.evsatra.buddy.omni

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The assembly guide: measured, per-app status plus the manual step left
 * for every installed app that still has one.
 */
data class AssemblyReport(
    val at: Long,
    val entries: List<AssemblyEntry>,
    val gatewayUp: Boolean,
    val bridgeEnabled: Boolean,
) {
    val installedCount: Int get() = entries.count { it.installed }
    /**
     * Never exceeds installedCount, because connected requires installed.
     */
    val connectedCount: Int get() = entries.count { it.connected }

    fun render(): String = buildString {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        appendLine("OMNI ASSEMBLY · ${format.format(Date(at))}")
        appendLine(
            "$connectedCount of $installedCount installed AI app(s) fully connected · gateway ${
                if (gatewayUp) "up" else "down"} · omni bridge ${if (bridgeEnabled) "enabled" else "off"}",
        )
        appendLine("Each line was measured on this device: installed, then the route that really works.")
        entries.forEach { entry ->
            appendLine()
            // connected is tested first because every connected entry is also installed.
            val mark = when {
                entry.connected -> "[connected]"
                entry.installed -> "[partial]"
                else -> "[missing]"
            }
            appendLine("$mark ${entry.label}${if (entry.packageName.isBlank()) "" else " (${entry.packageName})"}")
            appendLine("    route: ${entry.route}")
            if (entry.pending.isNotBlank()) appendLine("    left: ${entry.pending}")
        }
        // Uninstalled entries are left out here even when they carry pending text, though their
        // block above still shows it.
        val left = entries.filter { it.installed && it.pending.isNotBlank() }
        if (left.isNotEmpty()) {
            appendLine()
            appendLine("Manual steps")
            left.forEach { appendLine("- ${it.label}: ${it.pending}") }
        }
        appendLine()
        append(
            "A share sheet or app launch is a handoff, not a call: the app owns the send. " +
                "Only a gateway provider returns an answer Buddy can read and chain.",
        )
    }.trim()
}
