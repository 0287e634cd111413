/*
 * Models an install job read from JSON and renders it as a status report. `from` flattens each log
 * object into one text line, marks entries that failed, and normalises the error field. `render`
 * prints a header, any error, the most recent log lines and a fixed reminder about registration.
 */
package com.evsatra.buddy.engine

import org.json.JSONObject

/**
 * An install job for a resource, with its status, stage, error and log.
 */
data class InstallJob(
    val id: String,
    val resourceId: String,
    val status: String,
    val stage: String,
    val error: String,
    val log: List<String>,
) {

    /** True while the job's status is "running". */
    val running: Boolean
        get() = status == "running"

    fun render(): String {
        val out = StringBuilder()
        // With id "j1", resource "r", status "running" and stage "fetch", the header reads "JOB j1
        // · r → running (fetch)".
        out.append("JOB ").append(id).append(" · ").append(resourceId).append(" → ").append(status)
        if (stage.isNotBlank()) out.append(" (").append(stage).append(')')
        out.append("\n\n")
        if (error.isNotBlank()) out.append("ERROR: ").append(error).append("\n\n")
        out.append("LOG\n")
        if (log.isEmpty()) {
            out.append("  (no entries yet)\n")
        } else {
            // Only the last 40 entries are shown.
            log.takeLast(40).forEach { out.append("  ").append(it).append('\n') }
        }
        out.append("\nA resource is registered only when its test passed. A finished download on its own is not success.")
        return out.toString()
    }

    companion object {
        fun from(json: JSONObject): InstallJob {
            val log = buildList {
                val arr = json.optJSONArray("log")
                if (arr != null) for (i in 0 until arr.length()) {
                    val e = arr.optJSONObject(i) ?: continue
                    // Because ok defaults to true, only entries that explicitly carry ok=false get
                    // the " !" mark, so stage "test", ok false and text "x" gives "[test !] x".
                    val mark = if (e.optBoolean("ok", true)) "" else " !"
                    add("[${e.optString("stage")}$mark] ${e.optString("text")}")
                }
            }
            // An error that is blank or the literal text "null" becomes empty, so `render` prints
            // no ERROR line.
            return InstallJob(
                id = json.optString("id"),
                resourceId = json.optString("resource_id"),
                status = json.optString("status"),
                stage = json.optString("stage"),
                error = json.optString("error").takeIf { it.isNotBlank() && it != "null" } ?: "",
                log = log,
            )
        }
    }
}
