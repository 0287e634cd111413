/*
 * Keeps goals and skill runs as TaskRecords in a TaskStore and runs them one at a time on a single
 * worker coroutine launched in the given scope. The enqueue, resume and requeue methods save a
 * record and poke a conflated channel. The worker loop then takes the first QUEUED record from the
 * store, marks it RUNNING, optionally waits for approval from the security engine, and hands it to
 * AgentTeam. Cancel and pause only rewrite the stored status, and a running task notices through a
 * stop check that rereads the store. State changes are published on MeshBus, and most also post a
 * notification.
 */
package com.evsatra.buddy.mesh

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.evsatra.buddy.R
import com.evsatra.buddy.goal.OutcomeState
import com.evsatra.buddy.overlay.BuddyOverlayService
import com.evsatra.buddy.security.SecurityEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A simple background queue of goals. A worker coroutine drains it: for each task
 * it runs the agent team, records the result, and fires a notification for
 * progress and completion.
 *
 * Capability is gated by **explicit approval**: when a task has
 * [TaskRecord.requiresApproval] set and no approver is attached, it is parked in
 * WAITING_APPROVAL instead of running; otherwise approval is requested before it runs.
 */
class TaskQueue(
    private val context: Context,
    internal val store: TaskStore,
    private val team: AgentTeam,
    internal val security: SecurityEngine,
    /** The scope the worker runs in; the worker stops once it is no longer active. */
    private val scope: CoroutineScope
) {

    /**
     * CONFLATED holds at most one pending signal, so many trySend calls before the worker wakes
     * collapse into a single wake-up. trySend never suspends, and the loop rescans the store after
     * each wake, so dropped duplicates lose no work.
     */
    private val signal = Channel<Unit>(Channel.CONFLATED)
    private val startLock = Any()
    /**
     * The fast path in ensureRunning reads this without the lock, so a write made under startLock
     * on another thread must be visible. It is never reset, so the worker is launched at most once
     * per instance.
     */
    @Volatile
    private var workerStarted = false

    /**
     * Set at the start of execute and cleared on every exit path. isIdle and statusLine read it
     * from other threads.
     */
    @Volatile
    var activeTaskId: String? = null
        private set

    /** Start the worker. Idempotent; called whenever work is enqueued. */
    fun ensureRunning() {
        // Fast path that skips the lock once the worker exists.
        if (workerStarted) return
        synchronized(startLock) {
            // Two callers can both pass the first check, so it is repeated under the lock before
            // launching.
            if (workerStarted) return
            workerStarted = true
            scope.launch { loop() }
        }
    }

    fun enqueue(
        goal: String,
        source: String,
        requiresApproval: Boolean = false,
        goalId: String = ""
    ): TaskRecord {
        val t = TaskRecord(
            goal = goal.trim(),
            source = source,
            requiresApproval = requiresApproval,
            goalId = goalId,
            outcome = OutcomeState.PLANNED
        )
        // The save must come before trySend. The worker finds work only by scanning the store, so
        // a signal sent first could wake it to an empty scan and it would sleep again.
        store.save(t)
        MeshBus.task(t, "queued")
        notify("Task queued", t.goal.take(90))
        ensureRunning()
        signal.trySend(Unit)
        return t
    }

    /**
     * The source is written as "skill:" plus the id, which execute uses to route the task to
     * runSkillById. The goal here is only display text.
     */
    fun enqueueSkill(skillId: String, skillName: String, requiresApproval: Boolean = false): TaskRecord {
        val t = TaskRecord(
            goal = "Skill: $skillName",
            source = "skill:$skillId",
            status = TaskStatus.QUEUED,
            requiresApproval = requiresApproval,
            outcome = OutcomeState.PLANNED
        )
        store.save(t)
        MeshBus.task(t, "queued")
        notify("Skill queued", skillName)
        ensureRunning()
        signal.trySend(Unit)
        return t
    }

    fun enqueuePlanned(
        goal: String,
        source: String,
        plan: TaskPlan?,
        goalId: String,
        requiresApproval: Boolean,
        strategy: String
    ): TaskRecord {
        val t = TaskRecord(
            goal = goal.trim(),
            source = source,
            goalId = goalId,
            requiresApproval = requiresApproval,
            outcome = OutcomeState.PLANNED,
            strategy = strategy
        )
        // The plan, which may be null, is attached before the save, so the worker sees it with the
        // record.
        t.plan = plan
        store.save(t)
        MeshBus.task(t, "planned")
        notify("Goal queued", goal.take(90))
        ensureRunning()
        signal.trySend(Unit)
        return t
    }

    /** Cancel a task. A running task stops once its stop check sees the cancellation. */
    fun cancel(id: String): Boolean {
        // Returns false only for an unknown id. The signal wakes a sleeping loop, and a task that
        // is already running sees CANCELLED through its shouldStop check.
        val t = store.byId(id) ?: return false
        t.status = TaskStatus.CANCELLED
        t.outcome = OutcomeState.FAILED
        store.save(t)
        MeshBus.task(t, "cancelled")
        notify("Task cancelled", t.goal.take(90))
        signal.trySend(Unit)
        return true
    }

    fun pause(id: String): Boolean {
        val t = store.byId(id) ?: return false
        // Terminal tasks cannot be paused. No signal is sent; a running task stops once shouldStop
        // reads PAUSED.
        if (t.isTerminal) return false
        t.status = TaskStatus.PAUSED
        t.outcome = OutcomeState.WAITING_FOR_USER
        store.save(t)
        MeshBus.task(t, "paused")
        return true
    }

    fun resume(id: String): Boolean {
        val t = store.byId(id) ?: return false
        // Only PAUSED tasks resume. A resumed task is picked up in whatever order store.all()
        // returns it.
        if (t.status != TaskStatus.PAUSED) return false
        t.status = TaskStatus.QUEUED
        t.outcome = OutcomeState.PLANNED
        store.save(t)
        MeshBus.task(t, "resumed")
        ensureRunning()
        signal.trySend(Unit)
        return true
    }

    /** True if nothing is running and no work is queued. */
    val isIdle: Boolean
        get() = activeTaskId == null && store.all().none { it.status == TaskStatus.QUEUED }

    /** Requeues tasks parked in WAITING_APPROVAL and returns how many were requeued. */
    fun requeueWaitingApproval(): Int {
        // The outcome and error of each requeued task stay as they were until execute overwrites
        // the outcome. A signal is sent only when at least one task moved.
        var n = 0
        for (task in store.all()) {
            if (task.status != TaskStatus.WAITING_APPROVAL) continue
            task.status = TaskStatus.QUEUED
            store.save(task)
            n++
        }
        if (n > 0) {
            ensureRunning()
            signal.trySend(Unit)
        }
        return n
    }

    /** One-line summary of what the queue is doing. */
    fun statusLine(): String {
        // The running record is read fresh from the store. If it is gone, the method falls through
        // to the counts.
        val running = activeTaskId?.let { store.byId(it) }
        if (running != null) {
            return "Working: ${running.goal.take(60)} · ${running.progressLine()}"
        }
        val queued = store.all().count { it.status == TaskStatus.QUEUED }
        val waiting = store.all().count { it.status == TaskStatus.WAITING_APPROVAL }
        // Approval takes precedence: two queued tasks and one waiting task give "1 task(s) waiting
        // for approval".
        return when {
            waiting > 0 -> "$waiting task(s) waiting for approval"
            queued > 0 -> "$queued task(s) queued"
            else -> "No tasks running"
        }
    }

    private suspend fun loop() {
        while (scope.isActive) {
            // The store is rescanned on every pass, so status changes made by other callers are
            // picked up.
            val next = store.all().firstOrNull { it.status == TaskStatus.QUEUED }
            if (next == null) {
                // Sleep until new work is signalled.
                runCatching { signal.receive() }
            } else {
                // execute runs one task to completion before the next scan, so tasks never overlap
                // in this worker.
                execute(next)
            }
        }
    }

    private suspend fun execute(task: TaskRecord) {
        activeTaskId = task.id
        task.status = TaskStatus.RUNNING
        task.outcome = OutcomeState.IN_PROGRESS
        store.save(task)
        MeshBus.task(task, "starting")
        notify("Buddy is working", task.goal.take(90))

        // Capability check: a queued task can act on apps, so it needs an approver.
        if (task.requiresApproval && !security.approvals.uiAttached) {
            // A parked task leaves the queue until requeueWaitingApproval returns it to QUEUED.
            task.status = TaskStatus.WAITING_APPROVAL
            task.outcome = OutcomeState.WAITING_FOR_USER
            task.error = "Waiting for your approval. Open Evsatra Buddy to approve or deny."
            store.save(task)
            MeshBus.task(task, "waiting for approval")
            notify("Approval needed", task.goal.take(120) + " — open Evsatra Buddy")
            activeTaskId = null
            return
        }

        if (task.requiresApproval) {
            // requestBlocking holds a thread until the user answers, so it runs on Dispatchers.IO
            // to avoid blocking the worker's dispatcher.
            val ok = withContext(Dispatchers.IO) {
                security.approvals.requestBlocking(
                    action = "run_task",
                    detail = task.goal.take(180),
                    risk = "This scheduled task can browse, act on apps or change data for you."
                )
            }
            if (!ok) {
                task.status = TaskStatus.CANCELLED
                task.outcome = OutcomeState.FAILED
                task.error = "Not approved."
                store.save(task)
                MeshBus.task(task, "not approved")
                notify("Task not approved", task.goal.take(90))
                activeTaskId = null
                return
            }
        }

        val listener = object : AgentTeam.Listener {
            override fun onProgress(task: TaskRecord, message: String) { MeshBus.status(message) }
            override fun onPlan(task: TaskRecord) { MeshBus.task(task, "planned") }
            override fun onStep(task: TaskRecord, step: PlanStep) { MeshBus.task(task, step.goal.take(120)) }
            override fun onFinished(task: TaskRecord) {
                val title = when (task.status) {
                    TaskStatus.DONE -> "Buddy finished a task"
                    TaskStatus.CANCELLED -> "Task cancelled"
                    TaskStatus.FAILED -> "Task stopped"
                    else -> "Task updated"
                }
                // The body is the result if it is not blank, else the error, else the first 140
                // characters of the goal, then capped at 160. For example, a blank result and
                // error with a 300-character goal give its first 140 characters.
                notify(title, (task.result.ifBlank { null } ?: task.error.ifBlank { task.goal.take(140) }).take(160))
            }
        }
        // The check rereads the stored record instead of this in-memory object, so cancel, pause
        // or removal by other callers is seen. A missing record counts as stop.
        val shouldStop: () -> Boolean = {
            val t = store.byId(task.id)
            t == null || t.status == TaskStatus.CANCELLED || t.status == TaskStatus.PAUSED
        }

        try {
            if (task.source.startsWith("skill:")) {
                val skillId = task.source.removePrefix("skill:")
                val ran = team.runSkillById(skillId, listener, shouldStop, task)
                // A null return is recorded as a failed task for a missing skill.
                if (ran == null) {
                    task.status = TaskStatus.FAILED
                    task.outcome = OutcomeState.FAILED
                    task.error = "That skill no longer exists."
                    store.save(task)
                    MeshBus.task(task, "failed")
                }
            } else {
                team.run(task, listener, shouldStop)
            }
        } catch (t: Throwable) {
            // A cancelled worker leaves the task as it stands, so it resumes after a restart.
            if (t is CancellationException) throw t
            // Any other error marks the task FAILED, using the exception message or, if there is
            // none, the class name.
            task.status = TaskStatus.FAILED
            task.outcome = OutcomeState.FAILED
            task.error = t.message ?: t.javaClass.simpleName
            store.save(task)
            MeshBus.task(task, "failed")
            notify("Task failed", task.error.take(160))
        } finally {
            // Runs on every exit, including rethrown cancellation, so isIdle cannot report a
            // finished task as active.
            activeTaskId = null
        }
    }

    private fun notify(title: String, body: String) {
        try {
            // Every notification uses the same NOTIFICATION_ID, so each one replaces the last
            // instead of stacking. Errors are swallowed so that a notification problem never
            // interrupts the queue.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // Posts on the channel that BuddyOverlayService defines.
            val n = NotificationCompat.Builder(context, BuddyOverlayService.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_buddy_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            nm.notify(NOTIFICATION_ID, n)
        } catch (_: Throwable) { }
    }

    companion object {
        private const val NOTIFICATION_ID = 4210
    }
}
