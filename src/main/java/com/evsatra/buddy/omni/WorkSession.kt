/*
 * Holds one multi-step run whose WorkStep entries are changed in place through their mutable
 * fields. toJson nests each step's own JSON under a steps array, and fromJson rebuilds the steps
 * through WorkStep.fromJson, so the keys of both classes must stay matched. render, doneCount and
 * failedCount all match on the literal status strings "done" and "failed".
 */
package com.evsatra.buddy.omni

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * WorkSession — one multi-step run with its steps, status and counters.
 * It round-trips through [toJson] / [fromJson], and [render] produces a
 * readable summary of the goal, each step and the closing note.
 */
data class WorkSession(
    val id: String,
    val goal: String,
    val steps: MutableList<WorkStep>,
    var status: String,
    val createdAt: Long,
    var updatedAt: Long,
    var rounds: Int = 0,
    var retries: Int = 0,
    var note: String = "",
) {
    /**
     * Builds a header, then the goal clipped to 300 characters, one numbered block per step and
     * the note. For example, 3 steps with 2 done and rounds 0 give WORK, the uppercased status,
     * 2/3 step(s) done, then the formatted updatedAt.
     */
    fun render(): String {
        val shown = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
        val sb = StringBuilder()
        // Locale.US keeps the uppercased status independent of the device's default locale.
        sb.append("WORK ").append(status.uppercase(Locale.US)).append(" · ")
            .append(doneCount).append('/').append(steps.size)
            .append(" step(s) done")
        if (rounds > 0) sb.append(" · ").append(rounds).append(" AI call(s)")
        sb.append(" · ").append(shown.format(Date(updatedAt))).append('\n')
        sb.append("Goal: ").append(goal.take(300)).append('\n')
        steps.forEachIndexed { index, step ->
            sb.append('\n').append(index + 1).append(". [").append(step.status).append("] ")
                .append(step.title)
            if (step.provider.isNotBlank()) sb.append("  ·  ").append(step.provider)
            // Done output is clipped to 900 characters, and its newlines are re-indented so it
            // stays under the step line. Failed output is clipped to 400 characters and added
            // unindented.
            if (step.status == "done" && step.output.isNotBlank()) {
                sb.append("\n   ").append(step.output.take(900).replace("\n", "\n   "))
            } else if (step.status == "failed" && step.output.isNotBlank()) {
                sb.append("\n   ").append(step.output.take(400))
            }
        }
        if (note.isNotBlank()) sb.append("\n\n").append(note.take(700))
        return sb.toString().trim()
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("goal", goal)
        val arr = JSONArray()
        steps.forEach { arr.put(it.toJson()) }
        put("steps", arr)
        put("status", status)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("rounds", rounds)
        put("retries", retries)
        put("note", note)
    }

    /**
     * Recounted from the steps list on every read, so it never goes stale after in-place status
     * changes.
     */
    val doneCount: Int
        get() = steps.count { it.status == "done" }

    val failedCount: Int
        get() = steps.count { it.status == "failed" }

    companion object {
        fun fromJson(json: JSONObject): WorkSession {
            // A missing steps key gives an empty list, and array entries that are not objects are
            // skipped.
            val arr = json.optJSONArray("steps") ?: JSONArray()
            val steps = mutableListOf<WorkStep>()
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { steps += WorkStep.fromJson(it) }
            }
            // A missing id becomes work_unknown and a missing status becomes stopped. Timestamps
            // and counters default to 0.
            return WorkSession(
                id = json.optString("id", "work_unknown"),
                goal = json.optString("goal"),
                steps = steps,
                status = json.optString("status", "stopped"),
                createdAt = json.optLong("createdAt"),
                updatedAt = json.optLong("updatedAt"),
                rounds = json.optInt("rounds"),
                retries = json.optInt("retries"),
                note = json.optString("note"),
            )
        }
    }
}
