/*
 * Describes one recurring job as a data class: fixed trigger settings plus mutable runtime fields
 * for the next run, the last run and a run count. scheduleFrom turns the trigger into the next due
 * time in epoch milliseconds. summary gives a short text label for the trigger. toJson and
 * fromJson round-trip every field under the same keys, and fromJson fills any missing or
 * unreadable value with a default.
 */
package com.evsatra.buddy.mesh

import java.util.Calendar
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * One recurring background task Buddy runs. Persisted as JSON, so fields carry
 * defaults used when a stored value is missing.
 */
data class AutopilotJob(
    val id: String = "job_" + UUID.randomUUID().toString().take(8),
    val name: String,
    val goal: String,
    val trigger: TriggerType = TriggerType.INTERVAL,
    /** INTERVAL trigger: minutes between runs (at least 5 when scheduling). */
    val intervalMinutes: Int = 60,
    /** DAILY trigger: local hour + minute the job runs. */
    val hour: Int = 8,
    val minute: Int = 0,
    /** NOTIFICATION trigger: optional keyword filter. */
    val keyword: String = "",
    val packageName: String = "",
    /** Optional id of the skill this job fires. */
    val skillId: String = "",
    val enabled: Boolean = true,
    val requiresApproval: Boolean = true,
    // Runtime state
    var nextRunAt: Long = 0,
    var lastRunAt: Long = 0,
    var lastStatus: String = "",
    var lastResult: String = "",
    var runCount: Int = 0,
) {
    /** Recompute nextRunAt from now and the trigger config. */
    fun scheduleFrom(now: Long): Long = when (trigger) {
        // Intervals below 5 minutes are raised to 5, so intervalMinutes 2 gives now + 300,000 ms
        // and 60 gives now + 3,600,000 ms.
        TriggerType.INTERVAL -> now + intervalMinutes.coerceAtLeast(5) * 60_000L
        TriggerType.DAILY -> {
            // The calendar uses the device's default time zone, so the target is wall-clock time
            // today; an out-of-range hour such as 30 is clamped to 23.
            val cal = Calendar.getInstance().apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
                set(Calendar.MINUTE, minute.coerceIn(0, 59))
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // A target at or before now rolls to tomorrow, so at 09:00 with hour 8 the result is
            // 08:00 the next day, and a run exactly on time never gets the same instant back.
            if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_YEAR, 1)
            cal.timeInMillis
        }
        // Notification jobs have no clock trigger.
        TriggerType.NOTIFICATION -> 0L
    }

    fun summary(): String = when (trigger) {
        TriggerType.INTERVAL -> "every ${intervalMinutes} min"
        // Shows the raw hour and minute, not the clamped ones; 7 and 5 give "daily at 07:05".
        TriggerType.DAILY -> "daily at %02d:%02d".format(Locale.US, hour, minute)
        TriggerType.NOTIFICATION ->
            "on notification" + if (keyword.isNotBlank()) " matching \"$keyword\"" else ""
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("goal", goal)
        put("trigger", trigger.name)
        put("intervalMinutes", intervalMinutes)
        put("hour", hour)
        put("minute", minute)
        put("keyword", keyword)
        put("packageName", packageName)
        put("skillId", skillId)
        put("enabled", enabled)
        put("requiresApproval", requiresApproval)
        put("nextRunAt", nextRunAt)
        put("lastRunAt", lastRunAt)
        put("lastStatus", lastStatus)
        put("lastResult", lastResult)
        put("runCount", runCount)
    }

    companion object {
        /**
         * A stored job with no id gets a fresh random id on each read, and a missing or unknown
         * trigger name makes valueOf throw, which falls back to INTERVAL.
         */
        fun fromJson(json: JSONObject): AutopilotJob = AutopilotJob(
            id = json.optString("id", "job_" + UUID.randomUUID().toString().take(8)),
            name = json.optString("name", "Scheduled task"),
            goal = json.optString("goal", ""),
            trigger = runCatching { TriggerType.valueOf(json.optString("trigger")) }
                .getOrDefault(TriggerType.INTERVAL),
            intervalMinutes = json.optInt("intervalMinutes", 60),
            hour = json.optInt("hour", 8),
            minute = json.optInt("minute", 0),
            keyword = json.optString("keyword", ""),
            packageName = json.optString("packageName", ""),
            skillId = json.optString("skillId", ""),
            enabled = json.optBoolean("enabled", true),
            requiresApproval = json.optBoolean("requiresApproval", true),
            nextRunAt = json.optLong("nextRunAt", 0L),
            lastRunAt = json.optLong("lastRunAt", 0L),
            lastStatus = json.optString("lastStatus", ""),
            lastResult = json.optString("lastResult", ""),
            runCount = json.optInt("runCount", 0),
        )
    }
}
