/*
 * Drives a panel for a local gateway and Galaxy AI. Each button handler starts a coroutine on the
 * activity's main-thread scope, does its slow work on the IO dispatcher, then shows the result in
 * an AlertDialog and sometimes in the galaxyStatus line. The lateinit views galaxyStatus,
 * galaxyBridgeField and galaxyBridgeUrlField must be assigned before any handler except
 * refreshGalaxy runs. A dialog is shown only after checking that the activity is neither finishing
 * nor destroyed, since a coroutine may resume after the window is gone.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.omni.GalaxyAI
import com.evsatra.buddy.omni.S24Bridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {

    companion object

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and its other launches.
     * Main.immediate runs a launch body at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * showOmniKeyVault reads mesh.omni.port, so mesh must be set before that dialog opens.
     */
    lateinit var mesh: BuddyMesh

    // ===== gateway + Galaxy AI ================================
    private lateinit var galaxyStatus: TextView
    private lateinit var galaxyBridgeField: EditText
    private lateinit var galaxyBridgeUrlField: EditText

    private fun startOmniGateway() {
        toast("Starting the gateway through Termux…")
        scope.launch {
            // refreshOmni(force = true) runs whatever the result says, and the dialog shows at
            // most 8000 characters of it.
            val res = withContext(Dispatchers.IO) { omniGatewayResult() }
            refreshOmni(force = true)
            if (!isFinishing && !isDestroyed) {
                AlertDialog.Builder(this@MainActivity).setTitle("Gateway start")
                    .setMessage(res.take(8000)).setPositiveButton("Close", null).show()
            }
        }
    }

    private fun showOmniKeyVault() {
        scope.launch {
            val provs = withContext(Dispatchers.IO) { omniProviders() }
            // This check comes after the IO call returns, since the activity may have closed while
            // waiting. A null provider list takes the branch that reports the gateway as not
            // answering on mesh.omni.port.
            if (isFinishing || isDestroyed) return@launch
            val text = buildString {
                if (provs == null) {
                    append("The gateway is not answering on 127.0.0.1:")
                        .append(mesh.omni.port).append(", so its provider table cannot be shown.\n")
                    append("Start it with Start gateway, then open this again.\n\n")
                } else {
                    append("Gateway providers on this phone:\n")
                    for (p in provs) {
                        // optBoolean gives false for an absent field, so a provider without
                        // "configured" is listed as "no key". For example,
                        // {"id":"x","configured":false,"needs_key":true,"model":"m"} becomes "· x
                        // — no key (needs m)".
                        val ok = p.optBoolean("configured")
                        append("· ").append(p.optString("id")).append(" — ")
                        append(if (ok) "key set" else "no key")
                        if (!ok && p.optBoolean("needs_key"))
                            append(" (needs ").append(p.optString("model")).append(")")
                        append('\n')
                    }
                    append('\n')
                }
                // This guidance is appended in both branches, after either the provider list or
                // the note that the gateway is not answering.
                append("Add a key you own, in one place:\n")
                append("  cd ~/evsatra && python3 omni_gateway.py --keys-template\n")
                append("  nano ~/.evsatra-omni/omni.env\n")
                append("  ./omni-gateway.sh restart && ./omni-gateway.sh status\n\n")
                append("Official key pages:\n")
                append("· Gemini — aistudio.google.com/apikey\n")
                append("· OpenAI — platform.openai.com/api-keys\n")
                append("· Claude — console.anthropic.com\n")
                append("· Grok — console.x.ai\n")
                append("· Perplexity — perplexity.ai/settings/api\n\n")
                append("Keys in that file are read by the gateway only, mode 600, and never leave ")
                append("the phone. Buddy shows whether a key exists, never the value.\n\n")
                append("No key harvesting: Buddy does not search GitHub or any other site for ")
                append("keys. A key committed in someone's repository belongs to that person, and ")
                append("using it is credential theft — it breaks GitHub's terms and gets the model ")
                append("account banned. Every key here has to be issued to you.")
            }
            AlertDialog.Builder(this@MainActivity).setTitle("Key vault · your own keys")
                .setMessage(text.take(12000)).setPositiveButton("Close", null).show()
        }
    }

    private fun refreshGalaxy() {
        // Returns early until galaxyStatus is assigned, because reading an unassigned lateinit
        // throws. It then also reads galaxyBridgeUrlField, so both fields have to be assigned
        // together.
        if (!::galaxyStatus.isInitialized) return
        galaxyStatus.text = GalaxyAI.status(this).lineSequence().firstOrNull() ?: ""
        // The stored URL is copied in only when the field is blank, so text the user has typed
        // survives a refresh.
        if (galaxyBridgeUrlField.text.isNullOrBlank())
            galaxyBridgeUrlField.setText(S24Bridge.url(this))
    }

    private fun runGalaxyAction(action: String) {
        // "status" is answered at once without a coroutine. Every other action goes through
        // galaxyActionResult inside the scope.
        if (action == "status") {
            val s = GalaxyAI.status(this)
            galaxyStatus.text = s.lineSequence().firstOrNull() ?: ""
            AlertDialog.Builder(this).setTitle("Galaxy AI · status")
                .setMessage(s.take(12000)).setPositiveButton("Close", null).show()
            return
        }
        toast("Galaxy: $action…")
        scope.launch {
            // The status line gets the first 180 characters of the result, and the dialog gets the
            // first 5000.
            val res = withContext(Dispatchers.Main) { galaxyActionResult(action) }
            if (isFinishing || isDestroyed) return@launch
            galaxyStatus.text = res.take(180)
            AlertDialog.Builder(this@MainActivity).setTitle("Galaxy · $action")
                .setMessage(res.take(5000)).setPositiveButton("Close", null).show()
        }
    }

    private fun openAccessibilitySettings() {
        // Catching Throwable turns any failure to launch the settings screen, such as no activity
        // handling the intent, into a toast.
        try {
            startActivity(GalaxyAI.accessibilitySettingsIntent())
        } catch (_: Throwable) {
            toast("Android did not open its accessibility settings")
        }
    }

    private fun askS24Bridge() {
        val msg = galaxyBridgeField.text.toString().trim()
        // Blank input is rejected before a coroutine starts, so the bridge is never sent an empty
        // message.
        if (msg.isEmpty()) { toast("Type what to ask the S24 bridge first"); return }
        toast("Asking the S24 bridge…")
        scope.launch {
            val res = withContext(Dispatchers.IO) { s24BridgeResult(msg) }
            if (isFinishing || isDestroyed) return@launch
            // Only the reply's first line, capped at 180 characters, goes to the status line. The
            // dialog keeps up to 16000 characters.
            galaxyStatus.text = res.lineSequence().firstOrNull().orEmpty().take(180)
            AlertDialog.Builder(this@MainActivity).setTitle("S24 bridge")
                .setMessage(res.take(16000)).setPositiveButton("Close", null).show()
        }
    }

    private fun showBridgeHealth() {
        toast("Checking the S24 bridge…")
        scope.launch {
            val res = withContext(Dispatchers.IO) { bridgeHealthResult() }
            if (isFinishing || isDestroyed) return@launch
            AlertDialog.Builder(this@MainActivity).setTitle("S24 bridge · health")
                .setMessage(res.take(6000)).setPositiveButton("Close", null).show()
        }
    }

    private fun saveS24BridgeUrl() {
        val typed = galaxyBridgeUrlField.text.toString().trim()
        S24Bridge.setUrl(this, typed)
        // After saving, the field is rewritten from S24Bridge.url, so it shows the value S24Bridge
        // returns rather than the raw trimmed text.
        galaxyBridgeUrlField.setText(S24Bridge.url(this))
        toast("S24 bridge URL saved")
    }

}
