/*
 * Exposes Termux as an adapter that runs a configured CLI command on the device. `probe` checks
 * installation and permission, then round-trips a `printf` through TermuxBridge.run to confirm
 * that commands really execute. It reports capabilities according to whether the target has a
 * command. `call` appends the shell-quoted prompt to that command and waits up to two minutes for
 * stdout. `handoff` instead copies the prompt to the clipboard and opens Termux.
 */
package com.evsatra.buddy.ai.universal

import android.content.Context
import android.os.SystemClock

/**
 * Adapter for local CLI agents that run inside Termux on the Android device, such as
 * `ollama run …`. Requires the Termux bridge.
 */
class TermuxUniversalAdapter(private val context: Context) : UniversalAdapter {

    override val id: String = "termux"
    override val label: String = "Termux CLI"
    override val environment: UniversalEnvironment = UniversalEnvironment.LOCAL_RUNTIME

    /**
     * The level stays OS_HANDOFF until a command has reached Termux, and becomes AGENT_TOOL once
     * one has been dispatched.
     */
    override fun probe(target: UniversalTarget): ProbeOutcome {
        if (!TermuxBridge.installed(context)) {
            return ProbeOutcome(
                ok = false,
                level = IntegrationLevel.OS_HANDOFF,
                message = "Termux is not installed.",
            )
        }
        if (!TermuxBridge.permissionGranted(context)) {
            return ProbeOutcome(
                ok = false,
                level = IntegrationLevel.OS_HANDOFF,
                message = "Termux is installed. Grant com.termux.permission.RUN_COMMAND and set " +
                    "allow-external-apps=true to let Buddy run commands.",
            )
        }
        val start = SystemClock.elapsedRealtime()
        // The fixed probe command has a 12 s limit; it passes only if the trimmed stdout plus
        // stderr equals exactly buddy-ok.
        val result = TermuxBridge.run(context, "printf buddy-ok", 12_000L)
        val latency = SystemClock.elapsedRealtime() - start
        // stderr is included so that shell errors show up in the mismatch message.
        val output = (result.stdout + result.stderr).trim()

        if (!result.dispatched) {
            return ProbeOutcome(false, IntegrationLevel.OS_HANDOFF, result.message, latencyMs = latency)
        }
        // A timeout gives empty output, so the bridge's message is shown instead; the detail is
        // cut to 200 characters.
        if (output != "buddy-ok") {
            return ProbeOutcome(
                false,
                IntegrationLevel.AGENT_TOOL,
                "Termux did not return the probe output: ${output.ifBlank { result.message.ifBlank { "no output" } }.take(200)}",
                latencyMs = latency,
            )
        }
        // SHELL and TOOLS are listed whenever the probe passes, with LAUNCH added for an empty
        // command and CHAT added otherwise.
        val command = target.command.trim()
        return ProbeOutcome(
            ok = true,
            level = IntegrationLevel.AGENT_TOOL,
            message = if (command.isEmpty()) {
                "Termux executes commands. Add a command (for example `ollama run llama3.2`) to run a CLI agent."
            } else {
                "Termux executes commands; configured command: $command"
            },
            latencyMs = latency,
            capabilities = listOf(UniversalCapability.SHELL, UniversalCapability.TOOLS, *if (command.isEmpty()) {
                arrayOf(UniversalCapability.LAUNCH)
            } else {
                arrayOf(UniversalCapability.CHAT)
            }),
        )
    }

    override fun call(target: UniversalTarget, prompt: String, system: String): CallOutcome {
        val command = target.command.trim()
        if (command.isEmpty()) {
            return CallOutcome(
                false,
                message = "No Termux command is configured. Add one with action=add kind=termux and a command such as `ollama run llama3.2`.",
            )
        }
        val start = SystemClock.elapsedRealtime()
        // For example, command ollama run llama3.2 and prompt it's produce ollama run llama3.2
        // 'it'\''s', with a 120 s limit.
        val result = TermuxBridge.run(context, "$command ${TermuxBridge.shellQuote(prompt)}", timeoutMs = 120_000L)
        val latency = SystemClock.elapsedRealtime() - start
        // An undispatched run returns the bridge's message with empty text and no command.
        if (!result.dispatched) return CallOutcome(false, "", result.message, "", latency)

        val out = result.stdout.trim()
        // Success depends only on non-empty stdout, not on the exit code. A timeout shows Exit -1
        // followed by the bridge message, and the detail is cut to 400 characters.
        if (out.isEmpty()) {
            return CallOutcome(
                false,
                "",
                "Exit ${result.exitCode}: ${result.stderr.trim().ifBlank { result.message.ifBlank { "no output" } }.take(400)}",
                command,
                latency,
            )
        }
        return CallOutcome(true, out, "", command, latency)
    }

    override fun handoff(target: UniversalTarget, prompt: String): String {
        // The prompt is copied before Termux is opened, so it stays on the clipboard even when
        // opening fails.
        copyToClipboard(context, prompt)
        return if (TermuxBridge.open(context)) {
            "OK: opened Termux and copied the request to the clipboard. Paste it into the shell."
        } else {
            "ERROR: Termux could not be opened."
        }
    }
}
