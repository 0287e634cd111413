/*
 * Records the outcome of one applied change and converts it between a readable report and JSON.
 * render builds the user-facing text, cutting request and summary to 300 characters and the build
 * tail to 1200, and ends with a status line picked by buildOk. toJson writes every field under its
 * own key, and fromJson reads those same keys back with defaults, so the two must be changed
 * together.
 */
package com.evsatra.buddy.studio

import org.json.JSONArray
import org.json.JSONObject

/**
 * What a change did: the files written, the build result, the backup path
 * and any export location.
 */
data class StudioRun(
    val id: String,
    val at: Long,
    val request: String,
    val summary: String,
    val files: List<String>,
    val created: List<String>,
    val backupDir: String,
    val buildOk: Boolean,
    val buildTail: String,
    val attempts: Int,
    val note: String = "",
    val deployed: String = "",
) {
    fun render(): String = buildString {
        appendLine("RUN $id")
        appendLine("Request: ${request.take(300)}")
        appendLine("Plan: ${summary.take(300)}")
        appendLine("Files written: ${files.size}")
        files.forEach { appendLine("  - $it") }
        appendLine("Build: ${if (buildOk) "PASSED" else "FAILED"} after $attempts attempt(s)")
        // Only the first 1200 characters are shown here; toJson keeps the whole tail.
        if (buildTail.isNotBlank()) appendLine("Evidence (build output tail):\n${buildTail.take(1200)}")
        if (backupDir.isNotBlank()) appendLine("Backup: $backupDir (undo restores these files)")
        if (deployed.isNotBlank()) appendLine("Exported: $deployed")
        if (note.isNotBlank()) appendLine("Note: $note")
        // Even a passing build is reported as not yet checked on a device, so the report never
        // claims the feature works.
        append(
            "Status: " + if (buildOk)
                "compiled. That is not device-verified: install it and use the feature before calling it done."
            else "not verified — the build failed, so nothing is claimed about the feature."
        )
    }.trim()

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("at", at); put("request", request); put("summary", summary)
        put("files", JSONArray(files)); put("created", JSONArray(created))
        put("backupDir", backupDir); put("buildOk", buildOk); put("buildTail", buildTail)
        put("attempts", attempts); put("note", note); put("deployed", deployed)
    }

    companion object {
        fun fromJson(json: JSONObject): StudioRun? {
            // A record without an id is rejected outright, while any other missing key falls back
            // to empty, 0 or false.
            val id = json.optString("id"); if (id.isBlank()) return null
            // Reads a string array, dropping blank entries.
            fun arr(k: String): List<String> {
                val a = json.optJSONArray(k) ?: return emptyList()
                // Blank entries are skipped, so ["a", "", "b"] reads back as [a, b].
                return (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } }
            }
            return StudioRun(
                id = id, at = json.optLong("at", 0L),
                request = json.optString("request"), summary = json.optString("summary"),
                files = arr("files"), created = arr("created"),
                backupDir = json.optString("backupDir"), buildOk = json.optBoolean("buildOk", false),
                buildTail = json.optString("buildTail"), attempts = json.optInt("attempts", 0),
                note = json.optString("note"), deployed = json.optString("deployed"),
            )
        }
    }
}
