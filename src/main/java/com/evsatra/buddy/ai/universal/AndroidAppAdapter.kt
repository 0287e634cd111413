package com.evsatra.buddy.ai.universal

import android.content.Context
import android.content.Intent

/**
 * Talks to an arbitrary Android package.
 *
 * Android offers no API to drive another app's own conversation from outside. What this
 * adapter uses instead is SEND, the same intent the system share sheet emits. It carries
 * text to the target app, into whatever entry point that app exposes, and the recipient is
 * then the app's own UI. Buddy cannot read what the user does next and cannot see the reply.
 *
 * So this is OS_HANDOFF, not a callable endpoint: call() always reports failure.
 */
class AndroidAppAdapter(private val context: Context) : UniversalAdapter {
    override val id = "android"
    override val label = "Android app"
    override val environment = UniversalEnvironment.ANDROID_APP

    override fun probe(target: UniversalTarget): ProbeOutcome {
        val pkg = target.packageName.trim()
        if (pkg.isEmpty()) {
            return ProbeOutcome(
                ok = false,
                level = IntegrationLevel.LAUNCH_ONLY,
                message = "No package is stored.",
            )
        }
        val pm = context.packageManager
        // getPackageInfo throws when the package is not installed, and runCatching turns that into
        // null, so any lookup failure reads as "not installed".
        runCatching { pm.getPackageInfo(pkg, 0) }.getOrNull()
            ?: return ProbeOutcome(
                ok = false,
                level = IntegrationLevel.LAUNCH_ONLY,
                message = "$pkg is not installed.",
            )
        val opens = runCatching { pm.getLaunchIntentForPackage(pkg) }.getOrNull() != null
        val shares = runCatching {
            // This probe uses the same action, type and package as handoff() sends, so HANDOFF is
            // reported only when that exact intent resolves.
            Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(pkg).resolveActivity(pm) !=
                null
        }.getOrDefault(false)
        val caps = buildList {
            if (shares) add(UniversalCapability.HANDOFF)
            if (opens) add(UniversalCapability.LAUNCH)
        }
        // A launcher activity alone gives LAUNCH_ONLY; only a resolvable text SEND raises the
        // level to OS_HANDOFF.
        return ProbeOutcome(
            ok = true,
            level = if (shares) IntegrationLevel.OS_HANDOFF else IntegrationLevel.LAUNCH_ONLY,
            message = when {
                shares ->
                    "Installed. Buddy can open it and hand a prompt to its share sheet; it " +
                        "cannot read or drive the app's own conversation."
                opens -> "Installed. Buddy can only open it; no prompt can be handed over."
                else -> "Installed but it exposes no launcher activity."
            },
            capabilities = caps,
        )
    }

    /**
     * Always fails, whatever the probe found, because no reply can come back from another app's
     * UI.
     */
    override fun call(target: UniversalTarget, prompt: String, system: String): CallOutcome =
        CallOutcome(
            ok = false,
            message =
                "${target.label} is ${target.level.label.lowercase()}. Installed apps do not " +
                    "expose their model session to other apps. Use universal handoff, or " +
                    "connect the same provider through an API, MCP, Termux or a browser session.",
        )

    override fun handoff(target: UniversalTarget, prompt: String): String {
        val pm = context.packageManager
        val pkg = target.packageName.trim()
        if (pkg.isEmpty()) return "ERROR: no package is stored for this app."

        // The copy happens before either path, so the launch fallback still leaves the prompt
        // ready to paste.
        copyToClipboard(context, prompt)

        // NEW_TASK lets this start from a non-Activity context.
        val intent =
            Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(pkg)
                .putExtra(Intent.EXTRA_TEXT, prompt)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If a resolved SEND intent then fails to start, this returns an error and does not try
        // the launch fallback.
        if (intent.resolveActivity(pm) != null) {
            return runCatching {
                context.startActivity(intent)
                "OK: handed the request to $pkg and copied it to the clipboard. $pkg's own " +
                    "UI now owns the request; Buddy does not see the answer."
            }.getOrElse { "ERROR: $pkg refused the share intent: ${it.message ?: it.javaClass.simpleName}" }
        }

        // Some apps accept no SEND intent. Fall back to opening them, which at least puts
        // the user in the right place with the prompt on their clipboard.
        val opened = pm.getLaunchIntentForPackage(pkg)
        if (opened == null) return "ERROR: $pkg cannot be opened."
        // Same NEW_TASK reason as for the SEND intent.
        opened.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching {
            context.startActivity(opened)
            "OK: opened $pkg and copied the request. That app accepts no share intent, so " +
                "you must paste it yourself; Buddy cannot see the answer."
        }.getOrElse { "ERROR: $pkg could not be opened: ${it.message ?: it.javaClass.simpleName}" }
    }
}
