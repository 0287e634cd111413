/*
 * Merges stored API provider configs with apps found by the installed-app detector into one list
 * of AIProviderProfile values, each with a status, capability set and user-facing notes. API
 * configs take their status from usability, key presence, the user's disabled set and the health
 * monitor, while detected apps can only be handoff-only or disabled. The disabled set lives in
 * private SharedPreferences keyed by profile id and is read while each profile is built, so
 * setEnabled shows on the next call. Lookups, the prompt summary and the status line all rebuild
 * the full list every time.
 */
package com.evsatra.buddy.ai.network

import android.content.Context
import android.content.SharedPreferences
import com.evsatra.buddy.ai.ProviderConfig
import com.evsatra.buddy.ai.ProviderKind
import com.evsatra.buddy.ai.ProviderStore
import java.util.Locale

/**
 * Unified source of truth for every AI a user can reach. Distinguishes
 * "installed app" from "callable provider" so an installed app is never
 * presented as model access.
 */
class AIProviderRegistry(
    context: Context,
    private val store: ProviderStore,
    private val health: AIModelHealthMonitor,
    private val detector: InstalledAIAppDetector,
    private val analyzer: ModelCapabilityAnalyzer = ModelCapabilityAnalyzer(),
) {
    /**
     * Holds only the set of disabled profile ids under KEY_DISABLED; any id not in that set counts
     * as enabled.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("evsatra_ai_network", Context.MODE_PRIVATE)

    /** Every API and installed-app profile, ordered by status, then by label. */
    fun profiles(includeDisabled: Boolean = true): List<AIProviderProfile> {
        // API profiles come first here, but the final order is set by the sort below, not by
        // source.
        val api = store.providers().map { apiProfile(it) }
        val apps = detector.detect().map { installedProfile(it) }
        // Sorting uses the AIStatus declaration order first, then the label lowercased under a
        // fixed locale, so ties between same-status profiles sort the same on any device language.
        return (api + apps)
            .filter { includeDisabled || it.enabled }
            .sortedWith(compareBy({ it.status.ordinal }, { it.label.lowercase(Locale.US) }))
    }

    /**
     * Rebuilds every profile, disabled ones included, and returns null when no id matches; app ids
     * carry the "app:" prefix.
     */
    fun profile(id: String): AIProviderProfile? = profiles().firstOrNull { it.id == id }

    /** Only profiles that are both enabled and actually able to serve a request. */
    fun inferenceProfiles(): List<AIProviderProfile> =
        profiles().filter { it.enabled && it.inferenceCapable() }

    /** The stored config backing an API profile, or null when it is missing or unusable. */
    fun configFor(id: String): ProviderConfig? = store.provider(id)?.takeIf { it.isUsable() }

    fun setEnabled(id: String, enabled: Boolean) {
        // The set from getStringSet is copied before editing, since Android does not allow
        // changing that returned instance; adding an id twice or removing an absent one leaves the
        // set unchanged.
        val disabled = prefs.getStringSet(KEY_DISABLED, emptySet()).orEmpty().toMutableSet()
        if (enabled) disabled.remove(id) else disabled.add(id)
        prefs.edit().putStringSet(KEY_DISABLED, disabled).apply()
    }

    /**
     * Ids that were never disabled, including unknown ones, report true.
     */
    fun isEnabled(id: String): Boolean = id !in prefs.getStringSet(KEY_DISABLED, emptySet()).orEmpty()

    fun installedApps(): List<InstalledAIAppDetector.DetectedApp> = detector.detect()

    fun refreshApps(): List<InstalledAIAppDetector.DetectedApp> = detector.detect(true)

    fun openApp(packageName: String): Boolean = detector.open(packageName)

    /** Compact network summary for the brain's context window. */
    fun summaryForPrompt(): String {
        val all = profiles()
        // Filters on inferenceCapable alone, without the enabled check that inferenceProfiles
        // applies.
        val usable = all.filter { it.inferenceCapable() }
        val apps = all.filter { it.status == AIStatus.INSTALLED_ONLY }
        val needSetup = all.filter { it.status == AIStatus.NEEDS_SETUP }

        return buildString {
            appendLine("AI NETWORK")
            // The routeable line always appears, either as a list or as the "no API model" notice,
            // while the other two lines appear only when they have entries; trim drops the
            // trailing newline.
            if (usable.isEmpty()) {
                appendLine("- no API model is usable right now")
            } else {
                appendLine("- routeable: " + usable.joinToString("; ") {
                    "${it.label} [${it.capabilityLine()}]"
                })
            }
            if (apps.isNotEmpty()) {
                appendLine("- installed but handoff only (no model access): " +
                    apps.joinToString(", ") { it.label })
            }
            if (needSetup.isNotEmpty()) {
                appendLine("- needs setup: " + needSetup.joinToString(", ") { it.label })
            }
        }.trim()
    }

    /** One line with the profile counts per status. */
    fun statusLine(): String {
        val all = profiles()
        val connected = all.count { it.status == AIStatus.CONNECTED }
        val installed = all.count { it.status == AIStatus.INSTALLED_ONLY }
        val needSetup = all.count { it.status == AIStatus.NEEDS_SETUP }
        val unhealthy = all.count { it.status == AIStatus.UNHEALTHY }
        // Disabled profiles fall into none of the four counts, so the numbers can add up to less
        // than the number of profiles.
        return "$connected connected · $unhealthy failing · " +
            "$installed installed app(s) · $needSetup need setup"
    }

    // ---- builders -----------------------------------------------------------------------------

    private fun apiProfile(config: ProviderConfig): AIProviderProfile {
        val enabled = isEnabled(config.id)
        val keyMissing = config.kind.needsKey && config.apiKey.isBlank()
        // Setup problems are checked before the disabled flag, so a disabled provider with no key
        // reports NEEDS_SETUP, and health is consulted only for providers that are configured and
        // enabled.
        val status = when {
            !config.isUsable() -> AIStatus.NEEDS_SETUP
            keyMissing -> AIStatus.NEEDS_SETUP
            !enabled -> AIStatus.DISABLED
            health.isFailing(config.id) -> AIStatus.UNHEALTHY
            else -> AIStatus.CONNECTED
        }
        val authMode = if (config.kind.needsKey) {
            "API key stored encrypted on device"
        } else {
            "Self-hosted runtime URL; no key"
        }
        // When a key is missing and the config is also unusable, the key message wins because it
        // is checked first.
        val detail = when {
            keyMissing -> "Add an API key in Setup → AI brain."
            !config.isUsable() -> "Endpoint or model is incomplete."
            status == AIStatus.UNHEALTHY -> "Recent calls failed; check the endpoint, key or quota."
            config.kind.needsKey ->
                "API access is a separate authorization and billing path from any installed app."
            else -> "Runs against your own endpoint."
        }
        // Only the OLLAMA kind is marked LOCAL, and latency falls back to 0 when the health
        // monitor has no record for this id.
        return AIProviderProfile(
            id = config.id,
            label = config.label(),
            source = if (config.kind == ProviderKind.OLLAMA) AISource.LOCAL else AISource.API,
            kindLabel = config.kind.label,
            model = config.model,
            status = status,
            capabilities = analyzer.analyze(config),
            authRequirement = authMode,
            costTier = analyzer.costTier(config),
            usageNote = health.get(config.id)?.summary() ?: "not exercised yet",
            detail = detail,
            latencyMs = health.get(config.id)?.latencyMs ?: 0L,
            enabled = enabled,
        )
    }

    private fun installedProfile(app: InstalledAIAppDetector.DetectedApp): AIProviderProfile {
        // The "app:" prefix keeps app ids apart from provider config ids in the shared disabled
        // set.
        val id = "app:" + app.packageName
        val enabled = isEnabled(id)
        return AIProviderProfile(
            id = id,
            label = app.label,
            source = AISource.INSTALLED_APP,
            kindLabel = "${app.family} app",
            model = "",
            status = if (enabled) AIStatus.INSTALLED_ONLY else AIStatus.DISABLED,
            capabilities = analyzer.analyzeInstalled(app.family),
            authRequirement = "Installed app only. Buddy cannot use its subscription or private " +
                "session; configure the provider API for programmatic use.",
            costTier = "handoff only",
            usageNote = "open the app to use it manually",
            detail = "Detected through the launcher. No cross-app access to the model, " +
                "account or conversation is granted by installing it.",
            appPackage = app.packageName,
            enabled = enabled,
        )
    }

    companion object {
        private const val KEY_DISABLED = "disabled_profiles"
    }
}
