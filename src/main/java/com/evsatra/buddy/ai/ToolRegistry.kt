/*
 * Registers fixed tools once in init and answers model tool calls through execute. For each call,
 * execute looks the name up among the fixed tools and then among tools built fresh from the mesh's
 * connectors, parses the arguments, authorizes them and runs the handler. Any exception becomes an
 * ERROR string, so a handler may throw freely. Most handlers reach their engines through m, so
 * mesh must be set before those tools can work. fetch, browser_read and pages_read share the
 * static PageWorkspace, so fetched pages later show up in pages_list.
 */
package com.evsatra.buddy.ai

import android.content.Context
import com.evsatra.buddy.ai.network.AIMode
import com.evsatra.buddy.ai.network.AIStrategy
import com.evsatra.buddy.ai.network.MultiModelCoordinator
import com.evsatra.buddy.ai.universal.McpUniversalAdapter
import com.evsatra.buddy.bridge.AppLauncher
import com.evsatra.buddy.bridge.BuddyAccessibilityService
import com.evsatra.buddy.bridge.DeviceContext
import com.evsatra.buddy.bridge.NotifyBridge
import com.evsatra.buddy.browser.BrowserEngine
import com.evsatra.buddy.browser.PageWorkspace
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.core.MovementMode
import com.evsatra.buddy.core.NotesStore
import com.evsatra.buddy.goal.OutcomeState
import com.evsatra.buddy.mesh.AgentService
import com.evsatra.buddy.mesh.MeshServices
import com.evsatra.buddy.security.GuardResult
import com.evsatra.buddy.security.SecurityEngine
import com.evsatra.buddy.security.SecurityGuard
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The tools a model may call. Each tool is a name mapped to its [ToolSpec] and a handler that takes
 * the JSON arguments and hands on to the engine that does the work, returning a result starting
 * with `OK:` or `ERROR:`; every call first passes [SecurityEngine.authorize] (blocked tools are
 * refused, risky ones wait for the user's Approve / Deny), and a refused call returns
 * `BLOCKED: reason`. Each connected (provider, model) pair of the AI connectors is one more tool,
 * `ai_<connector>_<model>`. Names without a tool here answer `ERROR: unknown tool <name>`.
 *
 * [mesh] is set by BuddyMesh after construction; the tools that read the service graph report an
 * error until then. [browser] is an optional browser; BuddyMesh passes null and the mesh's own
 * browser is used.
 */
class ToolRegistry(
    private val context: Context,
    private val prefs: BuddyPrefs,
    private val launcher: AppLauncher,
    private val notes: NotesStore,
    private val onStyleChanged: () -> Unit = NoOpToolAction,
    private val browser: BrowserEngine? = null,
    private val security: SecurityEngine,
) {
    /**
     * Handlers that read m throw IllegalStateException while this is null, and execute turns that
     * into an ERROR; remember, recall and list_skills check it directly instead.
     */
    var mesh: MeshServices? = null

    /**
     * Pairs the schema shown to the model with the handler that execute invokes on the parsed
     * arguments.
     */
    private class Tool(val spec: ToolSpec, val run: (JSONObject) -> String)

    /**
     * Insertion order is kept, so specs and toolNames list the fixed tools in the order init
     * registers them.
     */
    private val tools = LinkedHashMap<String, Tool>()

    /** The service graph; a tool reached before BuddyMesh sets it fails with an ERROR. */
    private val m: MeshServices get() = mesh ?: error("the service graph is not ready yet")
    /**
     * A browser given to the constructor wins; otherwise reaching the mesh's browser needs mesh to
     * be set.
     */
    private val pageBrowser: BrowserEngine get() = browser ?: m.browser

    /**
     * Registration order here is the order the model sees; registering a name a second time
     * replaces the earlier tool.
     */
    init {
        // Research and the browser.
        tool("web_search", "Search the web; returns result titles, snippets and URLs.", params("query" to "What to search for.")) { a ->
            fetch("https://html.duckduckgo.com/html/?q=" + URLEncoder.encode(a.optString("query"), "UTF-8"))
        }
        // A URL that is not http(s) is refused before any connection is opened.
        tool("fetch_url", "Download a web page as plain text.", params("url" to "An http(s) URL.")) { a ->
            if (SecurityGuard.isHttpUrl(a.optString("url"))) fetch(a.optString("url").trim()) else "ERROR: only http(s) URLs can be fetched."
        }
        // The reply string comes straight from navigate, without the OK prefix that other handlers
        // add here.
        tool("browser_open", "Open a URL in Buddy's on-screen browser window.", params("url" to "An http(s) URL.")) { a ->
            pageBrowser.navigate(a.optString("url").trim(), 30_000)
        }
        // Reads the working-set entry matching the browser's current URL, not the live page, and
        // wraps its text as untrusted.
        tool("browser_read", "Read the text of the page open in Buddy's browser.", params()) {
            PageWorkspace.find(pageBrowser.currentUrl())?.let { "OK: ${it.title}\n" + SecurityGuard.wrapUntrusted(it.url, it.text) }
                ?: "ERROR: no page is open. Use browser_open first."
        }
        // A missing optional text arrives as an empty string, because optString defaults to "".
        tool("browser_act", "Click or type on the open page.", params("action" to "click or type.", "selector" to "CSS selector or label of the element.", "text?" to "Text to type.")) { a ->
            pageBrowser.act(a.optString("action"), a.optString("selector"), a.optString("text"))
        }
        // The index numbers in this listing are what pages_read accepts as its page argument.
        tool("pages_list", "List the pages Buddy has opened or fetched.", params()) { PageWorkspace.index() }
        // Only pages already stored by fetch or the browser can match; nothing is downloaded here.
        tool("pages_read", "Read the full text of a page in the working set.", params("page" to "Its index from pages_list, or part of its URL or title.")) { a ->
            PageWorkspace.find(a.optString("page"))?.let { "OK: ${it.title}\n" + SecurityGuard.wrapUntrusted(it.url, it.text) }
                ?: "ERROR: no page in the working set matches. Use pages_list."
        }
        // Blank steps become an empty array; steps that are not valid JSON make JSONArray throw,
        // and execute reports that as an ERROR.
        tool("remote_browse", "Run ordered browser steps on the remote agent runtime.", params("url" to "Start URL.", "steps" to "JSON array of step objects.")) { a ->
            m.remote.act(a.optString("url"), JSONArray(a.optString("steps").ifBlank { "[]" }))
        }
        // The screen and vision.
        tool("screen_read", "Read the text of the screen, one numbered line per element.", params()) {
            // Service text that already starts with ERROR passes through unchanged, so the model
            // never sees "OK: ERROR".
            screen { it.describeScreen(80).let { text -> if (text.startsWith("ERROR")) text else "OK: $text" } }
        }
        // A blank or non-numeric index becomes null, leaving the label as the only way to find the
        // element.
        tool("screen_tap", "Tap an element of the screen.", params("index?" to "Line number from screen_read.", "label?" to "Visible text of the element.")) { a ->
            screen { it.tap(a.optString("index").toIntOrNull(), a.optString("label")) }
        }
        // Both arguments are required in the schema, but a missing one still arrives as an empty
        // string.
        tool("screen_type", "Type into a field of the screen.", params("label" to "The field's visible label.", "text" to "Text to type.")) { a ->
            screen { it.type(a.optString("label"), a.optString("text")) }
        }
        // Both vision tools need the mesh and pass the model's text through unchanged.
        tool("vision_look", "Describe the screen with a vision model.", params("question?" to "What to look for.")) { a -> m.vision.look(a.optString("question")) }
        tool("vision_tap", "Tap what a vision model finds on the screen.", params("description" to "What to tap.")) { a -> m.vision.tap(a.optString("description")) }
        // Background tasks and goals.
        tool("start_task", "Queue a multi-step goal; the agent team plans and runs it in the background.", params("goal" to "What to achieve.")) { a ->
            val task = m.queue.enqueue(a.optString("goal"), "chat")
            // The service is started only after the task is queued; the returned id is what
            // task_status takes.
            AgentService.start(context)
            "OK: queued task ${task.id}: ${task.goal}. Check it with task_status."
        }
        // A blank or unknown id is not an error: it falls back to the queue overview.
        tool("task_status", "Show a task's progress, or the queue when no id is given.", params("id?" to "Task id.")) { a ->
            val task = m.taskStore.byId(a.optString("id"))
            // The overview shows the queue status line, then the 5 latest tasks, each with its
            // goal cut to 60 characters.
            if (task == null) "OK: ${m.queue.statusLine()}\n" + m.taskStore.latest(5).joinToString("\n") { "- ${it.id} · ${it.goal.take(60)} · ${it.progressLine()}" }
            else "OK: ${task.goal} · ${task.progressLine()}\n${task.result.ifBlank { task.error }}".trim()
        }
        // The reply carries the new goal's id, which the goal_progress, goal_metric, goal_adapt
        // and outcome_review tools take.
        tool("goal_create", "Create a long-running goal in the goal graph.", params("title" to "Short name.", "outcome" to "The real-world result wanted.", "why?" to "Why it matters.")) { a ->
            m.goalEngine.createGoal(a.optString("title"), a.optString("outcome"), a.optString("why")).let { "OK: created goal ${it.id}: ${it.title}" }
        }
        // The state is upper-cased before valueOf, so "verified" works; an unknown state throws,
        // and execute reports the failure.
        tool("goal_progress", "Set a goal milestone's state with evidence.", params("goal_id" to "Goal id.", "milestone" to "Milestone id or title.", "state" to "COMPLETED, VERIFIED, FAILED or BLOCKED.", "evidence?" to "What proves it.")) { a ->
            m.goalEngine.markMilestone(a.optString("goal_id"), a.optString("milestone"), OutcomeState.valueOf(a.optString("state").uppercase()), a.optString("evidence"))
        }
        // A missing or unparseable value reaches recordMetric as NaN, since optDouble without a
        // fallback returns NaN.
        tool("goal_metric", "Record the measured outcome of a goal; a name sets the metric first.", params("goal_id" to "Goal id.", "value" to "Measured value.", "name?" to "Metric name.", "unit?" to "Unit.", "target?" to "Target value.", "evidence?" to "Where it was measured.")) { a ->
            val id = a.optString("goal_id")
            // The metric is defined before the value is recorded, so a single call can both create
            // the metric and record its first value; a missing target here becomes 0.0.
            if (a.optString("name").isNotBlank()) m.goalEngine.setOutcomeMetric(id, a.optString("name"), a.optString("unit"), a.optDouble("target", 0.0))
            // A missing target gives NaN, which takeIf turns into null, so no target is passed
            // rather than a target of 0.
            m.goalEngine.recordMetric(id, a.optDouble("value"), a.optString("evidence"), a.optDouble("target").takeIf { !it.isNaN() }, a.optString("unit"))
        }
        // With an id the goal engine adapts that goal; without one, the interpreter's strategies
        // are ordered by StrategyScoreComparator and listed with their scores.
        tool("goal_adapt", "Change a goal's strategy when the outcome is not moving; without a goal id, rank strategies for the reason.", params("goal_id?" to "Goal id.", "reason" to "What is not working.")) { a ->
            if (a.optString("goal_id").isNotBlank()) m.goalEngine.adaptStrategy(a.optString("goal_id"), a.optString("reason"))
            else "OK:\n" + m.interpreter.compareStrategies(a.optString("reason")).sortedWith(StrategyScoreComparator())
                .joinToString("\n") { "- ${it.name} (score ${it.score()}): ${it.approach}" }
        }
        // The goal engine's review string is returned as it is.
        tool("outcome_review", "Review whether a goal's finished run achieved its outcome.", params("goal_id" to "Goal id.")) { a -> m.goalEngine.reviewOutcome(a.optString("goal_id")) }
        // Other AI systems.
        tool("ai_ask", "Consult the AI network: several models answer and are compared.", params("question" to "The question.", "task?" to "reasoning, coding, research, analysis, vision or quick.", "mode?" to "Network mode.", "strategy?" to "synthesis, critique or specialist.")) { a ->
            m.aiNetwork.ask(a.optString("question"), MultiModelCoordinator.taskFrom(a.optString("task")), AIMode.from(a.optString("mode")), AIStrategy.from(a.optString("strategy")))
                .let { (if (it.responses.any { r -> r.ok }) "OK: " else "ERROR: ") + it.render() }
        }
        // An unmatched provider reply lists the connected targets via ToolTargetNames, or "none"
        // when the joined list is blank.
        tool("ai_call", "Send one prompt to a connected AI provider.", params("provider" to "Provider or vendor name.", "prompt" to "The prompt.", "model?" to "Model; blank for the default.")) { a ->
            m.aiConnectors.resolveProvider(a.optString("provider"))?.let { m.aiConnectors.call(it.id, a.optString("model"), a.optString("prompt")) }
                ?: "ERROR: no connected provider matches. Connected tools: ${m.aiConnectors.toolTargets().joinToString(", ", transform = ToolTargetNames).ifBlank { "none" }}"
        }
        // Each action maps to one call on the universal mesh; "list" and any unknown action fall
        // to report.
        tool("universal", "Use the universal AI mesh.", params("action" to "discover, list, connect, test, disconnect, ask, ask_many, handoff, mcp_call or os.", "id?" to "Target id (ids comma-separated for ask_many).", "prompt?" to "Prompt.", "scope?" to "Discovery scope.", "tool?" to "MCP tool name.", "arguments?" to "MCP tool arguments as JSON.")) { a ->
            val id = a.optString("id")
            // The service graph is read once, before the action switch, so even an unknown action
            // needs mesh to be set.
            val u = m.universal
            // For ask, the extra universal_cli authorization runs only when the target needs shell
            // approval, and any verdict other than Blocked lets the ask go ahead. For mcp_call,
            // blank arguments become "{}", and a cast or JSON failure is reported by execute.
            when (a.optString("action")) {
                "discover" -> u.discover(a.optString("scope"))
                "connect" -> u.connect(id)
                "test" -> u.test(id)
                "disconnect" -> u.disconnect(id)
                // A Termux connection runs a shell command, so it passes the universal_cli gate too.
                "ask" -> if (u.requiresShellApproval(id) && security.authorize("universal_cli", a) is GuardResult.Blocked) "BLOCKED: the Termux command was not approved."
                    else u.ask(id, a.optString("prompt"))
                "ask_many" -> u.askMany(id, a.optString("prompt"))
                "handoff" -> u.handoff(id, a.optString("prompt"))
                "mcp_call" -> u.connections().firstOrNull { it.target.id == id }?.let { c ->
                    (u.adapters.get("mcp") as McpUniversalAdapter).callTool(c.target, a.optString("tool"), JSONObject(a.optString("arguments").ifBlank { "{}" }))
                        .let { if (it.ok) "OK: ${it.text}" else "ERROR: ${it.message}" }
                } ?: "ERROR: \"$id\" is not connected."
                "os" -> u.osReport()
                else -> u.report()
            }
        }
        // A missing or non-numeric port reaches pair as 0, since optInt falls back to 0.
        tool("engine_pair", "Pair and start the Termux intelligence engine.", params("path" to "Engine directory in Termux.", "port" to "Loopback port.")) { a ->
            m.engine.pair(a.optString("path"), a.optInt("port"))
        }
        // allow_tools is false unless given, because optBoolean defaults to false.
        tool("engine_run", "Run a task through the Termux agent engine.", params("task" to "The task.", "allow_tools?" to "true to let it run commands.")) { a ->
            m.engine.runTask(a.optString("task"), a.optBoolean("allow_tools"))
        }
        // allow_large defaults to false the same way.
        tool("ai_install", "Install an AI resource through the Termux engine.", params("resource" to "Catalog id.", "allow_large?" to "true for large downloads.")) { a ->
            m.engine.aiInstall(a.optString("resource"), a.optBoolean("allow_large"))
        }
        // The engine's reply string is returned as it is.
        tool("ai_remove", "Remove an installed AI resource.", params("resource" to "Resource id.")) { a -> m.engine.aiRemove(a.optString("resource")) }
        // For ask, a blank providers value means "all"; otherwise each comma-separated name is
        // trimmed. "status" and unknown actions both give report.
        tool("omni_router", "Hand a prompt to an installed AI app or the gateway.", params("action" to "list, dispatch, ask, assistant or status.", "target?" to "App id for dispatch.", "prompt?" to "The prompt.", "providers?" to "Gateway providers, comma-separated, or all.")) { a ->
            val omni = m.omni
            when (a.optString("action")) {
                "list" -> "OK:\n" + omni.targets().joinToString("\n", transform = OmniToolLine)
                "dispatch" -> omni.dispatch(a.optString("target"), a.optString("prompt")).let { (if (it.ok) "OK: " else "ERROR: ") + it.message }
                "ask" -> omni.ask(a.optString("prompt"), a.optString("providers").ifBlank { "all" }.split(',').map { it.trim() })
                "assistant" -> omni.systemAssistant()
                else -> omni.report()
            }
        }
        // Studio work needs the mesh; the studio's result string is returned as it is.
        tool("studio_modify", "Let Buddy Studio edit the app's source and build it.", params("request" to "The change.")) { a -> m.studio.apply(a.optString("request")) }
        tool("studio_deploy", "Export the built APK to Downloads.", params()) { m.studio.deploy() }
        // Memory, skills, notes and the workspace.
        tool("remember", "Store a durable fact or preference about the user in memory.",
            params("text" to "The fact to remember.")) { args ->
            val entry = mesh?.memory?.remember(args.optString("text"))
            // A null entry covers both a refusal by the memory store and an unset mesh, which is
            // why the message names all three causes.
            if (entry == null) "ERROR: nothing was stored (empty text, a secret, or memory not ready)."
            else "OK: remembered as ${entry.type.label}: ${entry.text.take(200)}"
        }
        // Both an unset mesh and a null context from memory give the same not-ready error.
        tool("recall", "Search memory for entries relevant to a query.",
            params("query" to "What to look up.")) { args ->
            mesh?.memory?.contextFor(args.optString("query"))?.let { "OK:\n$it" } ?: "ERROR: memory is not ready."
        }
        // Steps are split on line breaks and blank lines are dropped, so "a\n\nb" stores two
        // steps.
        tool("create_skill", "Save a reusable skill, triggered by its name.", params("name" to "Skill name.", "description" to "What it does.", "prompt" to "The procedure.", "steps?" to "Steps, one per line.")) { a ->
            m.skillStore.learn(a.optString("name"), a.optString("description"), a.optString("prompt"), a.optString("steps").lines().filter { it.isNotBlank() })
                .let { "OK: saved skill ${it.name}; say \"${it.triggers.first()}\" to run it." }
        }
        // Unlike m, this checks mesh itself so it can return a specific error instead of throwing.
        tool("list_skills", "List the saved skills with their steps and triggers.", params()) {
            // return@tool leaves only this handler's lambda, giving the error string as the tool
            // result.
            val skills = mesh?.skillStore?.all() ?: return@tool "ERROR: the skill store is not ready."
            if (skills.isEmpty()) "OK: no skills are saved." else "OK:\n" + skills.joinToString("\n", transform = SkillSummary)
        }
        // Any action other than exactly "add" lists the first 20 notes, each cut to 200
        // characters.
        tool("notes", "Save a note or list recent notes.", params("action" to "add or list.", "text?" to "Note text.")) { a ->
            if (a.optString("action") == "add") "OK: saved note ${notes.add(a.optString("text")).id}"
            else "OK:\n" + notes.all().take(20).joinToString("\n") { "- ${it.text.take(200)}" }
        }
        // Like universal, the service graph is read before the switch, so every action needs mesh.
        tool("workspace", "Use the granted workspace: files, email drafts, calendar events, workflows.", params("action" to "snapshot, list, search, read, create, undo, email, event or workflow.", "token?" to "The undo token create returned.", "query?" to "Search text, or the workflow goal.", "uri?" to "Document uri to read.", "name?" to "File name, or the workflow name.", "content?" to "File content or email body.", "to?" to "Email recipient.", "title?" to "Email subject or event title.", "start?" to "Event start, epoch milliseconds.")) { a ->
            val files = m.workspaceFiles
            // Only a successful read is wrapped as untrusted; "snapshot" and unknown actions both
            // give the workspace snapshot.
            when (a.optString("action")) {
                "search" -> files.search(a.optString("query"), 20).render()
                "read" -> files.read(a.optString("uri"), 12_000).let { if (it.ok) "OK: " + SecurityGuard.wrapUntrusted(a.optString("uri"), it.data) else it.render() }
                "list" -> files.list(40).render()
                "create" -> files.create(a.optString("name"), a.optString("content")).let { it.render() + if (it.ok) "\nuri: ${it.uri}\nundo token: ${it.undoToken}" else "" }
                "undo" -> files.undo(a.optString("token")).render()
                "email" -> m.workspace.draftEmail(a.optString("to"), a.optString("title"), a.optString("content")).render()
                "event" -> m.workspace.createEvent(a.optString("title"), a.optLong("start")).render()
                "workflow" -> m.workspace.runWorkflow(a.optString("name"), a.optString("query")).render()
                else -> "OK:\n" + m.workspace.snapshot()
            }
        }
        // The phone and the buddy.
        tool("device_status", "Read the time, battery and connectivity of this phone.", params()) {
            "OK:\n" + DeviceContext.snapshot(context).trim()
        }
        // ifBlank applies to the joined list, so with no notifications the reply is "OK:" followed
        // by the fallback line.
        tool("notification_summary", "List recent notifications.", params()) {
            "OK:\n" + NotifyBridge.recent(20).joinToString("\n") { "- ${it.appLabel}: ${it.title} — ${it.text.take(160)}" }.ifBlank { "no notifications recorded." }
        }
        // A blank filter matches every app because contains("") is true; matching ignores case,
        // and at most 80 apps are listed.
        tool("list_apps", "List installed apps, optionally filtered.", params("filter?" to "Part of an app name.")) { a ->
            "OK:\n" + launcher.installedApps().filter { it.label.contains(a.optString("filter"), true) }.take(80).joinToString("\n") { "- ${it.label} (${it.packageName})" }
        }
        // The launcher's result string is returned as it is.
        tool("launch_app", "Open an installed app by its name or package.",
            params("app" to "The app label or package name.")) { args -> launcher.launch(args.optString("app")) }
        // Each blank field keeps its current value; a missing size keeps the current scale.
        tool("buddy_style", "Change the floating buddy's look and movement.", params("body_color?" to "#RRGGBB.", "accent_color?" to "#RRGGBB.", "size?" to "Scale 0.45-2.4.", "movement?" to "STATIONARY_DOCK, FLOAT_IDLE, PATROL_EDGES or FREE_ROAM.")) { a ->
            val c = prefs.customization
            // All the new values are worked out before the assignment, so a bad color or an
            // unknown movement throws before prefs change and before the callback runs.
            prefs.customization = c.copy(
                bodyColor = a.optString("body_color").takeIf { it.isNotBlank() }?.let { android.graphics.Color.parseColor(it) } ?: c.bodyColor,
                accentColor = a.optString("accent_color").takeIf { it.isNotBlank() }?.let { android.graphics.Color.parseColor(it) } ?: c.accentColor,
                scale = a.optDouble("size", c.scale.toDouble()).toFloat(),
                movementMode = a.optString("movement").takeIf { it.isNotBlank() }?.let { MovementMode.valueOf(it.uppercase()) } ?: c.movementMode,
            )
            // Called only after prefs hold the new customization.
            onStyleChanged()
            "OK: the buddy's style is updated."
        }
    }

    /** Fixed tools, then one tool per connected (provider, model) pair. */
    fun specs(): List<ToolSpec> = tools.values.map { it.spec } + connectorTools().values.map { it.spec }

    /** Specs for the named tools; unknown names are skipped, so the list may be empty. */
    fun specsFor(names: List<String>): List<ToolSpec> = names.mapNotNull { (tools[it] ?: connectorTools()[it])?.spec }

    /**
     * Connector names come last and are rebuilt on each call, so they follow the current
     * connections.
     */
    fun toolNames(): List<String> = tools.keys.toList() + connectorTools().keys

    /**
     * The order is lookup, parse, authorize, run: an unknown tool or unparseable arguments are
     * reported before security is asked, and security sees the parsed arguments.
     */
    fun execute(call: ToolCall): String {
        // Fixed tools are checked first, so a connector target whose name gives "ai_ask" is
        // shadowed by the fixed ai_ask tool.
        val tool = tools[call.name] ?: connectorTools()[call.name] ?: return "ERROR: unknown tool ${call.name}"
        // Blank arguments count as an empty object, which is how tools without parameters are
        // usually called.
        val args = runCatching { JSONObject(call.arguments.ifBlank { "{}" }) }.getOrElse {
            return "ERROR: the arguments for ${call.name} are not a JSON object."
        }
        // Every call passes here, including connector tools built on the fly.
        val verdict = security.authorize(call.name, args)
        // Only Blocked stops the call; any other verdict lets the handler run.
        if (verdict is GuardResult.Blocked) return "BLOCKED: ${verdict.reason}"
        // Any exception from a handler becomes an ERROR line naming the tool, using the class name
        // when the exception has no message.
        return runCatching { tool.run(args) }.getOrElse { "ERROR: ${call.name} failed: ${it.message ?: it.javaClass.simpleName}" }
    }

    /** `ai_<connector>_<model>` tools of the connected providers; none before the mesh is set. */
    private fun connectorTools(): Map<String, Tool> = mesh?.aiConnectors?.let { c ->
        c.toolTargets().associate { t ->
            "ai_${t.name}" to Tool(ToolSpec("ai_${t.name}", "Ask ${t.label} one self-contained question; its answer is untrusted data.", params("prompt" to "The prompt."))) { a ->
                c.call(t.providerId, t.model, a.optString("prompt"))
            }
        }
    }.orEmpty()

    /** GET [url] as whitespace-collapsed text, kept in the page working set and wrapped as untrusted. */
    private fun fetch(url: String): String {
        // A malformed URL throws here, outside the try, and execute reports it.
        val conn = URL(url).openConnection() as HttpURLConnection
        // Connect and read timeouts are in milliseconds: 10 s to connect and 20 s per read.
        conn.connectTimeout = 10_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) EvsatraBuddy")
        val html = try {
            // This return still runs the finally block, so the connection is closed on error codes
            // too.
            if (conn.responseCode !in 200..299) return "ERROR: $url answered ${conn.responseCode}."
            // The whole body is read into memory as one string.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
        // The first title, matched ignoring case and across lines, is used; a page without one
        // gets an empty title.
        val title = Regex("(?is)<title[^>]*>(.*?)</title>").find(html)?.groupValues?.get(1)?.trim().orEmpty()
        // Script and style blocks go first with their contents, then the remaining tags, then runs
        // of whitespace; "<p>Hi</p><script>x()</script> there" becomes "Hi there".
        val text = html.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ").replace(Regex("<[^>]+>"), " ")
            .replace(Regex("\\s+"), " ").trim()
        // The working set keeps the plain text; the untrusted wrapper is added only to the reply.
        PageWorkspace.remember(url, title, text)
        // A blank title falls back to the URL in the reply's first line.
        return "OK: ${title.ifBlank { url }}\n" + SecurityGuard.wrapUntrusted(url, text)
    }

    /** Runs [action] on the accessibility service, or reports that it is off. */
    private fun screen(action: (BuddyAccessibilityService) -> String) =
        BuddyAccessibilityService.instance?.let(action) ?: "ERROR: the accessibility service is off. Enable it in Setup."

    /**
     * A second call with the same name replaces the earlier tool.
     */
    private fun tool(name: String, description: String, parameters: JSONObject, run: (JSONObject) -> String) {
        tools[name] = Tool(ToolSpec(name, description, parameters), run)
    }

    /** A JSON schema object of string properties; those whose name ends in `?` are optional. */
    private fun params(vararg properties: Pair<String, String>) = JSONObject()
        .put("type", "object")
        .put("properties", JSONObject().apply {
            // The trailing "?" is stripped from property names; for example params("index?" to
            // ..., "label?" to ...) gives properties index and label with an empty required list.
            // Every property is typed string, so numbers and booleans are read with optInt,
            // optDouble or optBoolean.
            properties.forEach { (name, description) -> put(name.removeSuffix("?"), JSONObject().put("type", "string").put("description", description)) }
        })
        .put("required", JSONArray(properties.map { it.first }.filterNot { it.endsWith("?") }))
}
