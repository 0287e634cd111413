/*
 * Wires the Omni panel's buttons and text fields to gateway, dispatch and Termux helpers. Each
 * action reads and trims its field, blocks with a toast when needed input is missing, then
 * launches on the activity scope. The work runs on the IO dispatcher, after which the coroutine
 * resumes on the main thread to refresh the Omni view and show the result in a dialog or status
 * line. The shared BuddyMesh holds the gateway port, token and dispatch targets.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.omni.OmniAccessibilityBridge
import com.evsatra.buddy.omni.OmniGatewayBoot
import com.evsatra.buddy.util.RefreshGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    companion object

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs a
     * launch at once when it is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val refreshGate = RefreshGate()
    /**
     * Must be assigned before any Omni helper runs, or the first access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mesh: BuddyMesh

    private lateinit var omniStatus: TextView
    private lateinit var omniAppField: EditText
    private lateinit var omniPromptField: EditText
    private lateinit var omniPortField: EditText
    private lateinit var omniTokenField: EditText
    private lateinit var omniToolField: EditText

    private fun saveOmniGateway() {
        // A blank or non-numeric entry gives null and keeps the current port, so " 8080 " saves
        // 8080 but "80a" changes nothing.
        val port = omniPortField.text.toString().trim().toIntOrNull()
        if (port != null) mesh.omni.port = port
        val token = omniTokenField.text.toString().trim()
        // An empty field keeps the stored token. The field is cleared after saving so the token
        // does not stay visible on screen.
        if (token.isNotEmpty()) { mesh.omni.token = token; omniTokenField.setText("") }
        refreshOmni()
        toast("Gateway setting saved")
    }

    private fun openOmniBridgeSettings() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        // If the accessibility settings screen cannot be started, the general settings screen
        // opens instead.
        runCatching { startActivity(intent) }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun runOmniAction(action: String) {
        val prompt = omniPromptField.text.toString().trim()
        // Only "ask" needs a prompt; every other action runs even when the prompt is empty.
        if (action == "ask" && prompt.isEmpty()) { toast("Type a prompt first"); return }
        toast("Omni: $action…")
        scope.launch {
            val result = withContext(Dispatchers.IO) { omniActionResult(action, prompt) }
            refreshOmni(true)
            // The activity may have finished while the IO work ran, so the dialog is skipped then.
            // refreshOmni(true) has already run by this point.
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity).setTitle("Omni · $action")
                .setMessage(result.take(20000)).setPositiveButton("Close", null).show()
        }
    }

    private fun confirmOmniDispatch() {
        val app = omniAppField.text.toString().trim()
        val prompt = omniPromptField.text.toString().trim()
        if (app.isEmpty() || prompt.isEmpty()) { toast("Type an app id and a prompt first"); return }
        // An unknown app id gives a null target, so the dialog title falls back to the raw id.
        val target = mesh.omni.target(app)
        val label = target?.label ?: app
        val hasBridge = OmniAccessibilityBridge.isEnabled(this)
        AlertDialog.Builder(this).setTitle("Send this prompt to $label?")
            .setMessage(
                "Route: share intent, a verified deep link, or an app launch, in that order.\n\n" +
                "The prompt is copied to the clipboard. " +
                (if (hasBridge) "The Omni accessibility bridge is enabled: it can type the prompt into the " +
                    "app's field, press send and capture the reply." else
                    "The Omni accessibility bridge is off: the app takes the prompt but Buddy cannot read the answer.") +
                "\n\n" + label + " owns the send and its subscription. Buddy never claims to have called its private model."
            )
            .setPositiveButton("Dispatch") { _, _ -> runOmniDispatch(app, prompt) }
            .setNegativeButton("Cancel", null).show()
    }

    private fun runOmniDispatch(app: String, prompt: String) {
        toast("Dispatching…")
        scope.launch {
            val dispatch = withContext(Dispatchers.IO) { dispatchOmni(app, prompt) }
            refreshOmni(true)
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity)
                .setTitle(if (dispatch.ok) "Dispatched" else "Not dispatched")
                .setMessage(dispatch.message + "\n\nRoute: " + dispatch.route.label + "\nTarget: " + dispatch.target.label)
                .setPositiveButton("Close", null).show()
        }
    }

    /**
     * Starts the Omni gateway when auto-start is enabled and the gateway is not
     * already up, then shows the first line of the result in the status view.
     */
    private fun maybeAutoStartOmniGateway() {
        if (!OmniGatewayBoot.enabled(this)) return
        scope.launch {
            // If the gateway is already up, the coroutine ends without starting it or refreshing
            // the view.
            if (
                withContext(Dispatchers.IO) {
                    omniGatewayUp()
                }
            ) return@launch
            val result = withContext(Dispatchers.IO) { omniGatewayResult() }
            refreshOmni(true)
            if (isFinishing || isDestroyed) return@launch
            // Only the first line is kept, cut to 180 characters. An empty result leaves the
            // status empty.
            omniStatus.text = result.lineSequence().firstOrNull().orEmpty().take(180)
        }
    }

    private fun confirmTermuxTool() {
        val wanted = omniToolField.text.toString().trim()
        // An empty tool field runs the general Termux tools action right away, with no plan
        // dialog.
        if (wanted.isEmpty()) { runTermuxTools(); return }
        toast("Checking what $wanted needs…")
        scope.launch {
            // The plan is fetched and shown first. The install only starts when the user presses
            // "Run in Termux".
            val plan = withContext(Dispatchers.IO) { termuxToolPlan(wanted) }
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity).setTitle("Download & use · $wanted")
                .setMessage(plan.take(12000))
                .setPositiveButton("Run in Termux") { _, _ -> runTermuxTool(wanted) }
                .setNegativeButton("Cancel", null).show()
        }
    }

    private fun runTermuxTool(wanted: String) {
        toast("Installing through Termux…")
        scope.launch {
            val result = withContext(Dispatchers.IO) { termuxToolResult(wanted) }
            // "omni-tools" is invalidated before refreshOmni(true), so the refresh comes after the
            // invalidation once the install returns.
            refreshGate.invalidate("omni-tools")
            refreshOmni(true)
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity).setTitle("Termux · $wanted")
                .setMessage(result.take(20000)).setPositiveButton("Close", null).show()
        }
    }

}
