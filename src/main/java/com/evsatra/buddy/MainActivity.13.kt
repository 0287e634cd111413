/*
 * Builds the dialogs through which the user discovers, adds, tests, queries, hands off to and
 * disconnects AI systems held by the mesh's universal registry, and lists the AI connectors from
 * the catalog. Blocking registry calls such as test, ask, osReport and addCustom run on the IO
 * dispatcher, and their results come back to the main thread for toasts and dialogs. After each
 * wait, the code checks whether the activity is finishing or destroyed before it opens a result
 * dialog. Every method reads mesh, so mesh must be assigned before any of them is called.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.LinearLayout
import android.widget.ScrollView
import com.evsatra.buddy.ai.network.ConnectorCatalog
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.util.Ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {

    /**
     * The SupervisorJob keeps a failure in one launched coroutine from cancelling the other
     * children. Dispatchers.Main.immediate runs a launched block at once when the caller is
     * already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Reading mesh before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var mesh: BuddyMesh

    private fun runUniversalTest(id: String) {
        toast("Testing…")
        scope.launch {
            val report = withContext(Dispatchers.IO) { mesh.universal.test(id) }
            refreshUniversal()
            // The test can outlast the activity, and showing a dialog on a finishing or destroyed
            // activity has no valid window to attach to, so the result is dropped in that case.
            if (isFinishing || isDestroyed) return@launch
            // The report is cut to its first 3000 characters so a long probe log still fits in a
            // dialog.
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Connection test")
                .setMessage(report.take(3000))
                .setPositiveButton("Close", null)
                .show()
        }
    }

    private fun showUniversalAsk(id: String) {
        val prompt = input("Request for this system", "")
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 18), 0)
            addView(prompt)
        }
        AlertDialog.Builder(this)
            .setTitle("Ask this system")
            .setMessage("The reply returns as untrusted model output.")
            .setView(box)
            .setPositiveButton("Ask") { _, _ ->
                val text = prompt.text.toString().trim()
                // Text is trimmed first, so a request of only spaces counts as empty; the button
                // still closes the dialog, so the user must reopen it.
                if (text.isEmpty()) {
                    toast("Enter a request first.")
                    return@setPositiveButton
                }
                toast("Asking…")
                scope.launch {
                    // The text is captured before launch, so later edits cannot change what is
                    // sent.
                    val reply = withContext(Dispatchers.IO) { mesh.universal.ask(id, text) }
                    if (isFinishing || isDestroyed) return@launch
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Reply")
                        .setMessage(reply.take(3000))
                        .setPositiveButton("Close", null)
                        .show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showUniversalHandoff(id: String) {
        val text = input("Text to hand over (optional)", "")
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 18), 0)
            addView(text)
            addView(subtitle("Buddy opens the system and copies the text to the clipboard. The system's own session answers; Buddy does not claim to read it."))
        }
        AlertDialog.Builder(this)
            .setTitle("Hand off")
            .setView(box)
            .setPositiveButton("Open") { _, _ ->
                scope.launch {
                    // Unlike the other registry calls, this one stays on the main dispatcher and
                    // receives the activity, which it can use to open the target system.
                    val message = mesh.universal.handoff(this@MainActivity, id, text.text.toString())
                    toast(message.take(200))
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirmUniversalDisconnect(id: String) {
        AlertDialog.Builder(this)
            .setTitle("Disconnect this system?")
            .setMessage("Removes the connection and deletes any stored token. The discovered entry, the app and the website are untouched.")
            .setPositiveButton("Disconnect") { _, _ ->
                toast(mesh.universal.disconnect(id).take(200))
                // The list is refreshed right after the synchronous disconnect so the removed
                // entry drops out immediately.
                refreshUniversal()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showUniversalTargetsDialog() {
        // Connected ids go into a set so each candidate is checked in constant time; for
        // candidates a, b and c with b connected, offer is a and c.
        val connected = mesh.universal.connections().map { it.target.id }.toSet()
        val offer = mesh.universal.candidates().filterNot { it.id in connected }
        if (offer.isEmpty()) {
            toast("Nothing left to connect.")
            return
        }
        // Labels are index-aligned with offer, so the chosen position maps straight back to the
        // candidate id.
        val labels = offer.map { "${it.label} · ${it.level.label}" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Discovered systems")
            .setItems(labels) { _, which -> runUniversalConnect(offer[which].id) }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun showUniversalOsDialog() {
        scope.launch {
            // The OS report gets a larger 9000 character cap than the other replies.
            val report = withContext(Dispatchers.IO) { mesh.universal.osReport() }
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity)
                .setTitle("AI operating environments")
                .setMessage(report.take(9000))
                .setPositiveButton("Close", null)
                .show()
        }
    }

    private fun showAddUniversalDialog() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 18), 0)
        }
        // kinds and kindIds are parallel lists: the spinner's index picks the id, so choosing
        // position 2 sets chosenKind to "mcp".
        val kinds = listOf("OpenAI-compatible", "Ollama", "MCP over HTTP", "Termux command")
        val kindIds = listOf("openai", "ollama", "mcp", "termux")
        // The default "openai" matches the spinner's initial index 0, so an untouched spinner
        // still gives a consistent kind.
        var chosenKind = "openai"
        box.addView(spinner("Connection kind", kinds, 0) { chosenKind = kindIds[it] })
        val label = input("Name (optional)", "")
        val endpoint = input("URL, e.g. http://192.168.1.20:1234", "")
        val modelId = input("Model id (optional)", "")
        val command = input("Termux command, e.g. ollama run llama3.2", "")
        // Masked text input so the token is not shown on screen
        val token = input("Bearer token (optional, stored encrypted)", "").apply {
            // Combining the text class with the password variation masks the characters as they
            // are typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        box.addView(label)
        box.addView(endpoint)
        box.addView(modelId)
        box.addView(command)
        box.addView(token)
        box.addView(subtitle("Adding runs a live probe. A wrong URL or command is reported as a failure, never as a connection."))
        AlertDialog.Builder(this)
            .setTitle("Add an AI system")
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("Add and test") { _, _ ->
                toast("Testing the endpoint…")
                scope.launch {
                    val result = withContext(Dispatchers.IO) {
                        // Arguments are passed by position in the order endpoint, kind, label,
                        // model id, command and token, and every field is trimmed, so empty
                        // optional fields arrive as empty strings.
                        mesh.universal.addCustom(
                            endpoint.text.toString().trim(),
                            chosenKind,
                            label.text.toString().trim(),
                            modelId.text.toString().trim(),
                            command.text.toString().trim(),
                            token.text.toString().trim()
                        )
                    }
                    toast(result.take(200))
                    // The refresh runs even when the add reports a failure, which keeps the list
                    // in step with whatever the registry now holds.
                    refreshUniversal()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showConnectAiDialog() {
        val connectors = ConnectorCatalog.all
        val labels = connectors.map { connector ->
            val linked = mesh.aiConnectors.connected(connector.id)
            val status = if (linked == null) {
                "not connected"
            } else {
                // The whole if expression is the right operand of the concatenation, so 1 gives "1
                // model" and 3 gives "3 models".
                val count = mesh.aiConnectors.models(linked.id).size
                "connected · $count model" + if (count == 1) "" else "s"
            }
            "${connector.label} (${connector.vendor}) · $status"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Connect AI")
            .setItems(labels) { _, which -> showConnectorDialog(connectors[which]) }
            .setNegativeButton("Close", null)
            .show()
    }

}
