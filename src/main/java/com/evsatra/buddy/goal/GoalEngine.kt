/*
 * Turns chat messages into stored goals and runs them as queued tasks. handle asks the interpreter
 * to classify a message, then either records a clarifying question or resolves a goal, seeds its
 * milestones and enqueues a planned task whose source and goalId point back at the goal. As a
 * MeshBus listener, onTaskChanged mirrors task status into goal status and milestone states, and a
 * failed task triggers adapt, which replans in a coroutine up to MAX_ADAPT_ATTEMPTS times before
 * marking the goal blocked. Manual controls edit status, milestones and an outcome metric, and all
 * of them rely on refreshAchievement to promote or demote ACHIEVED.
 */
package com.evsatra.buddy.goal

import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.memory.MemoryStore
import com.evsatra.buddy.memory.MemoryType
import com.evsatra.buddy.mesh.EngineKind
import com.evsatra.buddy.mesh.MeshBus
import com.evsatra.buddy.mesh.PlanStep
import com.evsatra.buddy.mesh.StepStatus
import com.evsatra.buddy.mesh.TaskPlan
import com.evsatra.buddy.mesh.TaskQueue
import com.evsatra.buddy.mesh.TaskRecord
import com.evsatra.buddy.mesh.TaskStatus
import com.evsatra.buddy.mesh.TaskStore
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Turns a conversational request into durable, adaptable work.
 */
class GoalEngine(
    val interpreter: GoalInterpreter,
    val goals: GoalStore,
    val userModel: UserModelStore,
    val memory: MemoryStore,
    private val queue: TaskQueue,
    private val tasks: TaskStore,
    private val prefs: BuddyPrefs,
    private val scope: CoroutineScope,
) : MeshBus.Listener {
    /** Goals currently being diagnosed after a failure. Prevents a bounded repair loop from stacking. */
    private val adapting = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Goal mode is a user preference; when it is off, shouldInterpret never lets a message reach
     * the interpreter.
     */
    fun enabled(): Boolean = prefs.goalModeEnabled

    /** Cheap gate: avoids calling the model for ordinary chat like "hi" or "what is my nickname?". */
    fun shouldInterpret(message: String): Boolean {
        if (!enabled()) return false
        val text = message.trim()
        // Very short messages such as "hi" (2 characters) are treated as ordinary chat without
        // calling quickKind.
        if (text.length < 8) return false
        return interpreter.quickKind(text) != RequestKind.ANSWER
    }

    /**
     * Full interpretation path: ANSWER leaves the goal system untouched, CLARIFY parks the goal as
     * WAITING, and anything else activates the goal and queues a task.
     */
    fun handle(message: String, conversationHint: String = ""): GoalDecision {
        val interpretation = interpreter.interpret(message, conversationHint)
        if (interpretation.kind == RequestKind.ANSWER) return GoalDecision.Answer()

        val goal = resolveGoal(message, interpretation)
        // Either signal is enough to stop and ask; the goal is still resolved and saved first so
        // the answer can later link back to it.
        if (interpretation.kind == RequestKind.CLARIFY || interpretation.mode == GoalMode.CLARIFY) {
            goal.status = GoalStatus.WAITING
            // At most four missing items become blockers, each compared case-insensitively to
            // avoid duplicates and cut to 160 characters.
            interpretation.missingInfo.take(4).forEach { missing ->
                if (goal.blockers.none { it.equals(missing, ignoreCase = true) }) goal.blockers += missing.take(160)
            }
            goals.save(goal)
            return GoalDecision.Clarify(
                interpretation.clarifyingQuestion.ifBlank {
                    "What can you realistically put in — time, budget, skills — and how soon do you need the result?"
                },
                goal,
                interpretation,
            )
        }

        // A blank success definition keeps whatever criteria the stored goal already had.
        goal.successCriteria = interpretation.successDefinition.ifBlank { goal.successCriteria }
        goal.strategy = strategyText(interpretation)
        goal.status = GoalStatus.ACTIVE
        goal.lastProgressAt = System.currentTimeMillis()
        // Blockers from an earlier clarification are cleared because the request is now clear
        // enough to act on.
        goal.blockers.clear()
        goals.save(goal)
        userModel.recordGoal(goal.title)
        memory.add(
            MemoryType.PROJECT,
            "Goal: ${goal.title} — ${goal.outcome}",
            listOf("goal", "active"),
            importance = 3,
            source = "goal",
        )
        // startTask saves the goal again with a fresh lastProgressAt, so the task exists before
        // the report describes it.
        val task = startTask(goal, interpretation)
        return GoalDecision.Started(goal, task, report(goal, interpretation, task), interpretation)
    }

    private fun resolveGoal(message: String, interpretation: GoalInterpretation): Goal {
        // An explicit linked id wins; a blank id or an id the store does not know falls through to
        // a similarity search on title plus outcome.
        val linked = interpretation.linkedGoalId.takeIf { it.isNotBlank() }?.let { goals.byId(it) }
        val existing = linked ?: goals.findSimilar("${interpretation.goalTitle} ${interpretation.desiredOutcome}")
        // Only when neither lookup finds a goal is a new one built, falling back to the raw
        // message (60 or 300 characters) for a blank title or outcome.
        val goal = existing ?: Goal(
            title = interpretation.goalTitle.ifBlank { message.take(60) },
            outcome = interpretation.desiredOutcome.ifBlank { message.take(300) },
            why = interpretation.why,
            priority = priorityFor(interpretation),
            successCriteria = interpretation.successDefinition,
            source = "chat",
        )
        // A reused goal may have an empty outcome; the interpreter's outcome fills it but never
        // overwrites a non-blank one.
        if (goal.outcome.isBlank() && interpretation.desiredOutcome.isNotBlank()) goal.outcome = interpretation.desiredOutcome
        // Up to six new constraints are merged case-insensitively, so repeating a request does not
        // grow the list with the same text.
        interpretation.constraints.take(6).forEach { constraint ->
            if (goal.constraints.none { it.equals(constraint, ignoreCase = true) }) goal.constraints += constraint.take(200)
        }
        if (goal.successCriteria.isBlank()) goal.successCriteria = interpretation.successDefinition
        // A new/linked run setup may define the real-world number that preparation is supposed
        // to change. Copy it once and let live observations replace currentValue later.
        if (goal.metricName.isBlank() && interpretation.metricName.isNotBlank()) {
            goal.metricName = interpretation.metricName
            goal.metricUnit = interpretation.metricUnit
            goal.baselineValue = interpretation.metricBaseline
            // A target is taken only when the goal has none and the interpreter gives a positive
            // number; zero means "no target".
            if (goal.targetValue <= 0.0 && interpretation.metricTarget > 0.0) {
                goal.targetValue = interpretation.metricTarget
            }
        }
        // Milestones are seeded only for goals that have none, so reused goals keep their
        // progress.
        seedMilestones(goal, interpretation)
        goals.save(goal)
        return goal
    }

    private fun seedMilestones(goal: Goal, interpretation: GoalInterpretation) {
        // Existing milestones are never replaced; their titles must keep matching plan steps for
        // syncMilestones to update them.
        if (goal.milestones.isNotEmpty()) return
        val steps = interpretation.suggestedSteps.take(5)
        // With two to five steps each becomes a milestone and only the last is OUTCOME; for steps
        // A, B, C, milestones A and B are PREPARATION and C is OUTCOME. Titles are cut to 120
        // characters, the same cut syncMilestones compares against.
        if (steps.size >= 2) {
            steps.forEachIndexed { index, step ->
                goal.milestones += Milestone(
                    title = step.take(120),
                    kind = if (index == steps.lastIndex) MilestoneKind.OUTCOME else MilestoneKind.PREPARATION,
                )
            }
        } else {
            // With zero or one suggested step there is a single OUTCOME milestone named after the
            // goal's outcome.
            goal.milestones += Milestone(title = "Reach: ${goal.outcome.take(100)}", kind = MilestoneKind.OUTCOME)
        }
    }

    private fun priorityFor(interpretation: GoalInterpretation): Int {
        // Keyword scan over outcome and constraints; "finish it today" yields 5, "before the
        // deadline" yields 4, anything else 3. Matching is by substring, so the first rule wins
        // when several words appear.
        val haystack = "${interpretation.desiredOutcome} ${interpretation.constraints.joinToString(" ")}".lowercase(Locale.US)
        return when {
            "urgent" in haystack || "asap" in haystack || "today" in haystack -> 5
            "this week" in haystack || "deadline" in haystack -> 4
            else -> 3
        }
    }

    private fun strategyText(interpretation: GoalInterpretation): String {
        val best = interpretation.bestStrategy()
        // The interpreter's best-rated strategy is preferred; otherwise its chosen strategy text,
        // and "Direct execution" when that is blank too.
        return best?.let { "${it.name}: ${it.approach}" }
            ?: interpretation.chosenStrategy.ifBlank { "Direct execution" }
    }

    private fun startTask(goal: Goal, interpretation: GoalInterpretation): TaskRecord {
        // Up to six steps become the plan, while seedMilestones keeps only five, so a sixth step
        // has no milestone at index 5 and syncMilestones skips it.
        val suggested = interpretation.suggestedSteps.take(6)
        // A single suggested step gives no plan at all; the queue receives null and report then
        // says the steps will be planned as they go.
        val plan = if (suggested.size >= 2) {
            TaskPlan(
                title = goal.title,
                steps = suggested.mapIndexed { index, step ->
                    PlanStep(
                        index = index,
                        goal = step,
                        engine = engineFor(step),
                        tools = emptyList(),
                        successCriteria = "Concrete tool evidence that this step is complete.",
                    )
                },
            )
        } else null
        // The task's goal text carries constraints, success criteria, strategy and metric so the
        // executor sees them without reading the Goal.
        val taskGoal = buildString {
            append(goal.outcome.ifBlank { goal.title })
            if (goal.constraints.isNotEmpty()) append("\nConstraints: ").append(goal.constraints.joinToString("; "))
            if (goal.successCriteria.isNotBlank()) append("\nSuccess looks like: ").append(goal.successCriteria)
            if (goal.strategy.isNotBlank()) append("\nChosen strategy: ").append(goal.strategy)
            if (goal.metricName.isNotBlank()) {
                append("\nOutcome is measured by ").append(goal.metricName)
                if (goal.targetValue > 0.0) {
                    append(" reaching ").append(Goal.formatNumber(goal.targetValue))
                    if (goal.metricUnit.isNotBlank()) append(' ').append(goal.metricUnit)
                }
                // Appended whenever a metric exists, with or without a target, so the executor
                // does not treat a produced plan as the finished outcome.
                append(". A plan, list or draft is preparation, not the outcome.")
            }
        }
        // The source "goal:<id>" and goalId are what let onTaskChanged route later status changes
        // back to this goal.
        val task = queue.enqueuePlanned(
            goal = taskGoal,
            source = "goal:${goal.id}",
            plan = plan,
            goalId = goal.id,
            requiresApproval = false,
            strategy = goal.strategy,
        )
        // Setting progress time here means both handle and adapt refresh it whenever a new run is
        // queued.
        goal.lastProgressAt = System.currentTimeMillis()
        goals.save(goal)
        return task
    }

    /**
     * Lists are checked in order and the first substring hit wins: "find the login page" matches
     * "find" and goes to RESEARCH, not DOM_BROWSER. Unmatched steps use LOCAL_TOOLS.
     */
    private fun engineFor(step: String): EngineKind {
        val lower = step.lowercase(Locale.US)
        return when {
            listOf("research", "search", "compare", "source", "look up", "find", "analyse", "analyze").any { it in lower } -> EngineKind.RESEARCH
            listOf("open", "click", "site", "page", "form", "log in", "login", "website", "browser").any { it in lower } -> EngineKind.DOM_BROWSER
            listOf("screen", "app", "notification", "device", "settings").any { it in lower } -> EngineKind.LOCAL_TOOLS
            listOf("remote", "playwright", "desktop").any { it in lower } -> EngineKind.REMOTE_BROWSER
            else -> EngineKind.LOCAL_TOOLS
        }
    }

    /**
     * Builds the user-facing reply from the interpretation and the queued task; every part is
     * length-capped so a long model answer cannot swamp the message.
     */
    private fun report(goal: Goal, interpretation: GoalInterpretation, task: TaskRecord): String {
        val best = interpretation.bestStrategy()
        return buildString {
            append("I understand what you're going for: ")
            append(interpretation.desiredOutcome.ifBlank { goal.outcome }.take(220)).append('\n')
            if (best != null) {
                append("I chose ").append(best.name).append(" because ")
                append(best.reason.ifBlank { best.approach }.take(180)).append(".\n")
            } else if (goal.strategy.isNotBlank()) append("Approach: ").append(goal.strategy.take(180)).append(".\n")
            // Without a positive target the reply asks the user for one, matching
            // refreshAchievement, which will not close a metric goal lacking a target.
            if (goal.metricName.isNotBlank()) {
                if (goal.targetValue > 0.0) {
                    append("I'll measure success by ").append(goal.metricName)
                    append(" reaching ").append(Goal.formatNumber(goal.targetValue))
                    if (goal.metricUnit.isNotBlank()) append(' ').append(goal.metricUnit)
                    append(".\n")
                } else {
                    append("I'll track ").append(goal.metricName).append(" as the outcome. Tell me the target number and I'll measure progress against it.\n")
                }
            }
            // An explicit change to the literal request takes priority over listing the first
            // optimization.
            if (interpretation.changedFromLiteral.isNotBlank()) {
                append("I changed the literal request: ").append(interpretation.changedFromLiteral.take(220)).append('\n')
            } else if (interpretation.optimizations.isNotEmpty()) {
                append("Better route: ").append(interpretation.optimizations.first().take(200)).append('\n')
            }
            // The step count comes from the queued task's plan, so it is zero when startTask
            // passed a null plan.
            val stepCount = task.plan?.steps?.size ?: 0
            if (stepCount > 0) append("I queued ").append(stepCount).append(" step(s): ").append(task.plan?.steps?.take(3)?.joinToString("; ") { it.goal.take(70) }).append(".\n")
            else append("I'll plan the steps as I go.\n")
            val missing = interpretation.missingInfo.take(2)
            if (missing.isNotEmpty()) append("Still unknown: ").append(missing.joinToString("; ").take(160)).append(".\n")
            append("I'll report what's verified, and I'll ask before anything irreversible.")
        }
    }

    // ---- MeshBus lifecycle ------------------------------------------------------------

    override fun onTaskChanged(task: TaskRecord, message: String) {
        // Only tasks created for a goal carry a goalId; all others are ignored, as are ids the
        // store no longer knows.
        if (task.goalId.isBlank()) return
        val goal = goals.byId(task.goalId) ?: return
        when (task.status) {
            TaskStatus.QUEUED -> {
                // A newly queued run revives a WAITING goal but leaves PAUSED, BLOCKED or other
                // states as they are.
                if (goal.status == GoalStatus.WAITING) goal.status = GoalStatus.ACTIVE
                goals.save(goal)
            }
            TaskStatus.RUNNING -> {
                goal.status = GoalStatus.ACTIVE
                goal.lastProgressAt = System.currentTimeMillis()
                // IN_PROGRESS is used only as the fallback for milestones still PLANNED whose step
                // is running.
                syncMilestones(goal, task, OutcomeState.IN_PROGRESS)
                goals.save(goal)
            }
            TaskStatus.WAITING_APPROVAL -> {
                // A task waiting for approval makes the goal wait too, so it shows as needing a
                // decision.
                goal.status = GoalStatus.WAITING
                goals.save(goal)
            }
            TaskStatus.PAUSED -> {
                goal.status = GoalStatus.PAUSED
                goals.save(goal)
            }
            TaskStatus.DONE -> {
                // Step results are copied first so the VERIFIED promotion below can act on
                // milestones just marked COMPLETED.
                syncMilestones(goal, task, OutcomeState.COMPLETED)
                if (task.outcome == OutcomeState.VERIFIED) {
                    goal.milestones.forEach {
                        if (it.state == OutcomeState.COMPLETED) it.state = OutcomeState.VERIFIED
                    }
                }
                goal.lastProgressAt = System.currentTimeMillis()
                // A successful run resets the failure count, so the next failure gets the full
                // MAX_ADAPT_ATTEMPTS replans again.
                goal.attempts = 0
                goal.blockers.clear()
                if (task.outcome == OutcomeState.VERIFIED) {
                    goal.milestones.forEach { if (it.state == OutcomeState.COMPLETED) it.state = OutcomeState.VERIFIED }
                }
                // A task verified by its executor counts as outcome evidence; refreshAchievement
                // still decides whether the goal is ACHIEVED.
                val achieved = refreshAchievement(goal, task.outcome == OutcomeState.VERIFIED)
                userModel.recordOutcome(goal.title, true, task.result.take(160))
                memory.add(
                    MemoryType.PROJECT,
                    "Goal progress — ${goal.title}: ${task.result.take(400)}",
                    listOf("goal", "progress"),
                    importance = 3,
                    source = "goal",
                )
                // For metric goals a finished run that did not meet the target is stored as a
                // high-importance note, so the gap between preparation and outcome is remembered.
                if (!achieved && goal.metricName.isNotBlank()) {
                    memory.add(
                        MemoryType.PROJECT,
                        "Preparation finished but outcome not achieved — ${goal.title}: ${goal.metricLabel()}. Next: measure the real result or change the strategy.",
                        listOf("goal", "outcome"),
                        importance = 4,
                        source = "goal",
                    )
                }
            }
            // A cancelled run only reactivates the goal; a failed run goes to adapt for diagnosis
            // and a possible new route.
            TaskStatus.FAILED, TaskStatus.CANCELLED -> {
                if (task.status == TaskStatus.CANCELLED) {
                    goal.status = GoalStatus.ACTIVE
                    goals.save(goal)
                } else adapt(goal, task)
            }
            else -> Unit
        }
    }

    /**
     * Needs both a plan and seeded milestones; without either there is nothing to match, so it
     * returns without changes.
     */
    private fun syncMilestones(goal: Goal, task: TaskRecord, fallback: OutcomeState) {
        val steps = task.plan?.steps ?: return
        if (goal.milestones.isEmpty()) return
        steps.forEach { step ->
            // A step reaches only the milestone seeded from that same step.
            val milestone = goal.milestones.getOrNull(step.index)?.takeIf { it.title == step.goal.take(120) } ?: return@forEach
            when (step.status) {
                StepStatus.DONE -> {
                    milestone.state = OutcomeState.COMPLETED
                    milestone.evidence = step.output.take(300)
                    milestone.updatedAt = System.currentTimeMillis()
                }
                // Running never demotes a milestone that is already COMPLETED, VERIFIED or FAILED.
                StepStatus.RUNNING -> if (milestone.state == OutcomeState.PLANNED) milestone.state = fallback
                StepStatus.FAILED, StepStatus.BLOCKED -> milestone.state = if (step.status == StepStatus.BLOCKED) OutcomeState.BLOCKED else OutcomeState.FAILED
                else -> Unit
            }
        }
    }

    private fun adapt(goal: Goal, task: TaskRecord) {
        // add returns false when the goal is already being diagnosed, so a second failure during a
        // diagnosis is dropped instead of launching a parallel replan.
        if (!adapting.add(goal.id)) return
        // The attempt count is raised and saved before the coroutine runs; with a limit of 2, the
        // first two failures replan and the third marks the goal BLOCKED.
        goal.attempts += 1
        goals.save(goal)
        MeshBus.status("Diagnosing why ${goal.title.take(40)} failed…")
        scope.launch {
            try {
                if (goal.attempts <= MAX_ADAPT_ATTEMPTS) {
                    // Within the attempt limit: ask the interpreter for a different route.
                    val replan = interpreter.replanAfterFailure(
                        goal,
                        task.error.ifBlank { "the step did not produce verifiable evidence" },
                        evidence = task.result,
                    )
                    // A replan that needs input stops the loop: no new task is queued, so no
                    // further failure can trigger another attempt.
                    if (replan.kind == RequestKind.CLARIFY || replan.mode == GoalMode.CLARIFY) {
                        // A blocked adaptation must stop the loop and leave a real decision visible.
                        goal.status = GoalStatus.WAITING
                        val question = replan.clarifyingQuestion.ifBlank {
                            "The first route failed. What is different about the situation that I should account for?"
                        }
                        // Duplicates are detected by the first 60 characters of the question, so a
                        // reworded tail does not add a second blocker.
                        if (goal.blockers.none { it.contains(question.take(60)) }) goal.blockers += question.take(200)
                        goals.save(goal)
                        MeshBus.status("Need a decision: ${question.take(80)}")
                    } else {
                        goal.strategy = strategyText(replan)
                        goal.status = GoalStatus.ACTIVE
                        goal.lastProgressAt = System.currentTimeMillis()
                        goals.save(goal)
                        // The new task has the same goalId, so its own failure re-enters
                        // onTaskChanged and adapt with the raised attempt count.
                        startTask(goal, replan)
                        userModel.recordOutcome(goal.title, false, "Changed approach after: ${task.error.take(120)}")
                        MeshBus.status("New route queued for ${goal.title.take(40)}")
                    }
                } else {
                    // Past the limit the goal is BLOCKED with the last error as blocker, and the
                    // outcome is recorded as a failure in both the user model and memory.
                    goal.status = GoalStatus.BLOCKED
                    val blocker = task.error.ifBlank { "The same approach failed repeatedly." }
                    if (goal.blockers.none { it == blocker }) goal.blockers += blocker.take(300)
                    goals.save(goal)
                    userModel.recordOutcome(goal.title, false, blocker.take(160))
                    memory.add(MemoryType.PROJECT, "Blocked on ${goal.title}: ${blocker.take(300)}", listOf("goal", "blocked"), 4, "goal")
                    MeshBus.status("Blocked: ${blocker.take(90)}")
                }
            } finally {
                // Released in finally so a later failure can adapt again even if the replan call
                // threw.
                adapting.remove(goal.id)
            }
        }
    }

    // ---- Manual controls used by tools and the UI -------------------------------------

    fun createGoal(
        title: String,
        outcome: String,
        why: String = "",
        successCriteria: String = "",
        priority: Int = 3,
        metricName: String = "",
        metricUnit: String = "",
        target: Double = 0.0,
        baseline: Double = 0.0,
    ): Goal {
        // Manual goals clamp priority to 1..5 and a negative target to 0, meaning no target;
        // metric name and unit are capped at 80 and 20 characters.
        val goal = Goal(
            title = title.trim().ifBlank { "Untitled goal" },
            outcome = outcome.trim(),
            why = why.trim(),
            successCriteria = successCriteria.trim(),
            priority = priority.coerceIn(1, 5),
            metricName = metricName.trim().take(80),
            metricUnit = metricUnit.trim().take(20),
            baselineValue = baseline,
            targetValue = target.coerceAtLeast(0.0),
            source = "user",
        )
        // Manual goals start with one OUTCOME milestone; none of them is matched by syncMilestones
        // unless a plan step has the same index and title.
        goal.milestones += Milestone(title = "Reach: ${outcome.take(100)}", kind = MilestoneKind.OUTCOME)
        goals.save(goal)
        userModel.recordGoal(goal.title)
        return goal
    }

    fun setStatus(goalId: String, status: GoalStatus): Boolean {
        val goal = goals.byId(goalId) ?: return false
        goal.status = status
        // Only activation counts as progress, which keeps a reactivated goal out of the stalled
        // list.
        if (status == GoalStatus.ACTIVE) goal.lastProgressAt = System.currentTimeMillis()
        goals.save(goal)
        return true
    }

    fun deleteGoal(goalId: String): Boolean {
        if (goals.byId(goalId) == null) return false
        goals.delete(goalId)
        return true
    }

    /** Sets the state of the first milestone matching an id or a title fragment. */
    fun markMilestone(goalId: String, milestoneQuery: String, state: OutcomeState, evidence: String = ""): String {
        val goal = goals.byId(goalId) ?: return "ERROR: no goal with id $goalId."
        // The first milestone whose id equals the query or whose title contains it (ignoring case)
        // is used; later matches are ignored.
        val milestone = goal.milestones.firstOrNull {
            it.id == milestoneQuery || it.title.contains(milestoneQuery, ignoreCase = true)
        } ?: return "ERROR: no milestone matches that."
        // The change goes through the store, so the goal is read back before judging achievement
        // instead of using the stale local copy.
        goals.setMilestone(goal.id, milestone.id, state, evidence)
        // Only a VERIFIED mark can close the goal; other states leave its status untouched.
        goals.byId(goal.id)?.let { if (state == OutcomeState.VERIFIED) refreshAchievement(it, true) }
        return "OK: ${milestone.title.take(80)} → ${state.label}."
    }

    fun reviewOutcome(goalId: String): String {
        val goal = goals.byId(goalId) ?: return "ERROR: no goal with id $goalId."
        // Uses the first finished task for the goal in the order tasks.all returns them, whether
        // it succeeded or failed.
        val task = tasks.all().firstOrNull { it.goalId == goal.id && it.isTerminal }
            ?: return "ERROR: that goal has no finished run to review yet."
        // A blank result falls back to the error, and each plan step contributes its goal and up
        // to 200 characters of output as evidence.
        val review = interpreter.reviewOutcome(goal, result = task.result.ifBlank { task.error }, evidence = task.plan?.steps?.joinToString("\n") { "${it.goal}: ${it.output.take(200)}" }.orEmpty())
        // A positive review is not enough: refreshAchievement must also find the outcome verified
        // and any metric target met.
        val achieved = if (review.achieved) {
            goal.lastProgressAt = System.currentTimeMillis()
            refreshAchievement(goal, verified = true)
        } else false
        return buildString {
            append(if (achieved) "ACHIEVED" else "NOT YET ACHIEVED").append(" (confidence ").append(review.confidence).append("/5)\n")
            // Covers a metric goal whose evidence was accepted while its measured value or target
            // still blocks achievement.
            if (review.achieved && !achieved) {
                append("Outcome evidence was accepted, but the measured result is not there yet: ").append(goal.metricLabel()).append(".\n")
            }
            if (review.evidence.isNotBlank()) append("Evidence: ").append(review.evidence.take(300)).append('\n')
            if (review.gaps.isNotEmpty()) append("Gaps: ").append(review.gaps.joinToString("; ").take(400)).append('\n')
            if (review.nextStep.isNotBlank()) append("Next: ").append(review.nextStep.take(300))
        }.trim()
    }

    /** Closes a goal only when milestones are verified and, if a metric exists, the target is set and met. */
    fun refreshAchievement(goal: Goal, verified: Boolean): Boolean {
        // Paused or abandoned goals are never promoted or demoted here. The method returns false
        // after saving what the caller changed.
        if (goal.status == GoalStatus.ABANDONED || goal.status == GoalStatus.PAUSED) return false.also { goals.save(goal) }
        // When verified, only OUTCOME milestones in COMPLETED are promoted; preparation milestones
        // stay as they are.
        if (verified) goal.milestones.forEach { if (it.kind == MilestoneKind.OUTCOME && it.state == OutcomeState.COMPLETED) it.state = OutcomeState.VERIFIED }
        val outcomeVerified = goal.outcomeVerified()
        // A metric with no positive target can never be met; e.g. metric "sales" with target 0
        // keeps the goal open whatever the milestones say.
        val targetMissing = goal.metricName.isNotBlank() && goal.targetValue <= 0.0
        val achieved = outcomeVerified && goal.outcomeMet() && !targetMissing
        // A goal that no longer qualifies drops from ACHIEVED back to ACTIVE; other statuses are
        // kept.
        goal.status = when {
            achieved -> GoalStatus.ACHIEVED
            goal.status == GoalStatus.ACHIEVED -> GoalStatus.ACTIVE
            else -> goal.status
        }
        // The missing-target note is added once, and only when the outcome is otherwise verified,
        // so it marks the sole thing left to do.
        if (!achieved && targetMissing && outcomeVerified) {
            val note = "Set a measurable target for ${goal.metricName} so the outcome can be verified."
            if (goal.blockers.none { it == note }) goal.blockers += note
        }
        goals.save(goal)
        return achieved
    }

    fun setOutcomeMetric(goalId: String, name: String, unit: String = "", target: Double = 0.0, baseline: Double = 0.0): String {
        val goal = goals.byId(goalId) ?: return "ERROR: no goal with id $goalId."
        if (name.isBlank()) return "ERROR: the metric needs a name."
        goal.metricName = name.trim().take(80)
        goal.metricUnit = unit.trim().take(20)
        // A negative target is stored as 0, which refreshAchievement treats as missing.
        goal.targetValue = target.coerceAtLeast(0.0)
        // A baseline of exactly 0 leaves the earlier baseline in place.
        if (baseline != 0.0) goal.baselineValue = baseline
        // A freshly defined metric has no measurements yet, so any earlier strategy-review flag is
        // cleared.
        goal.strategyReviewNeeded = false
        goals.save(goal)
        return "OK: ${goal.title} is now measured by ${goal.metricLabel()}."
    }

    fun recordMetric(goalId: String, value: Double, evidence: String = "", target: Double? = null, unit: String? = null): String {
        val goal = goals.byId(goalId) ?: return "ERROR: no goal with id $goalId."
        if (goal.metricName.isBlank()) return "ERROR: ${goal.title} has no outcome metric yet. Set one first."
        if (!unit.isNullOrBlank()) goal.metricUnit = unit.trim().take(20)
        // A target is replaced only by a positive value; null or non-positive keeps the existing
        // one.
        if (target != null && target > 0.0) goal.targetValue = target
        val now = System.currentTimeMillis()
        goal.currentValue = value
        goal.metricEvidence = evidence.take(300)
        goal.metricUpdatedAt = now
        goal.lastProgressAt = now
        goal.samples += MetricSample(value, now, evidence.take(300))
        // Only the 50 newest samples are kept, oldest removed first.
        while (goal.samples.size > 50) goal.samples.removeAt(0)
        // Flags review when a target exists and the value is below it; with target 100 and value
        // 60 the flag is set and the reply says "still below target by 40".
        goal.strategyReviewNeeded = goal.metricSet() && value < goal.targetValue
        goals.save(goal)
        // Passes the goal's current verification state rather than asserting new evidence, so
        // recording a number alone does not promote COMPLETED outcome milestones to VERIFIED.
        val achieved = refreshAchievement(goal, verified = goal.outcomeVerified())
        memory.add(
            MemoryType.PROJECT,
            "Measured outcome — ${goal.title}: ${goal.metricLabel()}${if (evidence.isNotBlank()) " (${evidence.take(160)})" else ""}",
            listOf("goal", "metric"),
            importance = 4,
            source = "goal",
        )
        return buildString {
            append("OK: recorded ").append(goal.metricName).append(' ').append(Goal.formatNumber(value))
            if (goal.metricUnit.isNotBlank()) append(' ').append(goal.metricUnit)
            append(" (").append(
                when {
                    !goal.metricSet() -> "no target set, so this is a measurement, not achievement"
                    value >= goal.targetValue -> "target reached"
                    else -> "still below target by ${Goal.formatNumber(goal.targetValue - value)}"
                }
            ).append("). ")
            // Messages are chosen in order: achieved, then strategy review, then target met but
            // unverified, otherwise still open.
            if (achieved) append("The goal is now achieved.")
            else if (goal.strategyReviewNeeded) append("The current strategy is not producing the outcome; change the route with goal_adapt instead of repeating it.")
            else if (goal.metricSet() && value >= goal.targetValue) append("Target met, but the outcome evidence still needs verification.")
            else append("The goal stays open until the measured outcome is reached.")
        }
    }

    /** Used when progress is being made on preparation but the real-world number is not moving. */
    fun adaptStrategy(goalId: String, reason: String = ""): String {
        val goal = goals.byId(goalId) ?: return "ERROR: no goal with id $goalId."
        // ACHIEVED and ABANDONED goals are rejected, so closed goals are not reopened by a replan.
        if (goal.status == GoalStatus.ACHIEVED || goal.status == GoalStatus.ABANDONED) return "ERROR: ${goal.title} is already closed."
        val evidence = reason.ifBlank { "Measured outcome ${goal.metricLabel()} is not reaching the target." }
        val replan = interpreter.replanAfterFailure(goal, evidence, goal.metricEvidence)
        // Same clarify handling as adapt, but blockers are deduplicated by exact text and the
        // question falls back to the evidence sentence.
        if (replan.kind == RequestKind.CLARIFY || replan.mode == GoalMode.CLARIFY) {
            goal.status = GoalStatus.WAITING
            val question = replan.clarifyingQuestion.ifBlank { evidence }
            if (goal.blockers.none { it == question }) goal.blockers += question.take(200)
            goals.save(goal)
            return "OK: need your decision — ${question.take(200)}"
        }
        goal.strategy = strategyText(replan)
        goal.status = GoalStatus.ACTIVE
        goal.strategyReviewNeeded = false
        // This manual change raises the same attempts counter adapt checks, so it uses up one of
        // the automatic replans for the next task failure.
        goal.attempts += 1
        goal.lastProgressAt = System.currentTimeMillis()
        goals.save(goal)
        // The returned text includes the new task id so a caller can follow the run.
        val task = startTask(goal, replan)
        userModel.recordOutcome(goal.title, false, "Strategy changed: ${evidence.take(120)}")
        return "OK: changed strategy to ${goal.strategy.take(140)} and queued task ${task.id}."
    }

    /** Compact context for system prompts, widgets and cheap interpretation. */
    fun goalsContext(limit: Int = 5): String {
        // Starts from the store's summary and appends at most two note lines, each naming up to
        // three goals.
        val base = goals.summary(limit)
        val notes = mutableListOf<String>()
        goals.stalled().takeIf { it.isNotEmpty() }?.let { stalled ->
            notes += "Stalled (no progress in a week): " + stalled.take(3).joinToString("; ") { it.title.take(60) }
        }
        // Only active goals whose last measurement was below target are listed; setOutcomeMetric
        // and adaptStrategy clear the flag.
        goals.active().filter { it.strategyReviewNeeded }.takeIf { it.isNotEmpty() }?.let { stuck ->
            notes += "Measured outcome is not moving, so the strategy needs review: " + stuck.take(3).joinToString("; ") { "${it.title.take(60)} (${it.metricLabel()})" }
        }
        return if (notes.isEmpty()) base else base + "\n" + notes.joinToString("\n")
    }

    companion object {
        /**
         * Number of automatic replans adapt allows before a goal is marked BLOCKED; the count
         * resets after a successful run.
         */
        private const val MAX_ADAPT_ATTEMPTS = 2
    }
}
