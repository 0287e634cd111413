/*
 * Turns the engine's JSON acquisition plan into an AcquirePlan and renders it as a plain-text
 * summary. from() collects the installable and needs_approval id lists, flattens each blocked
 * object into one line and reads the counts from an estimate object. render() prints a size
 * header, the installable list in the order received, the approval and refusal sections only when
 * they have entries, and finally the note.
 */
package com.evsatra.buddy.engine

import org.json.JSONArray
import org.json.JSONObject

data class AcquirePlan(
    val installable: List<String>,
    val blocked: List<String>,
    val needsApproval: List<String>,
    val downloadMb: Int,
    val count: Int,
    val largestMb: Int,
    val note: String,
) {
    fun render(): String = buildString {
        append("PLAN · $count resource(s) · ${downloadMb} MB download")
        // The largest-size segment is left out when it is zero, which is also what optInt gives
        // when largest_mb is missing.
        if (largestMb > 0) append(" · largest ${largestMb} MB")
        append("\n\n")
        append("Order the engine recommends:\n")
        // An empty list still prints a placeholder line so the section is never blank.
        if (installable.isEmpty()) append("- nothing installable\n")
        installable.forEach { append("- $it\n") }

        if (needsApproval.isNotEmpty()) {
            append("\nNeeds an explicit approval (large or model): ")
            append(needsApproval.joinToString(", ")).append('\n')
        }
        if (blocked.isNotEmpty()) {
            append("\nRefused before download:\n")
            blocked.forEach { append("- $it\n") }
        }
        append('\n')
        append(note)
    }

    companion object {
        fun from(json: JSONObject): AcquirePlan {
            val blocked = mutableListOf<String>()
            // A missing blocked array leaves the list empty, and entries that are not objects are
            // skipped.
            json.optJSONArray("blocked")?.let { list ->
                for (i in 0 until list.length()) {
                    val item = list.optJSONObject(i) ?: continue
                    val reasons = strings(item.optJSONArray("reasons"))
                    // For example, {"id":"x","verdict":"refused","reasons":["a","b"]} becomes "x:
                    // refused (a; b)", and with no reasons it becomes just "x: refused".
                    blocked += "${item.optString("id")}: ${item.optString("verdict")}" +
                        if (reasons.isEmpty()) "" else " (${reasons.joinToString("; ")})"
                }
            }
            // A missing estimate is replaced by an empty object, so the three numbers read as 0.
            val estimate = json.optJSONObject("estimate") ?: JSONObject()
            return AcquirePlan(
                installable = strings(json.optJSONArray("installable")),
                blocked = blocked,
                needsApproval = strings(json.optJSONArray("needs_approval")),
                downloadMb = estimate.optInt("download_mb"),
                count = estimate.optInt("count"),
                largestMb = estimate.optInt("largest_mb"),
                note = json.optString("note"),
            )
        }

        /**
         * A null array gives an empty list; otherwise each element is read with optString and the
         * order is kept.
         */
        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList()
            else (0 until array.length()).map { array.optString(it) }
    }
}
