/*
 * Describes one candidate approach with five ratings and a reason, ranks it by a weighted score,
 * and round-trips it through JSON. Only fromJson clamps the ratings; the constructor accepts any
 * Int.
 */
package com.evsatra.buddy.goal

import org.json.JSONObject

/** A scored candidate approach. Ratings from JSON are clamped to 1..5; higher score = better. */
data class StrategyOption(
    val name: String,
    val approach: String,
    val feasibility: Int = 3,
    val risk: Int = 3,
    val cost: Int = 3,
    val time: Int = 3,
    val impact: Int = 3,
    val reason: String = "",
) {
    /**
     * Feasibility and impact count double. All defaults of 3 give 12 - 9 = 3, and clamped ratings
     * keep the score within -11..17.
     */
    fun score() = (feasibility * 2 + impact * 2) - risk - cost - time   // higher = better (risk/cost/time penalise)
    fun toJson() = JSONObject().apply {
        put("name", name); put("approach", approach); put("feasibility", feasibility); put("risk", risk)
        put("cost", cost); put("time", time); put("impact", impact); put("reason", reason)
    }
    companion object {
        /**
         * Missing ratings default to 3 and out-of-range ones are clamped, so a risk of 9 becomes
         * 5. A missing name becomes Option.
         */
        fun fromJson(json: JSONObject) = StrategyOption(
            name = json.optString("name", "Option"), approach = json.optString("approach", ""),
            feasibility = json.optInt("feasibility", 3).coerceIn(1, 5), risk = json.optInt("risk", 3).coerceIn(1, 5),
            cost = json.optInt("cost", 3).coerceIn(1, 5), time = json.optInt("time", 3).coerceIn(1, 5),
            impact = json.optInt("impact", 3).coerceIn(1, 5), reason = json.optString("reason", ""),
        )
    }
}
