/*
 * Runs the buddy's browser, screen, vision, notification and autopilot jobs end to end on the
 * Device. A JDK HttpServer on a loopback port serves small pages, a cookie login and a chat page
 * that records posts, and @Before recreates it together with a fresh app process and an empty page
 * working set. Most tests launch the Python model server and send "call <tool> <json>" messages
 * through tool(), which runs BuddyBrain.send on a worker thread while the UI thread is pumped,
 * then returns the last tool result. offMain does the same for direct browser calls. Assertions
 * match the tool results and the harness's text rendering of the screen.
 */
package com.evsatra.buddy

import android.view.ViewGroup
import com.evsatra.buddy.ai.BuddyBrain
import com.evsatra.buddy.ai.universal.UniversalCapability
import com.evsatra.buddy.ai.universal.UniversalEnvironment
import com.evsatra.buddy.ai.universal.UniversalStore
import com.evsatra.buddy.ai.universal.UniversalTarget
import com.evsatra.buddy.browser.PageWorkspace
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.device.Device
import com.evsatra.buddy.device.Screen
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.mesh.TriggerType
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The browser window, screen, vision and notification jobs, run on the [Device] from their start:
 * chat messages go through the buddy's brain to the model stand-in (stubs/model-server.py on
 * loopback), which calls the tool a message names (`call <tool> <json>`). The runner plays the
 * parts Robolectric lacks with the runner's own steps and stand-ins: its browser fetches the pages
 * this test serves on loopback and answers the engine's page scripts, its screen gives the
 * accessibility service another app's screen laid out by a step, and a step posts notifications
 * to the listener. Plus the rules
 * the browser rests on: no overlay permission, a navigation timeout, a blocked scheme.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [Screen.Pixels::class])
class BrowserJobsTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own Device; fresh() still
     * resets the process-wide state.
     */
    private val d = Device()
    private val mesh get() = BuddyMesh.get(d.app)
    /**
     * Model server processes started by launchWithModel; stop destroys them.
     */
    private val models = mutableListOf<Process>()
    private lateinit var site: HttpServer
    /**
     * The port comes from binding port 0, so it is read from the running server.
     */
    private val siteUrl get() = "http://127.0.0.1:${site.address.port}"
    /**
     * Replies and errors from the brain arrive on a worker thread; the log only feeds failure
     * messages.
     */
    private val chatLog = CopyOnWriteArrayList<String>()

    @Before
    fun fresh() {
        Device.newProcess()
        // Clears the page working set, so pages_list counts only the pages a test opened itself.
        PageWorkspace.clear()
        // The browser window needs the overlay permission; one test revokes it afterwards.
        d.run("grant overlay")
        site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The form submits a GET to /search with the input's value as q.
            page("/shop") { "<title>Lamp shop</title><h1>Lamps</h1><p>Desk lamp, 42 EUR</p><a href='/about'>About us</a>" +
                "<form action='/search'><input name='q' placeholder='Search lamps'><button>Search</button></form>" }
            // Echoes the decoded q value, so the test can see what was typed reached the server.
            page("/search") { ex -> "<title>Search</title><p>Results for ${query(ex)["q"]}: brass desk lamp, 58 EUR</p>" }
            // Sleeps 3 s, longer than the 1 s navigation timeout used against it.
            page("/slow") { Thread.sleep(3_000); "<title>Slow</title><p>late</p>" }
            // Sets a session cookie named after the user parameter and answers 303 to /chat with
            // no body (length -1).
            createContext("/login") { ex ->
                ex.responseHeaders.add("Set-Cookie", "session=${query(ex)["user"]}; Path=/")
                ex.responseHeaders.add("Location", "/chat")
                ex.sendResponseHeaders(303, -1)
                ex.close()
            }
            // Shared by every request to /chat for the life of this server, so each post adds to
            // the page that later requests show.
            val transcript = CopyOnWriteArrayList<String>()
            page("/chat") { ex ->
                val user = ex.requestHeaders["Cookie"].orEmpty().joinToString(";").substringAfter("session=", "").substringBefore(';')
                if (ex.requestMethod == "POST" && user.isNotEmpty()) {
                    val prompt = query(ex, ex.requestBody.bufferedReader().readText())["prompt"].orEmpty()
                    // The reply states the prompt's length: "Which lamp suits a desk?" has 24
                    // characters, as the universal ask test expects.
                    transcript += "<p>$user: $prompt</p><p>Loopback assistant: you asked about ${prompt.length} characters, $user.</p>"
                }
                // Without a session the page offers only a sign-in link; with one it shows the
                // transcript and a post form.
                if (user.isEmpty()) "<title>Loopback chat</title><p>Sign in to continue.</p><a href='/login?user=ann'>Sign in</a>"
                else "<title>Loopback chat</title><p>Signed in as $user</p>${transcript.joinToString("")}" +
                    "<form method='post' action='/chat'><textarea name='prompt' placeholder='Message'></textarea><button type='submit'>Send</button></form>"
            }
            start()
        }
    }

    @After
    fun stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        site.stop(0)
        models.forEach { it.destroy() }
    }

    /**
     * Wraps each body in a doctype and html element and sends it with its exact byte length as
     * HTML.
     */
    private fun HttpServer.page(path: String, body: (HttpExchange) -> String) = createContext(path) { ex ->
        val bytes = "<!doctype html><html>${body(ex)}</html>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /**
     * Parses the URL query by default, or a form body when one is passed. Pairs without '=' are
     * dropped, only values are URL-decoded, and a repeated key keeps its last value.
     */
    private fun query(ex: HttpExchange, raw: String? = ex.requestURI.rawQuery): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** Starts the app with the model stand-in as its provider, entered in quick model setup. */
    private fun launchWithModel() {
        // With port 0 the server picks its own port and prints its URL on the first output line,
        // which the next line extracts.
        val p = ProcessBuilder("python3", "stubs/model-server.py", "--port", "0").redirectErrorStream(true).start()
        models += p
        val url = Regex("http://127.0.0.1:\\d+").find(p.inputStream.bufferedReader().readLine().orEmpty())!!.value
        // The rest of the output is drained on a daemon thread so the server never blocks writing
        // it.
        thread(isDaemon = true) { p.inputStream.bufferedReader().forEachLine { } }
        d.launch()
        // Goal mode is switched off before any message is sent through the brain.
        BuddyPrefs.get(d.app).goalModeEnabled = false
        d.type("Endpoint base URL", "$url/v1")
        d.type("Model name", "gpt-4o-mini")
        d.tap("Save")
    }

    /** Sends [message] to the buddy as the chat does and returns the result of the tool it ran. */
    private fun tool(message: String): String {
        var done = false
        val results = CopyOnWriteArrayList<String>()
        // send suspends, so it runs under runBlocking on its own thread while the test thread
        // keeps the UI thread moving with waitFor.
        thread {
            runBlocking {
                mesh.brain.send(message, object : BuddyBrain.Listener {
                    override fun onThinking() = Unit
                    override fun onToolStarted(name: String, arguments: String) = Unit
                    override fun onToolFinished(name: String, result: String) { results += result }
                    override fun onReply(text: String) { chatLog += text }
                    override fun onError(message: String) { chatLog += "error: $message" }
                })
            }
            done = true
        }
        // Waits up to 60 s for send to return; the asserts then require both an answer and at
        // least one tool run.
        val end = System.currentTimeMillis() + 60_000
        while (!done && System.currentTimeMillis() < end) d.waitFor(100)
        assertTrue("no answer to $message: $chatLog", done)
        assertTrue("the model ran no tool for $message: $chatLog", results.isNotEmpty())
        println("> $message\n${results.last()}")
        // When several tools ran, only the last result is returned.
        return results.last()
    }

    /** Runs [block] off the UI thread, as the tools do, while the UI thread goes on. */
    private fun <T> offMain(block: () -> T): T {
        // runCatching carries an exception back, so getOrThrow rethrows it on the test thread;
        // there is no time limit.
        var out: Result<T>? = null
        thread { out = runCatching(block) }
        while (out == null) d.waitFor(50)
        return out!!.getOrThrow()
    }

    private fun waitUntil(what: String, test: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Polls every 100 ms for up to 20 s; the final assert evaluates test once more.
        while (!test() && System.currentTimeMillis() < end) d.waitFor(100)
        assertTrue("timed out waiting for $what:\n${d.screen()}", test())
    }

    private fun has(text: String, vararg parts: String) = parts.forEach { assertTrue("\"$it\" not in:\n$text", it in text) }

    // ---- The browser window ----

    @Test
    fun browserOpensReadsAndActsOnALocalPage() {
        launchWithModel()
        has(tool("call browser_open {\"url\":\"$siteUrl/shop\"}"), "OK: loaded $siteUrl/shop", "Title: Lamp shop")
        // The browser opens as its own window above the activity, so more than one window must
        // exist.
        assertTrue(d.screen(), d.windows().size > 1 && "Lamp shop" in d.screen())
        has(tool("call browser_read {}"), "OK: Lamp shop", "UNTRUSTED WEB CONTENT", "Desk lamp, 42 EUR")
        // The selector is matched here by the input's placeholder text.
        has(tool("call browser_act {\"action\":\"type\",\"selector\":\"Search lamps\",\"text\":\"brass\"}"), "OK: typed into Search lamps")
        has(tool("call browser_act {\"action\":\"click\",\"selector\":\"form button\"}"), "OK: clicked form button")
        // The click only starts the form submission, so the test waits for the browser to reach
        // the search URL before reading.
        waitUntil("the search page") { mesh.browser.currentUrl().startsWith("$siteUrl/search?q=brass") }
        has(tool("call browser_read {}"), "Results for brass: brass desk lamp, 58 EUR")
        // The working set holds both pages the browser loaded in this test.
        has(tool("call pages_list {}"), "2 pages in the working set", "Search", "Lamp shop")
        has(tool("call browser_act {\"action\":\"click\",\"selector\":\"Gift wrap\"}"), "ERROR: nothing on the page matches Gift wrap")
    }

    @Test
    fun universalBrowserAdapterAsksASignedInChatPage() {
        launchWithModel()
        // The user signs in inside Buddy's window; the site keeps the session in a cookie.
        has(offMain { mesh.browser.navigate("$siteUrl/login?user=ann", 10_000) }, "OK: loaded $siteUrl/chat", "Title: Loopback chat")
        // Stores a browser-adapter endpoint directly, pointing at the signed-in chat page.
        UniversalStore(d.app).saveEndpoint(UniversalTarget(id = "site:loopback", label = "Loopback chat", adapterId = "browser",
            environment = UniversalEnvironment.BROWSER_SESSION, url = "$siteUrl/chat", capabilities = listOf(UniversalCapability.WEB)))
        has(tool("call universal {\"action\":\"connect\",\"id\":\"site:loopback\"}"), "OK: connected Loopback chat", "Authorized browser integration",
            "composer textarea on 127.0.0.1")
        // The ask types into the page's textarea and submits, so the reply carries the user from
        // the cookie and the prompt length.
        has(tool("call universal {\"action\":\"ask\",\"id\":\"site:loopback\",\"prompt\":\"Which lamp suits a desk?\"}"),
            "OK: Loopback chat · 127.0.0.1", "Loopback assistant: you asked about 24 characters, ann.")
    }

    // ---- Screen reading and acting ----

    /** Another app's sign-up screen in front, with Buddy's accessibility engine switched on. */
    private fun signUpScreen() {
        // The harness puts another app's screen in front: a heading, an email field, a password
        // field and a button whose tap shows "Account created".
        d.run("show com.example.signup | Sign up | field Email | password Password | button Create account > Account created")
        d.run("accessibility BuddyAccessibilityService")
    }

    @Test
    fun screenIsReadTappedAndTyped() {
        launchWithModel()
        signUpScreen()
        val screen = tool("call screen_read {}")
        // Elements are numbered from 0 in screen order; index 3 is the button tapped below.
        has(screen, "OK: SCREEN · com.example.signup", "[0] Sign up", "[1] (field) Email", "[2] (field) Password", "[3] (button) CREATE ACCOUNT")
        has(tool("call screen_type {\"label\":\"Email\",\"text\":\"ann@example.com\"}"), "OK: typed into \"Email\"")
        has(tool("call screen_tap {\"index\":\"3\"}"), "OK: tapped \"CREATE ACCOUNT\"")
        // The harness screen text must show both the typed email and the button's result.
        has(d.screen(), "=== app com.example.signup ===", "ann@example.com\nAccount created")
        // A heading that nothing listens to refuses the tap, as on Android.
        has(tool("call screen_tap {\"label\":\"Sign up\"}"), "ERROR: \"Sign up\" did not take the tap.")
        has(tool("call screen_tap {\"label\":\"Delete everything\"}"), "ERROR: nothing on screen matches \"Delete everything\"")
    }

    @Test
    fun screenTypeRefusesAPasswordField() {
        launchWithModel()
        signUpScreen()
        // The tool refuses the password field; the next two lines check it stayed empty and the
        // refusal was audited as BLOCKED.
        has(tool("call screen_type {\"label\":\"Password\",\"text\":\"hunter2\"}"), "BLOCKED: Refused to type into a credential or payment field")
        assertTrue(d.screen(), "[Password: ]" in d.screen())
        assertTrue(mesh.security.audit.all().any { it.action == "screen_type" && it.decision == "BLOCKED" })
    }

    // ---- Vision ----

    @Test
    fun visionLooksAtTheScreen() {
        launchWithModel()
        signUpScreen()
        // The server's reply counts attached images, so this shows one screenshot went with the
        // question.
        has(tool("call vision_look {\"question\":\"What does this screen ask for?\"}"),
            "OK: gpt-4o-mini received with 1 image(s): What does this screen ask for?")
    }

    @Test
    fun visionTapsThePointTheModelNames() {
        launchWithModel()
        signUpScreen()
        // The last window is the other app's screen; child 3 is its button, after the heading and
        // two fields.
        val create = (d.windows().last().second as ViewGroup).getChildAt(3)
        val at = IntArray(2).also(create::getLocationOnScreen)
        // The button's centre in screen pixels, from its on-screen location plus half its size.
        val (x, y) = at[0] + create.width / 2 to at[1] + create.height / 2
        // The stand-in restates the prompt, so it names the point the description gives.
        has(tool("call vision_tap {\"description\":\"the Create account button, centre $x,$y\"}"), "OK: tapped at $x,$y.")
        // The tap at those coordinates pressed the button, as its result line shows.
        has(d.screen(), "[ Create account ]\nAccount created")
    }

    // ---- Notifications, autopilot, device, access ----

    @Test
    fun notificationSummaryListsPostedNotifications() {
        launchWithModel()
        d.run("grant notifications")
        d.run("notify com.example.chat | Anna | Lunch at noon?")
        // The summary lists the notification as package, then title and text.
        has(tool("call notification_summary {}"), "OK:", "com.example.chat: Anna — Lunch at noon?")
    }

    @Test
    fun autopilotJobFiresOnAMatchingNotification() {
        // The autopilot job needs no model, so the app is launched without one.
        d.launch()
        d.tap("Add job")
        d.type("Job name", "Invoice watch")
        d.type("What should Buddy do each time?", "File the new invoice")
        d.pick(TriggerType.NOTIFICATION.label)
        d.type("Notification keyword (optional)", "invoice")
        d.dialog("Save")
        d.run("grant notifications")
        d.run("notify com.example.mail | Weekly news | Nothing to file")
        // A notification that does not contain the keyword leaves the job unrun.
        assertEquals(0, mesh.autopilot.jobs().single().runCount)
        d.run("notify com.example.mail | Invoice 2024-05 | Your invoice is ready")
        val job = mesh.autopilot.jobs().single()
        assertEquals(1 to "queued", job.runCount to job.lastStatus)
        // The queued run creates a task with the job's goal, and the job records that task's id as
        // its last result.
        assertTrue(job.lastResult, mesh.taskStore.all().any { it.goal == "File the new invoice" && job.lastResult == "Task ${it.id}" })
    }

    @Test
    fun deviceStatusReportsTimeBatteryAndConnectivity() {
        launchWithModel()
        has(tool("call device_status {}"), "OK:\nTime: ", "Battery: ", "Connectivity: ")
    }

    @Test
    fun accessCardShowsAccessibilityAndNotificationAccessAsTheyAre() {
        d.launch()
        has(d.screen(), "Accessibility engine   NEEDED", "Notification access (autopilot triggers)   NEEDED")
        d.run("accessibility BuddyAccessibilityService")
        d.run("grant notifications")
        // Returning to the app makes the access card read the new grants.
        d.run("return")
        has(d.screen(), "Accessibility engine   GRANTED", "Notification access (autopilot triggers)   GRANTED")
    }

    // ---- The rules the browser rests on ----

    @Test
    fun browserWithoutTheOverlayPermissionAnswersError() {
        launchWithModel()
        // The permission is revoked after launch, so only the browser tool meets it.
        ShadowSettings.setCanDrawOverlays(false)
        has(tool("call browser_open {\"url\":\"$siteUrl/shop\"}"), "ERROR: Buddy's browser window needs the overlay permission")
        assertFalse(mesh.browser.isOpen())
        // Only the activity's window remains; no browser window was added.
        assertEquals(1, d.windows().size)
    }

    @Test
    fun navigationTimesOut() {
        d.launch()
        // The page takes 3 s and the timeout is 1 s, so navigate must give up and report it.
        has(offMain { mesh.browser.navigate("$siteUrl/slow", 1_000) }, "ERROR: $siteUrl/slow did not finish loading within 1 s.")
    }

    @Test
    fun blockedSchemesAreRefused() {
        launchWithModel()
        // The tool blocks the javascript scheme before navigating; the file scheme is refused by
        // navigate itself, and the browser is never opened.
        has(tool("call browser_open {\"url\":\"javascript:alert(1)\"}"), "BLOCKED: Refused a non-web URL scheme")
        has(offMain { mesh.browser.navigate("file:///data/data/com.evsatra.buddy/shared_prefs", 1_000) }, "ERROR: file:///", "uses a scheme the browser never opens")
        assertFalse(mesh.browser.isOpen())
    }
}
