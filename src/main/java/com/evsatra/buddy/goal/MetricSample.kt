/*
 * Holds one timestamped measurement and converts it to and from a JSON object with the keys value,
 * at and evidence.
 */
package com.evsatra.buddy.goal

import org.json.JSONObject

/**
 * One observed measurement, with optional evidence text.
 */
data class MetricSample(
    val value: Double,
    val at: Long = System.currentTimeMillis(),
    val evidence: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("value", value); put("at", at); put("evidence", evidence)
    }

    companion object {
        /**
         * Missing keys fall back to 0.0, the current time and empty evidence.
         */
        fun fromJson(json: JSONObject) = MetricSample(
            value = json.optDouble("value", 0.0),
            at = json.optLong("at", System.currentTimeMillis()),
            evidence = json.optString("evidence", ""),
        )
    }
}
