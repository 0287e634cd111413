package com.evsatra.buddy.goal

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A long-running outcome with [milestones], [blockers], a [strategy] that can be revised, and a
 * [successCriteria] it is only "done" when verified against. Progress can also be measured through
 * an optional numeric metric ([metricName], [targetValue], [currentValue]).
 */
data class Goal(
    val id: String = "goal_" + UUID.randomUUID().toString().take(8),
    /** Short, action-shaped title ("Boost Facebook engagement on buddy app UI"). */
    var title: String,
    /** The outcome this goal is really about. */
    var outcome: String,
    /** Owner-relevant rationale ("two failed attempts; you won't change the app UI"). */
    var why: String = "",
    /** 1 (background) .. 5 (top priority). */
    var priority: Int = 3,
    var status: GoalStatus = GoalStatus.ACTIVE,
    /** Optional id of a parent goal when this was decomposed out of it. */
    val parentId: String = "",
    var milestones: MutableList<Milestone> = mutableListOf(),
    var constraints: MutableList<String> = mutableListOf(),
    /** Shared verification contract: proof of done. */
    var successCriteria: String = "",
    var blockers: MutableList<String> = mutableListOf(),
    /** The current approach. */
    var strategy: String = "",
    /** Number of attempts made so far. */
    var attempts: Int = 0,
    /** Measurable progress; a blank name or zero target means no numeric target is set. */
    var metricName: String = "",
    var metricUnit: String = "",
    var baselineValue: Double = 0.0,
    var targetValue: Double = 0.0,
    var currentValue: Double = 0.0,
    var metricEvidence: String = "",
    var metricUpdatedAt: Long = 0,
    /** Recorded metric samples over time. */
    var samples: MutableList<MetricSample> = mutableListOf(),
    /** Set when a fresh strategy has been requested. */
    var strategyReviewNeeded: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    /** Timestamp of the last progress; used by [isStalled]. */
    var lastProgressAt: Long = System.currentTimeMillis(),
    var source: String = "chat",
) {
    /** Short, human milestone progress (e.g. "1/3 milestones"). */
    fun progressLabel(): String {
        if (milestones.isEmpty()) {
            // The when has no else, so a new status needs its own label here.
            val base = when (status) {
                GoalStatus.ACHIEVED -> "achieved"
                GoalStatus.BLOCKED -> "blocked"
                GoalStatus.WAITING -> "waiting on you"
                GoalStatus.PAUSED -> "paused"
                GoalStatus.ABANDONED -> "abandoned"
                GoalStatus.ACTIVE -> "in progress"
            }
            return if (metricName.isBlank()) base else "$base · ${metricLabel()}"
        }
        // Both COMPLETED and VERIFIED count as done here, unlike outcomeVerified.
        val done = milestones.count { it.state == OutcomeState.COMPLETED || it.state == OutcomeState.VERIFIED }
        val base = "$done/${milestones.size} milestones"
        return if (metricName.isBlank()) base else "$base · ${metricLabel()}"
    }

    /** Whether a named metric with a positive numeric target is set. */
    fun metricSet(): Boolean = metricName.isNotBlank() && targetValue > 0

    /**
     * A goal without a usable metric counts as met, so only milestones decide it. With target 100,
     * a current value of exactly 100 already meets it.
     */
    fun outcomeMet(): Boolean = !metricSet() || currentValue >= targetValue

    fun metricLabel(): String {
        if (metricName.isBlank()) return ""
        val unit = metricUnit.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        // A named metric with a target of zero or less still shows, as "target not set".
        val target = if (targetValue > 0) "target ${formatNumber(targetValue)}$unit" else "target not set"
        return "$metricName ${formatNumber(currentValue)}$unit · $target"
    }

    fun outcomeMilestones(): List<Milestone> = milestones.filter { it.kind == MilestoneKind.OUTCOME }

    /** True only when there is at least one outcome milestone and every one of them is verified. */
    fun outcomeVerified(): Boolean {
        val outcomes = outcomeMilestones()
        // all{} is true on an empty list, so the explicit isNotEmpty check keeps a goal with no
        // outcome milestones from reading as verified.
        return outcomes.isNotEmpty() && outcomes.all { it.state == OutcomeState.VERIFIED }
    }

    /**
     * The day count is multiplied as a Long so large windows can't overflow Int; with the default
     * 7 days the limit is 604,800,000 ms. The comparison is strict, and only ACTIVE goals can
     * stall.
     */
    fun isStalled(now: Long = System.currentTimeMillis(), days: Int = 7): Boolean =
        status == GoalStatus.ACTIVE && now - lastProgressAt > days * 86_400_000L

    /**
     * Keys here must match fromJson. Status is stored by enum name, so renaming a constant sends
     * stored goals back to ACTIVE on reload.
     */
    fun toJson() = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("outcome", outcome)
        put("why", why)
        put("priority", priority)
        put("status", status.name)
        put("parentId", parentId)
        put("milestones", JSONArray().apply { milestones.forEach { put(it.toJson()) } })
        put("constraints", JSONArray(constraints))
        put("successCriteria", successCriteria)
        put("blockers", JSONArray(blockers))
        put("strategy", strategy)
        put("attempts", attempts)
        put("metricName", metricName)
        put("metricUnit", metricUnit)
        put("baselineValue", baselineValue)
        put("targetValue", targetValue)
        put("currentValue", currentValue)
        put("metricEvidence", metricEvidence)
        put("metricUpdatedAt", metricUpdatedAt)
        put("samples", JSONArray().apply { samples.forEach { put(it.toJson()) } })
        put("strategyReviewNeeded", strategyReviewNeeded)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("lastProgressAt", lastProgressAt)
        put("source", source)
    }

    companion object {
        /**
         * Whole values print without decimals (3.0 gives "3"); others get two decimals with a dot,
         * whatever the device locale (2.5 gives "2.50").
         */
        fun formatNumber(value: Double): String =
            if (value == value.toLong().toDouble()) value.toLong().toString() else "%.2f".format(Locale.US, value)

        /**
         * A missing status, or a name that no longer matches a constant, makes valueOf throw, so
         * the goal reloads as ACTIVE. Priority is clamped to 1..5. A missing id or timestamp is
         * regenerated from the current time, which also restarts the stall clock.
         */
        fun fromJson(json: JSONObject) = Goal(
            id = json.optString("id", "goal_" + UUID.randomUUID().toString().take(8)),
            title = json.optString("title", "Goal"),
            outcome = json.optString("outcome", ""),
            why = json.optString("why", ""),
            priority = json.optInt("priority", 3).coerceIn(1, 5),
            status = runCatching { GoalStatus.valueOf(json.optString("status")) }.getOrDefault(GoalStatus.ACTIVE),
            parentId = json.optString("parentId", ""),
            milestones = json.optJSONArray("milestones")?.let { arr ->
                (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { Milestone.fromJson(it) } }.toMutableList()
            } ?: mutableListOf(),
            constraints = strings(json.optJSONArray("constraints")),
            successCriteria = json.optString("successCriteria", ""),
            blockers = strings(json.optJSONArray("blockers")),
            strategy = json.optString("strategy", ""),
            attempts = json.optInt("attempts", 0),
            metricName = json.optString("metricName", ""),
            metricUnit = json.optString("metricUnit", ""),
            baselineValue = json.optDouble("baselineValue", 0.0),
            targetValue = json.optDouble("targetValue", 0.0),
            currentValue = json.optDouble("currentValue", 0.0),
            metricEvidence = json.optString("metricEvidence", ""),
            metricUpdatedAt = json.optLong("metricUpdatedAt", 0),
            samples = samples(json.optJSONArray("samples")),
            strategyReviewNeeded = json.optBoolean("strategyReviewNeeded", false),
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            updatedAt = json.optLong("updatedAt", System.currentTimeMillis()),
            lastProgressAt = json.optLong("lastProgressAt", System.currentTimeMillis()),
            source = json.optString("source", "chat"),
        )

        /**
         * The !! cannot fail: a null array yields an empty range. Entries that aren't objects are
         * dropped.
         */
        fun samples(array: JSONArray?): MutableList<MetricSample> =
            (0 until (array?.length() ?: 0)).mapNotNull { i -> array!!.optJSONObject(i)?.let(MetricSample::fromJson) }.toMutableList()

        /**
         * Blank or missing entries are dropped rather than kept as empty strings.
         */
        fun strings(array: JSONArray?): MutableList<String> =
            (0 until (array?.length() ?: 0)).mapNotNull { i -> array!!.optString(i).takeIf { it.isNotBlank() } }.toMutableList()
    }
}
