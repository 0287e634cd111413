package com.evsatra.buddy.mesh

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.evsatra.buddy.bridge.BuddyNotification
import java.util.Locale

/**
 * Time/notification automation. Due jobs are converted into normal TaskQueue
 * tasks.
 */
class Autopilot(
    private val context: Context,
    private val store: AutopilotStore,
    private val queue: TaskQueue,
) {
    fun jobs(): List<AutopilotJob> = store.all()

    fun save(job: AutopilotJob) {
        // Notification jobs keep nextRunAt as given because they are started by onNotification,
        // not by time.
        val valid = if (job.nextRunAt > 0 || job.trigger == TriggerType.NOTIFICATION) job
        else job.copy(nextRunAt = job.scheduleFrom(System.currentTimeMillis()))
        store.save(valid)
        schedule()
    }

    fun delete(id: String) {
        store.delete(id)
        schedule()
    }

    fun runNow(id: String): String {
        val job = store.all().find { it.id == id } ?: return "ERROR: no such job."
        start(job)
        return "OK: queued \"${job.name}\"."
    }

    /** Queues every enabled, time-triggered job that is due and returns how many were queued. */
    fun checkDue(): Int {
        val now = System.currentTimeMillis()
        var count = 0
        for (job in store.all()) {
            if (!job.enabled || job.trigger == TriggerType.NOTIFICATION) continue
            // A nextRunAt of 0 means unscheduled, so such a job is never due here; only a time in
            // 1..now counts.
            if (job.nextRunAt in 1..now) {
                start(job)
                count++
            }
        }
        return count
    }

    /**
     * Starts enabled notification jobs whose package and keyword match the
     * notification, at most once per cooldown of at least five minutes.
     */
    fun onNotification(notification: BuddyNotification) {
        val haystack = "${notification.title} ${notification.text}".lowercase(Locale.US)
        for (job in store.all()) {
            if (!job.enabled || job.trigger != TriggerType.NOTIFICATION) continue
            if (job.packageName.isNotBlank() && notification.packageName != job.packageName) continue
            if (job.keyword.isNotBlank() && !haystack.contains(job.keyword.lowercase(Locale.US))) continue
            val minGap = job.intervalMinutes.coerceAtLeast(5) * 60_000L
            // A lastRunAt of 0 lets the first match through. With intervalMinutes = 2 the gap is
            // raised to 5, so 300000 ms.
            if (System.currentTimeMillis() - job.lastRunAt < minGap) continue
            start(job)
        }
    }

    fun schedule() {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pendingIntent(context)
        // Every call builds the same PendingIntent, so this cancel clears the one earlier alarm;
        // only the earliest run is ever armed, and one already due fires at once.
        alarm.cancel(pi)
        val next = store.all()
            .filter { it.enabled && it.trigger != TriggerType.NOTIFICATION }
            .map { it.nextRunAt }
            .filter { it > 0 }
            .minOrNull() ?: return
        try {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
        } catch (_: Throwable) {
            // Scheduling failures are ignored.
        }
    }

    private fun start(job: AutopilotJob) {
        val task = if (job.skillId.isNotBlank()) {
            queue.enqueueSkill(job.skillId, job.name, job.requiresApproval)
        } else {
            queue.enqueue(job.goal, "autopilot:${job.id}", job.requiresApproval)
        }
        val now = System.currentTimeMillis()
        // nextRunAt moves past now before schedule() reads the store, so the job is not queued
        // again on the next checkDue.
        store.save(
            job.copy(
                lastRunAt = now,
                nextRunAt = job.scheduleFrom(System.currentTimeMillis()),
                runCount = job.runCount + 1,
                lastStatus = "queued",
                lastResult = "Task ${task.id}",
            )
        )
        schedule()
        AgentService.start(context)
    }

    companion object {
        const val ACTION_RUN_DUE = "com.evsatra.buddy.action.AUTOPILOT_DUE"

        fun pendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, AutopilotReceiver::class.java).setAction(ACTION_RUN_DUE)
            // Fixed request code and action keep the intent identical, so cancel matches what was
            // set.
            return PendingIntent.getBroadcast(
                context,
                77,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
