/*
 * Drives the buddy end to end on a Robolectric [Device] against an in-process HTTP server on
 * loopback that answers the OpenAI-style chat completions path. setUp resets the process
 * singletons, starts the server on a free port, launches the device, turns goal mode off and
 * points the mesh's providers at the server, so every model call in a test lands there. Tests then
 * tap, type and read the screen dump and check the mesh's stores. Each request body is kept in
 * requests so tests can count model calls or read prompts, and the holding flag with the held
 * semaphore lets a test freeze the server mid-request while it acts on a waiting task.
 */
package com.evsatra.buddy

import android.app.NotificationManager
import android.os.Looper
import com.evsatra.buddy.ai.ToolCall
import com.evsatra.buddy.core.AiConfig
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.core.MovementMode
import com.evsatra.buddy.core.BuddyMotionEngine
import com.evsatra.buddy.device.Device
import com.evsatra.buddy.mesh.AutopilotJob
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.mesh.StepStatus
import com.evsatra.buddy.mesh.TaskRecord
import com.evsatra.buddy.mesh.TaskStatus
import com.evsatra.buddy.mesh.TaskStore
import com.evsatra.buddy.overlay.BuddyOverlayService
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The jobs of the buddy (overlay service, chat panel, radial menu, approvals, tools, background
 * tasks) run on the [Device], with a model stand-in on loopback that restates the last user
 * message, answers `call <tool> <json>` with that tool call and then restates the tool result.
 * Plus the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BuddyJobsTest {
    /**
     * Every request body the server parsed, in arrival order; thread-safe because the server
     * thread appends while the test thread reads its size and entries.
     */
    private val requests = CopyOnWriteArrayList<JSONObject>()
    private lateinit var server: HttpServer
    private lateinit var device: Device
    /** While [holding] is set, the stand-in holds each request until the test releases [held] (10 s at most). */
    @Volatile private var holding = false
    /**
     * Starts with no permits, so a held request waits for the test's release, and each release
     * frees exactly one request.
     */
    private val held = Semaphore(0)
    /**
     * A getter rather than a stored value, so each access resolves against the device set up for
     * the current test.
     */
    private val mesh get() = BuddyMesh.get(device.app)

    @Before
    fun setUp() {
        // The mesh and prefs are per-process singletons; each test gets a fresh application.
        Device.newProcess()
        // Port 0 lets the OS choose a free port; the chosen one is read back from server.address
        // when the provider URL is built below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/chat/completions") { ex ->
            val body = JSONObject(ex.requestBody.bufferedReader().readText()).also { requests += it }
            val messages = body.getJSONArray("messages")
            val last = messages.getJSONObject(messages.length() - 1)
            // Only the last message decides the reply. (?s) lets the argument span lines; group 1
            // is the tool name and group 2 the raw argument text, passed on unparsed, e.g. call
            // recall {"query":"tea"} gives recall and {"query":"tea"}.
            val call = Regex("(?s)^call (\\w+) (.*)$").find(last.optString("content"))
            // tryAcquire gives up after 10 s, so a test that never releases only delays this reply
            // instead of blocking the server for good.
            if (holding) held.tryAcquire(10, TimeUnit.SECONDS)
            val message = JSONObject().put("role", "assistant")
            // A tool call is returned only when the last message is the user's, matches the
            // pattern and the request offers tools; once the app sends the tool result back, the
            // last message is no longer the user's, so the next reply restates that result as
            // text.
            if (last.optString("role") == "user" && call != null && body.has("tools")) {
                // The id is built from the running request count, so each tool call in a test gets
                // a distinct id.
                message.put("content", JSONObject.NULL).put("tool_calls", JSONArray().put(JSONObject().put("id", "call_${requests.size}")
                    .put("type", "function").put("function", JSONObject().put("name", call.groupValues[1]).put("arguments", call.groupValues[2]))))
            } else message.put("content", "stand-in: ${last.optString("content")}")
            // The smallest response shape the client needs: one choice holding one message.
            val out = JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message))).toString().toByteArray()
            // The exact byte length is sent as the content length before the body is written.
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
        device = Device().launch()
        BuddyPrefs.get(device.app).goalModeEnabled = false
        // The base URL ends in /v1, so the chat completions path the app appends to it lands on
        // the context registered above.
        mesh.providers.syncLegacy(AiConfig(baseUrl = "http://127.0.0.1:${server.address.port}/v1", model = "stand-in"))
    }

    @After
    fun tearDown() {
        // Destroys every service the device started so none outlives the test; the server then
        // stops with no grace delay.
        device.services.values.forEach { it.destroy() }
        server.stop(0)
    }

    private fun startBuddy() {
        // The permission is granted first because starting without it only opens the permission
        // screen, as startWithoutOverlayPermissionOpensItsScreen checks; the 700 ms wait lets the
        // service put up its windows.
        device.run("grant overlay")
        device.tap("Start buddy")
        device.waitFor(700)
    }

    /** Types [text] into the chat panel, sends it and waits until [expect] shows. */
    private fun chat(text: String, expect: String) {
        // Opens the panel only if its input is not already showing, so consecutive chat calls
        // reuse the open panel.
        if ("Message Buddy" !in device.screen()) device.tap("Chat panel")
        device.type("Message Buddy", text)
        device.tap("Send")
        waitUntil { expect in device.screen() }
    }

    /**
     * Checks test first, so a condition already true returns at once; otherwise it waits 200 ms
     * through the device between checks and fails with the current screen dump once ms of
     * wall-clock time (15 s by default) have passed.
     */
    private fun waitUntil(ms: Long = 15_000, test: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!test()) {
            assertTrue("timed out:\n${device.screen()}", System.currentTimeMillis() < end)
            device.waitFor(200)
        }
    }

    /**
     * Reads the private engine field of the running overlay service by reflection; getValue throws
     * if the device has no such service.
     */
    private fun engine() = device.services.getValue(BuddyOverlayService::class.java.name).get()
        .let { s -> s.javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(s) as BuddyMotionEngine }

    @Test
    fun startAndStopBuddy() {
        startBuddy()
        assertTrue(BuddyOverlayService.isRunning())
        // The screen dump lists running services as "service running: <name>".
        assertTrue("service running: BuddyOverlayService" in device.screen())
        device.tap("Stop buddy")
        assertFalse(BuddyOverlayService.isRunning())
    }

    @Test
    fun startWithoutOverlayPermissionOpensItsScreen() {
        device.tap("Start buddy")
        val screen = device.screen()
        assertTrue("toast: Grant the overlay permission first." in screen)
        assertTrue("opened: android.settings.action.MANAGE_OVERLAY_PERMISSION package:${device.app.packageName}" in screen)
        assertFalse(BuddyOverlayService.isRunning())
    }

    @Test
    fun chatPanelOpensAndCloses() {
        startBuddy()
        device.tap("Chat panel")
        assertTrue("[Message Buddy: ]" in device.screen())
        device.tap("Close")
        assertFalse("Message Buddy" in device.screen())
    }

    @Test
    fun chatMessageGetsTheModelsReply() {
        startBuddy()
        chat("hello buddy", "Buddy: stand-in: hello buddy")
        // The stored conversation keeps the user's text exactly as typed.
        assertEquals("hello buddy", mesh.conversation.load().first { it.role == "user" }.text)
    }

    @Test
    fun chatRunsTheToolsItAsksFor() {
        startBuddy()
        // The remember result travels through the server, which restates it as the assistant
        // reply, so the expectation carries the reply prefix.
        chat("call remember {\"text\":\"My favourite tea is sencha\"}", "Buddy: stand-in: OK: remembered")
        chat("call recall {\"query\":\"tea\"}", "⚙ recall → OK:")
        // The recall line shows before the reply that restates its result, so the remembered fact
        // is checked in the stored conversation once that reply is the last turn.
        waitUntil { mesh.conversation.load().last().let { it.role == "assistant" && "sencha" in it.text } }
        chat("call create_skill {\"name\":\"Tea time\",\"description\":\"Brews tea\",\"prompt\":\"Remind me to brew tea\"}", "⚙ create_skill → OK: saved skill Tea time")
        chat("call list_skills {}", "⚙ list_skills → OK:")
        waitUntil { mesh.conversation.load().last().text.contains("- Tea time: Brews tea") }
    }

    @Test
    fun startTaskRunsThroughTheQueueAndShowsInTasks() {
        startBuddy()
        // start_task only queues; the test finds the record by its goal, waits for it to reach a
        // terminal state, then checks a plan was made and a finish notification was posted on the
        // overlay channel.
        chat("call start_task {\"goal\":\"Check the battery level\"}", "⚙ start_task → OK: queued task")
        val task = mesh.taskStore.all().first { it.goal == "Check the battery level" }
        waitUntil { mesh.taskStore.byId(task.id)!!.isTerminal }
        assertTrue(mesh.taskStore.byId(task.id)!!.plan!!.steps.isNotEmpty())
        val posted = shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.channelId == "buddy_overlay" && it.extras.getString("android.title") == "Buddy finished a task" })
        // Resume a paused task, then pause and cancel one, from Tasks & history.
        val paused = TaskRecord(goal = "Paused work", status = TaskStatus.PAUSED).also { mesh.taskStore.save(it) }
        device.run("return")
        device.tap("Resume")
        waitUntil { mesh.taskStore.byId(paused.id)!!.isTerminal }
        // A skill's task resumed past its first step runs the skill's fresh plan from the start.
        val skillTask = TaskRecord(goal = "Morning briefing", source = "skill:skill_briefing", status = TaskStatus.PAUSED, stepIndex = 1).also { mesh.taskStore.save(it) }
        // Refresh reloads the list so the newly saved record shows, and tapIn keeps the tap inside
        // that task's row.
        device.tap("Refresh")
        device.tapIn(skillTask.id, "Resume")
        waitUntil { mesh.taskStore.byId(skillTask.id)!!.isTerminal }
        assertEquals(StepStatus.DONE, mesh.taskStore.byId(skillTask.id)!!.plan!!.steps.first().status)
        // Pause and Cancel take effect as soon as they are tapped: the stored status changes
        // before any further wait.
        val running = TaskRecord(goal = "Running work", status = TaskStatus.RUNNING).also { mesh.taskStore.save(it) }
        device.tap("Refresh")
        device.tap("Pause")
        assertEquals(TaskStatus.PAUSED, mesh.taskStore.byId(running.id)!!.status)
        device.tap("Cancel")
        assertEquals(TaskStatus.CANCELLED, mesh.taskStore.byId(running.id)!!.status)
    }

    @Test
    fun aTaskPausedOrCancelledWhileItPlansOrRunsStaysSo() {
        // Set before enqueueing so the very first request, the plan, is held too.
        holding = true
        val task = mesh.queue.enqueue("Summarise the tea page", "chat")
        // Each stop lands while the stand-in holds the task's next request: its plan, its one step, its final answer.
        listOf("Pause" to "Paused · paused", "Pause" to "1/1 steps", "Cancel" to "Cancelled · cancelled").forEachIndexed { i, (button, shows) ->
            if (i > 0) device.tapIn(task.id, "Resume")
            // Request i + 1 has arrived and is held, so the stop lands while that model call is
            // still open.
            waitUntil { requests.size == i + 1 }
            device.tap("Refresh")
            device.tapIn(task.id, button)
            // Holding stays on after a Pause so the request sent after the next Resume is held as
            // well.
            holding = button == "Pause" // after the Cancel the stand-in answers at once
            // Frees the held request; its reply arrives after the stop, and the check below
            // expects the stopped status to stick and no result to be stored.
            held.release()
            // The queue has no active task once the interrupted run has wound down.
            waitUntil { mesh.queue.activeTaskId == null }
            device.tap("Refresh")
            assertTrue(device.screen(), shows in device.screen() && mesh.taskStore.byId(task.id)!!.result.isEmpty())
        }
        // Resumed after its done step, the task went on to the final answer without running the step again.
        assertTrue(requests[2].toString().contains("You are the synthesizer"))
    }

    @Test
    fun riskyToolAsksInTheOverlayAndDenyRefusesIt() {
        startBuddy()
        chat("call ai_remove {\"resource\":\"tiny-model\"}", "Approve this action?")
        // Denying in the overlay dialog makes the tool return a BLOCKED result, which shows as the
        // tool line.
        device.dialog("Deny")
        waitUntil { "⚙ ai_remove → BLOCKED" in device.screen() }
    }

    @Test
    fun anUnansweredApprovalTimesOutDeniedAndItsPromptCloses() {
        startBuddy()
        chat("call ai_remove {\"resource\":\"tiny-model\"}", "Approve this action?")
        // Nobody answers within the broker's 120 seconds.
        waitUntil(130_000) { "⚙ ai_remove → BLOCKED" in device.screen() }
        // The prompt must also be gone from the screen, not merely answered.
        assertFalse(device.screen(), "Approve this action?" in device.screen())
    }

    @Test
    fun riskyToolAsksInMainActivityWhenTheBuddyIsStopped() {
        var result = ""
        // execute blocks until the approval is answered, so it runs on its own thread while the
        // test answers the dialog on the main activity; join caps the wait at 5 s and gives the
        // test thread the result.
        val worker = thread { result = mesh.tools.execute(ToolCall("1", "ai_remove", "{\"resource\":\"tiny-model\"}")) }
        waitUntil { "Approve this action?" in device.screen() }
        device.dialog("Deny")
        worker.join(5_000)
        assertTrue(result, result.startsWith("BLOCKED"))
    }

    @Test
    fun aSkillsTriggerPhraseRunsTheSkill() {
        startBuddy()
        chat("catch me up please", "Buddy: stand-in: catch me up please")
        // The phrase is part of the user's text; the check reads the first message of the latest
        // request to find the skill's procedure added there.
        assertTrue(requests.last().getJSONArray("messages").getJSONObject(0).getString("content").contains("Active skill procedure (Morning briefing)"))
    }

    @Test
    fun anOmniLineGoesToTheOmniRouter() {
        startBuddy()
        chat("@omni status", "OMNI")
        // The @omni line is answered without any request to the server.
        assertTrue(requests.isEmpty())
    }

    @Test
    fun radialMenuShowsItsEntries() {
        startBuddy()
        device.tap("Radial menu")
        val screen = device.screen()
        // The radial menu renders each entry as "[ label ]".
        listOf("Chat", "Talk", "Tasks", "Hide").forEach { assertTrue(it, "[ $it ]" in screen) }
        device.tap("Hide")
        assertFalse(BuddyOverlayService.isRunning())
    }

    @Test
    fun talkSendsWhatTheMicrophoneHearsAndSpeaksTheReply() {
        startBuddy()
        device.run("grant android.permission.RECORD_AUDIO")
        device.tap("Speak replies out loud")
        device.tap("Radial menu")
        device.run("hear what is the weather")
        device.tap("Talk")
        val seen = StringBuilder()
        // seen keeps every screen read, because the transcript and the spoken line need not be on
        // screen at the same moment; the heard words were queued before Talk was tapped.
        waitUntil { "spoken: stand-in: what is the weather" in seen.append(device.screen()) }
        assertTrue(seen.toString(), "You: what is the weather\nBuddy: stand-in: what is the weather" in seen)
    }

    private fun buddyShown() = "=== overlay View ===" in device.screen()

    @Test
    fun theBuddyHidesWhileTheScreenIsOffOnlyWhenSetTo() {
        startBuddy()
        device.tap("Chat panel")
        device.run("screen off")
        // With the setting at its default, exactly one window is left while the screen is off, and
        // the panel is back with the buddy when it turns on.
        assertEquals(1, device.windows().size)
        device.run("screen on")
        assertTrue(buddyShown() && "[Message Buddy: ]" in device.screen())
        device.tap("Hide when the screen turns off")
        device.run("screen off")
        // After the toggle, turning the screen off leaves the buddy and its open panel shown.
        assertTrue(buddyShown() && "[Message Buddy: ]" in device.screen())
    }

    @Test
    fun theBuddyDucksWhileAKeyboardIsOpenOnlyWhenSetTo() {
        startBuddy()
        device.run("accessibility BuddyAccessibilityService")
        // The buddy is hidden while the keyboard app is open and back once it closes; after the
        // toggle it stays shown.
        device.run("keyboard com.example.keyboard | button q | button w")
        assertFalse(buddyShown())
        device.run("close com.example.keyboard")
        assertTrue(buddyShown())
        device.tap("Duck away when the keyboard opens")
        device.run("keyboard com.example.keyboard | button q | button w")
        assertTrue(buddyShown())
    }

    @Test
    fun aLookAndBehaviourChangeReachesTheRunningBuddy() {
        startBuddy()
        // The live engine is read rather than the stored prefs, so the check shows the pick
        // reached the running service; the 200 ms wait gives the change time to arrive.
        assertEquals(MovementMode.FLOAT_IDLE, engine().customization.movementMode)
        device.pick(MovementMode.FREE_ROAM.label)
        device.waitFor(200)
        assertEquals(MovementMode.FREE_ROAM, engine().customization.movementMode)
    }

    @Test
    fun autopilotRunNowRunsTheJobsGoalAsATask() {
        // The job is saved straight into the autopilot store, and Run now starts it from the main
        // screen.
        mesh.autopilot.save(AutopilotJob(name = "Battery check", goal = "Report the battery level"))
        device.run("return")
        device.tap("Run now")
        waitUntil { "Approve this action?" in device.screen() }
        // The agent service is running while the task waits for approval.
        assertTrue("service running: AgentService" in device.screen())
        device.dialog("Approve")
        val task = mesh.taskStore.all().first { it.goal == "Report the battery level" }
        // Autopilot tasks carry a source beginning with autopilot:.
        assertTrue(task.source.startsWith("autopilot:"))
        waitUntil { mesh.taskStore.byId(task.id)!!.status == TaskStatus.DONE }
        // The agent service stops itself once the queue is idle.
        waitUntil { "service running: AgentService" !in device.screen() }
    }

    @Test
    fun anAddedJobRunsOnItsOwnWhenItsAlarmComes() {
        device.run("return")
        device.tap("Add job")
        device.type("Job name", "Minute check")
        device.type("What should Buddy do each time?", "Count the open tasks")
        device.dialog("Save")
        device.run("later 1")
        waitUntil { "Approve this action?" in device.screen() }
        // The approval prompt names the job's goal.
        assertTrue("Count the open tasks" in device.screen())
    }

    @Test
    fun blockedSchemesAndPasswordFieldsAreRefused() {
        // A javascript: URL and typing into a field labelled Password both come back as BLOCKED
        // result strings rather than as exceptions.
        assertTrue(mesh.tools.execute(ToolCall("1", "browser_open", "{\"url\":\"javascript:alert(1)\"}")).startsWith("BLOCKED"))
        assertTrue(mesh.tools.execute(ToolCall("2", "screen_type", "{\"label\":\"Password\",\"text\":\"hunter2\"}")).startsWith("BLOCKED"))
    }

    @Test
    fun anUnknownToolIsAnError() {
        // Unknown names return an ERROR result string rather than throwing.
        assertTrue(mesh.tools.execute(ToolCall("1", "teleport", "{}")).startsWith("ERROR: unknown tool"))
    }

    @Test
    fun everyToolNameTheCodeUsesIsJoined() {
        val names = mesh.tools.toolNames()
        listOf("web_search", "fetch_url", "browser_open", "browser_read", "browser_act", "screen_read", "screen_tap", "screen_type",
            "vision_look", "vision_tap", "remote_browse", "start_task", "task_status", "goal_create", "goal_progress", "goal_metric",
            "goal_adapt", "outcome_review", "ai_ask", "ai_call", "universal", "engine_pair", "engine_run", "ai_install", "ai_remove",
            "omni_router", "studio_modify", "studio_deploy", "remember", "recall", "create_skill", "list_skills", "device_status",
            "notification_summary", "list_apps", "launch_app", "pages_list", "pages_read", "workspace").forEach { assertTrue(it, it in names) }
        // specsFor must return one spec for each registered name, so no registered tool lacks a
        // spec.
        assertEquals(names.size, mesh.tools.specsFor(names).size)
    }

    @Test
    fun theQueueSurvivesARestartThroughTaskStore() {
        // A second TaskStore over the same application finds the record the first one saved;
        // recover turns a RUNNING record back into QUEUED with a note.
        TaskStore(device.app).save(TaskRecord(goal = "Interrupted work", status = TaskStatus.RUNNING))
        val recovered = TaskStore(device.app).recover().first { it.goal == "Interrupted work" }
        assertEquals(TaskStatus.QUEUED, recovered.status)
        assertEquals("resumed after restart", recovered.note)
        // Runs any work left posted on the main looper before teardown.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
