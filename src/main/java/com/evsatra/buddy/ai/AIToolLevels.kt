package com.evsatra.buddy.ai

import android.content.Context
import android.content.Intent
import com.evsatra.buddy.ai.network.InstalledAIAppDetector
import com.evsatra.buddy.omni.OmniLevel

/**
 * What Buddy can really do with each installed AI app, on the three axes of [OmniLevel]: open it,
 * hand it text through the share sheet, and use it as a tool. An installed app exposes no model
 * endpoint to other apps, so tool integration is never claimed for it.
 */
class AIToolLevels(context: Context, private val detector: InstalledAIAppDetector) {

    private val appContext = context.applicationContext

    fun levels(refresh: Boolean = false): List<InstalledAILevel> {
        val pm = appContext.packageManager
        return detector.detect(refresh).map { app ->
            val opens = runCatching { pm.getLaunchIntentForPackage(app.packageName) }.getOrNull() != null
            // The app takes text only if one of its activities resolves a text/plain ACTION_SEND.
            val shares = runCatching {
                Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.packageName).resolveActivity(pm) != null
            }.getOrDefault(false)
            InstalledAILevel(
                label = app.label,
                packageName = app.packageName,
                family = app.family,
                connectivity = if (opens) OmniLevel.CONNECTIVITY.label else "no launcher",
                interaction = if (shares) OmniLevel.INTERACTION.label else "no share target",
                toolIntegration = "none: connect the ${app.family} API for model access",
            )
        }
    }

    /** One line per installed AI app; [refresh] rescans the launcher instead of using the cache. */
    fun report(refresh: Boolean): String {
        val all = levels(refresh)
        if (all.isEmpty()) return "No installed AI app was detected."
        return "INSTALLED AI APPS (${all.size})\n" + all.joinToString("\n") {
            "- ${it.label} (${it.packageName}) · ${it.family} · ${it.connectivity} · ${it.interaction} · tools: ${it.toolIntegration}"
        }
    }
}
