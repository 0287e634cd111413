package com.evsatra.buddy.omni

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Keeps the work going while Buddy is in the background: the work advances
 * one bounded pass at a time, and this alarm wakes the app between passes.
 */
object OmniWorkAlarm {

    const val ACTION_TICK = "com.evsatra.buddy.action.OMNI_WORK_TICK"
    private const val INTERVAL_MS: Long = 15 * 60_000L

    /**
     * The same request code and intent give back the same PendingIntent, so schedule replaces the
     * alarm and cancel matches it.
     */
    private const val REQUEST = 88

    fun schedule(context: Context) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val fireAt = System.currentTimeMillis() + INTERVAL_MS
        // Alarm failures are swallowed; scheduling never throws to the caller.
        runCatching {
            // Inexact, so the system may batch or delay it; it repeats until cancelled.
            alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, fireAt, INTERVAL_MS, pending(context))
        }
    }

    fun cancel(context: Context) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { alarms.cancel(pending(context)) }
    }

    fun reschedule(context: Context, session: WorkSession) {
        if (session.status == "running") schedule(context) else cancel(context)
    }

    private fun pending(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, REQUEST,
            Intent(context, OmniWorkReceiver::class.java).setAction(ACTION_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
