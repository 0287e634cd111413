/*
 * Drives the app's AI screens end to end through the Device harness. The targets are a Python
 * model server and, in one test, a Node MCP server, each started as a child process on a free
 * loopback port. Each test gets a fresh app process in @Before, starts its servers, launches the
 * Device, fills labelled fields and taps buttons, then waits in shows() until the expected text
 * appears. Some checks go past the UI into BuddyMesh (router, aiConnectors, aiRegistry,
 * chatIntelligence) to assert routing and health state. start() blocks until a server prints its
 * ready line, and stopServers tears every server down after the test.
 */
package com.evsatra.buddy

import com.evsatra.buddy.ai.AiResult
import com.evsatra.buddy.ai.ChatMessage
import com.evsatra.buddy.ai.ProviderConfig
import com.evsatra.buddy.ai.ProviderKind
import com.evsatra.buddy.ai.network.AIMode
import com.evsatra.buddy.ai.network.AIStatus
import com.evsatra.buddy.ai.network.AIStrategy
import com.evsatra.buddy.ai.network.ConnectorCatalog
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.device.Device
import com.evsatra.buddy.mesh.AgentRole
import com.evsatra.buddy.mesh.BuddyMesh
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The AI jobs of the main screen, run on the [Device] against the model stand-in
 * (stubs/model-server.py) and the MCP server of stubs/mcp, each started on a free loopback port,
 * plus the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AiJobsTest {
    /**
     * Every server started by start() during one test; stopServers destroys each of them so no
     * process or port outlives the test.
     */
    private val processes = mutableListOf<Process>()
    /**
     * Assigned inside each test after its servers are up, so mesh must not be read before
     * Device().launch() has run.
     */
    private lateinit var d: Device
    /**
     * A getter rather than a stored value, so it always resolves the mesh of the current app after
     * Device.newProcess has reset the singletons.
     */
    private val mesh get() = BuddyMesh.get(d.app)

    @Before
    fun freshMesh() {
        // BuddyMesh and BuddyPrefs are process-wide singletons; each test's app gets its own.
        Device.newProcess()
    }

    /**
     * waitFor after destroy blocks until each child has actually exited before the next test
     * starts its own servers.
     */
    @After
    fun stopServers() = processes.forEach { it.destroy(); it.waitFor() }

    @Test
    fun quickModelSetupAnswersAndShowsABadEndpoint() {
        // Only the cloud port is used here; the Ollama port of the pair is ignored.
        val (cloud, _) = standIn()
        d = Device().launch()
        d.type("Endpoint base URL", "http://127.0.0.1:$cloud/v1")
        d.type("Model name", "gpt-4o")
        d.tap("Save")
        // The confirmation shows the typed base URL with /chat/completions appended, so this
        // checks the derived endpoint, not just the echo of the field.
        d.shows("Saved. Default endpoint: http://127.0.0.1:$cloud/v1/chat/completions")
        d.tap("Test")
        // The model server answers "<model> received: <prompt>", so this proves both the typed
        // model name and the prompt "ping" reached it.
        d.shows("Connected. Model replied: gpt-4o received: ping")
        // freePort binds a port and releases it at once, so nothing listens there and the next
        // Test must fail with a refused connection.
        d.type("Endpoint base URL", "http://127.0.0.1:${freePort()}/v1")
        d.tap("Test")
        d.shows("Network error: Connection refused")
    }

    @Test
    fun intelligenceMeshAddsEachKindMakesDefaultRoutesAndAnswers() {
        val (cloud, ollama) = standIn()
        d = Device().launch()
        d.type("Endpoint base URL", "http://127.0.0.1:$cloud/v1")
        d.tap("Save")
        addProvider(null, "Stand-in GPT", "http://127.0.0.1:$cloud/v1", "gpt-4o")
        addProvider("Anthropic", "Stand-in Claude", "http://127.0.0.1:$cloud/v1")
        addProvider("Google Gemini", "Stand-in Gemini", "http://127.0.0.1:$cloud/v1beta")
        addProvider("Local Ollama", "Stand-in Ollama", "http://127.0.0.1:$ollama/v1", "llama3.1:latest")
        // The second "Make default" button on screen; the next line confirms it is the Anthropic
        // row that becomes default.
        d.tap("Make default", 2)
        d.shows("Anthropic · claude-3-5-sonnet-20241022 · DEFAULT")
        // The provider picked here is what the PLANNER adapter answers with below, while the Test
        // button still reaches the default Claude provider.
        d.pick("Stand-in Gemini")
        d.tap("Test")
        d.shows("Connected. Model replied: claude-3-5-sonnet-20241022 received: ping")
        // Calls the router directly with an empty first argument and no tools; the !! fails the
        // test if PLANNER has no adapter.
        val planner = mesh.router.adapterFor(AgentRole.PLANNER)!!.complete("", listOf(ChatMessage("user", "plan a trip")), emptyList())
        assertEquals("gemini-1.5-flash received: plan a trip", (planner as AiResult.Success).message.content)
        d.tap("Test models")
        // shows returns everything seen while waiting, so the report holds the full connectivity
        // output once its heading appears.
        val report = d.shows("Model connectivity")
        // No model was typed for the Claude and Gemini providers, so their model ids here are
        // whatever those kinds fill in by themselves.
        listOf("Claude · claude-3-5-sonnet-20241022", "Gemini · gemini-1.5-flash", "GPT · gpt-4o", "Ollama · llama3.1:latest")
            .forEach { assertTrue(it, "OK: Stand-in $it answered" in report) }
    }

    @Test
    fun aiNetworkTestsTogglesFindsAppsAndRoutesTheNextAsk() {
        // Passing a key makes the server demand it, so any request with another key gets HTTP 401.
        val (cloud, _) = standIn(key = KEY)
        d = Device().launch()
        d.type("Endpoint base URL", "http://127.0.0.1:$cloud/v1")
        d.type("API key (blank keeps the stored key)", KEY)
        d.tap("Save")
        addProvider("Anthropic", "Stand-in Claude", "http://127.0.0.1:$cloud/v1", key = KEY)
        // A null kind leaves the dialog's preselected kind. The wrong key makes this row fail
        // while the other two succeed.
        addProvider(null, "Wrong-key GPT", "http://127.0.0.1:$cloud/v1", "gpt-4o", key = "sk-wrong")
        d.tap("Test models")
        val report = d.shows("Model connectivity")
        // The quick setup was saved without a model name, so the Default row reports gpt-4o-mini.
        assertTrue("OK: Default · gpt-4o-mini answered" in report)
        assertTrue("ERROR: Wrong-key GPT · gpt-4o failed: HTTP 401: Incorrect API key provided." in report)
        d.dialog("Close")
        // Rows: Default, Stand-in Claude, Wrong-key GPT; the first Test is the Quick setup's.
        d.tap("Test", 4)
        // Testing that row alone marks it failing in the list.
        d.shows("Wrong-key GPT · gpt-4o · failing")
        // The first Disable on screen acts on the Default row, as the next line shows.
        d.tap("Disable")
        d.shows("Default · gpt-4o-mini · disabled")
        d.tap("Enable")
        d.shows("Default · gpt-4o-mini · connected")
        // The harness reports an installed app with this package and label. Refresh apps lists it
        // as installed, with no connection behind it.
        d.run("app com.openai.chatgpt ChatGPT")
        d.tap("Refresh apps")
        d.shows("ChatGPT · installed app only")
        // These two picks set the mode and strategy that consult returns below.
        d.pick("All-AI collaboration")
        d.pick("Critique")
        val question = "Which is better for a weekend trip, the train or the plane?"
        val plan = mesh.chatIntelligence.plan(question)
        // plan decides the routing for the question; consult then asks the chosen profiles and
        // returns their collected answers, or null (failing the !! here).
        val consensus = mesh.chatIntelligence.consult(plan, question, "")!!
        assertEquals(AIMode.COLLABORATE to AIStrategy.CRITIQUE, consensus.mode to consensus.strategy)
        // Only the Default and Claude rows carry the right key, and exactly two successful echoes
        // of the question are expected.
        assertEquals(2, consensus.responses.count { it.ok && "received: $question" in it.text })
    }

    @Test
    fun connectAiDiscoversExposesRefreshesAndDisconnects() {
        val (cloud, _) = standIn()
        d = Device().launch()
        d.tap("Connect AI")
        d.dialog("ChatGPT (OpenAI) · not connected")
        d.tap("Get an API key")
        // The harness reports the VIEW intent the button fires instead of opening a browser.
        d.shows("opened: android.intent.action.VIEW https://platform.openai.com/api-keys")
        d.type("sk-…", "sk-test")
        d.type("Endpoint URL", "http://127.0.0.1:$cloud/v1")
        d.dialog("Connect")
        // The server lists two chat models and the connector settles on gpt-4o-mini.
        d.shows("Connected ChatGPT. 2 model(s) discovered; using gpt-4o-mini.")
        d.dialog("Close")
        d.tap("Connect AI")
        d.dialog("ChatGPT (OpenAI) · connected · 2 models")
        d.tap("Choose exposed models")
        // Both discovered models start out exposed; tapping gpt-4o in the dialog unchecks it,
        // leaving 1 of 2.
        d.shows("[x] gpt-4o-mini\n[x] gpt-4o\n")
        d.dialog("gpt-4o")
        d.dialog("Save")
        d.shows("Exposing 1 of 2 model(s)")
        d.tap("Connect AI")
        d.dialog("ChatGPT (OpenAI) · connected · 2 models")
        d.dialog("Refresh models")
        d.shows("Refreshed ChatGPT: 2 model(s), using gpt-4o-mini.")
        d.dialog("Close")
        d.tap("Connect AI")
        d.dialog("ChatGPT (OpenAI) · connected · 2 models")
        d.dialog("Disconnect")
        // The second Disconnect is the confirmation dialog's button.
        d.dialog("Disconnect")
        d.shows("Disconnected ChatGPT")
    }

    @Test
    fun universalMeshConnectsTestsAsksHandsOffAndDisconnects() {
        val (cloud, ollama) = standIn()
        val mcp = freePort()
        // The MCP server is started through Node with the loopback.cjs module preloaded. It gets
        // its port from the PORT variable and counts as ready once it prints "listening on port".
        start(listOf("node", "--require", "./stubs/mcp/loopback.cjs",
            "stubs/mcp/node_modules/@modelcontextprotocol/server-everything/dist/index.js", "streamableHttp"),
            "listening on port", mapOf("PORT" to "$mcp"))
        d = Device().launch()
        // A null kind keeps the dialog's default kind, which the next line reports as a plain AI
        // endpoint.
        addEndpoint(null, "http://127.0.0.1:$cloud/v1", "gpt-4o")
        d.shows("OK: connected AI endpoint · http://127.0.0.1:$cloud/v1")
        addEndpoint("Ollama", "http://127.0.0.1:$ollama")
        d.shows("OK: connected Ollama · http://127.0.0.1:$ollama")
        addEndpoint("MCP over HTTP", "http://127.0.0.1:$mcp")
        d.shows("OK: connected MCP · http://127.0.0.1:$mcp")
        // The third Test button belongs to the AI endpoint row.
        d.tap("Test", 3)
        d.shows("OK: AI endpoint · http://127.0.0.1:$cloud/v1 — Answered with gpt-4o")
        d.dialog("Close")
        // Ask buttons are counted in on-screen order: row 1 answers as Ollama, row 2 as the MCP
        // echo, row 3 as the AI endpoint.
        listOf(1 to "llama3.1:latest received: hello", 2 to "Echo: hello", 3 to "gpt-4o received: hello").forEach { (n, reply) ->
            d.tap("Ask", n)
            d.type("Request for this system", "hello")
            d.dialog("Ask")
            d.shows(reply)
            d.dialog("Close")
        }
        d.tap("Handoff")
        d.dialog("Open")
        // A callable-only endpoint has nothing to hand off to, so Handoff reports that instead of
        // opening anything.
        d.shows("has no app or page to hand a prompt to")
        d.tap("Disconnect")
        d.dialog("Disconnect")
        // One of the three endpoints was disconnected, leaving two, both callable.
        d.shows("2 connected (2 callable, 0 handoff)")
        d.tap("OS environments")
        d.shows("Status: 1 MCP server(s) connected")
        d.dialog("Close")
        d.tap("Discover")
        d.shows("Universal AI discovery")
        d.dialog("Close")
        // The button label is computed from the live candidate count minus two, so this tap tracks
        // whatever discovery finds.
        d.tap("Show all ${mesh.universal.candidates().size - 2}")
        d.shows("Discovered systems")
    }

    @Test
    fun aRefused401ReachesTheUserAsAnError() {
        val (cloud, _) = standIn(key = KEY)
        d = Device().launch()
        d.type("Endpoint base URL", "http://127.0.0.1:$cloud/v1")
        d.tap("Test")
        // No key was entered, so the server's 401 text must reach the screen unchanged.
        d.shows("HTTP 401: Incorrect API key provided.")
    }

    @Test
    fun nonChatModelIdsAreFilteredOut() {
        val (cloud, _) = standIn()
        d = Device().launch()
        // connect returns the connection with the models it discovered, so the lists below show
        // which ids survived the filter.
        val openai = mesh.aiConnectors.connect(ConnectorCatalog.byId("openai")!!, "sk-test", "http://127.0.0.1:$cloud/v1")
        assertEquals(listOf("gpt-4o-mini", "gpt-4o"), openai.models)
        val gemini = mesh.aiConnectors.connect(ConnectorCatalog.byId("gemini")!!, "sk-test", "http://127.0.0.1:$cloud/v1beta")
        assertEquals(listOf("gemini-1.5-flash", "gemini-1.5-pro"), gemini.models)
    }

    @Test
    fun aProfileThatFailsIsMarkedUnhealthy() {
        val (cloud, _) = standIn(key = KEY)
        d = Device().launch()
        // Saved straight into the provider store, bypassing the UI, with a key the server rejects.
        mesh.providers.save(ProviderConfig(id = "bad", name = "Bad", kind = ProviderKind.OPENAI_COMPATIBLE,
            baseUrl = "http://127.0.0.1:$cloud/v1", model = "gpt-4o", apiKey = "sk-wrong"))
        // Two failed probes in a row; each must report the 401 in its result string.
        repeat(2) { assertTrue(mesh.aiNetwork.probe(mesh.aiRegistry.profile("bad")!!).startsWith("ERROR: Bad · gpt-4o failed: HTTP 401")) }
        assertEquals(AIStatus.UNHEALTHY, mesh.aiRegistry.profile("bad")!!.status)
        // After those failures the profile is both marked UNHEALTHY and no longer counted as able
        // to serve inference.
        assertFalse(mesh.aiRegistry.profile("bad")!!.inferenceCapable())
    }

    // ---- helpers ----

    private fun addProvider(kind: String?, name: String, base: String, model: String? = null, key: String? = null) {
        d.tap("Add provider")
        kind?.let { d.pick(it) }
        d.type("Name, e.g. Work GPT", name)
        d.type("Base URL", base)
        model?.let { d.type("Model", it) }
        key?.let { d.type("API key", it) }
        d.dialog("Save")
        d.shows("Provider added.")
    }

    private fun addEndpoint(kind: String?, url: String, model: String? = null) {
        d.tap("Add endpoint")
        kind?.let { d.pick(it) }
        d.type("URL, e.g. http://192.168.1.20:1234", url)
        model?.let { d.type("Model id (optional)", it) }
        // No result check here: each caller waits for the status line it expects.
        d.dialog("Add and test")
    }

    /** Lets the app work until the screen has shown [text] (15 s at most); returns all it showed. */
    private fun Device.shows(text: String): String {
        // Screen snapshots are appended every 100 ms, so text that shows only briefly still counts
        // once it has appeared.
        val seen = StringBuilder()
        val end = System.currentTimeMillis() + 15_000
        while (text !in seen && System.currentTimeMillis() < end) { waitFor(100); seen.append(screen()) }
        // On failure the message prints the current screen, not the accumulated text.
        assertTrue("the screen never showed \"$text\":\n${screen()}", text in seen)
        return seen.toString()
    }

    /** Starts the model stand-in on two free loopback ports: (cloud wires, Ollama wire). */
    private fun standIn(key: String? = null): Pair<Int, Int> {
        val cloud = freePort()
        val ollama = freePort()
        // --key is passed only when a key is given; "ollama wire" is the line the script prints
        // once both ports listen.
        start(listOf("python3", "stubs/model-server.py", "--port", "$cloud", "--ollama", "$ollama") +
            (key?.let { listOf("--key", it) } ?: emptyList()), "ollama wire")
        return cloud to ollama
    }

    private fun start(command: List<String>, ready: String, env: Map<String, String> = emptyMap()) {
        // Merging stderr into stdout lets start() find the ready line whichever stream carries it.
        val process = ProcessBuilder(command).redirectErrorStream(true).apply { environment().putAll(env) }.start()
        processes += process
        val out = process.inputStream.bufferedReader()
        // Reads line by line until one contains the ready text; a null line means the process
        // exited first, which fails the test with its command.
        while (true) if (ready in (out.readLine() ?: error("${command.joinToString(" ")} ended before \"$ready\""))) break
        // After the ready line the output is drained on a daemon thread, so a chatty server never
        // blocks on a full pipe.
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
    }

    /**
     * Port 0 makes the OS assign a free loopback port, which is read and then released when the
     * socket closes.
     */
    private fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    private companion object {
        /**
         * The key the server is started with and that the working providers send.
         */
        const val KEY = "sk-test"
    }
}
