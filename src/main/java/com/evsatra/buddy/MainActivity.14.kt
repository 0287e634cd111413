/*
 * Drives the AI-connector dialogs of the activity: a settings dialog per connector spec, a picker
 * for which discovered models get their own tool, a connect or refresh runner and a disconnect
 * confirmation. Each one reads and writes state only through mesh.aiConnectors, and calls
 * refreshAiNetwork after every change so the rest of the screen shows the new state. Connecting
 * and refreshing run on Dispatchers.IO inside the activity's main-thread scope, and their result
 * dialog appears only while the activity is still alive. mesh is lateinit, so it must be assigned
 * before any of these dialogs open.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import com.evsatra.buddy.ai.network.ConnectorSpec
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.util.Ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
class MainActivity : Activity() {
    companion object

    private lateinit var mesh: BuddyMesh
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate resumes
     * UI code without an extra dispatch when it is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private fun showConnectorDialog(spec: ConnectorSpec) {
        // A non-null existing connector switches the dialog to managed mode: fields are prefilled
        // from stored values, and Refresh and Disconnect replace Connect.
        val existing = mesh.aiConnectors.connected(spec.id)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 20), 0)
        }
        root.addView(subtitle(spec.note))
        if (spec.kind.needsKey) root.addView(
            subtitle(
                "Authorization is an API key you create in your ${spec.vendor} account. " +
                    "Buddy cannot offer a provider sign-in button: OpenAI, Anthropic and xAI do " +
                    "not issue OAuth clients to third-party apps. Installing the app or having a " +
                    "subscription is not API access.",
            )
        )
        if (spec.keysUrl.isNotBlank()) {
            root.addView(actionButton("Get an API key") { openExternal(spec.keysUrl) })
        }
        // The key field is built even when the kind needs no key, so the Connect handler can
        // always read it; when it is not added to the layout its text stays empty and "" is
        // passed.
        val keyInput: EditText = input(spec.keyHint, "").apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            if (existing != null) hint = "Leave blank to keep the stored key"
        }
        // Stored values win over spec defaults, so reopening a connector shows what it was saved
        // with.
        val baseUrlInput = input("Endpoint URL", existing?.baseUrl ?: spec.baseUrl)
        val modelInput = input("Preferred model", existing?.model ?: spec.defaultModel)
        if (spec.kind.needsKey) root.addView(keyInput)
        root.addView(baseUrlInput)
        root.addView(modelInput)
        if (existing != null) {
            val discovered = mesh.aiConnectors.models(existing.id)
            if (discovered.isNotEmpty()) {
                // With 10 discovered models and 3 exposed, the note reads "3 of 10".
                val exposedCount = mesh.aiConnectors.exposedModels(existing.id).size
                root.addView(
                    subtitle(
                        "$exposedCount of ${discovered.size} discovered model(s) have their own " +
                            "tool. Every model stays callable through ai_call.",
                    )
                )
                root.addView(actionButton("Choose exposed models") {
                    showModelExposureDialog(spec, existing.id, discovered)
                })
            }
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(spec.label)
            .setView(root)
        if (existing == null) {
            builder.setPositiveButton("Connect") { _, _ ->
                runConnector(spec, keyInput.text.toString().trim(),
                    baseUrlInput.text.toString().trim(), modelInput.text.toString().trim(), false)
            }
            builder.setNegativeButton("Cancel", null)
        } else {
            // Refresh passes empty strings, and runConnector ignores them because refreshOnly
            // sends only spec.id to refresh; edits typed into the fields are not submitted in this
            // mode.
            builder.setPositiveButton("Refresh models") { _, _ ->
                runConnector(spec, "", "", "", true)
            }
            builder.setNeutralButton("Disconnect") { _, _ -> confirmDisconnect(spec) }
            builder.setNegativeButton("Close", null)
        }
        builder.show()
    }

    /**
     * Chooses which discovered models get their own tool.
     */
    private fun showModelExposureDialog(spec: ConnectorSpec, connectorId: String, available: List<String>) {
        val exposed = mesh.aiConnectors.exposedModels(connectorId).toSet()
        // picked is indexed like available, and the listener updates it in place, so Save reads
        // the final ticks.
        val picked = BooleanArray(available.size) { available[it] in exposed }
        AlertDialog.Builder(this)
            .setTitle("${spec.label} model tools")
            .setMultiChoiceItems(available.toTypedArray(), picked) { _, which, isChecked ->
                picked[which] = isChecked
            }
            .setPositiveButton("Save") { _, _ ->
                val chosen = available.filterIndexed { index, _ -> picked[index] }
                // An empty choice is rejected and nothing is stored. Choosing every model resets
                // exposure instead of saving the full list: 4 of 4 calls resetExposure, 2 of 4
                // calls setExposure with those 2.
                if (chosen.isEmpty()) {
                    toast("Keep at least one model exposed.")
                } else if (chosen.size == available.size) {
                    mesh.aiConnectors.resetExposure(connectorId)
                    toast("Exposing all ${available.size} model(s)")
                } else {
                    mesh.aiConnectors.setExposure(connectorId, chosen)
                    toast("Exposing ${chosen.size} of ${available.size} model(s)")
                }
                refreshAiNetwork()
            }
            .setNeutralButton("Expose all") { _, _ ->
                mesh.aiConnectors.resetExposure(connectorId)
                refreshAiNetwork()
                toast("Exposing all ${available.size} model(s)")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun runConnector(spec: ConnectorSpec, key: String, baseUrl: String, model: String, refreshOnly: Boolean) {
        toast(if (refreshOnly) "Refreshing ${spec.label}…" else "Connecting ${spec.label}…")
        scope.launch {
            // Only the connector call leaves the main thread; result supplies ok and message for
            // the dialog below.
            val result = withContext(Dispatchers.IO) {
                if (refreshOnly) mesh.aiConnectors.refresh(spec.id)
                else mesh.aiConnectors.connect(spec.id, key, baseUrl, model)
            }
            refreshAiNetwork()
            // The coroutine can resume after the user has left the screen, and showing a dialog on
            // a finishing or destroyed activity can fail, so the report is skipped then. The
            // message is capped at 2500 characters.
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(if (result.ok) "${spec.label} connected" else "${spec.label} connection failed")
                    .setMessage(result.message.take(2500))
                    .setPositiveButton("Close", null)
                    .show()
            }
        }
    }

    private fun confirmDisconnect(spec: ConnectorSpec) {
        AlertDialog.Builder(this)
            .setTitle("Disconnect ${spec.label}?")
            .setMessage(
                "This deletes the stored API key and the discovered model list. The installed " +
                    "app and your provider account are untouched.",
            )
            .setPositiveButton("Disconnect") { _, _ ->
                val removed = mesh.aiConnectors.disconnect(spec.id)
                // The network view is refreshed whether or not anything was removed, and removed
                // only picks the toast text.
                refreshAiNetwork()
                toast(if (removed) "Disconnected ${spec.label}" else "Nothing to disconnect")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun openExternal(url: String) {
        // runCatching absorbs the failure thrown when no installed app handles the view intent,
        // and turns it into a toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { toast("No app can open that link.") }
    }

}
