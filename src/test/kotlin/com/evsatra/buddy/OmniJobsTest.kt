/*
 * Drives the main screen's gateway, app dispatch, tool download, automatic work and
 * assistant-surface jobs through [Device] as a user would. The shell comes from [Termux], whose
 * home is a temporary folder. One model server process is shared by every test in the class. Each
 * test gets a fresh Termux home, copies the gateway scripts into ~/evsatra and writes omni.env,
 * then launches the app and saves the gateway port and token before tapping. Every screen read
 * through look() is appended to log, so saw() can check text that has since gone, while sees()
 * checks only the current screen.
 */
package com.evsatra.buddy

import android.app.AlarmManager
import android.content.Context
import com.evsatra.buddy.core.AiConfig
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.device.Device
import com.evsatra.buddy.device.Termux
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.omni.OmniAccessibilityBridge
import com.evsatra.buddy.omni.OmniCapture
import com.evsatra.buddy.omni.OmniGatewayBoot
import com.evsatra.buddy.omni.OmniWorkAlarm
import com.evsatra.buddy.omni.WorkSession
import com.evsatra.buddy.omni.WorkStep
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * The Omni-Router, Termux tool downloads, automatic work and Galaxy AI jobs of the main screen,
 * driven through the [Device] as the user would. Termux is played by [Termux] (a local bash with
 * Termux's paths mapped to a folder of the test), into whose ~/evsatra each test copies the Omni
 * gateway stand-in stubs/omni-gateway/; its providers answer from the model stand-in
 * stubs/model-server.py, as does the S24 bridge stand-in stubs/s24-bridge.py. Installed AI and
 * Samsung apps, the target app's screen for the Omni accessibility bridge, the keyboard, a boot
 * and the alarm clock are the runner's own steps. Plus the rules: a dispatch to a missing app, a
 * gateway that is down, a wrong token, the route order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class OmniJobsTest {
    /**
     * Class-wide state: one model server process and its two ports, set once before any test runs
     * and shared by all of them.
     */
    companion object {
        private var models: Process? = null
        private var cloudPort = 0
        private var ollamaPort = 0

        /**
         * Binds port 0 so the OS picks a free port, reads that port and closes the socket at once.
         * The port is only likely to stay free until someone binds it.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        /**
         * Polls every 100 ms by opening and closing a TCP connection to 127.0.0.1. It returns on
         * the first connection that succeeds, and fails the check once 10 seconds have passed with
         * nothing listening.
         */
        fun awaitPort(port: Int) {
            val end = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "nothing listens on $port" }
                Thread.sleep(100)
            }
        }

        /**
         * Starts stubs/model-server.py with python3 from the working directory, serving one port
         * for the cloud-style API and another for the ollama-style API. Its output goes to
         * target/omni-jobs-models.log.
         */
        @BeforeClass @JvmStatic
        fun startModels() {
            cloudPort = freePort(); ollamaPort = freePort()
            models = ProcessBuilder("python3", "stubs/model-server.py", "--port", "$cloudPort", "--ollama", "$ollamaPort")
                .redirectErrorStream(true).redirectOutput(File("target/omni-jobs-models.log")).start()
            // Only the ollama port is polled; the tests start using the server once that listener
            // answers.
            awaitPort(ollamaPort)
        }

        /**
         * Kills the shared model server after the last test; the null-safe call covers a startup
         * that failed before the process existed.
         */
        @AfterClass @JvmStatic
        fun stopModels() { models?.destroy() }
    }

    /**
     * JUnit deletes this folder after each test, so the Termux home never carries over from one
     * test to the next.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val d = Device()
    /**
     * A getter rather than a stored value, so each use calls BuddyMesh.get with the current app.
     */
    private val mesh get() = BuddyMesh.get(d.app)
    private lateinit var files: File
    private lateinit var home: File
    /**
     * JUnit builds a new instance per test, so each test picks its own gateway port.
     */
    private val gatewayPort = freePort()
    /**
     * Processes a test spawns itself; tearDown destroys each of them.
     */
    private val started = ArrayList<Process>()
    /** Everything the screen showed so far: "opened:" lines appear once only. */
    private val log = StringBuilder()

    @Before
    fun setUp() {
        // Called before any Termux folder is made or the app is launched, so each test begins from
        // a new app process.
        Device.newProcess()
        files = tmp.newFolder("termux")
        Termux.install(d.app, files)
        home = File(files, "home")
        // Places the gateway scripts at ~/evsatra, where script() and token() cd into.
        File("stubs/omni-gateway").copyRecursively(File(home, "evsatra"))
        // The default omni.env points the ollama provider at the shared model server; a test that
        // calls env again replaces the whole file.
        env("OLLAMA_BASE_URL=http://127.0.0.1:$ollamaPort/v1")
    }

    @After
    fun tearDown() {
        // Runs even when a test never started the gateway.
        script("stop")
        // Reads the PID that Termux's ollama left in ~/ollama.pid and destroys that process if it
        // still exists. This matters after the tool-download test, which starts a server that
        // outlives the shell command.
        File(home, "ollama.pid").takeIf { it.exists() }?.let { ProcessHandle.of(it.readText().trim().toLong()).ifPresent { p -> p.destroy() } }
        started.forEach { it.destroy() }
    }

    // ---- the run's side: Termux home, gateway, apps ----

    /** Writes ~/.evsatra-omni/omni.env: the gateway's port plus [lines]. */
    private fun env(vararg lines: String) {
        // The folder must exist before writeText, which does not create parent folders.
        File(home, ".evsatra-omni").mkdirs()
        // writeText replaces the file, so each call rewrites every line. LLAMA_CPP_BASE_URL gets a
        // port that was just found free, so that provider does not answer. This is why the status
        // check reads "1 of 7 provider(s) ready: ollama" when only OLLAMA_BASE_URL reaches the
        // model server.
        File(home, ".evsatra-omni/omni.env").writeText((listOf("OMNI_PORT=$gatewayPort",
            "LLAMA_CPP_BASE_URL=http://127.0.0.1:${freePort()}/v1") + lines).joinToString("\n", postfix = "\n"))
    }

    /**
     * Runs omni-gateway.sh with arg inside the Termux shell; start and stop are the two args used
     * here.
     */
    private fun script(arg: String) = Termux.shell("cd evsatra && bash omni-gateway.sh $arg")
    /**
     * Asks the gateway script for the token it expects, so a launch with the default saves the
     * matching token.
     */
    private fun token() = Termux.shell("cd evsatra && python3 omni_gateway.py --print-token")

    /**
     * Returns only once the gateway's port accepts connections, so the app sees it as up when the
     * test continues.
     */
    private fun startGateway() { script("start"); awaitPort(gatewayPort) }

    /** Launches the app and saves the gateway's port and [token] with Save gateway. */
    private fun launchWithGateway(token: String = token()) {
        // The port and token are typed into the screen and saved as a user would, and look()
        // records the resulting screen in log.
        d.launch()
        d.type("Gateway port", "$gatewayPort")
        d.type("Gateway token (omni_gateway.py --print-token)", token)
        d.tap("Save gateway")
        look()
    }

    // ---- the user's side ----

    private fun look(): String = d.screen().also { log.append(it) }
    /**
     * Reads the screen once and asserts that every text is in that single read; a failure prints
     * the screen.
     */
    private fun sees(vararg texts: String) = look().let { s -> texts.forEach { assertTrue("screen lacks \"$it\":\n$s", it in s) } }
    /**
     * Checks the whole log instead of the current screen, so it also passes for text shown by a
     * screen or dialog that has since closed.
     */
    private fun saw(vararg texts: String) = texts.forEach { assertTrue("never shown: \"$it\":\n$log", it in log) }

    /**
     * Re-evaluates test every 150 ms of device time. On timeout it fails and prints the latest
     * screen. The default allows 20 seconds.
     */
    private fun waitUntil(ms: Long = 20_000, test: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!test()) {
            assertTrue("timed out:\n${look()}", System.currentTimeMillis() < end)
            d.waitFor(150)
        }
    }

    /** Waits for a dialog showing [texts], checks it and closes it with [button]. */
    private fun dialog(vararg texts: String, button: String = "Close"): String {
        // Waits until one screen shows a dialog marker together with every text. For example,
        // dialog("Gateway start", "OK: ...") waits until both appear while a dialog is open.
        waitUntil { look().let { s -> "=== dialog ===" in s && texts.all { it in s } } }
        // Reads again after the wait, because the lambda's screen is not kept, and returns this
        // read to the caller.
        val shown = look()
        d.dialog(button)
        return shown
    }

    // ---- gateway ----

    @Test
    fun savedTokenStartsAndReadsTheGatewayThroughTermux() {
        // The default token() argument saves the gateway's real token. Start gateway must then
        // launch it through Termux, leave a pid file and report the port it answers on.
        launchWithGateway()
        assertEquals(gatewayPort, mesh.omni.port)
        assertEquals("Gateway setting saved", ShadowToast.getTextOfLatestToast())
        d.tap("Start gateway")
        dialog("Gateway start", "OK: the gateway answered on 127.0.0.1:$gatewayPort.", "Termux accepted the start request for /data/data/com.termux/files/home/evsatra/omni-gateway.sh")
        assertTrue(File(home, ".evsatra-omni/gateway.pid").exists())
        d.tap("Gateway")
        // Only ollama counts as ready, because it is the only provider in omni.env whose URL
        // reaches a running server.
        dialog("Omni · status", "gateway: up on 127.0.0.1:$gatewayPort · 1 of 7 provider(s) ready: ollama", "OMNI ROUTER")
        waitUntil { "gateway: up on 127.0.0.1:$gatewayPort" in look() }
    }

    /**
     * The gateway is started from the shell, apart from the app, and the app holds a wrong token.
     * Both the status check and Start gateway must tell the user about the HTTP 401.
     */
    @Test
    fun wrongTokenIsRefused() {
        startGateway()
        launchWithGateway("not-the-token")
        d.tap("Gateway")
        dialog("gateway: down · the gateway answered HTTP 401 (Buddy's gateway token is wrong)")
        d.tap("Start gateway")
        dialog("NOT RUNNING: nothing answered on 127.0.0.1:$gatewayPort", "HTTP 401 means it is up and Buddy's token is wrong.")
    }

    /**
     * The gateway is never started here, so status, ask, key vault and Start work must each report
     * that it did not answer.
     */
    @Test
    fun gatewayThatIsDownIsSaidPlainly() {
        launchWithGateway("any")
        d.tap("Gateway")
        dialog("gateway: down · the gateway did not answer on 127.0.0.1:$gatewayPort")
        d.type("Prompt for the app or for the gateway", "hello")
        d.tap("Ask all models")
        dialog("ERROR: the gateway did not answer on 127.0.0.1:$gatewayPort", "Start the gateway (Start gateway), then ask again.")
        d.tap("Key vault")
        dialog("The gateway is not answering on 127.0.0.1:$gatewayPort, so its provider table cannot be shown.")
        d.type("Task, e.g. draft and check this week's report from my notes", "Sort my notes")
        d.tap("Start work")
        dialog("BLOCKED: the gateway did not answer", "Nothing was queued")
        // A work task refused while the gateway is down leaves no session behind.
        assertEquals(null, mesh.omniWork.current())
    }

    /**
     * Adds an OpenAI key and points that provider's base URL at the shared server's cloud port, so
     * two providers answer. Each reply reads "<model> received: <prompt>", as returned by the
     * model server.
     */
    @Test
    fun keyVaultAndAskAllModels() {
        env("OLLAMA_BASE_URL=http://127.0.0.1:$ollamaPort/v1", "OPENAI_API_KEY=sk-mine", "OPENAI_BASE_URL=http://127.0.0.1:$cloudPort/v1")
        startGateway()
        launchWithGateway()
        d.tap("Key vault")
        dialog("Gateway providers on this phone:", "· ollama — key set", "· openai — key set", "· anthropic — no key (needs claude-3-5-haiku-20241022)")
        d.type("Prompt for the app or for the gateway", "What is 2+2?")
        d.tap("Ask all models")
        dialog("── ollama ──\nllama3.2 received: What is 2+2?", "── openai ──\ngpt-4o-mini received: What is 2+2?")
    }

    /**
     * Turning autostart on offers Start now, which starts the gateway. After the gateway is
     * stopped, a boot must bring it back. Once autostart is off, a boot must leave it down.
     */
    @Test
    fun autostartStartsTheGatewayAndBootStartsItWhenOn() {
        launchWithGateway()
        d.tap("Autostart: off")
        assertTrue(OmniGatewayBoot.enabled(d.app))
        dialog("Gateway auto-start on", "Script Buddy calls: ${OmniGatewayBoot.DEFAULT_SCRIPT}", button = "Start now")
        dialog("Gateway start", "OK: the gateway answered")
        sees("[ Autostart: on ]")
        script("stop")
        d.run("boot")
        // Non-null providers show that the boot started the gateway and the app can read it.
        waitUntil { mesh.omni.gatewayProviders() != null }

        // Stops the gateway that the boot brought up, so the final null check can only pass if the
        // second boot leaves it down.
        script("stop")
        d.tap("Autostart: on")
        assertFalse(OmniGatewayBoot.enabled(d.app))
        sees("toast: Gateway auto-start off", "[ Autostart: off ]")
        d.run("boot")
        // With no event to wait for, a fixed 2 seconds gives a boot start time to happen before
        // the check.
        d.waitFor(2_000)
        assertEquals(null, mesh.omni.gatewayProviders())
    }

    // ---- apps ----

    @Test
    fun assembleThenConnectAndInstallARow() {
        // The runner's app step installs a package under a label; the flags after "|" select the
        // routes it offers, such as the share sheet, a store or a link.
        d.run("app com.openai.chatgpt ChatGPT | share")
        d.run("app com.deepseek.chat DeepSeek")
        d.run("app com.android.vending Play Store | store")
        launchWithGateway("any")
        d.tap("Assemble all AIs")
        // Assembly counts an installed app with a route as partial while the gateway and the
        // bridge are down. An app that is not installed is listed as missing.
        dialog("OMNI ASSEMBLY", "0 of 2 installed AI app(s) fully connected · gateway down · omni bridge off",
            "[partial] ChatGPT (com.openai.chatgpt)\n    route: share sheet (the app owns the send)\n    left: enable the Omni bridge to read the reply",
            "[partial] DeepSeek (com.deepseek.chat)\n    route: app launch + clipboard", "[missing] Claude (com.anthropic.claude)")
        // Assembling registers a dispatch target even for an app that is only partially connected.
        assertTrue(mesh.omni.target("com.deepseek.chat") != null)

        // tapIn presses the Connect button in the row that carries that label.
        d.tapIn("ChatGPT  ·  share sheet", "Connect")
        dialog("Connect · ChatGPT", "PARTIAL: ChatGPT accepts a share intent, but Buddy cannot read the reply while the Omni bridge is off.")
        // Connecting a share-route app while the bridge is off opens the accessibility settings.
        saw("opened: android.settings.ACCESSIBILITY_SETTINGS")
        d.tapIn("Claude  ·  not installed", "Install")
        dialog("Connect · Claude", "OK: opened market://details?id=com.anthropic.claude for Claude.")
        saw("opened: android.intent.action.VIEW market://details?id=com.anthropic.claude")
    }

    /**
     * Three installed apps, each with a different best route, show the order: share intent, then a
     * verified link, then a plain launch. A fourth app that is not installed must be refused
     * before anything opens.
     */
    @Test
    fun dispatchFollowsTheRouteOrderAndRefusesAMissingApp() {
        d.run("app com.openai.chatgpt ChatGPT | share | link chatgpt.com")
        d.run("app com.anthropic.claude Claude | link claude.ai")
        d.run("app ai.perplexity.app.android Perplexity")
        launchWithGateway("any")
        // Types the app id and prompt, confirms the route dialog and then checks the result dialog
        // for every text in result.
        fun dispatch(app: String, label: String, vararg result: String) {
            d.type("App id: gemini, chatgpt, claude, perplexity, copilot, grok, bixby", app)
            d.type("Prompt for the app or for the gateway", "Plan a picnic")
            d.tap("Dispatch to app")
            dialog("Send this prompt to $label?", "Route: share intent, a verified deep link, or an app launch, in that order.", button = "Dispatch")
            dialog(*result)
        }
        dispatch("chatgpt", "ChatGPT", "Dispatched", "Handed the prompt to ChatGPT", "Route: share intent (app owns the send)\nTarget: ChatGPT")
        saw("opened: android.intent.action.SEND text/plain")
        dispatch("claude", "Claude", "Dispatched", "Route: deep link (app owns the send)")
        saw("opened: android.intent.action.VIEW https://claude.ai/new")
        dispatch("perplexity", "Perplexity", "Dispatched", "Route: app launch (accessibility bridge or you)")
        saw("opened: android.intent.action.MAIN ai.perplexity.app.android/.MainActivity")
        // The app-launch route leaves the prompt on the clipboard, so it can be pasted into the
        // launched app.
        val clip = d.app.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals("Plan a picnic", clip)

        // Marks where log ends, so the next check covers only what the refused dispatch showed.
        val before = log.length
        dispatch("grok", "Grok", "Not dispatched", "Grok is not installed on this phone. Nothing was sent.", "Route: nothing dispatched")
        // The log keeps each "opened:" line once only. No "opened:" after the mark therefore means
        // the refused dispatch fired no new intent.
        assertFalse("opened:" in log.substring(before))
    }

    /**
     * With the Omni accessibility service on, a launch-only app still gets the prompt: the bridge
     * fills the field, presses Send and keeps the reply for Capture reply.
     */
    @Test
    fun omniBridgeTypesSendsAndCapturesTheReply() {
        d.run("app ai.perplexity.app.android Perplexity")
        // The runner's accessibility step turns on the named service.
        d.run("accessibility OmniAccessibilityBridge")
        launchWithGateway("any")
        // The home screen shows the bridge's state and how many prompts are waiting.
        sees("omni bridge on · 0 queued")
        d.type("App id: gemini, chatgpt, claude, perplexity, copilot, grok, bixby", "perplexity")
        d.type("Prompt for the app or for the gateway", "Weather at the lake?")
        d.tap("Dispatch to app")
        dialog("The Omni accessibility bridge is enabled", button = "Dispatch")
        dialog("Dispatched", "The Omni bridge types it, presses send and captures the reply.")

        // The app comes to the front; the bridge types the prompt, presses Send and reads the answer.
        d.run("show ai.perplexity.app.android | How can I help? | field Message | button Send > Sunny, 24 °C at the lake.")
        sees("=== app ai.perplexity.app.android ===", "[Message: Weather at the lake?]", "Weather at the lake?\nSunny, 24 °C at the lake.")
        // Waits on the bridge's captured reply itself, not on the screen, since the capture can
        // finish after the reply appears.
        waitUntil { OmniCapture.latest?.text == "Sunny, 24 °C at the lake." }
        d.run("close ai.perplexity.app.android")
        d.tap("Capture reply")
        dialog("OMNI CAPTURE · answer", "app: ai.perplexity.app.android", "Sunny, 24 °C at the lake.")

        // Queues a prompt directly, so Clear queue has something to remove.
        OmniAccessibilityBridge.enqueue("ai.perplexity.app.android", "another")
        d.tap("Clear queue")
        dialog("Omni · cancel", "OK: cleared every queued omni prompt.")
        assertTrue("0 queued" in OmniAccessibilityBridge.status(d.app))
    }

    /**
     * Two installed apps out of nine known targets are reachable. The system assistant and the
     * accessibility settings must each open through their intents.
     */
    @Test
    fun scanAssistantAndBridgeSettings() {
        d.run("app com.openai.chatgpt ChatGPT | share")
        d.run("app com.google.android.apps.bard Gemini | voice")
        launchWithGateway("any")
        d.tap("Scan AIs")
        dialog("Omni · scan", "OMNI ROUTER · 2 of 9 reachable", "[share sheet] ChatGPT (com.openai.chatgpt) · share intent", "[not installed] Omni gateway (Termux)")
        d.tap("Assistant")
        dialog("Omni · assistant", "OK: opened the system assistant.")
        saw("opened: android.intent.action.VOICE_COMMAND")
        d.tap("Bridge settings")
        sees("opened: android.settings.ACCESSIBILITY_SETTINGS")
    }

    // ---- Termux tool downloads ----

    @Test
    fun getAndUseInstallsStartsAndNamesTheProvider() {
        // Points the ollama provider at a port with nothing listening yet, so the only server
        // there will be the one the tool install starts. The gateway is started before the
        // install.
        val servePort = freePort()
        env("OLLAMA_BASE_URL=http://127.0.0.1:$servePort/v1")
        val bin = File(files, "usr/bin")
        startGateway()
        launchWithGateway()
        d.type("Tool to get, e.g. ollama, llama.cpp, cmake, node", "ollama")
        d.tap("Get & use")
        // Cancel on the preview must not run pkg: no ollama binary may appear in Termux's usr/bin.
        dialog("Download & use · ollama", "Ollama — will run:\n  $ pkg install -y ollama", "Nothing changes on this phone until you press Run in Termux.", button = "Cancel")
        assertFalse(File(bin, "ollama").exists())

        d.tap("Get & use")
        dialog("Download & use · ollama", button = "Run in Termux")
        // Run installs with pkg, starts the server on the configured port and names the provider
        // and model to use.
        dialog("Termux · ollama", "OK: installed ollama · ollama version is 0.5.7", "$ pkg install -y ollama → exit 0", "Setting up ollama (0.5.7)",
            "OK: ollama is serving at http://127.0.0.1:$servePort", "Use it: @omni ollama <prompt> (model llama3.2)")
        d.tap("List tools")
        dialog("TERMUX TOOL CATALOG", "✓ ollama — Ollama (ollama version is 0.5.7) · provider ollama", "· llama_cpp — llama.cpp server")
        sees("Termux tools: ")
        // Calls the router directly with the ollama provider, to prove that the newly started
        // server answers.
        assertTrue(mesh.omni.ask("Hi", listOf("ollama")).contains("llama3.2 received: Hi"))
        // A package this machine cannot provide fails as pkg does.
        d.type("Tool to get, e.g. ollama, llama.cpp, cmake, node", "llama.cpp")
        d.tap("Get & use")
        dialog("Download & use · llama.cpp", button = "Run in Termux")
        // The failure report gives the pkg command with its nonzero exit code and the error line
        // from its output.
        dialog("Termux · llama.cpp", "FAILED: llama_cpp is still missing", "$ pkg install -y llama-cpp → exit 100", "E: Unable to locate package llama-cpp")
    }

    // ---- automatic work ----

    @Test
    fun startContinueStopAndAutoWork() {
        // One task runs to completion in a single step. Continue then has nothing left to run.
        // Stop marks the session stopped without undoing its steps. Auto-continue starts on and
        // toggles each tap.
        startGateway()
        launchWithGateway()
        d.type("Task, e.g. draft and check this week's report from my notes", "Draft a packing list")
        d.tap("Start work")
        dialog("Work session", "WORK COMPLETE · 1/1 step(s) done", "last answer from ollama", "1. short label → ollama")
        assertEquals("complete", mesh.omniWork.current()!!.status)
        d.tap("Continue")
        dialog("Work · continue", "WORK · 1/1 done · nothing ran in this pass")
        // tapIn picks the Stop button in the Start work row.
        d.tapIn("Start work", "Stop")
        sees("toast: Work stopped", "WORK STOPPED · 1/1 step(s) done")
        assertEquals("stopped", mesh.omniWork.current()!!.status)
        d.tap("Auto: on")
        sees("[ Auto: off ]", "toast: Auto-continue off")
        assertFalse(mesh.omniWork.autoContinue)
        d.tap("Auto: off")
        assertTrue(mesh.omniWork.autoContinue)
    }

    @Test
    fun theFifteenMinuteTickCarriesSavedWorkOn() {
        // Two steps, saved before launch, so the app loads them as work still to run.
        val steps = mutableListOf(WorkStep("List", "List three lakes"), WorkStep("Pick", "Pick the closest lake"))
        // Writes the session straight into the evsatra_omni_work preferences under "session".
        // commit() finishes the write before the app launches.
        d.app.getSharedPreferences("evsatra_omni_work", Context.MODE_PRIVATE).edit().putString("session",
            WorkSession("work_saved", "Plan a lake trip", steps, "running", 1L, 1L).toJson().toString()).commit()
        launchWithGateway()
        // Buddy's start-up pass finds the gateway down: the session waits, blocked.
        waitUntil(15_000) { mesh.omniWork.current()!!.status == "blocked" }
        // The gateway comes up only after the blocked start-up pass; the boot then schedules the
        // repeating work alarm.
        startGateway()
        d.run("boot")
        val alarms = shadowOf(d.app.getSystemService(AlarmManager::class.java))
        // single() also asserts that exactly one scheduled alarm carries the tick action.
        val tick = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == OmniWorkAlarm.ACTION_TICK }
        // 15 minutes × 60 000 ms = 900 000 ms between ticks.
        assertEquals(15 * 60_000L, tick.interval)
        // Moves the clock forward 15 minutes, so the tick fires and runs the saved work.
        d.run("later 15")
        waitUntil { mesh.omniWork.current()!!.status == "complete" }
        val done = mesh.omniWork.current()!!
        // Both steps ran in order, and each output is the local model's reply to that step's
        // prompt.
        assertEquals(listOf("llama3.2 received: List three lakes", "llama3.2 received: Pick the closest lake"), done.steps.map { it.output })
        // One retry is expected across the blocked start-up pass and the tick that completes the
        // work.
        assertEquals(1, done.retries)
    }

    @Test
    fun aStopWhileAPassAwaitsItsAnswerStands() {
        // The local model answers its list at once, and a chat request only once the test releases it.
        val held = Semaphore(0)
        // held keeps the chat reply back until the test allows it; asked is released as soon as a
        // chat request arrives.
        val asked = Semaphore(0)
        // Sends status 200 with the body's exact length, then closes the body stream to finish the
        // exchange.
        fun HttpExchange.reply(body: String) = body.toByteArray().let { sendResponseHeaders(200, it.size.toLong()); responseBody.use { o -> o.write(it) } }
        val model = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/models") { it.reply("{\"data\":[]}") }
            // Blocks for up to 20 seconds until the test releases held. If the release never
            // comes, the reply is still sent.
            createContext("/v1/chat/completions") { asked.release(); held.tryAcquire(20, TimeUnit.SECONDS); it.reply("{\"choices\":[{\"message\":{\"content\":\"Three lakes.\"}}]}") }
            start()
        }
        // Written before the gateway starts, so the gateway reads this server's address.
        env("OLLAMA_BASE_URL=http://127.0.0.1:${model.address.port}/v1")
        d.app.getSharedPreferences("evsatra_omni_work", Context.MODE_PRIVATE).edit().putString("session",
            WorkSession("work_saved", "Plan a lake trip", mutableListOf(WorkStep("List", "List three lakes")), "running", 1L, 1L).toJson().toString()).commit()
        startGateway()
        launchWithGateway()
        // A pass (at start-up or the alarm's) asks for the step; the user stops the work while it waits.
        d.run("boot")
        d.run("later 15")
        // A permit means the step's chat request has reached the model, and the pass is now
        // waiting on its answer.
        waitUntil { asked.availablePermits() > 0 }
        d.tapIn("Start work", "Stop")
        // The answer arrives only after the stop, so it must not undo that status.
        held.release()
        // tick() reports "already running" while the earlier pass still holds the work. Looping
        // until it says something else lets that pass finish first.
        waitUntil { "already running" !in mesh.omniWork.tick() }
        assertEquals("stopped", mesh.omniWork.current()!!.status)
        // Stops this test's HTTP server at once, with no delay.
        model.stop(0)
    }

    // ---- Galaxy AI and the S24 bridge ----

    @Test
    fun galaxySurfacesOpen() {
        // Four apps are installed, with a share route for one and a voice route for another.
        // Writing assist fails while Buddy's accessibility service is off. Once the service is on
        // and a keyboard shows a Writing assist icon, the same button taps that key.
        d.run("app com.samsung.android.app.interpreter Interpreter")
        d.run("app com.samsung.android.app.notes Samsung Notes | share")
        d.run("app com.samsung.android.honeyboard Samsung Keyboard")
        d.run("app com.google.android.apps.bard Gemini | voice")
        launchWithGateway("any")
        d.tap("Galaxy status")
        dialog("Galaxy AI · status", "accessibility service: not connected", "· Samsung Interpreter — available (com.samsung.android.app.interpreter)",
            "· System assistant (Gemini/Bixby) — available")
        d.tap("Interpreter")
        dialog("Galaxy · interpreter", "OK: opened Samsung Interpreter.")
        saw("opened: android.intent.action.MAIN com.samsung.android.app.interpreter/.MainActivity")
        d.tap("Gemini voice")
        dialog("Galaxy · gemini_voice", "OK: opened the system assistant.")
        saw("opened: android.intent.action.VOICE_COMMAND")
        d.tap("Notes")
        dialog("Galaxy · notes", "OK: opened Samsung Notes.")
        d.tap("Writing assist")
        dialog("Galaxy · writing_assist", "ERROR: the Evsatra accessibility service is off")

        // With Buddy's accessibility service on and the Samsung keyboard showing its Writing assist key.
        d.run("accessibility BuddyAccessibilityService")
        // The keyboard step shows a keyboard for the given package with an icon; tapping the icon
        // shows the text after ">".
        d.run("keyboard com.samsung.android.honeyboard | icon Writing assist > Writing assist: Polish, Formal, Casual")
        d.tap("Writing assist")
        dialog("OK: tapped \"Writing assist\" on the keyboard.")
        saw("=== keyboard com.samsung.android.honeyboard ===", "Writing assist: Polish, Formal, Casual")
        d.tap("Accessibility")
        sees("opened: android.settings.ACCESSIBILITY_SETTINGS")
    }

    @Test
    fun s24BridgeHealthAskAndSavedUrl() {
        d.run("app com.samsung.android.app.notes Samsung Notes | share")
        val port = freePort()
        launchWithGateway("any")
        // Nothing listens on this port yet, so the first health check must report no answer.
        d.type("S24 bridge URL", "http://127.0.0.1:$port/evsatra")
        d.tap("Save bridge URL")
        sees("toast: S24 bridge URL saved")
        d.tap("Bridge health")
        dialog("S24 bridge: no answer at http://127.0.0.1:$port/health.")

        // Added to started, so tearDown destroys this bridge process too.
        started += ProcessBuilder("python3", "stubs/s24-bridge.py", "--port", "$port", "--ollama", "http://127.0.0.1:$ollamaPort")
            .redirectErrorStream(true).redirectOutput(File("target/omni-jobs-s24.log")).start()
        awaitPort(port)
        d.tap("Bridge health")
        dialog("S24 bridge: up (stand-in 1)", "model: qwen3", "ollama: reachable", "endpoint: http://127.0.0.1:$port/evsatra")
        // The prompt carries a JSON action object. The bridge reply asks for the notes action, and
        // the app shares the payload text with the notes app.
        d.type("Ask the S24 bridge (qwen3 in Termux)", "Note this {\"s24_action\": \"notes\", \"s24_payload\": \"buy milk\"}")
        d.tap("Ask bridge")
        dialog("S24 BRIDGE · qwen3", "qwen3 received: Note this", "Galaxy AI action requested: notes", "OK: handed the text to Samsung Notes' share target.")
        saw("opened: android.intent.action.SEND text/plain")
    }

    // ---- chat ----

    /** Sends [text] from the buddy's chat panel and waits until the panel shows every one of [expect]. */
    private fun chat(text: String, vararg expect: String) {
        // Opens the chat panel only when its input is not already showing, since the tap would
        // otherwise toggle it.
        if ("Message Buddy" !in look()) d.tap("Chat panel")
        d.type("Message Buddy", text)
        d.tap("Send")
        waitUntil { look().let { s -> expect.all { it in s } } }
    }

    @Test
    fun omniLinesAndTheOmniRouterToolFromChat() {
        d.run("app com.openai.chatgpt ChatGPT | share")
        d.run("app ai.perplexity.app.android Perplexity | no launcher")
        startGateway()
        launchWithGateway()
        // Goal mode is off so chat lines are handled as plain messages and tool calls.
        BuddyPrefs.get(d.app).goalModeEnabled = false
        // Routes Buddy's own chat model to the shared server's cloud port, which replies to the
        // tool results.
        mesh.providers.syncLegacy(AiConfig(baseUrl = "http://127.0.0.1:$cloudPort/v1", model = "stand-in"))
        // Buddy's panel needs the overlay permission before Start buddy can show it.
        d.run("grant overlay")
        d.tap("Start buddy")
        d.waitFor(700)
        chat("@omni ollama Say hi", "Buddy: ── ollama ──\nllama3.2 received: Say hi")
        chat("@omni app:chatgpt Plan a picnic", "Buddy: OK: Handed the prompt to ChatGPT", "Route: share intent (app owns the send)")
        saw("opened: android.intent.action.SEND text/plain")
        chat("@omni app:grok Plan a picnic", "Buddy: ERROR: Grok is not installed on this phone. Nothing was sent.")
        chat("@omni status", "Buddy: gateway: up on 127.0.0.1:$gatewayPort")
        chat("@omni assemble", "Buddy: OMNI ASSEMBLY")
        chat("@omni connect chatgpt", "Buddy: PARTIAL: ChatGPT accepts a share intent")
        chat("@omni connect perplexity", "Buddy: ERROR: Perplexity is installed but exposes no launch intent or share route")
        chat("@omni tools", "Buddy: TERMUX TOOL CATALOG")
        chat("@omni get python", "Buddy: TERMUX · python", "OK: Python 3 is installed (Python 3.")
        chat("@omni work Draft a note", "WORK COMPLETE · 1/1 step(s) done")
        chat("@omni work automate a packing list", "WORK COMPLETE")
        // Waits for the second session, by its goal, to reach complete before stopping it, so the
        // stop applies to that finished session.
        waitUntil { mesh.omniWork.current()!!.let { it.goal == "automate a packing list" && it.status == "complete" } }
        chat("@omni work stop", "Buddy: WORK stopped at 1/1 step(s).")

        chat("call omni_router {\"action\":\"list\"}", "⚙ omni_router → OK:")
        chat("call omni_router {\"action\":\"ask\",\"prompt\":\"Name a lake\",\"providers\":\"ollama\"}",
            "Buddy: stand-in got the result of omni_router: ── ollama ──", "llama3.2 received: Name a lake")
        // Typed and sent by hand instead of through chat(), because an approval dialog must be
        // answered before any result appears.
        d.type("Message Buddy", "call omni_router {\"action\":\"dispatch\",\"target\":\"chatgpt\",\"prompt\":\"Plan a hike\"}")
        d.tap("Send")
        dialog("Approve this action?", "Drive another AI app through the omni-router", button = "Approve")
        waitUntil { "⚙ omni_router → OK: Handed the prompt to ChatGPT" in look() }
        // Stops the buddy this test started.
        d.tap("Stop buddy")
    }
}
