/*
 * Drives the app's main screen end to end under Robolectric through the Device harness's
 * steps-file lines (type, tap, pick, dialog). It runs against a real engine process launched from
 * a folder copied into a temporary Termux home, and asserts on the text each job's result dialog
 * shows. A Python model server, stubs/model-server.py, is started once for the whole class on two
 * loopback ports and answers both the engine and the app's default provider. Each test gets a
 * fresh Termux install, fresh process-wide singletons and its own bridge port, and tearDown kills
 * the engine it started by pid. The helpers build on one another: job runs steps and returns the
 * next new dialog's text, pair and studio prepare the engine or a bound git project, and chat
 * drives the brain on a worker thread while the test thread answers approval dialogs.
 */
package com.evsatra.buddy

import android.app.Application
import com.evsatra.buddy.ai.BuddyBrain
import com.evsatra.buddy.device.Device
import com.evsatra.buddy.device.Termux
import com.evsatra.buddy.engine.EngineClient
import com.evsatra.buddy.engine.EngineReply
import com.evsatra.buddy.mesh.BuddyMesh
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Termux jobs of the main screen, run on the [Device] with [Termux] played by a local bash:
 * the Termux intelligence engine (the stand-in in stubs/termux-engine, paired and started from the
 * screen), AI acquisition through it, Buddy Studio on a small project each test makes, the
 * universal mesh's Termux target and the engine, acquisition and Studio tools from chat. The
 * engine's and Studio's model is the model stand-in stubs/model-server.py. Plus the rules they
 * rest on: no Termux or no permission gives the code's ERROR, a wrong token is refused, a folder
 * without main.py is not paired, and Studio's undo restores the backup.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TermuxJobsTest {
    /**
     * State shared by every test of the class: the model server process and its two ports, set by
     * startModels before any test runs and read by setUp and useModelStandIn.
     */
    companion object {
        /**
         * Null until startModels runs; stopModels destroys it only if it was set.
         */
        private var models: Process? = null
        /**
         * Chat-completions port, used as the Endpoint base URL; 0 until startModels picks it.
         */
        private var cloudPort = 0
        /**
         * Exported as OLLAMA_HOST in each test's ~/.profile, so the engine's model calls reach
         * this server.
         */
        private var ollamaPort = 0

        /**
         * Binding port 0 lets the OS choose a free port, which is read and released at once; the
         * port is only known to be free at that moment.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        /** Starts the model stand-in on two free loopback ports: the OpenAI wire and Ollama's. */
        @BeforeClass @JvmStatic
        fun startModels() {
            // Both ports are picked before the process starts, so they can be passed as its
            // arguments.
            cloudPort = freePort(); ollamaPort = freePort()
            // The script and log paths are relative, so python3 must be on PATH and the working
            // directory must hold stubs/ and target/. Stderr is merged into the log file.
            models = ProcessBuilder("python3", "stubs/model-server.py", "--port", "$cloudPort", "--ollama", "$ollamaPort")
                .redirectErrorStream(true).redirectOutput(File("target/termux-jobs-models.log")).start()
            // The server gets 10 seconds to come up.
            val end = System.currentTimeMillis() + 10_000
            // Readiness is judged only by a TCP connect to the Ollama port. runCatching turns a
            // refused connection into a failure, so the loop retries every 100 ms.
            while (runCatching { Socket("127.0.0.1", ollamaPort).close() }.isFailure) {
                // check throws IllegalStateException, which fails the class before any test runs.
                check(System.currentTimeMillis() < end) { "the model stand-in did not start" }
                Thread.sleep(100)
            }
        }

        /**
         * Runs after the last test; destroy asks the process to end and does not wait for it.
         */
        @AfterClass @JvmStatic
        fun stopModels() { models?.destroy() }
    }

    /**
     * TemporaryFolder is per test, so the Termux home, the engine copy and any project are deleted
     * after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so each read returns the Application Robolectric set up for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var device: Device
    private lateinit var home: File
    /**
     * JUnit makes a new instance per test, so each test pairs its engine on a port of its own.
     */
    private val port = freePort()
    /**
     * The dialog awaitDialog last returned. It is compared by identity, so a dialog that is still
     * showing is not returned twice.
     */
    private var seen: android.app.Dialog? = null

    /** Termux installed, the engine copied into ~/evsatra-engine, ~/.profile pointing at the local Ollama. */
    @Before
    fun setUp() {
        // The folder handed to Termux.install; its home subfolder is the ~ that steps-file paths
        // such as ~/evsatra-engine refer to.
        val files = tmp.newFolder("termux")
        Termux.install(app, files)
        home = File(files, "home")
        // The engine is copied fresh for each test, so nothing under ~/.evsatra-engine (token,
        // pid) exists before pairing.
        File("stubs/termux-engine").copyRecursively(File(home, "evsatra-engine"))
        // Set explicitly because the recursive copy carries file contents, not the executable bit.
        File(home, "evsatra-engine/run.sh").setExecutable(true)
        // Overwrites ~/.profile so the engine started in Termux finds the model server's Ollama
        // port.
        File(home, ".profile").writeText("export OLLAMA_HOST=127.0.0.1:$ollamaPort\n")
        // The mesh and the prefs are process-wide singletons; each test starts from new ones, as a new install would.
        Device.newProcess()
        // Device output goes to a null stream and is discarded; launch returns the started device.
        device = Device(PrintStream(OutputStream.nullOutputStream())).launch()
    }

    /** Ends the engine this test started, by its pid. */
    @After
    fun tearDown() {
        // Reads the pid the engine wrote. A missing file or non-numeric text yields null and kills
        // nothing, and a pid with no live process gives an empty Optional. Only the pid currently
        // in the file is ended.
        File(home, ".evsatra-engine/engine.pid").takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull()
            ?.let { ProcessHandle.of(it).ifPresent { p -> p.destroy() } }
    }

    // ------------------------------------------------------------------------------ helpers

    /** Waits for a new dialog and returns what it shows. */
    private fun awaitDialog(timeoutMs: Long = 60_000): String {
        // Polls every 100 ms through device.waitFor, which also lets the UI run between checks.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val d = ShadowDialog.getLatestDialog()
            // A dialog closed with device.dialog("Close") may still be the latest one, but it is
            // skipped as not showing or as already seen.
            if (d != null && d.isShowing && d !== seen) {
                seen = d
                // Returns only the screen text after the dialog marker; if the marker is absent,
                // substringAfter returns the whole screen.
                return device.screen().substringAfter("=== dialog ===")
            }
            device.waitFor(100)
        }
        // error throws IllegalStateException carrying a dump of the screen, which shows what was
        // visible instead.
        error("no dialog within $timeoutMs ms:\n" + device.screen())
    }

    /** Runs [steps] (steps-file lines), waits for the result dialog, closes it and returns its text. */
    private fun job(vararg steps: String, timeoutMs: Long = 60_000): String {
        // Steps run in order, and all of them run before the wait starts.
        steps.forEach { device.run(it) }
        // Closing the dialog after reading it lets the next job's awaitDialog see a new one.
        return awaitDialog(timeoutMs).also { device.dialog("Close") }
    }

    /** The steps-file tap of the first [text] button below the text [label] ("tap <text> #<n>"). */
    private fun tapAfter(text: String, label: String): String {
        // Counts the "[ text ]" buttons that appear before the label and adds one. With two Test
        // buttons above "UNIVERSAL AI MESH", this gives "tap Test #3", the first Test button below
        // that label. If the label is absent, every button is counted and the index points past
        // the last one.
        val screen = device.screen()
        return "tap $text #" + (Regex(Regex.escape("[ $text ]")).findAll(screen.substringBefore(label)).count() + 1)
    }

    /**
     * Types the engine directory and this test's port, then taps Pair & start. It returns the
     * dialog text whether it reads OK or ERROR, and the callers assert on it.
     */
    private fun pair(): String = job(
        "type Engine directory in Termux, e.g. ~/evsatra-engine = ~/evsatra-engine",
        "type Bridge port = $port",
        "tap Pair & start",
    )

    /** Points the default provider (Quick model setup) at the model stand-in's OpenAI wire. */
    private fun useModelStandIn() {
        // The default provider is pointed at the chat-completions port under /v1.
        device.run("type Endpoint base URL = http://127.0.0.1:$cloudPort/v1")
        device.run("tap Save")
    }

    /**
     * Kept as a field so the undo tests can compare Greeter.kt to its original text exactly.
     */
    private val greeter = "package com.example.proj\n\n/** Says hello. */\nclass Greeter(private val name: String) {\n    fun greet() = \"Hello, \" + name\n}\n"

    /** A small Gradle-shaped project in ~/proj with its own build command, build.sh, under git. */
    private fun makeProject(): File {
        // Bind project requires settings.gradle.kts and app/ in the folder, as bindProject's error
        // message shows; both are written here.
        val dir = File(home, "proj")
        File(dir, "settings.gradle.kts").apply { parentFile.mkdirs() }.writeText("rootProject.name = \"proj\"\ninclude(\":app\")\n")
        File(dir, "app/build.gradle.kts").apply { parentFile.mkdirs() }.writeText("// The app module of the small Studio project.\nversion = \"1.0\"\n")
        File(dir, "app/src/main/java/com/example/proj/Greeter.kt").apply { parentFile.mkdirs() }.writeText(greeter)
        // In a Kotlin string "$(" is not a template and "\$f" is a literal $f, so the shell
        // receives them unchanged. The script fails on any empty .kt file under app/src, otherwise
        // tars app/src into the debug APK path and echoes the file count that the build tests
        // assert.
        File(dir, "build.sh").writeText(
            "#!/bin/sh\n# Checks no Kotlin file is empty, then packs the sources as the debug APK.\nset -e\n" +
                "for f in $(find app/src -name '*.kt'); do test -s \"\$f\" || { echo \"\$f: empty\"; exit 1; }; done\n" +
                "mkdir -p app/build/outputs/apk/debug\ntar -cf app/build/outputs/apk/debug/app-debug.apk app/src\n" +
                "echo \"packed $(find app/src -name '*.kt' | wc -l) Kotlin file(s) into app-debug.apk\"\n")
        // The identity is passed inline so the commit works without global git configuration.
        // waitFor ensures the commit exists before binding; the exit status is not checked.
        ProcessBuilder("sh", "-c", "git init -q && git add -A && git -c user.name=run -c user.email=run@localhost commit -qm start")
            .directory(dir).start().waitFor()
        return dir
    }

    /** Grants the named Studio permissions with their toggle buttons. */
    private fun grant(vararg labels: String) = labels.forEach { device.run("tap $it off") }

    /**
     * One modify entry and one create entry, so a full Implement reports "Files written: 2" and
     * build.sh packs 2 files.
     */
    private val planJson = "{\"summary\":\"Greet by name and add a farewell\",\"files\":[" +
        "{\"path\":\"app/src/main/java/com/example/proj/Greeter.kt\",\"action\":\"modify\",\"why\":\"greet by name\"}," +
        "{\"path\":\"app/src/main/java/com/example/proj/Farewell.kt\",\"action\":\"create\",\"why\":\"a farewell\"}]," +
        "\"verification\":\"sh build.sh packs both files\"}"

    /** Binds ~/proj with its build command saved, the model stand-in as provider and [levels] granted. */
    private fun studio(vararg levels: String): File {
        // The order matters: project files first, then the provider, then permissions with Observe
        // always included, then the saved build command, and binding last.
        val dir = makeProject()
        useModelStandIn()
        grant("Observe", *levels)
        device.type("Build command (blank = ./gradlew :app:assembleDebug)", "sh build.sh")
        device.run("tap Save build command")
        val out = job("type Project directory in Termux, e.g. ~/evsatra-buddy = ~/proj", "tap Bind project")
        // The bound count is 3, matching the three files Inspect lists; build.sh is not among
        // them.
        assertTrue(out, out.contains("OK: bound ~/proj (3 source file(s))."))
        return dir
    }

    /**
     * Taps Implement, then confirms the dialog whose button is labelled Implement, and returns the
     * result dialog.
     */
    private fun implement(): String = job(
        "type Describe a change, e.g. add a new idle animation = $planJson",
        "tap Implement", "dialog Implement",
    )

    // ---------------------------------------------------------------------- the engine jobs

    @Test
    fun pairAndStart() {
        // The first pairing creates the token and starts the engine on this test's port.
        val out = pair()
        assertTrue(out, out.contains("OK: paired and running."))
        assertTrue(out, out.contains("on 127.0.0.1:$port"))
        assertTrue(out, out.contains("Model: llama3.1:latest via ollama"))
        // The token written in the Termux home is 64 characters long.
        assertEquals(File(home, ".evsatra-engine/token").readText().length, 64)
        // Pair & start again while it runs: the engine restarts, and one engine (engine.pid's) runs on the port.
        val again = pair()
        assertTrue(again, again.contains("OK: paired and running."))
        assertTrue(EngineClient(port, File(home, ".evsatra-engine/token").readText()).get("/health", 4000) is EngineReply.Ok)
        // Scans every process whose argument list contains the port as a whole argument and
        // expects exactly one, the pid in engine.pid.
        assertEquals(listOf(File(home, ".evsatra-engine/engine.pid").readText().trim().toLong()),
            ProcessHandle.allProcesses().filter { "$port" in it.info().arguments().orElse(arrayOf()) }.map { it.pid() }.toList())
        // Pair & start on another port: the engine on the old port is stopped, not left running.
        val moved = job("type Bridge port = ${freePort()}", "tap Pair & start")
        assertTrue(moved, moved.contains("OK: paired and running."))
        // A Failed health reply on the old port shows the earlier engine was stopped.
        assertTrue(EngineClient(port, File(home, ".evsatra-engine/token").readText()).get("/health", 4000) is EngineReply.Failed)
    }

    @Test
    fun status() {
        pair()
        // Status reads the directory, the stored token's length and the live engine's version and
        // port.
        val out = job("tap Status")
        assertTrue(out, out.contains("Termux: ready"))
        assertTrue(out, out.contains("Directory: ~/evsatra-engine"))
        assertTrue(out, out.contains("token stored (64 chars)"))
        assertTrue(out, out.contains("OK: engine 0.1-standin on 127.0.0.1:$port"))
    }


    @Test
    fun capabilities() {
        pair()
        val out = job("tap Capabilities")
        assertTrue(out, out.contains("ENGINE CAPABILITIES\nModel: llama3.1:latest via ollama"))
        // The regex accepts any Python 3 minor version on the host.
        assertTrue(out, Regex("- python3 Python 3\\.\\d+").containsMatchIn(out))
        assertTrue(out, out.contains("- git git version"))
    }

    @Test
    fun frameworks() {
        pair()
        val out = job("tap Frameworks")
        assertTrue(out, out.contains("FRAMEWORK STATUS (real imports)"))
        // Expects the crewai module to be absent on the host, so the engine reports the real
        // ImportError text.
        assertTrue(out, out.contains("- crewai: unavailable — No module named 'crewai'"))
    }

    @Test
    fun rediscover() {
        pair()
        val out = job("tap Rediscover")
        assertTrue(out, out.contains("OK: rediscovered."))
        // The tool count depends on the host, so only its first three names are fixed.
        assertTrue(out, Regex("Tools \\(\\d+\\): bash, python3, git").containsMatchIn(out))
        assertTrue(out, out.contains("Model: llama3.1:latest"))
    }

    @Test
    fun stop() {
        pair()
        val out = job("tap Stop")
        // After Stop, a later Status reports the engine as not answering.
        assertTrue(out, out.contains("OK: the engine is stopping."))
        val status = job("tap Status")
        assertTrue(status, status.contains("Live: not answering"))
    }

    @Test
    fun log() {
        pair()
        // Status first, so the engine log already holds a GET /health request for Log to show.
        job("tap Status")
        val out = job("tap Log")
        assertTrue(out, out.contains("engine 0.1-standin on 127.0.0.1:$port"))
        assertTrue(out, out.contains("GET /health"))
    }

    @Test
    fun strategy() {
        pair()
        // Tapping the buttons labelled auto, native and simple, in that order, leaves the button
        // reading crew.
        listOf("auto", "native", "simple").forEach { device.run("tap Strategy: $it") }
        assertTrue(device.screen().contains("[ Strategy: crew ]"))
        val out = job("type Task for the unified team, e.g. summarise this repository = what does uname say", "tap Run task", "dialog Run")
        // With crew chosen and crewai absent, the run reports native and explains why under
        // FRAMEWORK NOTES.
        assertTrue(out, out.contains("· strategy native ·"))
        assertTrue(out, out.contains("FRAMEWORK NOTES\n- crewai: No module named 'crewai'"))
    }

    @Test
    fun runTaskWithApproval() {
        pair()
        val out = job(
            "type Task for the unified team, e.g. summarise this repository = check uname and git here",
            "tap Let the engine run the Termux tools it plans", "tap Run task", "dialog Run",
        )
        assertTrue(out, out.contains("llama3.1:latest received: check uname and git here"))
        assertTrue(out, out.contains("EVIDENCE\n- git: exit 0\n  git version"))
        assertTrue(out, out.contains("- uname: exit 0"))
        // Both planned tools, uname and git, ran and exited 0.
        assertTrue(out, out.contains("2 tool(s) planned, 2 ran, 2 exited 0"))
    }

    @Test
    fun runTaskWithoutApproval() {
        pair()
        val out = job("type Task for the unified team, e.g. summarise this repository = check uname and git here", "tap Run task", "dialog Run")
        // Without the toggle each planned tool is skipped with a reason, and none runs.
        assertTrue(out, out.contains("- git: skipped — tools were not approved for this task"))
        assertTrue(out, out.contains("2 tool(s) planned, 0 ran"))
    }

    // --------------------------------------------------------------------- AI acquisition

    private fun install(id: String, button: String = "Install"): String =
        job("type Catalog or registry id, e.g. llama3.2-1b, crewai, vosk = $id", "tap Install", "dialog $button", timeoutMs = 90_000)

    @Test
    fun hardware() {
        pair()
        val out = job("tap Hardware")
        // The pattern fixes the x86_64 architecture of the test host; the sizes vary.
        assertTrue(out, Regex("x86_64 · RAM \\d+ MB \\(safe budget \\d+ MB\\) · free storage \\d+ MB · Termux yes").containsMatchIn(out))
        assertTrue(out, out.contains("Termux: 0.118.1"))
    }

    @Test
    fun catalog() {
        pair()
        val out = job("tap Catalog")
        assertTrue(out, out.contains("CAN RUN HERE (3)"))
        assertTrue(out, out.contains("- · Text statistics [tool] · 1 MB · ~30 MB RAM"))
        // A resource that needs more RAM than the device has is listed as blocked, with its
        // requirement.
        assertTrue(out, out.contains("BLOCKED ON THIS DEVICE (1)\n- Llama 3.1 405B: too_large — needs ~243000 MB RAM"))
        assertTrue(out, out.contains("Not readable on this device: android release, gpu"))
    }

    @Test
    fun registry() {
        pair()
        // The registry starts empty because each test has a fresh engine home.
        assertTrue(job("tap Registry").contains("AI REGISTRY · 0 ready of 0 tracked"))
        install("textstats")
        val out = job("tap Registry")
        assertTrue(out, out.contains("AI REGISTRY · 1 ready of 1 tracked"))
        assertTrue(out, out.contains("- ✓ Text statistics [tool] · VERIFIED · bundled"))
        assertTrue(out, out.contains("- ai_textstats · tool"))
    }

    @Test
    fun plan() {
        pair()
        val out = job("type Catalog or registry id, e.g. llama3.2-1b, crewai, vosk = llama3.1-405b, textstats, qwen2.5-0.5b", "tap Plan")
        // The refused id is not counted, so the plan covers the two remaining resources.
        assertTrue(out, out.contains("PLAN · 2 resource(s) · 399 MB download · largest 398 MB"))
        assertTrue(out, out.contains("Order the engine recommends:\n- textstats\n- qwen2.5-0.5b"))
        // A model needs explicit approval even when it is small.
        assertTrue(out, out.contains("Needs an explicit approval (large or model): qwen2.5-0.5b"))
        assertTrue(out, out.contains("Refused before download:\n- llama3.1-405b: too_large (needs ~243000 MB RAM"))
    }

    @Test
    fun install() {
        pair()
        val out = install("qwen2.5-0.5b")
        assertTrue(out, out.contains("OK: installed and tested."))
        // The install job's final state and step appear in the result.
        assertTrue(out, out.contains("· qwen2.5-0.5b → succeeded (REGISTER)"))
        assertTrue(out, out.contains("[DOWNLOAD] the local Ollama holds qwen2.5:0.5b"))
        assertTrue(out, out.contains("[TEST] {\"model\": \"qwen2.5:0.5b\""))
    }

    @Test
    fun installLargeNeedsAllowLarge() {
        pair()
        val refused = install("llama3.1-8b")
        // Without Allow large the install is refused before downloading; the same id then installs
        // with the Allow large button.
        assertTrue(refused, refused.contains("ERROR: llama3.1-8b is a 4700 MB download; downloads of 1 GB or more need allow_large"))
        val out = install("llama3.1-8b", "Allow large")
        assertTrue(out, out.contains("OK: installed and tested."))
        assertTrue(out, out.contains("llama3.1-8b → succeeded (REGISTER)"))
    }

    @Test
    fun jobs() {
        pair()
        assertTrue(job("tap Jobs").contains("No install jobs yet."))
        install("textstats")
        val out = job("tap Jobs")
        // Job ids are job- followed by eight hex digits.
        assertTrue(out, Regex("INSTALL JOBS\n- job-[0-9a-f]{8} · textstats → succeeded \\(REGISTER\\)").containsMatchIn(out))
    }

    @Test
    fun test() {
        pair()
        install("textstats")
        // Several Test buttons are on screen, so tapAfter picks the one below the acquisition
        // heading.
        val out = job(tapAfter("Test", "AI ACQUISITION & RUNTIME"))
        assertTrue(out, out.contains("OK: textstats passed its stored verification step."))
        assertTrue(out, out.contains("\"output\": \"words 4 · lines 2 · characters 22"))
    }

    @Test
    fun appLevels() {
        pair()
        val out = job("tap App levels")
        assertTrue(out, out.contains("No installed AI app was detected."))
    }

    @Test
    fun invoke() {
        pair()
        install("textstats")
        val out = job("type Prompt for Invoke on a verified AI = the cat and the hat", "tap Invoke")
        // For "the cat and the hat", textstats counts 5 words, 1 line and 19 characters, with
        // "the" appearing twice.
        assertTrue(out, out.contains("words 5 · lines 1 · characters 19 · most frequent: the (2)"))
        assertTrue(out, out.contains("— textstats · bundled · tool"))
        install("qwen2.5-0.5b")
        val chat = job("type Prompt for Invoke on a verified AI = hello there", "tap Invoke")
        // Once a model is installed, Invoke routes the prompt to it, and the model server echoes
        // the prompt back.
        assertTrue(chat, chat.contains("qwen2.5:0.5b received: hello there"))
    }

    @Test
    fun remove() {
        pair()
        install("textstats")
        // Remove asks for confirmation; the dialog step answers it.
        val out = job("tap Remove", "dialog Remove")
        assertTrue(out, out.contains("OK: textstats was removed from the registry."))
        assertTrue(out, out.contains("textstats removed; 0 resource(s) left"))
        // Removal deletes the resource's folder under ~/.evsatra-engine/ai.
        assertTrue(!File(home, ".evsatra-engine/ai/textstats").exists())
        val again = job("tap Remove", "dialog Remove")
        // A second removal of the same resource is an error, not a silent success.
        assertTrue(again, again.contains("ERROR: textstats is not in the registry"))
    }

    // ------------------------------------------------------------------------ Buddy Studio

    @Test
    fun devLevelGrants() {
        // Each toggle is tapped by its "off" label; once granted, the button reads "on".
        grant("Observe", "Design", "Modify", "Test", "Repair", "Deploy")
        assertTrue(device.screen().contains("Permissions: Observe on, Design on, Modify on, Test on, Repair on, Deploy on"))
        // Tapping "Repair on" turns only that permission off again.
        device.run("tap Repair on")
        assertTrue(device.screen().contains("Permissions: Observe on, Design on, Modify on, Test on, Repair off, Deploy on"))
    }

    @Test
    fun saveBuildCommand() {
        device.type("Build command (blank = ./gradlew :app:assembleDebug)", "sh build.sh")
        device.run("tap Save build command")
        val screen = device.screen()
        // Saving shows a toast and the saved command on screen.
        assertTrue(screen, screen.contains("toast: Build command saved"))
        assertTrue(screen, screen.contains("Build command: sh build.sh"))
    }

    @Test
    fun bindProject() {
        studio()
        // The engine folder has no settings.gradle.kts, so binding it fails.
        val wrong = job("type Project directory in Termux, e.g. ~/evsatra-buddy = ~/evsatra-engine", "tap Bind project")
        assertTrue(wrong, wrong.contains("ERROR: ~/evsatra-engine does not contain settings.gradle.kts and app/."))
    }

    @Test
    fun inspect() {
        studio()
        val out = job("tap Inspect")
        assertTrue(out, out.contains("OK: inspected ~/proj"))
        // Inspect reports the short hash of the commit makeProject created.
        assertTrue(out, Regex("Git: [0-9a-f]{7}").containsMatchIn(out))
        assertTrue(out, out.contains("app/build.gradle.kts\napp/src/main/java/com/example/proj/Greeter.kt\nsettings.gradle.kts"))
    }

    @Test
    fun planChange() {
        studio("Design")
        val out = job("type Describe a change, e.g. add a new idle animation = $planJson", "tap Plan change")
        assertTrue(out, out.contains("PLAN: Greet by name and add a farewell\nFiles (2):\n- modify app/src/main/java/com/example/proj/Greeter.kt"))
        assertTrue(out, out.contains("- create app/src/main/java/com/example/proj/Farewell.kt"))
        // Plan change only reports the plan; no file is written.
        assertTrue(out, out.contains("Nothing has been written yet."))
    }

    @Test
    fun implementChange() {
        val dir = studio("Design", "Modify")
        val out = implement()
        // Both plan entries were written, and build.sh passed on its first run.
        assertTrue(out, out.contains("Files written: 2"))
        assertTrue(out, out.contains("Build: PASSED after 1 attempt(s)"))
        assertTrue(out, out.contains("packed 2 Kotlin file(s) into app-debug.apk"))
        val farewell = File(dir, "app/src/main/java/com/example/proj/Farewell.kt").readText()
        // The model server's echo reply becomes the file's text, so the written file starts with
        // it.
        assertTrue(farewell, farewell.startsWith("gpt-4o-mini received: Overall task:"))
    }

    @Test
    fun implementRewritesAFileOfMultiByteText() {
        val dir = studio("Design", "Modify")
        // Writes a Kotlin file of repeated non-ASCII text, so its byte length far exceeds its
        // character count.
        File(dir, "app/src/main/java/com/example/proj/Words.kt").writeText("package com.example.proj\n\nval words = \"" + "слово ".repeat(400) + "\"\n")
        val out = job("type Describe a change, e.g. add a new idle animation = " +
            planJson.replace("Farewell.kt\",\"action\":\"create\",\"why\":\"a farewell", "Words.kt\",\"action\":\"modify\",\"why\":\"more words"),
            "tap Implement", "dialog Implement")
        assertTrue(out, out.contains("Files written: 2"))
    }

    @Test
    fun build() {
        studio("Test")
        val out = job("tap Build")
        // Without Implement only Greeter.kt exists, so build.sh packs 1 file.
        assertTrue(out, out.contains("OK: build passed.\npacked 1 Kotlin file(s) into app-debug.apk"))
    }

    @Test
    fun undoLastRestoresTheBackup() {
        val dir = studio("Design", "Modify")
        implement()
        val greeterFile = File(dir, "app/src/main/java/com/example/proj/Greeter.kt")
        // Implement has changed Greeter.kt, so the undo below has something to restore.
        assertTrue(greeterFile.readText() != greeter)
        val out = job("tap Undo last")
        // Undo restores the modified file from its backup and deletes the created one.
        assertTrue(out, out.contains("restored app/src/main/java/com/example/proj/Greeter.kt; removed new app/src/main/java/com/example/proj/Farewell.kt."))
        assertEquals(greeter, greeterFile.readText())
        assertTrue(!File(dir, "app/src/main/java/com/example/proj/Farewell.kt").exists())
    }

    @Test
    fun anImplementStoppedAtItsSecondFileIsUndone() {
        // A model that answers as the stand-in does, but fails the call for the file to create.
        val model = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/chat/completions") { ex ->
                val messages = JSONObject(ex.requestBody.bufferedReader().readText()).getJSONArray("messages")
                // Only the last message is inspected to decide which file the call is for.
                val said = messages.getJSONObject(messages.length() - 1).getString("content")
                // A call whose last message asks to create the new file gets a 500 with an error
                // body; every other call gets a completion echoing that message.
                val (code, body) = if ("Create this new file" in said) 500 to "{\"error\":{\"message\":\"overloaded\"}}" else 200 to
                    JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", "gpt-4o-mini received: $said")))).toString()
                // The length sent in the headers is the body's byte count, sent before the body is
                // written.
                body.toByteArray().let { ex.sendResponseHeaders(code, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } }
            }
            start()
        }
        val dir = studio("Design", "Modify")
        // studio already saved the model server's endpoint; this overrides it with the failing
        // server.
        device.run("type Endpoint base URL = http://127.0.0.1:${model.address.port}/v1")
        device.run("tap Save")
        val out = implement()
        // The run reports the error, and Greeter.kt was already written before the failing call.
        assertTrue(out, "overloaded" in out && File(dir, "app/src/main/java/com/example/proj/Greeter.kt").readText() != greeter)
        val undo = job("tap Undo last")
        assertTrue(undo, undo.contains("restored app/src/main/java/com/example/proj/Greeter.kt"))
        assertEquals(greeter, File(dir, "app/src/main/java/com/example/proj/Greeter.kt").readText())
        // The server is stopped only if every assertion above passed.
        model.stop(0)
    }

    @Test
    fun implementAfterUndoLastBuildsAgain() {
        studio("Design", "Modify")
        implement()
        job("tap Undo last")
        // After an undo, a second Implement still builds on its first attempt.
        val out = implement()
        assertTrue(out, out.contains("Build: PASSED after 1 attempt(s)"))
    }

    @Test
    fun history() {
        studio("Design", "Modify")
        // History is empty before any Implement in a fresh engine home.
        assertTrue(job("tap History").contains("OK: no Studio runs yet."))
        implement()
        val out = job("tap History")
        // Run ids are studio- followed by eight hex digits; the entry records the build result,
        // the file count and the start of the request.
        assertTrue(out, Regex("STUDIO HISTORY\n- studio-[0-9a-f]{8} · build passed · 2 file\\(s\\) · \\{\"summary\"").containsMatchIn(out))
    }

    @Test
    fun exportApk() {
        studio("Test", "Deploy")
        // Export before Build fails because no APK exists yet.
        val missing = job("tap Export APK", "dialog Export")
        assertTrue(missing, missing.contains("ERROR: no built APK at app/build/outputs/apk/debug/app-debug.apk. Run Build first."))
        job("tap Build")
        val out = job("tap Export APK", "dialog Export")
        assertTrue(out, out.contains("OK: copied the APK to Downloads/evsatra-buddy-studio-"))
        // Exactly one APK lands in the Termux downloads folder.
        assertEquals(1, File(home, "storage/downloads").listFiles()!!.count { it.name.endsWith(".apk") })
    }


    // ------------------------------------------------------- the universal mesh's Termux target

    /** Adds the Termux target with a command (Add endpoint → Termux command); the result is a toast. */
    private fun addTermuxTarget() {
        // The endpoint is added with a shell command that echoes its input, so Ask returns the
        // prompt after "Termux got:".
        listOf("tap Add endpoint", "pick Termux command", "type Termux command, e.g. ollama run llama3.2 = echo Termux got:", "dialog Add and test")
            .forEach { device.run(it) }
        val end = System.currentTimeMillis() + 30_000
        var screen = device.screen()
        // The result comes as a toast, not a dialog, so the screen is polled for up to 30 seconds
        // until an OK or ERROR toast appears.
        while (!Regex("toast: (OK|ERROR)").containsMatchIn(screen) && System.currentTimeMillis() < end) { device.waitFor(100); screen = device.screen() }
        assertTrue(screen, screen.contains("toast: OK: connected Termux CLI"))
        assertTrue(screen, screen.contains("Termux CLI · "))
    }

    @Test
    fun universalTermuxTest() {
        addTermuxTarget()
        // tapAfter picks the Test button in the mesh section, not the acquisition one.
        val out = job(tapAfter("Test", "UNIVERSAL AI MESH"))
        assertTrue(out, out.contains("OK: Termux CLI — Termux executes commands; configured command: echo Termux got:"))
    }

    @Test
    fun universalTermuxAsk() {
        addTermuxTarget()
        // Ask opens a request dialog, which is filled in and confirmed.
        val out = job(tapAfter("Ask", "UNIVERSAL AI MESH"), "type Request for this system = what is up", "dialog Ask")
        assertTrue(out, out.contains("Termux got: what is up"))
    }


    // -------------------------------------------------------------------- the tools from chat

    private val toolResults = mutableMapOf<String, String>()

    /** Sends [text] to Buddy's chat brain as the chat panel does, answering its approvals on the main screen. */
    private fun chat(text: String, approve: Boolean = true): String {
        // Set either by the worker with the brain's reply or by onError; it stays null if neither
        // happens.
        var reply: String? = null
        val listener = object : BuddyBrain.Listener {
            override fun onThinking() = Unit
            override fun onToolStarted(name: String, arguments: String) = Unit
            // Locked because the listener runs on the worker thread while the test thread reads
            // results through tool.
            override fun onToolFinished(name: String, result: String) { synchronized(toolResults) { toolResults[name] = result } }
            override fun onReply(text: String) = Unit
            override fun onError(message: String) { reply = "ERROR: $message" }
        }
        // send blocks inside runBlocking on its own thread, so the test thread stays free to
        // answer approvals.
        val worker = thread { runBlocking { BuddyMesh.get(app).brain.send(text, listener) }?.let { reply = it } }
        val end = System.currentTimeMillis() + 120_000
        while (worker.isAlive && System.currentTimeMillis() < end) {
            // Only dialogs showing "Approve this action?" are answered; other dialogs are left
            // alone.
            if (ShadowDialog.getLatestDialog()?.isShowing == true && device.screen().contains("Approve this action?"))
                device.dialog(if (approve) "Approve" else "Deny")
            device.waitFor(100)
        }
        // Waits at most one more second after the loop; an empty string is returned when no reply
        // arrived.
        worker.join(1000)
        return reply.orEmpty()
    }

    /**
     * Gives an empty string when the named tool never finished.
     */
    private fun tool(name: String) = synchronized(toolResults) { toolResults[name].orEmpty() }

    /** The chat tools are ToolRegistry's; a test is skipped while the registry lacks its tool. */
    private fun assumeTools(vararg names: String) = names.forEach {
        // assumeTrue marks the test skipped, not failed.
        assumeTrue("ToolRegistry has no $it tool", it in BuddyMesh.get(app).tools.toolNames())
    }

    @Test
    fun engineToolsFromChat() {
        assumeTools("engine_pair", "engine_run")
        useModelStandIn()
        // The chat line names a tool and its JSON arguments; the assertions read both the tool's
        // own result and the reply.
        val paired = chat("call engine_pair {\"path\":\"~/evsatra-engine\",\"port\":$port}")
        assertTrue(tool("engine_pair"), tool("engine_pair").startsWith("OK: paired and running."))
        assertTrue(paired, paired.contains("got the result of engine_pair: OK: paired and running."))
        // allow_tools lets the engine run uname, so the evidence shows its exit code.
        chat("call engine_run {\"task\":\"what does uname say\",\"allow_tools\":true}")
        assertTrue(tool("engine_run"), tool("engine_run").contains("EVIDENCE\n- uname: exit 0"))
    }

    @Test
    fun acquisitionToolsFromChat() {
        assumeTools("ai_install", "ai_remove")
        pair()
        useModelStandIn()
        chat("call ai_install {\"resource\":\"textstats\"}")
        assertTrue(tool("ai_install"), tool("ai_install").contains("OK: installed and tested."))
        chat("call ai_remove {\"resource\":\"textstats\"}")
        assertTrue(tool("ai_remove"), tool("ai_remove").contains("OK: textstats was removed from the registry."))
        // Denying the approval blocks the install, and the tool result says so.
        chat("call ai_install {\"resource\":\"textstats\"}", approve = false)
        assertTrue(tool("ai_install"), tool("ai_install").startsWith("BLOCKED: The user did not approve this action"))
    }

    @Test
    fun studioToolsFromChat() {
        assumeTools("studio_modify", "studio_deploy")
        val dir = studio("Design", "Modify", "Deploy")
        // A plan without goal-shaped words ("create", "build", "summary"), so the goal engine leaves the turn to the model.
        val plan = "{\"files\":[{\"path\":\"app/src/main/java/com/example/proj/Greeter.kt\",\"action\":\"modify\",\"why\":\"greet by name\"}]}"
        // quote turns the plan into an escaped JSON string for the request argument.
        chat("call studio_modify {\"request\":${org.json.JSONObject.quote(plan)}}")
        assertTrue(tool("studio_modify"), tool("studio_modify").contains("Build: PASSED after 1 attempt(s)"))
        // The model's echo reply replaced Greeter.kt's text, as in implementChange.
        assertTrue(File(dir, "app/src/main/java/com/example/proj/Greeter.kt").readText().startsWith("gpt-4o-mini received: Overall task:"))
        chat("call studio_deploy {}")
        // studio_deploy copies the APK the preceding studio_modify build produced.
        assertTrue(tool("studio_deploy"), tool("studio_deploy").startsWith("OK: copied the APK to Downloads/evsatra-buddy-studio-"))
    }

    @Test
    fun universalCliFromChatNeedsApproval() {
        assumeTools("universal")
        addTermuxTarget()
        useModelStandIn()
        chat("call universal {\"action\":\"ask\",\"id\":\"termux\",\"prompt\":\"hi from chat\"}")
        // The first call is approved, and the Termux target echoes the prompt.
        assertTrue(tool("universal"), tool("universal").contains("Termux got: hi from chat"))
        chat("call universal {\"action\":\"ask\",\"id\":\"termux\",\"prompt\":\"again\"}", approve = false)
        // A denied approval gives a BLOCKED result instead of running the command.
        assertTrue(tool("universal"), tool("universal").startsWith("BLOCKED"))
    }

    // ----------------------------------------------------------------------------- the rules

    @Test
    fun noTermuxIsTheCodesError() {
        // Termux is removed before pairing, so the code's own error is shown.
        Termux.uninstall(app)
        val out = pair()
        assertTrue(out, out.contains("ERROR: Termux is not installed."))
    }

    @Test
    fun noPermissionIsTheCodesError() {
        // Only the run-command permission is denied; Termux stays installed.
        shadowOf(app).denyPermissions(Termux.PERMISSION)
        val out = pair()
        assertTrue(out, out.contains("ERROR: Buddy does not hold com.termux.permission.RUN_COMMAND."))
    }

    @Test
    fun aWrongTokenIsRefused() {
        pair()
        // A request with the wrong token gets a Failed reply with status 401.
        assertTrue(EngineClient(port, "wrong").get("/health", 4000).let { it is EngineReply.Failed && it.status == 401 })
        // Once the token file in the Termux home is rewritten, Status's health check fails with
        // the bearer-token message.
        File(home, ".evsatra-engine/token").writeText("another-token-written-in-termux-0123456789")
        val out = job("tap Status")
        assertTrue(out, out.contains("Live: not answering — missing or wrong bearer token"))
    }

    @Test
    fun aFolderWithoutMainPyIsNotPaired() {
        // The folder has engine/ but no main.py, so pairing refuses it before starting anything.
        File(home, "empty/engine").mkdirs()
        val out = job("type Engine directory in Termux, e.g. ~/evsatra-engine = ~/empty", "type Bridge port = $port", "tap Pair & start")
        assertTrue(out, out.contains("ERROR: ~/empty has no main.py and engine/ directory."))
    }
}
