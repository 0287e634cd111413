/*
 * Turns a typed goal into a list of steps and works through them, saving the session as JSON in
 * private SharedPreferences. start sends a planner prompt to the router, parses the reply into
 * steps, stores a new session and runs a first short pass. tick is the single worker: it asks the
 * router for each pending step in order, writes after every answer, then settles the session
 * status and either keeps or cancels the alarm. autoTick, stop, resume and command change the same
 * stored session, so a new session replaces the old one. Reads in current and tick take the lock,
 * and the ticking flag keeps two passes from running at once.
 */
package com.evsatra.buddy.omni

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Takes a goal down to steps, runs them one at a time, saves after every
 * step, and retries or stops on failure.
 *
 * Between passes [OmniWorkAlarm] wakes the app every fifteen minutes, and the
 * next pass picks the saved session up.
 */
class OmniWork(context: Context, private val router: OmniAIRouter) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val lock = Any()
    /**
     * Set only while a tick pass runs; a second caller gets an immediate refusal string instead of
     * waiting.
     */
    private val ticking = AtomicBoolean(false)

    /**
     * Defaults to true when never set, so a fresh install keeps the alarm-driven passes on.
     */
    var autoContinue: Boolean
        get() = prefs.getBoolean(KEY_AUTO, true)
        set(value) { prefs.edit().putBoolean(KEY_AUTO, value).apply() }

    fun current(): WorkSession? = synchronized(lock) { read() }

    fun status(): String = current()?.render()
        ?: ("No work session yet. Type a task and press Start work: Buddy plans " +
        "the steps with the first AI that answers, then keeps working through " +
        "them and saves after every step.")

    /**
     * Gives a one-line status such as "running · 1/3 step(s) done · auto on".
     */
    fun shortLine(): String {
        val session = current() ?: return "no session"
        return "${session.status} · ${session.doneCount}/${session.steps.size} " +
            "step(s) done · auto ${if (autoContinue) "on" else "off"}"
    }

    /**
     * Plan a goal and run the first slice of it. Planning needs a model that
     * answers, so a goal no provider answers does not create a session at
     * all: there is nothing to work through.
     */
    fun start(goal: String): String {
        val clean = goal.trim()
        if (clean.isEmpty()) return status()

        // A null answer returns here before anything is written, so the earlier session, if any,
        // stays in place.
        val plan = router.firstAnswer(planPrompt(clean))
            ?: return "BLOCKED: ${router.lastProblem()}\n\n" +
                "Nothing was queued, because no model answered the planner. " +
                "Start the gateway and pull a local model, or set a key you " +
                "own in the key vault, then press Start work again."

        val parsed = parsePlan(plan.text)
        val steps = if (parsed.isEmpty()) {
            // A model that will not follow the planner prompt still does the
            // work. One step, honestly labelled, beats a refusal.
            listOf(WorkStep(title = clean.take(80), prompt = clean))
        } else parsed

        // Shares the one session key with every other session, so writing this one discards the
        // previous transcript; the id is "work_" plus eight characters of a random UUID.
        val session = WorkSession(
            id = "work_" + UUID.randomUUID().toString().take(8),
            goal = clean,
            steps = steps.toMutableList(),
            status = "running",
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            note = if (parsed.isEmpty()) "the planner did not return JSON, so the " +
                "goal runs as one step · planned by ${plan.provider}"
            else "planned by ${plan.provider}",
        )
        write(session)
        OmniWorkAlarm.schedule(appContext)
        // Runs at most two steps on the caller's thread before returning, and the alarm carries on
        // with the rest.
        val progress = tick(maxSteps = 2)
        return (read()?.render() ?: "") + "\n\n" + progress
    }

    /**
     * Run pending steps until the time or step budget is spent. The next
     * alarm carries on.
     */
    fun tick(budgetMs: Long = 25_000, maxSteps: Int = 3): String {
        if (!ticking.compareAndSet(false, true)) return "WORK: a pass is already running."
        try {
            // Works on a decoded copy, so changes reach storage only through write.
            val session = synchronized(lock) { read() }
                ?: return "WORK: no session."
            if (session.status == "complete" || session.status == "stopped") {
                return "WORK: nothing to do (${session.status})."
            }
            val deadline = System.currentTimeMillis() + budgetMs
            var executed = 0
            val lines = mutableListOf<String>()

            // The deadline is checked only between steps, so one slow answer can overrun the
            // budget. The loop also ends when no step is pending or on the first failed answer.
            while (executed < maxSteps && System.currentTimeMillis() < deadline) {
                val step = session.steps.firstOrNull { it.status == "pending" } ?: break
                // Counted before the call, so the third failed call on the same step is the one
                // that marks it failed.
                step.attempts += 1

                val answer = router.firstAnswer(step.prompt)
                // A stop, clear or new goal saved while the answer was awaited wins over this copy.
                val stored = synchronized(lock) { read() }
                // A cleared store reads as null and fails the id check, so clear, stop or a new
                // goal all end the pass without writing this copy or touching the alarm.
                if (stored?.id != session.id || stored.status == "stopped") return "WORK: the session changed during this pass."
                // A step below MAX_ATTEMPTS stays pending. The blocked status and the note are
                // saved by the write after the loop.
                if (answer == null) {
                    step.output = router.lastProblem()
                    if (step.attempts >= MAX_ATTEMPTS) step.status = "failed"
                    session.status = "blocked"
                    session.note = "Stopped at \"${step.title}\": ${step.output}"
                    lines += "blocked: ${step.output.take(240)}"
                    break
                }
                step.status = "done"
                step.provider = answer.provider
                step.output = answer.text
                session.rounds += 1
                session.note = "last answer from ${answer.provider}"
                session.updatedAt = System.currentTimeMillis()
                executed++
                // Save after every step. If the process is killed mid-pass,
                // the transcript survives.
                write(session)
                lines += "${executed}. ${step.title} → ${answer.provider}"
            }

            // Example: three steps, two done and one failed gives "blocked". One pending step
            // after a failed answer keeps "blocked". Pending steps with no failure give "running".
            val pending = session.steps.any { it.status == "pending" }
            val failed = session.steps.any { it.status == "failed" }
            session.status = when {
                !pending && !failed -> "complete"
                !pending && failed -> "blocked"
                session.status == "blocked" -> "blocked"
                else -> "running"
            }
            session.updatedAt = System.currentTimeMillis()
            write(session)
            // Only a running session keeps the repeating alarm; complete or blocked cancels it.
            OmniWorkAlarm.reschedule(appContext, session)

            val summary = "WORK · ${session.doneCount}/${session.steps.size} done"
            return if (lines.isEmpty()) "$summary · nothing ran in this pass"
            else summary + "\n" + lines.joinToString("\n")
        } finally {
            ticking.set(false)
        }
    }

    /** Runs a pass on its own; cancels the alarm once the work is done. */
    fun autoTick(budgetMs: Long = 25_000): String {
        // Called when the alarm fires; every exit except the tick itself either reports or cancels
        // the alarm.
        val session = current() ?: return "WORK: no session."
        if (!autoContinue) return "WORK: auto-continue is off."
        if (session.status == "stopped" || session.status == "complete") {
            OmniWorkAlarm.cancel(appContext)
            return "WORK: session ${session.status}"
        }
        // With MAX_AUTO_RETRIES at 2, a third blocked wake-up cancels the alarm. Attempts are not
        // reset here, so a step failed at three attempts gets one more call per retry, because 4
        // is already at least 3.
        if (session.status == "blocked") {
            // A blocked session gets a couple of quiet retries on its own.
            // After that it waits for the user.
            if (session.retries >= MAX_AUTO_RETRIES) {
                OmniWorkAlarm.cancel(appContext)
                return "WORK: blocked and out of automatic retries · ${session.note.take(300)}"
            }
            session.retries += 1
            session.steps.filter { it.status == "failed" }.forEach { it.status = "pending" }
            session.status = "running"
            session.updatedAt = System.currentTimeMillis()
            write(session)
        }
        // Uses tick's default of three steps.
        return tick(budgetMs)
    }

    fun stop(): String {
        // The transcript stays stored; a pass in flight sees the stopped status and drops its
        // copy.
        val session = read() ?: return "WORK: no session to stop."
        session.status = "stopped"
        session.updatedAt = System.currentTimeMillis()
        write(session)
        OmniWorkAlarm.cancel(appContext)
        return "WORK stopped at ${session.doneCount}/${session.steps.size} step(s). " +
            "The transcript is kept; @omni work resume continues it."
    }

    /**
     * Unlike autoTick, this resets retries and per-step attempts, so each failed step again gets
     * three calls. A stopped session continues from its first pending step.
     */
    fun resume(): String {
        val session = read() ?: return "WORK: no session to resume."
        session.status = "running"
        session.retries = 0
        session.steps.filter { it.status == "failed" }
            .forEach { it.status = "pending"; it.attempts = 0 }
        session.updatedAt = System.currentTimeMillis()
        write(session)
        OmniWorkAlarm.schedule(appContext)
        return tick(maxSteps = 2)
    }

    /** Handle the words after "@omni work". */
    fun command(raw: String): String {
        val arg = raw.trim()
        return when {
            // Each keyword matches ignoring case; any text that is not a keyword becomes a new
            // goal.
            arg.isEmpty() || arg.equals("status", true) -> status()
            arg.equals("stop", true) || arg.equals("pause", true) -> stop()
            arg.equals("resume", true) || arg.equals("continue", true) -> resume()
            arg.equals("clear", true) -> {
                // Removing the key makes read return null, so a pass in flight ends at its session
                // check.
                prefs.edit().remove(KEY_SESSION).apply()
                OmniWorkAlarm.cancel(appContext)
                "WORK: session cleared."
            }
            // "auto" alone or followed by a word lands here; a goal such as "automate …" is
            // planned. Bare "auto", or any word but on/off/true/false, toggles the setting.
            arg.equals("auto", true) || arg.startsWith("auto ", true) -> {
                // For "auto off" this gives "off"; for bare "auto" it gives the empty default,
                // which toggles.
                val want = arg.substringAfter(' ', "").trim()
                autoContinue = when {
                    want.equals("off", true) || want.equals("false", true) -> false
                    want.equals("on", true) || want.equals("true", true) -> true
                    else -> !autoContinue
                }
                // The alarm follows the new setting at once rather than waiting for the next pass.
                if (autoContinue) OmniWorkAlarm.schedule(appContext)
                else OmniWorkAlarm.cancel(appContext)
                "WORK: auto-continue ${if (autoContinue) "on — the alarm runs the " +
                    "next step every 15 minutes" else "off — work runs only when you press Continue"}"
            }
            else -> start(arg)
        }
    }

    /**
     * Asks for the same "steps", "title" and "prompt" fields that parsePlan reads.
     */
    private fun planPrompt(goal: String): String =
        "Plan this task for a phone assistant and reply with JSON only, no prose:\n" +
            "{\"steps\":[{\"title\":\"short label\",\"prompt\":\"the exact instruction to carry out now\"}]}\n\n" +
            "Task: $goal\n\n" +
            "Use 2 to 6 steps. Each step must be something you can complete as text: " +
            "research, analysis, writing, a checklist, code. Do not invent tools or " +
            "files you do not have. The steps run one after another, so each prompt " +
            "must stand on its own."

    /**
     * Cuts from the first "{" to the last "}", so prose or fences around the JSON are tolerated. A
     * missing title becomes "Step n" by its original index, and a missing prompt reuses the title.
     * Example: [{"title":"A"},{"prompt":"do B"}] gives (A, A) and (Step 2, do B). Titles are
     * capped at 120 characters, prompts at 4000 and the list at eight steps.
     */
    private fun parsePlan(text: String): List<WorkStep> {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return emptyList()
        val json = runCatching { JSONObject(text.substring(start, end + 1)) }.getOrNull()
            ?: return emptyList()
        val steps = json.optJSONArray("steps") ?: return emptyList()
        return (0 until steps.length()).mapNotNull { index ->
            val item = steps.optJSONObject(index) ?: return@mapNotNull null
            val title = item.optString("title").ifBlank { "Step ${index + 1}" }
            val prompt = item.optString("prompt").ifBlank { title }
            if (prompt.isBlank()) null else WorkStep(title.take(120), prompt.take(4000))
        }.take(8)
    }

    /**
     * Missing or undecodable stored JSON both return null, so a corrupt session behaves like no
     * session.
     */
    private fun read(): WorkSession? {
        val raw = prefs.getString(KEY_SESSION, null) ?: return null
        return runCatching { WorkSession.fromJson(JSONObject(raw)) }.getOrNull()
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the next read
     * sees the new session.
     */
    private fun write(session: WorkSession) {
        prefs.edit().putString(KEY_SESSION, session.toJson().toString()).apply()
    }

    /**
     * MAX_ATTEMPTS caps calls per step before it is marked failed; MAX_AUTO_RETRIES caps how often
     * autoTick re-queues a blocked session.
     */
    companion object {
        private const val PREFS = "evsatra_omni_work"
        private const val KEY_SESSION = "session"
        private const val KEY_AUTO = "auto_continue"
        private const val MAX_ATTEMPTS = 3
        private const val MAX_AUTO_RETRIES = 2
    }
}
