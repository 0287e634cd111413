/*
 * Reads device facts from a JSON report and formats them as the header line that CatalogView
 * prints first. from looks for a "hardware" object but falls back to the root, so both nested and
 * flat reports parse. Missing android, ram and storage objects are replaced by empty ones, leaving
 * their fields blank or zero. report keeps the root's "render" text, which summary does not use.
 */
package com.evsatra.buddy.engine

import org.json.JSONObject

// Hardware facts behind the verdicts, parsed from a device report.
data class DeviceProfile(
    val report: String,
    val arch: String,
    val android: String,
    val termux: Boolean,
    val ramTotalMb: Int,
    val ramBudgetMb: Int,
    val freeStorageMb: Int,
    val unknown: List<String>
) {
    /**
     * With arch "arm64", android blank, RAM 4000 with budget 2500, storage 9000 and termux false,
     * the output is "arm64 · RAM 4000 MB (safe budget 2500 MB) · free storage 9000 MB · Termux not
     * detected".
     */
    fun summary(): String = buildString {
        append(if (arch.isBlank()) "unknown architecture" else arch)
        if (android.isNotBlank()) append(" · Android $android")
        append(" · RAM $ramTotalMb MB (safe budget $ramBudgetMb MB)")
        append(" · free storage $freeStorageMb MB")
        append(" · Termux ${if (termux) "yes" else "not detected"}")
    }

    companion object {
        fun from(root: JSONObject): DeviceProfile {
            val hw = root.optJSONObject("hardware") ?: root
            val android = hw.optJSONObject("android") ?: JSONObject()
            val ram = hw.optJSONObject("ram") ?: JSONObject()
            val storage = hw.optJSONObject("storage") ?: JSONObject()
            val unknown = mutableListOf<String>()
            // When the array is absent, unknown stays empty and CatalogView prints no
            // unreadable-items note.
            hw.optJSONArray("unknown")?.let { arr ->
                for (i in 0 until arr.length()) unknown.add(arr.optString(i))
            }
            return DeviceProfile(
                report = root.optString("render"),
                arch = hw.optString("machine"),
                android = android.optString("release"),
                termux = hw.optBoolean("termux"),
                ramTotalMb = ram.optInt("total_mb"),
                ramBudgetMb = ram.optInt("usable_budget_mb"),
                freeStorageMb = storage.optInt("free_mb"),
                unknown = unknown
            )
        }
    }
}
