package com.evsatra.buddy.omni

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.util.Locale

/**
 * Makes the user's AIs available inside Buddy, as far as Android allows, then measures what is
 * reachable and says, for each app, what the user still has to do themselves.
 *
 *  - This device's installed package list is enumerated directly. Any installed app whose label
 *    looks like an AI is registered with the router as a target.
 *  - Each target is then described by the route it accepts:
 *      1. the GATEWAY, when the router reports a gateway provider for it: the answer comes back
 *         as readable text and the app never has to be opened.
 *      2. The SHARE sheet: the app owns the send. If the Omni bridge is enabled, the reply is read
 *         back.
 *      3. An APP LAUNCH plus clipboard, with the Omni bridge typing the prompt and reading the reply.
 *  - Reading the reply out of an app needs the Omni bridge (an AccessibilityService), which the
 *    user has to grant. Buddy opens the accessibility settings for that, and until it is granted the
 *    app is reported as "partial".
 */
class OmniAssembler(private val context: Context, private val router: OmniAIRouter) {

    companion object {
        /** A fresh report is newer than this; older than it, assemble() measures again. */
        const val CACHE_MS = 30_000L
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("evsatra_omni", Context.MODE_PRIVATE)

    /** Substrings that mark an installed app's label as an AI. */
    private val aiLabelHints: List<String> = listOf(
        "chatgpt", "gemini", "claude", "perplexity", "copilot", "grok", "deepseek", "deep seek",
        "le chat", "mistral", "character.ai", "you.com", "qwen", "kimi", "doubao", "poe", "meta ai",
    )

    @Volatile
    private var cachedReport: AssemblyReport? = null

    fun lastAssembledAt(): Long = prefs.getLong("assembled_at", 0L)

    /** A report younger than [ttlMs], or null. */
    fun cached(ttlMs: Long = CACHE_MS): AssemblyReport? {
        val report = cachedReport ?: return null
        // Example: a report made at 1000 with the 30000 ttl is still returned at 31000 and is null
        // from 31001.
        return if (System.currentTimeMillis() - report.at <= ttlMs) report else null
    }

    fun invalidate() { cachedReport = null }

    /**
     * Enumerate this device's installed packages and make sure every AI-looking app is a registered
     * target. Returns the known targets with a package name plus the ones registered now.
     */
    fun discover(): List<OmniTarget> {
        val known = router.targets().filter { it.packageName.isNotBlank() }
        val knownPackages = known.map { it.packageName }.toHashSet()
        val pm = appContext.packageManager
        // If enumeration fails, discovery treats the device as having no apps, and the known
        // targets are still returned.
        val installed = runCatching {
            pm.getInstalledApplications(0)
        }.getOrDefault(emptyList())

        val discoveredNow = ArrayList<OmniTarget>()
        for (info in installed) {
            val pkg = info.packageName
            // Packages already in the router table are skipped, so repeated discovery registers
            // each app only once.
            if (pkg.isBlank() || pkg in knownPackages) continue
            val label = runCatching { pm.getApplicationLabel(info).toString() }.getOrNull().orEmpty()
            if (label.isBlank()) continue
            // Locale.US keeps lowercasing independent of the device language, so the lowercase
            // hints match any casing of the label.
            val lower = label.lowercase(Locale.US)
            if (aiLabelHints.any { it in lower }) {
                val target = OmniTarget(
                    id = "pkg:$pkg",
                    label = label.take(40),
                    packageName = pkg,
                    note = "Discovered on this device by its app label.",
                )
                router.register(target)
                discoveredNow += target
            }
        }
        return known + discoveredNow
    }

    /** Enumerate, wire every target, then measure. Result is cached for [ttlMs]. */
    fun assemble(force: Boolean = false, ttlMs: Long = CACHE_MS): AssemblyReport {
        if (!force) cached(ttlMs)?.let { return it }
        discover()

        val byId = router.scan().associateBy { it.target.id }
        val bridgeOn = OmniAccessibilityBridge.isEnabled(appContext)
        val entries = router.targets()
            .filter { it.packageName.isNotBlank() }
            .mapNotNull { target ->
                val state = byId[target.id] ?: return@mapNotNull null
                val wired = state.launchable || state.shareable || state.gatewayProvider != null
                // Order matters: a missing app needs installing first, and a gateway target never
                // waits on the bridge, so those checks run before the bridge checks.
                val reason = when {
                    !state.installed -> "install it from the Play Store"
                    state.gatewayProvider != null -> "" // answered through the gateway; the bridge adds nothing here
                    state.shareable && !bridgeOn -> "enable the Omni bridge to read the reply"
                    state.launchable && !bridgeOn -> "enable the Omni bridge to type and read back"
                    // Reached only for an installed app with no gateway, share or launch route.
                    !wired -> "open it once from the launcher; it exposes no launch intent"
                    else -> ""
                }
                AssemblyEntry(
                    id = target.id,
                    label = target.label,
                    packageName = target.packageName,
                    installed = state.installed,
                    level = state.level,
                    route = when {
                        !state.installed -> "not installed"
                        state.gatewayProvider != null ->
                            "readable answers through the gateway provider ${state.gatewayProvider}"
                        // A share route wins over a deep link and a plain launch when several are
                        // available.
                        state.shareable -> "share sheet (the app owns the send)"
                        state.deepLink != null -> "deep link ${state.deepLink}"
                        state.launchable -> "app launch + clipboard"
                        else -> "installed, nothing can be handed over"
                    },
                    pending = reason,
                )
            }
        // Looked up in the full scan, not in entries, so a gateway target without a package name
        // still counts here even though entries filter it out.
        val gatewayInstalled = byId["gateway"]?.installed == true
        val report = AssemblyReport(
            at = System.currentTimeMillis(),
            entries = entries,
            gatewayUp = gatewayInstalled,
            bridgeEnabled = bridgeOn,
        )
        // The time and counts are also kept in preferences, so lastAssembledAt() survives a
        // process restart while cachedReport does not.
        prefs.edit()
            .putLong("assembled_at", report.at)
            .putInt("assembled_installed", report.installedCount)
            .putInt("assembled_connected", report.connectedCount)
            .apply()
        cachedReport = report
        return report
    }

    /**
     * Measure one target and report, plainly, what that single connection now allows: which route
     * reaches it, whether the reply can be read back, and the one action the user still owes.
     */
    fun connect(id: String): String {
        // Connecting may open the store or settings and change what is reachable, so the next
        // assemble() measures again instead of serving the cache.
        invalidate()
        // Strips "app:" so the "@omni app:<package>" form printed by a successful connect can be
        // passed straight back in.
        val wanted = id.trim().removePrefix("app:")
        // An id in the router table is connected directly.
        router.target(wanted)?.let { return connect(it) }
        // A package installed on the device but not in the table gets registered first.
        discover()
        val found = router.targets().firstOrNull {
            it.id == wanted || it.packageName.equals(wanted, ignoreCase = true)
        } ?: return "ERROR: unknown app '$id'. Press Assemble all AIs first."
        return connect(found)
    }

    private fun connect(target: OmniTarget): String {
        val pm = appContext.packageManager
        // getPackageInfo throws for an absent package; runCatching turns that into "not
        // installed", which leads to the store.
        val installed = runCatching { pm.getPackageInfo(target.packageName, 0) }.getOrNull() != null
        if (!installed) return openStore(target)

        // Matched by package name rather than id, so a target found by package still finds its
        // scan state.
        val state = router.scan().firstOrNull { it.target.packageName == target.packageName }
            ?: return "ERROR: ${target.label} could not be measured on this device."
        if (state.gatewayProvider != null) {
            return "OK: ${target.label} is connected through the gateway's " +
                "${state.gatewayProvider} provider, so its answer is readable text.\n" +
                "Use @omni ${state.gatewayProvider} <prompt>, or Ask all models."
        }
        // An app with no launch or share route has nothing to connect, as assemble reports it.
        if (!state.launchable && !state.shareable) {
            return "ERROR: ${target.label} is installed but exposes no launch intent or share route; open it once from the launcher."
        }
        val bridgeOn = OmniAccessibilityBridge.isEnabled(appContext)
        if (!bridgeOn) {
            // The accessibility settings are opened every time a connect finds the bridge off.
            openBridgeSettings()
            return "PARTIAL: ${target.label} accepts " +
                (if (state.shareable) "a share intent" else "an app launch") +
                ", but Buddy cannot read the reply while the Omni bridge is off.\n" +
                "Android's accessibility settings were opened: enable \"Evsatra Buddy omni auto-prompt\", " +
                "then press Connect again."
        }
        return "OK: ${target.label} is assembled — " +
            (if (state.shareable) "share sheet" else "app launch") +
            " plus the Omni bridge, which types the prompt, presses send and captures the reply.\n" +
            "Dispatch it with @omni app:${target.packageName} <prompt>."
    }

    /** The app is not installed: hand the user the store page instead of fabricating a connection. */
    private fun openStore(target: OmniTarget): String {
        val pm = appContext.packageManager
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${target.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val web = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=${target.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pick = when {
            runCatching { market.resolveActivity(pm) }.getOrNull() != null -> market
            runCatching { web.resolveActivity(pm) }.getOrNull() != null -> web
            else -> null
        } ?: return "ERROR: ${target.label} is not installed and neither a store nor a browser " +
            "answered. Install it from the Play Store, then press Assemble all AIs again."
        return runCatching {
            appContext.startActivity(pick)
            "OK: opened ${pick.data ?: "the store"} for ${target.label}. After it finishes " +
                "installing, press Assemble all AIs, then Connect."
        }.getOrElse {
            "ERROR: could not open the store page for ${target.label}: ${it.message ?: it.javaClass.simpleName}"
        }
    }

    /** Sends the user to the one screen where the Omni bridge can be switched on. */
    private fun openBridgeSettings() {
        // A failure to open the settings is ignored, and the caller's message is returned
        // unchanged.
        runCatching {
            appContext.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
