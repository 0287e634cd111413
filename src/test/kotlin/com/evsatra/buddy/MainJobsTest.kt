/*
 * Exercises MainActivity's cards without a model server: each test rebuilds the process
 * singletons, writes any seed data straight into the mesh, launches the activity, then drives it
 * through taps, typed fields, spinner picks and dialog buttons. Checks read the screen dump
 * through sees and lacks, the latest toast through ShadowToast, and the mesh's stores, so each job
 * is confirmed both on screen and in storage. Seeding happens before launch in every test that
 * seeds, and each test ends by comparing what the cards show with what the stores hold after its
 * taps.
 */
package com.evsatra.buddy

import com.evsatra.buddy.ai.ProviderConfig
import com.evsatra.buddy.ai.ProviderKind
import com.evsatra.buddy.core.AiConfig
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.core.MovementMode
import com.evsatra.buddy.core.Turn
import com.evsatra.buddy.device.Device
import com.evsatra.buddy.goal.GoalStatus
import com.evsatra.buddy.goal.OutcomeState
import com.evsatra.buddy.memory.MemoryType
import com.evsatra.buddy.mesh.AgentRole
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.mesh.EngineKind
import com.evsatra.buddy.mesh.MeshBus
import com.evsatra.buddy.mesh.PlanStep
import com.evsatra.buddy.mesh.StepStatus
import com.evsatra.buddy.mesh.TaskPlan
import com.evsatra.buddy.mesh.TaskRecord
import com.evsatra.buddy.mesh.TaskStatus
import com.evsatra.buddy.workspace.PermissionLevel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The main screen's jobs that need no server, driven through the app as the user would: the
 * [Device] launches MainActivity, taps, types, picks and presses dialog buttons; each test then
 * checks what the screen shows and what the mesh's stores hold.
 *
 * BuddyMesh and BuddyPrefs are process singletons kept in statics, and Robolectric reuses its
 * class loader across tests, so each test drops both before it starts: every test gets a mesh
 * built on its own fresh application.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainJobsTest {
    /**
     * Made with the test instance; mesh is a getter so each access goes through the singleton for
     * this device's application.
     */
    private val d = Device()
    private val mesh get() = BuddyMesh.get(d.app)

    @Before
    fun freshMesh() {
        Device.newProcess()
    }

    /**
     * sees fails with the whole screen in its message, naming the first text it lacks; lacks is
     * its inverse.
     */
    private fun sees(vararg texts: String) = d.screen().let { s -> texts.forEach { assertTrue("screen lacks \"$it\":\n$s", it in s) } }
    private fun lacks(vararg texts: String) = d.screen().let { s -> texts.forEach { assertFalse("screen shows \"$it\":\n$s", it in s) } }
    /**
     * Returns only the most recent toast, so each check reads it right after the tap that shows
     * it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun startsAndShowsItsCards() {
        d.launch()
        // Every card title the main screen shows, in the order listed.
        sees("COMPANION", "ACCESS", "QUICK MODEL SETUP", "INTELLIGENCE MESH", "AI INTELLIGENCE NETWORK", "UNIVERSAL AI MESH",
            "TERMUX INTELLIGENCE ENGINE", "AI ACQUISITION & RUNTIME", "OMNI-ROUTER", "GALAXY AI", "AUTOPILOT", "TASKS & HISTORY",
            "LOOK & BEHAVIOUR", "SKILLS", "MEMORY", "GOALS & OUTCOME", "ABOUT YOU", "WORKSPACE & CAPABILITIES", "SECURITY & AUDIT")
    }

    // ---- Models: quick setup, providers, routing ----

    @Test
    fun quickModelSetupSaves() {
        d.launch()
        d.type("Endpoint base URL", "http://127.0.0.1:11434/v1")
        d.type("Model name", "llama3.2")
        // The hint says a blank key keeps the stored one; here a key is given so the test can
        // trace where it is kept.
        d.type("API key (blank keeps the stored key)", "sk-local")
        d.tap("Save")
        // The shown endpoint is the base URL with /chat/completions appended, and the model line
        // is marked DEFAULT.
        sees("Saved. Default endpoint: http://127.0.0.1:11434/v1/chat/completions", "llama3.2 · DEFAULT")
        assertEquals("Model settings saved", toast())
        assertEquals("llama3.2", mesh.prefs.aiConfig.model)
        // Quick setup also writes the default provider, not only the preferences.
        val stored = mesh.providers.provider(mesh.providers.defaultId())!!
        assertEquals("http://127.0.0.1:11434/v1" to "llama3.2", stored.baseUrl to stored.model)
        // The key goes to the provider store's vault, never into the plain preferences.
        assertEquals("sk-local" to "", stored.apiKey to mesh.prefs.aiConfig.apiKey)
    }

    @Test
    fun quickModelSetupFillsBlankFieldsWithDefaults() {
        d.launch()
        // A whitespace-only base URL and an empty model both fall back to AiConfig.DEFAULTS, and
        // the status line shows the defaults' full chat completions URL.
        d.type("Endpoint base URL", " ")
        d.type("Model name", "")
        d.tap("Save")
        val defaults = AiConfig.DEFAULTS
        assertEquals(defaults.baseUrl to defaults.model, mesh.prefs.aiConfig.let { it.baseUrl to it.model })
        sees("Saved. Default endpoint: ${defaults.chatCompletionsUrl()}")
    }

    @Test
    fun providerIsAddedMadeDefaultAndDeleted() {
        d.launch()
        d.tap("Add provider")
        d.type("Name, e.g. Work GPT", "Lab Llama")
        d.type("Base URL", "http://127.0.0.1:11434/v1")
        d.type("Model", "qwen3")
        d.type("API key", "sk-lab")
        d.dialog("Save")
        // Gives the dialog's save time to finish before the toast is read.
        d.waitFor(300)
        assertEquals("Provider added.", toast())
        val lab = mesh.providers.providers().single { it.name == "Lab Llama" }
        assertEquals("qwen3" to "sk-lab", lab.model to lab.apiKey)
        sees("Lab Llama", "· qwen3")

        // tapIn keeps the tap inside the Lab Llama row, away from other providers' buttons.
        d.tapIn("Lab Llama", "Make default")
        assertEquals(lab.id, mesh.providers.defaultId())
        sees("qwen3 · DEFAULT")

        d.tapIn("Lab Llama", "Delete")
        assertTrue(mesh.providers.providers().none { it.id == lab.id })
        lacks("Lab Llama")
    }

    @Test
    fun roleIsAssignedAModelAndAutoClearsIt() {
        // Saved before launch so the role spinners list it when the activity builds them.
        val lab = ProviderConfig(name = "Lab Llama", kind = ProviderKind.OPENAI_COMPATIBLE, baseUrl = "http://127.0.0.1:11434/v1", model = "qwen3")
        mesh.providers.save(lab)
        d.launch()
        d.pick("Lab Llama")  // the first role spinner: Planner
        assertEquals(lab.id, mesh.providers.routing()[AgentRole.PLANNER])
        sees("Planner\n<Lab Llama ▾>")
        // Auto removes the role's entry from routing rather than storing a blank id.
        d.pick("Auto (default)")
        assertFalse(AgentRole.PLANNER in mesh.providers.routing())
    }

    @Test
    fun routingModeAndStrategyAreStored() {
        d.launch()
        d.pick("All-AI collaboration")
        d.pick("Critique")
        // The stored values are the names COLLABORATE and CRITIQUE, not the spinner labels.
        assertEquals("COLLABORATE" to "CRITIQUE", mesh.prefs.aiMode to mesh.prefs.aiStrategy)
        sees("<All-AI collaboration ▾>", "<Critique ▾>")
    }

    // ---- Goals ----

    private fun seedGoal() = mesh.goalEngine.createGoal("Run a 10k", "finish under 50 minutes")

    @Test
    fun goalIsCreated() {
        d.launch()
        d.tap("New goal")
        d.type("Goal, e.g. Launch my side business", "Run a 10k")
        d.type("What does success look like?", "finish under 50 minutes")
        d.dialog("Create")
        assertEquals("Goal created", toast())
        assertEquals("Run a 10k", mesh.goals.all().single().title)
        // The summary counts active goals and all goals.
        sees("1 active · 1 total", "Run a 10k", "finish under 50 minutes")
    }

    @Test
    fun goalResultIsRecorded() {
        val goal = seedGoal()
        d.launch()
        d.tapIn("Run a 10k", "Record result")
        d.type("Outcome measured, e.g. monthly income", "minutes")
        d.type("Target value", "50")
        d.type("Measured result now", "55")
        d.type("Evidence or source", "parkrun")
        d.dialog("Save")
        assertEquals("Measurement saved", toast())
        val stored = mesh.goals.byId(goal.id)!!
        // The typed target and measurement are stored as doubles: 50 becomes 50.0 and 55 becomes
        // 55.0.
        assertEquals(Triple("minutes", 50.0, 55.0), Triple(stored.metricName, stored.targetValue, stored.currentValue))
        sees("Outcome metric: ${stored.metricLabel()}")
    }

    @Test
    fun goalIsPausedThenResumedFromItsCardAndAnotherAchieved() {
        val paused = seedGoal()
        val done = mesh.goalEngine.createGoal("Learn Kotlin", "ship an app")
        d.launch()
        d.tapIn("Run a 10k", "Pause")
        d.tapIn("Learn Kotlin", "Achieved")
        assertEquals(GoalStatus.PAUSED to GoalStatus.ACHIEVED, mesh.goals.byId(paused.id)!!.status to mesh.goals.byId(done.id)!!.status)
        // Pausing one goal and marking the other achieved takes the active count from 2 to 0;
        // resuming brings it back to 1 while the total stays 2.
        sees("0 active · 2 total", "Paused · ")
        d.tapIn("Run a 10k", "Resume")
        assertEquals(GoalStatus.ACTIVE, mesh.goals.byId(paused.id)!!.status)
        sees("1 active · 2 total", "Active · ")
    }

    @Test
    fun aGoalsTaskReachesOnlyItsOwnMilestonesAndIsKeptWhenTheGoalIsPaused() {
        // The goal gets one blocker and is saved again, so the DONE update below has something to
        // clear.
        val goal = seedGoal().apply { blockers += "No race booked" }.also { mesh.goals.save(it) }
        d.launch()
        // Both steps are already DONE with the same expected output.
        val steps = listOf("Find a training plan", "Book a race").mapIndexed { i, s -> PlanStep(i, s, EngineKind.RESEARCH, emptyList(), "booked", StepStatus.DONE, "done") }
        val task = TaskRecord(goal = "Run a 10k", goalId = goal.id, plan = TaskPlan("Run a 10k", steps), status = TaskStatus.RUNNING)
        MeshBus.task(task)
        // A RUNNING update for the goal's task leaves its single milestone PLANNED.
        assertEquals(OutcomeState.PLANNED, mesh.goals.byId(goal.id)!!.milestones.single().state)
        d.tapIn("Run a 10k", "Pause")
        // apply changes the same record before it is sent again; the paused goal must stay paused,
        // while its blockers are cleared.
        MeshBus.task(task.apply { status = TaskStatus.DONE })
        assertEquals(GoalStatus.PAUSED to emptyList<String>(), mesh.goals.byId(goal.id)!!.let { it.status to it.blockers })
    }

    @Test
    fun goalIsDeleted() {
        seedGoal()
        d.launch()
        d.tapIn("Run a 10k", "Delete")
        assertTrue(mesh.goals.all().isEmpty())
        // With no goals left the card shows its empty-state text.
        sees("0 active · 0 total", "No goals yet.")
    }

    // ---- Skills and autopilot ----

    @Test
    fun repeatingSkillIsAddedWithItsAutopilotJobAndDeleted() {
        d.launch()
        d.tap("Add skill")
        d.type("Name", "Standup digest")
        // Blank entries between commas are dropped and the rest trimmed: "standup, , daily digest"
        // becomes [standup, daily digest].
        d.type("Trigger phrases, comma separated", "standup, , daily digest")
        d.type("Prompt the buddy should follow", "Summarise yesterday's notes")
        d.run("type Repeat every N minutes (0 = manual) = 30")
        d.dialog("Save")
        val skill = mesh.skillStore.all().single { it.name == "Standup digest" }
        assertEquals(listOf("standup", "daily digest") to 30, skill.triggers to skill.scheduleMinutes)
        // A non-zero repeat creates one autopilot job linked to the skill by skillId.
        assertEquals(skill.id, mesh.autopilot.jobs().single().skillId)
        sees("Standup digest", "Triggers: standup, daily digest", "Scheduled every 30 minutes via autopilot", "Skill: Standup digest")

        // The triggers line picks the skill's row, since the name also shows on the job's row as
        // "Skill: Standup digest".
        d.tapIn("Triggers: standup, daily digest", "Delete")
        assertTrue(mesh.skillStore.all().none { it.id == skill.id })
        lacks("Triggers: standup, daily digest")
    }

    @Test
    fun autopilotJobIsAddedToggledAndDeleted() {
        d.launch()
        d.tap("Add job")
        d.type("Job name", "Inbox sweep")
        d.type("What should Buddy do each time?", "Summarise new mail")
        d.dialog("Save")
        assertEquals("Job scheduled", toast())
        val job = mesh.autopilot.jobs().single()
        // A new job starts enabled, and its row says it needs approval.
        assertEquals(Triple("Inbox sweep", "Summarise new mail", true), Triple(job.name, job.goal, job.enabled))
        sees("Inbox sweep", "approval required", "[x] Enabled")

        // Tapping the checkbox flips the stored flag and the box shown, without a dialog.
        d.tap("Enabled")
        assertFalse(mesh.autopilot.jobs().single().enabled)
        sees("[ ] Enabled")

        d.tapIn("Inbox sweep", "Delete")
        assertTrue(mesh.autopilot.jobs().isEmpty())
        sees("No scheduled jobs.")
    }

    // ---- The rules the form jobs rest on ----

    @Test
    fun aHalfWrittenStoreFileIsKeptAsideBeforeTheNextSaveReplacesIt() {
        // A JSON array cut off mid-string, so no store can parse it.
        val half = "[{\"id\":\"x\",\"title\":\"Half"
        // The same broken text goes into each store file before launch, so every store meets it
        // when it next loads.
        val files = listOf("goals.json", "autopilot.json", "tasks.json", "memory.json", "user_model.json", "conversation.json").map { File(d.app.filesDir, it).apply { writeText(half) } }
        d.launch()
        d.tap("New goal")
        d.type("Goal, e.g. Launch my side business", "Run a 10k")
        d.type("What does success look like?", "finish under 50 minutes")
        d.dialog("Create")
        d.tap("Add job")
        d.type("Job name", "Inbox sweep")
        d.type("What should Buddy do each time?", "Summarise new mail")
        d.dialog("Save")
        mesh.taskStore.save(TaskRecord(goal = "Check the battery level"))
        mesh.memory.add(MemoryType.KNOWLEDGE, "The office is in Leeds")
        mesh.userModel.observe("I prefer short answers")
        mesh.conversation.append(Turn("user", "hello"))
        // Each unreadable file must be kept next to it with .bad appended to its full path, still
        // holding the broken text, after the next save replaced it.
        files.forEach { assertEquals(it.name, half, File("$it.bad").readText()) }
    }

    @Test
    fun blankRequiredFieldsAreRefusedAndNothingIsStored() {
        val goal = seedGoal()
        d.launch()
        d.tap("New goal")
        d.type("Goal, e.g. Launch my side business", "Only a title")
        d.dialog("Create")
        assertEquals("Goal and outcome are both required", toast())

        d.tapIn("Run a 10k", "Record result")
        d.type("Target value", "50")
        d.dialog("Save")
        assertEquals("What outcome should be measured?", toast())

        d.tap("Add skill")
        d.type("Name", "No prompt")
        d.dialog("Save")
        assertEquals("Name and prompt are required", toast())

        d.tap("Add job")
        // A whitespace-only goal counts as blank as well.
        d.type("What should Buddy do each time?", " ")
        d.dialog("Save")
        assertEquals("Name and goal are required", toast())

        assertEquals(listOf(goal.id), mesh.goals.all().map { it.id })
        // The refused measurement left the metric untouched: an empty name and a 0.0 target.
        assertEquals("" to 0.0, mesh.goals.byId(goal.id)!!.let { it.metricName to it.targetValue })
        assertTrue(mesh.skillStore.all().none { it.name == "No prompt" })
        assertTrue(mesh.autopilot.jobs().isEmpty())
        // None of the refused entries reached the screen either.
        lacks("Only a title", "No prompt")
        sees("No scheduled jobs.")
    }

    // ---- Memory, user model, workspace, audit, look ----

    @Test
    fun memoryClears() {
        with(mesh) {
            conversation.append(Turn("user", "hello buddy"))
            notes.add("buy oat milk")
            memory.add(MemoryType.KNOWLEDGE, "The office is in Leeds")
        }
        d.launch()
        // The summary line counts memories by type, conversation turns and notes.
        sees("1 Knowledges · 1 turns · 1 notes", "[Knowledge] The office is in Leeds")
        d.tap("Clear conversation")
        assertEquals("Conversation cleared", toast())
        d.tap("Clear notes")
        assertEquals("Notes cleared", toast())
        sees("1 Knowledges · 0 turns · 0 notes")
        d.tap("Clear all memory")
        assertEquals("Memory cleared", toast())
        // Clear all memory also empties the conversation and the notes.
        assertTrue(mesh.conversation.load().isEmpty() && mesh.notes.all().isEmpty() && mesh.memory.all().isEmpty())
        sees(" · 0 turns · 0 notes", "No stored memories yet.")
    }

    @Test
    fun userTraitIsPinnedAndForgotten() {
        // observe returns the new trait, which is not null here.
        val trait = mesh.userModel.observe("I prefer short answers")!!
        d.launch()
        d.tapIn("I prefer short answers", "Pin")
        assertTrue(mesh.userModel.all().single().pinned)
        // After pinning, the counts read 1 validated and 1 observed, and the button turns to
        // Unpin.
        sees("1 validated · 1 observed", "· pinned", "[ Unpin ]")
        d.tapIn("I prefer short answers", "Forget")
        assertTrue(mesh.userModel.all().none { it.id == trait.id })
        sees("0 validated · 0 observed", "Nothing validated yet.")
    }

    @Test
    fun emailDraftGrantIsDisabledEnabledAndRevoked() {
        d.launch()
        d.tap("Allow email drafts")
        assertEquals("Email drafts allowed", toast())
        val grant = mesh.workspaceStore.grants().single()
        assertEquals("email.mail_app" to PermissionLevel.CREATE_EDIT, grant.capabilityId to grant.level)
        sees("1 grant(s)", "email.mail_app · ${grant.level.label}", "Mail app drafts")

        d.tapIn("Mail app drafts", "Disable")
        assertFalse(mesh.workspaceStore.grants().single().enabled)
        // A disabled grant stays stored but drops out of the count, and its row gains · disabled.
        sees("0 grant(s)", "email.mail_app · ${grant.level.label} · disabled")
        d.tapIn("Mail app drafts", "Enable")
        assertTrue(mesh.workspaceStore.grants().single().enabled)

        d.tapIn("Mail app drafts", "Revoke")
        assertEquals("Access revoked", toast())
        // Revoke removes the grant from the store, unlike Disable.
        assertTrue(mesh.workspaceStore.grants().isEmpty())
        lacks("Mail app drafts")
    }

    @Test
    fun auditLogClears() {
        mesh.security.audit.record("buddy", "open_app", "Maps", "allowed", "opened")
        d.launch()
        // The audit row shows the action, its target, the decision and the outcome.
        sees("open_app Maps · allowed · opened")
        d.tap("Clear audit log")
        assertEquals("Audit log cleared", toast())
        assertTrue(mesh.security.audit.all().isEmpty())
        sees("No audited actions yet.")
    }

    @Test
    fun lookAndBehaviourControlIsStored() {
        d.launch()
        d.pick(MovementMode.PATROL_EDGES.label)
        assertEquals(MovementMode.PATROL_EDGES, mesh.prefs.customization.movementMode)
        // PATROL_EDGES shows in the spinner under its label Patrol.
        sees("Movement mode\n<Patrol ▾>")
        d.run("tap Accent colour #3")
        assertEquals("Accent colour: Lime", toast())
        // The third swatch stores its ARGB value as an Int; toInt turns the Long literal into that
        // signed Int.
        assertEquals(0xFF9DF06B.toInt(), mesh.prefs.customization.accentColor)
    }
}
