package com.evsatra.buddy

import android.content.Intent
import android.provider.CalendarContract
import android.provider.DocumentsContract
import com.evsatra.buddy.ai.BuddyBrain
import com.evsatra.buddy.device.Device
import com.evsatra.buddy.device.DocumentTree
import com.evsatra.buddy.goal.GoalStatus
import com.evsatra.buddy.goal.OutcomeState
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.workspace.PermissionLevel
import com.evsatra.buddy.workspace.WorkspaceResult
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.concurrent.thread

/**
 * The Workspace & capabilities, Agent runtime and goal-mode jobs, run on the [Device] from their
 * start: "Connect folder" is answered by [DocumentTree] (the picker and a documents provider over a
 * temporary folder), the model is stubs/model-server.py and the agent runtime stubs/runtime-server.py,
 * both on loopback. Workspace tools are called as the chat's `workspace` tool calls them, on
 * [com.evsatra.buddy.workspace.FileIntelligence] and [com.evsatra.buddy.workspace.WorkspaceEngine].
 * Also the rules these rest on: no grant means refused and logged, a read beyond the granted tree is
 * refused, undo removes what create made.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class WorkspaceJobsTest {
    private val d = Device()
    /**
     * This is a getter, so each access asks `BuddyMesh.get` for the app's instance instead of
     * holding one across the test.
     */
    private val mesh get() = BuddyMesh.get(d.app)
    private val files get() = mesh.workspaceFiles
    /**
     * Every process that `server()` starts is added here, so `stop()` can destroy it even when a
     * test fails partway.
     */
    private val servers = mutableListOf<Process>()
    /**
     * `home` is set anew for each test in `fresh()`. `business` is its granted child, and "Other"
     * is its ungranted sibling.
     */
    private lateinit var home: File
    private lateinit var business: File

    @Before
    fun fresh() {
        Device.newProcess()
        // This temporary root is deleted recursively in `stop()`, together with anything the tests
        // created inside it.
        home = Files.createTempDirectory("workspace-docs").toFile()
        business = File(home, "Business").apply { mkdirs() }
        File(business, "business-plan.md").writeText("# Business plan\nHand-made lamps sold at two markets.\n")
        File(business, "invoices").mkdirs()
        File(business, "invoices/invoice-2024-05.csv").writeText("customer,amount\nAnna,120\n")
        File(home, "Other").mkdirs()
        // This file sits beside the granted tree, not inside it. It is the target of
        // `readBeyondTheGrantedTreeIsRefused`.
        File(home, "Other/secret.txt").writeText("outside the granted tree")
        // The picker answers with "Business", not `home`, so every grant the tests obtain covers
        // only that folder.
        DocumentTree.folder = business
    }

    @After
    fun stop() {
        servers.forEach { it.destroy() }
        home.deleteRecursively()
    }

    /** Starts a stand-in from stubs/ on a free loopback port; returns its base URL. */
    private fun server(script: String, vararg args: String): String {
        // "--port 0" lets the script choose a free port. Extra `args` follow it, such as "--token
        // t0k". Standard error is merged into standard output, so an error printed at startup
        // becomes the first line read below.
        val p = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "0") + args).redirectErrorStream(true).start()
        servers += p
        val first = p.inputStream.bufferedReader().readLine() ?: error("$script did not start")
        // The rest of the output is read and discarded on a daemon thread, so the child does not
        // stall on a full pipe.
        thread(isDaemon = true) { p.inputStream.bufferedReader().forEachLine { } }
        return Regex("http://127.0.0.1:\\d+").find(first)!!.value
    }

    private fun screen() = d.screen()
    /**
     * All texts are checked against a single screen snapshot, and the failure message includes
     * that whole screen.
     */
    private fun sees(vararg texts: String) = screen().let { s -> texts.forEach { assertTrue("screen lacks \"$it\":\n$s", it in s) } }

    /**
     * This polls every 200 ms through `d.waitFor` for up to `ms` (20 s by default). The final
     * assertion evaluates `test` once more after the loop ends.
     */
    private fun waitUntil(ms: Long = 20_000, test: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!test() && System.currentTimeMillis() < end) d.waitFor(200)
        assertTrue("timed out", test())
    }

    private fun connectFolder() {
        d.launch()
        d.tap("Connect folder")
    }

    private fun useModelStandIn() {
        val url = server("model-server.py")
        d.type("Endpoint base URL", "$url/v1")
        d.type("Model name", "gpt-4o-mini")
        d.tap("Save")
    }

    /**
     * The tests read `ledger(n)` as newest first. In `noGrantIsRefusedAndLogged`, create is listed
     * before list even though list ran first.
     */
    private fun lastLedger() = mesh.workspaceStore.ledger(1).first()

    // ---- Workspace & capabilities ----

    @Test
    fun connectFolderGrantsTheTree() {
        connectFolder()
        assertTrue(screen().contains("opened: android.intent.action.OPEN_DOCUMENT_TREE"))
        assertEquals("Folder connected: Business", ShadowToast.getTextOfLatestToast())
        val grant = mesh.workspaceStore.grants().single()
        // The grant is a single capability at `CREATE_EDIT`, and its scope is the tree URI's
        // string.
        assertEquals("workspace.files" to PermissionLevel.CREATE_EDIT, grant.capabilityId to grant.level)
        assertEquals(DocumentTree.treeUri().toString(), grant.scope)
        // The tree grant must be persisted with write access, not only held for the current
        // session.
        assertTrue(d.app.contentResolver.persistedUriPermissions.any { it.uri == DocumentTree.treeUri() && it.isWritePermission })
        sees("workspace.files · Create / edit", "Business", "Disable", "Revoke")
    }

    @Test
    fun workspaceToolsListSearchReadCreateUndo() {
        connectFolder()
        val list = files.list(limit = 20)
        assertTrue(list.message, list.ok && "[file] business-plan.md" in list.message && "[file] invoice-2024-05.csv" in list.message)
        val search = files.search("invoice", 20)
        assertTrue(search.message, search.ok && "invoice-2024-05.csv" in search.message && "[file] business-plan.md" !in search.message)
        val uri = search.message.lines().first { it.trim().startsWith("content://") }.trim()
        val read = files.read(uri, 12_000)
        assertEquals("customer,amount\nAnna,120\n", read.data)
        val created = files.create("lamp-prices.md", "Desk lamp: 45 EUR")
        assertTrue(created.message, created.ok && created.undoToken.isNotBlank())
        assertEquals("Desk lamp: 45 EUR", File(business, "lamp-prices.md").readText())
        val undone = files.undo(created.undoToken)
        assertTrue(undone.message, undone.ok)
        assertFalse(File(business, "lamp-prices.md").exists())
    }

    @Test
    fun emailDraftsOpenTheMailAppOnceAllowed() {
        d.launch()
        // Before "Allow email drafts" is tapped, drafting fails.
        assertFalse(mesh.workspace.draftEmail("anna@example.com", "Lamps", "Hi Anna").ok)
        d.tap("Allow email drafts")
        assertEquals("Email drafts allowed", ShadowToast.getTextOfLatestToast())
        val r = mesh.workspace.draftEmail("anna@example.com", "Lamps", "Hi Anna")
        assertTrue(r.message, r.ok)
        val mail = shadowOf(d.app).nextStartedActivity
        // The "@" in the recipient is percent-encoded as "%40" in the mailto data.
        assertEquals(Intent.ACTION_SENDTO to "mailto:anna%40example.com", mail.action to mail.dataString)
        assertEquals("Lamps", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("ALLOWED", lastLedger().decision)
    }

    @Test
    fun businessSnapshotRunsThroughTheModel() {
        connectFolder()
        useModelStandIn()
        d.tap("Run business snapshot")
        waitUntil { "=== dialog ===" in screen() }
        val dialog = screen().substringAfter("=== dialog ===")
        assertTrue(dialog, "Business snapshot — Verified" in dialog)
        assertTrue(dialog, "gpt-4o-mini received: Business goal: operate the business" in dialog)
        assertTrue(dialog, "[file] business-plan.md" in dialog)
        val doc = business.listFiles()!!.single { it.name.startsWith("buddy-business-snapshot-") }
        assertTrue("generated_by: evsatra-buddy" in doc.readText() && "Hand-made lamps" in doc.readText())
    }

    @Test
    fun aSnapshotWhoseDocumentCannotBeWrittenIsNotVerified() {
        connectFolder()
        useModelStandIn()
        business.deleteRecursively()
        d.tap("Run business snapshot")
        waitUntil { "=== dialog ===" in screen() }
        val dialog = screen().substringAfter("=== dialog ===")
        assertTrue(dialog, "Business snapshot — Completed" in dialog)
    }

    @Test
    fun calendarEventWaitsForApproval() {
        d.launch()
        // `createEvent` blocks until the approval dialog is answered, so it runs on its own
        // thread. The returned function joins that thread and yields the result, while the test
        // thread taps the dialog.
        fun ask(): () -> WorkspaceResult { var r: WorkspaceResult? = null; val t = thread { r = mesh.workspace.createEvent("Market day", 1_800_000_000_000L) }; return { t.join(); r!! } }
        var result = ask()
        waitUntil { "Approve this action?" in screen() }
        d.dialog("Deny")
        // Calling `result()` here, after the dialog is answered, joins the worker thread.
        assertFalse(result().ok)
        assertEquals("DENIED", lastLedger().decision)
        result = ask()
        waitUntil { "Approve this action?" in screen() }
        d.dialog("Approve")
        assertTrue(result().message, result().ok)
        // Started activities are drained until none remain, and the last one is taken as the
        // calendar insert.
        val insert = generateSequence { shadowOf(d.app).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_INSERT to CalendarContract.Events.CONTENT_URI, insert.action to insert.data)
        assertEquals("Market day", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("APPROVED", lastLedger().decision)
    }

    @Test
    fun grantDisableEnableRevoke() {
        connectFolder()
        // `tapIn` scopes each tap to the "workspace.files" row.
        d.tapIn("workspace.files", "Disable")
        sees("workspace.files · Create / edit · disabled")
        // A disabled grant still exists but refuses tool calls until it is enabled again.
        assertFalse(files.list(limit = 5).ok)
        d.tapIn("workspace.files", "Enable")
        assertTrue(files.list(limit = 5).ok)
        d.tapIn("workspace.files", "Revoke")
        assertEquals("Access revoked", ShadowToast.getTextOfLatestToast())
        assertTrue(mesh.workspaceStore.grants().isEmpty())
        sees("No resources connected yet.")
    }

    // ---- The rules ----

    @Test
    fun noGrantIsRefusedAndLogged() {
        d.launch()
        for (r in listOf(files.list(limit = 5), files.create("x.md", "x"))) {
            assertFalse(r.ok)
            assertEquals("DENIED", lastLedger().decision)
        }
        assertEquals(listOf("create", "list"), mesh.workspaceStore.ledger(2).map { it.operation })
    }

    @Test
    fun readBeyondTheGrantedTreeIsRefused() {
        connectFolder()
        val tree = DocumentTree.treeUri()
        // A document of the granted tree's URI that lies outside its folder: the provider refuses.
        val sibling = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Business/../Other/secret.txt")
        assertFalse(files.read(sibling.toString(), 1000).ok)
        // A document of a tree that was never granted: refused and logged.
        val other = DocumentsContract.buildTreeDocumentUri(DocumentTree.AUTHORITY, "primary:Other")
        val r = files.read(DocumentsContract.buildDocumentUriUsingTree(other, "primary:Other/secret.txt").toString(), 1000)
        assertFalse(r.ok)
        // The refusal is recorded with operation "read" and decision "DENIED".
        assertEquals("read" to "DENIED", lastLedger().operation to lastLedger().decision)
    }

    @Test
    fun undoRemovesWhatCreateMade() {
        connectFolder()
        val created = files.create("notes.txt", "one")
        // A second create with the same name gets "notes (1).txt" and its own undo token.
        val again = files.create("notes.txt", "two")
        assertEquals("two", File(business, "notes (1).txt").readText())
        // Undo tokens are per document. Undoing the first create removes only "notes.txt", and the
        // same token fails a second time.
        assertTrue(files.undo(created.undoToken).ok)
        assertFalse(File(business, "notes.txt").exists())
        assertTrue(File(business, "notes (1).txt").exists())
        assertFalse(files.undo(created.undoToken).ok)
        assertTrue(files.undo(again.undoToken).ok)
        // After both undos, "Business" holds only the entries `fresh()` made.
        assertEquals(listOf("invoices", "business-plan.md").sorted(), business.list()!!.sorted())
    }

    // ---- Agent runtime ----

    @Test
    fun runtimeSaveAndTest() {
        val url = server("runtime-server.py", "--token", "t0k")
        d.launch()
        d.type("Runtime URL, e.g. http://127.0.0.1:8787", url)
        d.type("Runtime token (optional)", "t0k")
        // `tapIn` on "Runtime URL" keeps "Save" and "Test" from hitting the buttons of other
        // sections.
        d.tapIn("Runtime URL", "Save")
        sees("Saved. Runtime: $url")
        d.tapIn("Runtime URL", "Test")
        waitUntil { "OK: runtime reachable." in screen() }
        assertEquals(url, mesh.remote.baseUrl)
    }

    @Test
    fun remoteBrowseFollowsTheSteps() {
        // This is a local site on a free port. Its "/" context receives every path, and `getValue`
        // throws for any path not in `pages`.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            val pages = mapOf(
                "/" to "<html><head><title>Lamp Market</title></head><body><h1>Lamps</h1><a href=\"/prices\">Price list</a></body></html>",
                "/prices" to "<html><head><title>Prices</title></head><body><p>Desk lamp: 45 EUR</p></body></html>",
            )
            createContext("/") { x -> val b = pages.getValue(x.requestURI.path).toByteArray(); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
            start()
        }
        try {
            d.launch()
            mesh.remote.baseUrl = server("runtime-server.py")
            // The steps click the link whose text is "Price list", then read the page that loads.
            val out = mesh.remote.act("http://127.0.0.1:${site.address.port}/", JSONArray("""[{"action":"click","text":"Price list"},{"action":"read"}]"""))
            assertTrue(out, out.startsWith("OK: remote browser run") && "- click: ok" in out)
            // The final URL confirms that the click moved from "/" to "/prices".
            assertTrue(out, "Title: Prices" in out && "Desk lamp: 45 EUR" in out && "Final URL: http://127.0.0.1:${site.address.port}/prices" in out)
        } finally { site.stop(0) }
    }

    // ---- Goals ----

    @Test
    fun goalModeTurnsAStatedGoalIntoATrackedGoal() {
        d.launch()
        useModelStandIn()
        sees("[x] Goal mode: understand intent before acting")
        val replies = mutableListOf<String>()
        // `runBlocking` waits for the reply. The listener collects replies and errors so that a
        // null reply can be explained in the failure message.
        val reply = runBlocking {
            mesh.brain.send("Help me get 10 paying customers for my lamp business this month", object : BuddyBrain.Listener {
                override fun onThinking() {}
                override fun onToolStarted(name: String, arguments: String) {}
                override fun onToolFinished(name: String, result: String) {}
                override fun onReply(text: String) { replies += text }
                override fun onError(message: String) { replies += "error: $message" }
            })
        }
        assertNotNull(replies.toString(), reply)
        // Exactly one goal must exist after the message, and its status must be `ACTIVE`.
        val goal = mesh.goals.all().single()
        assertEquals(GoalStatus.ACTIVE, goal.status)
        assertTrue(reply!!, reply.startsWith("I understand what you're going for"))
        // Progress: the goal's task runs through the agent team on the model stand-in.
        waitUntil { mesh.taskStore.all().any { it.goalId == goal.id && it.isTerminal } }
        // The planner's own steps are preparation: they leave the goal's one outcome milestone planned.
        assertEquals(OutcomeState.PLANNED, mesh.goals.byId(goal.id)!!.milestones.single().state)
        val review = mesh.goalEngine.reviewOutcome(goal.id)
        // Either verdict is accepted, "ACHIEVED" or "NOT YET ACHIEVED", with a confidence from 1
        // to 5 out of 5.
        assertTrue(review, Regex("^(NOT YET )?ACHIEVED \\(confidence [1-5]/5\\)").containsMatchIn(review))
    }
}
