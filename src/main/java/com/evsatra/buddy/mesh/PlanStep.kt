/*
 * Holds one mission step and round-trips it through org.json. Status, output and note are var
 * fields, so they change while a step runs and also take part in data-class equality.
 */
package com.evsatra.buddy.mesh

import org.json.JSONArray
import org.json.JSONObject

/** One measurable step of a decomposed mission. */
data class PlanStep(
    val index: Int,
    val goal: String,
    val engine: EngineKind,
    val tools: List<String>,
    val successCriteria: String,
    var status: StepStatus = StepStatus.PENDING,
    var output: String = "",
    var note: String = ""
) {
    /**
     * The success criteria are written under the key "success", and fromJson reads that same key.
     * The engine is stored by its constant name.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("index", index)
        put("goal", goal)
        put("engine", engine.name)
        put("tools", JSONArray(tools))
        put("success", successCriteria)
        put("status", status.name)
        put("output", output)
        put("note", note)
    }

    companion object {
        /**
         * Missing fields fall back to defaults. The engine is matched first by exact constant name
         * and then by EngineKind.fromName, so "web" gives DOM_BROWSER and an absent engine gives
         * ANSWER. An unknown status gives PENDING.
         */
        fun fromJson(json: JSONObject) = PlanStep(
            index = json.optInt("index", 0),
            goal = json.optString("goal", ""),
            engine = runCatching { EngineKind.valueOf(json.optString("engine")) }
                .getOrDefault(EngineKind.fromName(json.optString("engine"))),
            tools = buildList {
                val array = json.optJSONArray("tools")
                // A missing or non-array "tools" value leaves the list empty.
                if (array != null) for (i in 0 until array.length()) add(array.optString(i))
            },
            successCriteria = json.optString("success", ""),
            status = runCatching { StepStatus.valueOf(json.optString("status")) }
                .getOrDefault(StepStatus.PENDING),
            output = json.optString("output", ""),
            note = json.optString("note", "")
        )
    }
}
