/*
 * Carries a verdict on whether an outcome was achieved, with a confidence value, gaps, evidence
 * and a next step, and only writes it to JSON.
 */
package com.evsatra.buddy.goal

import org.json.JSONArray
import org.json.JSONObject

data class OutcomeReview(
    val achieved: Boolean,
    val confidence: Int,
    val gaps: List<String>,
    val evidence: String,
    val nextStep: String,
) {
    fun toJson() = JSONObject().apply {
        // nextStep is written under the snake_case key next_step.
        put("achieved", achieved); put("confidence", confidence); put("gaps", JSONArray(gaps))
        put("evidence", evidence); put("next_step", nextStep)
    }
}
