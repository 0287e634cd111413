/*
 * Converts a titled, ordered list of steps to and from JSON, with PlanStep handling each step's
 * own fields.
 */
package com.evsatra.buddy.mesh

import org.json.JSONArray
import org.json.JSONObject

/** A plan: a title and an ordered list of steps. */
data class TaskPlan(val title: String, val steps: List<PlanStep>) {
    fun toJson(): JSONObject = JSONObject().put("title", title).put("steps",
        JSONArray().apply { steps.forEach { put(it.toJson()) } })

    companion object {
        fun fromJson(json: JSONObject): TaskPlan {
            val arr = json.optJSONArray("steps") ?: JSONArray()
            // Non-object entries are dropped, and a missing array gives no steps; a missing title
            // becomes "Task".
            val steps = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { PlanStep.fromJson(it) }
            }
            return TaskPlan(json.optString("title", "Task"), steps)
        }
    }
}
