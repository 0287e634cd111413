/*
 * Turns a tool name plus its JSON arguments into a GuardResult and, through authorize, into a
 * final verdict that has been recorded. evaluate checks in a fixed order: a blocked URL scheme,
 * then typing into credential or payment fields, then tools that always need approval, and last a
 * keyword test for screen and browser tools; anything left is Allow. authorize calls evaluate and,
 * for NeedsApproval, waits on the ApprovalBroker. It writes one audit entry per decision and turns
 * a refusal into Blocked. The text tests come from SecurityGuard.
 */
package com.evsatra.buddy.security

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/**
 * Single decision point in front of every capability. One of three outcomes:
 * Allow, Blocked(reason), or NeedsApproval(action, risk).
 */
class SecurityEngine(context: Context) {

    /**
     * Shared by authorize and note, so every decision and every outcome passes through this one
     * store.
     */
    val audit = AuditStore(context)
    val approvals = ApprovalBroker()

    /** Evaluate an action without prompting. Asking comes after blocking. */
    fun evaluate(tool: String, arguments: JSONObject): GuardResult {
        // A missing or blank url skips the scheme check; only the prefixes listed in SecurityGuard
        // are refused, so any other scheme goes on to the later checks.
        val url = arguments.optString("url")
        if (url.isNotBlank() && SecurityGuard.isBlockedScheme(url)) {
            return GuardResult.Blocked("Refused a non-web URL scheme. Only http and https are allowed.")
        }
        // Built here, but only the risky-tool branch at the end uses it.
        val actionLabel = describe(tool, arguments)

        // Typing into a credential or payment field is never automated.
        val typing = tool == "screen_type" || (tool == "browser_act" && arguments.optString("action").equals("type", true))
        // Two ways in: the screen_type tool itself, or browser_act with action "type" in any
        // letter case.
        if (typing) {
            // The four fields are joined and lowercased so a keyword can match in any of them;
            // label "Password" blocks, but selector "#pwd" with nothing else does not.
            val target = (arguments.optString("selector") + " " + arguments.optString("label") + " " +
                arguments.optString("description") + " " + arguments.optString("ref")).lowercase(Locale.US)
            if (target.contains("password") || target.contains("passwd") || target.contains("cvv") ||
                target.contains("card number") || target.contains("security code")
            ) {
                return GuardResult.Blocked("Refused to type into a credential or payment field. Buddy never enters passwords, card numbers or security codes.")
            }
        }
        // These fixed prompts come after both Blocked checks, so a bad URL or a password field
        // still wins. Their prompt text never depends on the arguments.
        if (tool == "universal_cli") {
            return GuardResult.NeedsApproval("Termux command through the universal AI mesh", "This runs a command in Termux on your device and returns its output.")
        }
        if (tool == "engine_pair") {
            return GuardResult.NeedsApproval("Start the Termux intelligence engine", "Buddy writes a pairing token into Termux and starts the local engine service on loopback. The token never leaves the device.")
        }
        if (tool == "engine_run") {
            return GuardResult.NeedsApproval("Run a task through the Termux agent engine", "The engine plans with a local model and may execute Termux commands when you allow tools for that task. Command output is returned as evidence.")
        }
        if (tool == "ai_install") {
            return GuardResult.NeedsApproval("Install an AI resource through Termux", "The engine downloads files, installs packages and may build from source. Size and compatibility are checked first, and the AI is registered only after a real test passes. Large downloads need a second confirmation.")
        }
        if (tool == "ai_remove") {
            return GuardResult.NeedsApproval("Remove an installed AI resource", "This uninstalls the package or deletes the downloaded model from this device. System packages are never removed by Buddy.")
        }
        if (tool == "omni_router") {
            // Actions other than dispatch and assistant fall through, and omni_router is not in
            // the risky set, so they end at Allow.
            when (arguments.optString("action").lowercase(Locale.US)) {
                "dispatch" -> {
                    val target = arguments.optString("target").ifBlank { "an installed AI app" }
                    return GuardResult.NeedsApproval(
                        "Drive another AI app through the omni-router",
                        "Buddy will hand a prompt to $target and, with the accessibility bridge enabled, type it and read the reply. The app owns the send and its subscription."
                    )
                }
                "assistant" -> return GuardResult.NeedsApproval(
                    "Open the system assistant",
                    "Bixby or Google Assistant will take over the screen; Buddy does not read its reply."
                )
            }
        }
        if (tool == "studio_modify") {
            return GuardResult.NeedsApproval(
                "Buddy Studio will edit the app source and run the build",
                "Every touched file is backed up first, and the build result is reported honestly. This still changes the code of the app you are using."
            )
        }
        if (tool == "studio_deploy") {
            return GuardResult.NeedsApproval(
                "Buddy Studio will export the built APK to Downloads",
                "You still install it yourself; nothing is published or auto-installed."
            )
        }

        // Approval is asked only when the tool is in this set and SecurityGuard finds a sensitive
        // phrase in the tool name plus label.
        val risky = tool in setOf("browser_act", "remote_browse", "screen_tap", "screen_type", "vision_tap")
        if (risky && SecurityGuard.looksSensitive("$tool $actionLabel")) {
            // The first matching branch wins, by substring: label "Buy now" gives "This can spend
            // money." even if the label also contains "send".
            val risk = when {
                actionLabel.contains("pay", true) || actionLabel.contains("buy", true) -> "This can spend money."
                actionLabel.contains("delete", true) || actionLabel.contains("cancel", true) -> "This can remove data or a subscription."
                actionLabel.contains("post", true) || actionLabel.contains("publish", true) -> "This publishes something publicly."
                actionLabel.contains("send", true) -> "This sends a message or email as you."
                else -> "This changes an account or submits information."
            }
            return GuardResult.NeedsApproval("$tool on $actionLabel", risk)
        }
        return GuardResult.Allow
    }

    /**
     * The full gate: evaluate, ask the user when required, record the
     * decision, and return the verdict the caller must obey.
     * Runs on a worker thread (it blocks for user consent).
     */
    fun authorize(tool: String, arguments: JSONObject, actor: String = "buddy"): GuardResult {
        when (val verdict = evaluate(tool, arguments)) {
            is GuardResult.Blocked -> {
                // The reason is cut to 180 characters before it is stored; the same full verdict
                // is still returned.
                audit.record(actor, tool, brief(arguments), "BLOCKED", verdict.reason.take(180))
                return verdict
            }
            is GuardResult.NeedsApproval -> {
                // Blocks until the user answers. The stored outcome is the risk text, whatever the
                // answer.
                val granted = approvals.requestBlocking(tool, verdict.reason, verdict.risk)
                audit.record(actor, tool, brief(arguments), if (granted) "APPROVED" else "DENIED", verdict.risk)
                // A refusal becomes Blocked with wording that tells the model to stop rather than
                // ask again.
                return if (granted) GuardResult.Allow
                else GuardResult.Blocked("The user did not approve this action (${verdict.risk.lowercase()}). Stop and explain what you wanted to do instead of retrying.")
            }
            is GuardResult.Allow -> audit.record(actor, tool, brief(arguments), "ALLOWED", "")
        }
        // Only the Allow branch reaches here, because the other two branches return.
        return GuardResult.Allow
    }

    /** Record an outcome in the audit log. */
    fun note(actor: String, action: String, target: String, decision: String, outcome: String) {
        // Only the outcome is capped at 220 characters; the other fields are stored as given.
        audit.record(actor, action, target, decision, outcome.take(220))
    }

    private fun describe(tool: String, arguments: JSONObject): String {
        val parts = mutableListOf<String>()
        // Non-blank values are collected in this key order, each cut to 140 characters; selector
        // "#buy" with action "click" gives "#buy · click".
        for (key in listOf("url", "selector", "ref", "text", "query", "goal", "action", "label")) {
            arguments.optString(key).takeIf { it.isNotBlank() }?.let { parts.add(it.take(140)) }
        }
        // With no usable values, the tool name stands in as the label.
        return if (parts.isEmpty()) tool else parts.joinToString(" · ")
    }

    /**
     * Re-parsing the string gives a separate object, so removing keys leaves the caller's
     * arguments alone. Only top-level keys with these exact names are dropped, and the result is
     * cut to 220 characters.
     */
    private fun brief(arguments: JSONObject): String =
        JSONObject(arguments.toString()).apply {
            // Never persist anything that smells like a credential.
            for (key in listOf("apiKey", "token", "password")) remove(key)
        }.toString().take(220)
}
