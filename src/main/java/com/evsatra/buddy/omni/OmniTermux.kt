/*
 * Turns free-text tool requests into calls to a local HTTP gateway on loopback, reached through
 * the router, and returns plain-text reports for the user. Data flows from tools(), which fetches
 * and parses the catalog, through match(), which maps text to catalog entries, to installAll() and
 * setup(), which install, re-check and start each entry. Each gateway call yields a status and a
 * JSON body, and a null body means "no answer". request() and install() then boot the gateway once
 * through OmniGatewayBoot and retry a single time. The other entry points report the gateway as
 * offline instead.
 */
package com.evsatra.buddy.omni

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** The Termux tool bridge.
 *
 *  Installs go through the Termux gateway, and the real command results are reported
 *  back. When the gateway is not running, [OmniGatewayBoot] starts it once and the
 *  request is retried. */
class OmniTermux(private val context: Context, private val router: OmniAIRouter) {

    /**
     * Boot calls receive this application context rather than the constructor's context.
     */
    private val appContext = context.applicationContext

    /** The live catalog straight from the gateway. A null return means the gateway did
     *  not answer, which is a fact to report and not an empty list. */
    fun tools(): List<TermuxTool>? {
        // Only the body is used here; the HTTP status is ignored, and the 20-second timeout bounds
        // each catalog fetch.
        val body = router.gateway("GET", "/v1/omni/tools", null, timeoutMs = 20_000).second
        if (body == null) return null
        // A body that lacks a "tools" array is also treated as no answer, so callers see null
        // rather than an empty catalog.
        val list = body.optJSONArray("tools") ?: return null
        // Array slots that are not objects are dropped. Missing fields fall back to "" or false
        // through the opt getters, so every TermuxTool has non-null strings.
        return (0 until list.length()).mapNotNull { index ->
            val t = list.optJSONObject(index) ?: return@mapNotNull null
            val commands = t.optJSONArray("commands") ?: JSONArray()
            TermuxTool(
                id = t.optString("id"),
                label = t.optString("label"),
                why = t.optString("why"),
                kind = t.optString("kind"),
                installed = t.optBoolean("installed"),
                version = t.optString("version"),
                provider = t.optString("provider"),
                defaultModel = t.optString("default_model"),
                manual = t.optString("manual"),
                commands = (0 until commands.length()).map { commands.optString(it) },
            )
        }
    }

    /** One summary line. Measured, never optimistic: when the gateway is offline the
     *  line says so and names the fix. */
    fun shortLine(): String {
        // No boot is attempted here; the summary only reports the port that was tried.
        val tools = tools()
            ?: return "Termux tools: the gateway did not answer on 127.0.0.1:${router.port}. " +
                "Start it, then Buddy can install and verify real packages."
        val installed = tools.filter { it.installed }
        // Collects the providers of installed tools only. For example, installed ollama with
        // provider "ollama" and installed python with no provider give local = [ollama].
        val local = installed.mapNotNull { t -> t.provider.takeIf { it.isNotBlank() } }
        val sb = StringBuilder()
        sb.append("Termux tools: ").append(installed.size).append(" of ").append(tools.size)
            .append(" installed")
        if (installed.isNotEmpty()) {
            // Versions are cut to 28 characters, so a long version banner cannot stretch the
            // one-line summary.
            sb.append(" — ").append(installed.joinToString(", ") { t ->
                t.id + (if (t.version.isBlank()) "" else " (" + t.version.take(28) + ")")
            })
        }
        if (local.isNotEmpty()) {
            sb.append(" · local providers ready: ").append(local.joinToString(", "))
        }
        return sb.toString()
    }

    /** The whole catalog with measured install state. */
    fun renderTools(): String {
        // offline() also calls OmniGatewayBoot.start, so asking for the catalog while the gateway
        // is down has the side effect of starting it.
        val tools = tools() ?: return offline()
        return renderTools(tools)
    }

    /** The real commands for a request, without running them. */
    fun plan(request: String): String {
        val tools = tools() ?: return offline()
        // One request can match several tools, and each gets its own block below.
        val matched = match(tools, request)
        if (matched.isEmpty()) {
            return "No download recipe matches \"$request\".\n\n" + renderTools(tools)
        }
        val sb = StringBuilder()
        matched.forEach { t ->
            sb.append(t.label)
            if (t.installed) {
                sb.append(" — already installed")
                if (t.version.isNotBlank()) sb.append(" (").append(t.version).append(')')
            } else {
                sb.append(" — will run:\n")
                t.commands.forEach { command -> sb.append("  $ ").append(command).append('\n') }
            }
            if (t.manual.isNotBlank()) sb.append(t.manual).append('\n')
            if (t.provider.isNotBlank()) {
                sb.append("Then Buddy starts it and tests its URL, so @omni ")
                    .append(t.provider).append(" <prompt> works.\n")
            }
        }
        sb.append("\nNothing changes on this phone until you press Run in Termux.")
        return sb.toString().trim()
    }

    /** Installs what the text asks for. Reaches the gateway (booting it if it is down)
     *  and reports exactly what ran. */
    fun request(text: String): String {
        val wanted = text.trim()
        if (wanted.isEmpty()) return renderTools()
        val catalog = tools()
        if (catalog == null) {
            val boot = OmniGatewayBoot.startAndVerify(appContext, router, 12_000L)
            val retry = tools()
                ?: return "ERROR: the Termux gateway did not answer on 127.0.0.1:${router.port}, so nothing could be installed or verified.\n$boot"
            return installAll(retry, wanted)
        }
        return installAll(catalog, wanted)
    }

    /** One tool, by id. */
    fun install(toolId: String, model: String = ""): String {
        val body = JSONObject().apply {
            put("tool", toolId)
            put("confirm", true)
            if (model.isNotBlank()) put("model", model)
        }
        // The 15-minute timeout covers package installs that run inside this single HTTP call.
        // "confirm" is always sent as true.
        var reply = router.gateway("POST", "/v1/omni/tools/install", body, timeoutMs = 900_000).second
        if (reply == null) {
            // The same body is resent exactly once after the boot attempt, and the boot report is
            // kept for the error message.
            val boot = OmniGatewayBoot.startAndVerify(appContext, router, 12_000L)
            reply = router.gateway("POST", "/v1/omni/tools/install", body, timeoutMs = 900_000).second
            if (reply == null) {
                return "ERROR: nothing answered on 127.0.0.1:${router.port}, so $toolId was not installed.\n$boot"
            }
        }
        return renderInstall(reply)
    }

    /** Start a locally served tool and verify its URL. */
    fun startServer(toolId: String): String {
        val body = JSONObject().put("tool", toolId)
        // The status is used only to enrich the error text when no body comes back.
        val (status, reply) = router.gateway("POST", "/v1/omni/tools/start", body, timeoutMs = 30_000)
        if (reply == null) return "ERROR: the gateway did not answer when asked to start $toolId (HTTP $status)."
        // "reachable" is checked before "ok", so a server that is both started and reachable is
        // reported as serving.
        return when {
            reply.optBoolean("reachable") ->
                "OK: $toolId is serving at ${reply.optString("url")} (pid ${reply.optInt("pid")})"
            reply.optBoolean("ok") ->
                "STARTED but not reachable yet: ${reply.optString("command")} · log ${reply.optString("log")}"
            else -> "FAILED: ${reply.optString("error")}"
        }
    }

    /** Installs every matched recipe through Termux; matched local-model providers get
     *  started and probed. */
    private fun installAll(tools: List<TermuxTool>, request: String): String {
        // Matching runs against the catalog the caller already fetched, so request() does not
        // fetch it twice before setup starts.
        val matched = match(tools, request)
        if (matched.isEmpty()) {
            return "No download recipe matches \"$request\".\n\n" + renderTools(tools)
        }
        val sb = StringBuilder()
        sb.append("TERMUX · ").append(request).append('\n')
        matched.forEach { tool ->
            sb.append('\n').append(setup(tool.id))
        }
        return sb.toString().trim()
    }

    /**
     * Each call re-fetches the catalog before and after installing, and install() talks to the
     * gateway in between. So one tool costs at least three gateway requests.
     */
    private fun setup(toolId: String): String {
        // A catalog fetch that fails and an id that has vanished both end in this same message.
        val before = tools()?.firstOrNull { it.id == toolId }
            ?: return "ERROR: $toolId is not in the gateway's catalog any more."
        val sb = StringBuilder()
        if (before.installed) {
            sb.append("OK: ").append(before.label).append(" is installed")
            if (before.version.isNotBlank()) sb.append(" (").append(before.version).append(')')
            sb.append('\n')
        } else {
            sb.append(install(toolId)).append('\n')
        }
        // If the re-fetch fails, the pre-install entry is reused. A tool that was not installed
        // before is then treated as still missing, and no server is started.
        val after = tools()?.firstOrNull { it.id == toolId } ?: before
        // Servers are started only for tools the gateway now reports as installed.
        if (!after.installed) {
            if (after.manual.isNotBlank()) sb.append("Note: ").append(after.manual)
            return sb.toString().trim()
        }
        // Tools that name a provider are started and probed through startServer, and their report
        // is appended before the usage hint.
        if (after.provider.isNotBlank()) {
            sb.append(startServer(after.id)).append('\n')
            sb.append("Use it: @omni ").append(after.provider).append(" <prompt>")
            if (after.defaultModel.isNotBlank()) {
                sb.append(" (model ").append(after.defaultModel).append(')')
            }
        } else {
            sb.append("Ready for the gateway, the Termux engine and any Python tool on the phone.")
        }
        if (after.manual.isNotBlank()) sb.append("\nNote: ").append(after.manual)
        return sb.toString().trim()
    }

    private fun renderInstall(reply: JSONObject): String {
        val sb = StringBuilder()
        val tool = reply.optString("tool")
        // "already_installed" counts only together with "installed". A reply with installed false
        // is reported as failed whatever the other flag says.
        if (reply.optBoolean("installed") && reply.optBoolean("already_installed")) {
            sb.append("OK: ").append(tool).append(" was already installed")
        } else if (reply.optBoolean("installed")) {
            sb.append("OK: installed ").append(tool)
        } else {
            sb.append("FAILED: ").append(tool).append(" is still missing")
        }
        val version = reply.optString("version")
        if (version.isNotBlank()) sb.append(" · ").append(version)
        val steps = reply.optJSONArray("steps")
        if (steps != null) {
            for (index in 0 until steps.length()) {
                val step = steps.optJSONObject(index) ?: continue
                sb.append("\n  $ ").append(step.optString("command"))
                sb.append(" → exit ").append(step.optInt("returncode"))
                val output = step.optString("output")
                if (output.isNotBlank()) {
                    // Keeps only the last 900 characters of each step's output and indents every
                    // continuation line under its command.
                    sb.append("\n    ").append(output.takeLast(900).replace("\n", "\n    "))
                }
            }
        }
        val pull = reply.optJSONObject("model_pull")
        if (pull != null) {
            sb.append("\n  model: ").append(pull.optString("command"))
                .append(" → exit ").append(pull.optInt("returncode"))
            val output = pull.optString("output")
            // Model-pull output is cut to its last 400 characters and, unlike step output, is not
            // re-indented.
            if (output.isNotBlank()) sb.append("\n    ").append(output.takeLast(400))
        }
        val commands = reply.optJSONArray("commands")
        if (commands != null && commands.length() > 0) {
            // These commands are listed for the user to run by hand and are not executed here.
            sb.append("\n  commands, when pkg is unavailable in this shell:")
            for (index in 0 until commands.length()) {
                sb.append("\n  $ ").append(commands.optString(index))
            }
        }
        val error = reply.optString("error")
        if (error.isNotBlank()) sb.append('\n').append(error)
        val manual = reply.optString("manual")
        if (manual.isNotBlank()) sb.append("\nNote: ").append(manual)
        return sb.toString().trim()
    }

    private fun renderTools(tools: List<TermuxTool>): String {
        val sb = StringBuilder()
        sb.append("TERMUX TOOL CATALOG · ")
        // The header counts installed entries over the whole catalog, for example "3 of 7
        // installed".
        sb.append(tools.count { it.installed }).append(" of ").append(tools.size).append(" installed\n")
        tools.forEach { t ->
            sb.append(if (t.installed) "✓ " else "· ").append(t.id).append(" — ").append(t.label)
            if (t.installed && t.version.isNotBlank()) {
                // Versions are cut to 40 characters here, wider than the 28 used in shortLine.
                sb.append(" (").append(t.version.take(40)).append(')')
            }
            if (t.provider.isNotBlank()) sb.append(" · provider ").append(t.provider)
            sb.append('\n')
            // An uninstalled tool shows its install commands joined with && as one shell line.
            // Installed tools show none.
            if (!t.installed && t.commands.isNotEmpty()) {
                sb.append("    ").append(t.commands.joinToString(" && ")).append('\n')
            }
        }
        sb.append("\nSay what you want in the Get & use field, e.g. \"ollama\" or \"llama.cpp\", ")
        sb.append("and Buddy runs the real install through Termux, then probes it.")
        return sb.toString().trim()
    }

    /**
     * Starts the gateway without verifying it and embeds whatever text the boot call returns
     * between the two sentences.
     */
    private fun offline(): String {
        return "The Termux gateway did not answer on 127.0.0.1:${router.port}, so the tool catalog " +
            "cannot be measured.\n" +
            OmniGatewayBoot.start(appContext) +
            "\nThen try again: Buddy installs and verifies through that gateway."
    }

    private fun match(tools: List<TermuxTool>, request: String): List<TermuxTool> {
        // Locale.US keeps lowercasing independent of the device language, for example the Turkish
        // dotless i.
        val query = request.lowercase(Locale.US)
        return tools.filter { tool ->
            val id = tool.id.lowercase(Locale.US)
            // A tool matches if the query contains its id, the id with underscores as spaces, the
            // first word of its label, or any alias. For example, "get llama cpp" matches id
            // "llama_cpp" through "llama cpp".
            query.contains(id) ||
                query.contains(id.replace('_', ' ')) ||
                query.contains(tool.label.lowercase(Locale.US).substringBefore(' ')) ||
                (aliases[tool.id] ?: emptyList()).any { query.contains(it) }
        }
    }

    /**
     * Keys are exact catalog ids, not lowercased. Alias strings are compared against the
     * lowercased query, so they must stay lowercase to ever match.
     */
    private val aliases = mapOf(
        "python" to listOf("python3"),
        "pip" to listOf("python-pip", "pypi"),
        "node" to listOf("nodejs", "node.js"),
        "llama_cpp" to listOf("llama.cpp", "llamacpp", "gguf"),
        "openai_py" to listOf("openai client", "openai python"),
        "ollama" to listOf("local model", "local llm"),
    )
}
