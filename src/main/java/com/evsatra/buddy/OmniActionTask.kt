/*
 * Routes an omni action name to the matching call and returns its text. Unknown names give an
 * error string instead of throwing.
 */
package com.evsatra.buddy

import com.evsatra.buddy.omni.OmniAccessibilityBridge
import com.evsatra.buddy.omni.OmniCapture

suspend fun omniActionTask(
    activity: MainActivity,
    action: String,
    prompt: String,
): String = when (action) {
    "cancel" -> {
        OmniAccessibilityBridge.cancelAll()
        "OK: cleared every queued omni prompt."
    }
    "status" -> {
        val gateway = activity.mesh.omni.gatewaySummary()
        val report  = activity.mesh.omni.report()
        "$gateway\n\n$report"
    }
    "ask" -> activity.mesh.omni.ask(prompt, listOf("all"))
    "scan" -> activity.mesh.omni.report()
    "capture" -> OmniCapture.describe()
    "assistant" -> activity.mesh.omni.systemAssistant()
    else -> "ERROR: unknown action."
}
