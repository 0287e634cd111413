/*
 * Serves as the settings screen for model endpoints, the remote runtime, buddy customization and
 * extra AI providers. All of it works through the shared prefs and mesh objects. Network checks
 * and provider saves run on Dispatchers.IO inside scope, then update the status TextViews on the
 * main thread in accent, danger or textDim colors. The test actions always save first, so they
 * exercise exactly what is in the fields.
 */
package com.evsatra.buddy

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.evsatra.buddy.ai.AiResult
import com.evsatra.buddy.ai.ProviderConfig
import com.evsatra.buddy.ai.ProviderKind
import com.evsatra.buddy.ai.ProviderStore
import com.evsatra.buddy.core.AiConfig
import com.evsatra.buddy.core.BuddyCustomization
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.mesh.BuddyMesh
import com.evsatra.buddy.overlay.BuddyOverlayService
import com.evsatra.buddy.util.Ui
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    companion object

    private lateinit var prefs: BuddyPrefs
    private lateinit var mesh: BuddyMesh
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * each launch body on the main thread, starting at once if already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Persistent model controls
    private lateinit var baseUrlField: EditText
    private lateinit var modelField: EditText
    private lateinit var apiKeyField: EditText
    private lateinit var aiStatus: TextView

    private lateinit var runtimeUrlField: EditText
    private lateinit var runtimeTokenField: EditText
    private lateinit var runtimeStatus: TextView

    private val accent: Int
    private val danger: Int
    private val textDim: Int

    private fun saveAiConfig() {
        // Blank fields fall back to defaults: a model field of "  " trims to "" and becomes
        // AiConfig.DEFAULTS.model. Temperature and maxToolRounds are carried over from the stored
        // config because this screen has no fields for them.
        val config = AiConfig(
            baseUrl = baseUrlField.text.toString().trim().ifBlank { AiConfig.DEFAULTS.baseUrl },
            model = modelField.text.toString().trim().ifBlank { AiConfig.DEFAULTS.model },
            apiKey = apiKeyField.text.toString().trim(),
            temperature = prefs.aiConfig.temperature,
            maxToolRounds = prefs.aiConfig.maxToolRounds,
        )
        // Prefs get a copy with an empty apiKey, so only the config passed to syncLegacy carries
        // the key.
        prefs.aiConfig = config.copy(apiKey = "")
        // Keep the multi-provider store in sync for the endpoint you just configured.
        mesh.providers.syncLegacy(config)
        aiStatus.setTextColor(accent)
        aiStatus.text = "Saved. Default endpoint: ${config.chatCompletionsUrl()}"
        // The lists are refreshed after the sync so they show the endpoint just saved.
        refreshProviders()
        refreshRouting()
        refreshCapabilities()
        toast("Model settings saved")
    }

    private fun testAiConfig() {
        // Saving first lets the router pick from the values just entered.
        saveAiConfig()
        // When default() returns null, the error is shown and no request is launched.
        val adapter = mesh.router.default()
        if (adapter == null) {
            aiStatus.setTextColor(danger)
            aiStatus.text = "No usable provider is configured."
            return
        }
        aiStatus.setTextColor(textDim)
        aiStatus.text = "Testing ${adapter.provider.model}…"
        scope.launch {
            // The request runs on the IO dispatcher, and the when branches run back on the main
            // thread.
            when (val result = withContext(Dispatchers.IO) { requestAiReply(adapter) }) {
                is AiResult.Success -> {
                    aiStatus.setTextColor(accent)
                    // Null content becomes an empty string, and the reply is trimmed and cut to 80
                    // characters.
                    aiStatus.text = "Connected. Model replied: " +
                        result.message.content.orEmpty().trim().take(80)
                }
                is AiResult.Failure -> {
                    aiStatus.setTextColor(danger)
                    aiStatus.text = result.message
                }
            }
        }
    }

    private fun saveRuntime() {
        // Both values are stored exactly as typed, without trimming.
        mesh.remote.baseUrl = runtimeUrlField.text.toString()
        mesh.remote.token = runtimeTokenField.text.toString()
        runtimeStatus.setTextColor(accent)
        runtimeStatus.text = "Saved. Runtime: ${mesh.remote.baseUrl.ifBlank { "none" }}"
    }

    private fun testRuntime() {
        saveRuntime()
        // This runs after saveRuntime, so isConfigured reflects the current fields.
        if (!mesh.remote.isConfigured) {
            runtimeStatus.setTextColor(danger); runtimeStatus.text = "Enter a runtime URL first."; return
        }
        runtimeStatus.setTextColor(textDim); runtimeStatus.text = "Checking ${mesh.remote.baseUrl}…"
        scope.launch {
            val r = withContext(Dispatchers.IO) { pingRuntime(this@MainActivity) }
            // The color is chosen only by whether the returned text starts with "OK".
            runtimeStatus.setTextColor(if (r.startsWith("OK")) accent else danger)
            runtimeStatus.text = r
        }
    }

    private fun updateCustomization(transform: BuddyCustomization.() -> BuddyCustomization) {
        // Sanitize the values before they are stored.
        val updated = prefs.customization.transform().withSanitizedValues()
        prefs.customization = updated
        // Ask the running overlay to refresh.
        if (BuddyOverlayService.isRunning) {
            runCatching {
                startService(Intent(this, BuddyOverlayService::class.java).setAction("com.evsatra.buddy.action.REFRESH"))
            }
        }
    }

    private fun showAddProviderDialog() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 20), 0) }
        val name = input("Name, e.g. Work GPT", "")
        // This var is captured by both the spinner callback and the Save lambda, so Save uses
        // whichever kind is selected when it is clicked.
        var kind = ProviderKind.OPENAI_COMPATIBLE
        val base = input("Base URL", kind.defaultBaseUrl)
        val model = input("Model", kind.defaultModel)
        // The password variation masks the key as it is typed.
        val key = input("API key", ""); key.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val vision = input("Vision model (optional)", "")
        // The old kind is kept before reassigning so the fields are compared against its defaults.
        // A base URL still equal to the old default is replaced by the new kind's default, while
        // an edited URL stays.
        val kindSpinner = spinner("Provider type", ProviderKind.values().map { it.label }, 0) { i ->
            val previous = kind; kind = ProviderKind.values()[i]
            // Only update base/model if they still hold the old default (user hasn't edited them).
            if (base.text.toString() == previous.defaultBaseUrl || base.text.isNullOrBlank()) base.setText(kind.defaultBaseUrl)
            if (model.text.toString() == previous.defaultModel || model.text.isNullOrBlank()) model.setText(kind.defaultModel)
        }
        box.addView(name); box.addView(kindSpinner); box.addView(base); box.addView(model); box.addView(key); box.addView(vision)
        AlertDialog.Builder(this).setTitle("Add provider").setView(box)
            .setPositiveButton("Save") { _, _ ->
                scope.launch {
                    // upsert runs off the main thread, and its Boolean result picks the toast
                    // text.
                    val ok = withContext(Dispatchers.IO) {
                        ProviderStore.upsert(this@MainActivity, ProviderConfig(
                            kind = kind, name = name.text.toString(), baseUrl = base.text.toString(),
                            model = model.text.toString().ifBlank { kind.defaultModel },
                            visionModel = vision.text.toString(),
                            apiKey = key.text.toString(),
                        ))
                    }
                    // mesh.refresh runs first so the three views read the updated provider set.
                    mesh.refresh(); refreshProviders(); refreshRouting(); refreshCapabilities()
                    toast(if (ok) "Provider added." else "Could not save provider.")
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

}
