/*
 * Keeps a catalogue of AI systems reachable from the device and routes work to them. Discovery
 * scans and hand-added endpoints fill a stored candidate list; connect runs the matching adapter's
 * probe and stores a connection record; ask, askMany and handoff then go through that record's
 * adapter. Persistent state lives in UniversalStore, and tokens live in SecureVault under
 * "universal:<target id>": addEndpoint writes that key, the adapters read it through tokenFor, and
 * disconnect deletes it. Adapters are looked up by each target's adapterId. The expected order is
 * discover or addEndpoint, then connect, then ask or handoff; most commands report failure as text
 * starting with ERROR: rather than throwing.
 */
package com.evsatra.buddy.ai.universal

import android.content.Context
import com.evsatra.buddy.ai.network.AIUsageManager
import com.evsatra.buddy.browser.BrowserEngine
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.security.SecureVault
import com.evsatra.buddy.security.SecurityGuard
import java.util.Locale

/**
 * Discovers, connects and queries AI systems through the registered adapters.
 *
 * A system is registered as CONNECTED only after its adapter's probe passed; a launch-only
 * system is never registered as a connection.
 */
class UniversalMesh(
    context: Context,
    private val prefs: BuddyPrefs,
    browser: BrowserEngine? = null,
    private val usage: AIUsageManager? = null,
) {
    /**
     * The application context is kept instead of the caller's context, so the vault, store and
     * discovery helpers never hold on to a short-lived component such as an activity.
     */
    private val appContext = context.applicationContext
    private val vault = SecureVault(appContext)
    private val store = UniversalStore(appContext)
    private val discovery = UniversalDiscovery(appContext)

    /**
     * Adapters receive this function rather than a token, so the vault is read at call time and a
     * token stored or deleted later takes effect on the next call. A failing vault read and a
     * missing entry both become an empty string.
     */
    private val tokenFor = { target: UniversalTarget ->
        runCatching { vault.get("universal:${target.id}") }.getOrNull().orEmpty()
    }

    /**
     * Lookups go through adapters.get(adapterId). addEndpoint only produces the ids "openai",
     * "ollama", "mcp" and "termux". A target whose adapterId has no registered adapter can be
     * listed, but connect, test, ask and handoff all stop with an ERROR for it.
     */
    val adapters = UniversalAdapterRegistry(
        listOf(
            OpenAiUniversalAdapter(tokenFor),
            OllamaUniversalAdapter(tokenFor),
            McpUniversalAdapter(tokenFor),
            TermuxUniversalAdapter(appContext),
            AndroidAppAdapter(appContext),
            BrowserSessionAdapter(appContext, browser),
        )
    )

    fun candidates(): List<UniversalTarget> = store.candidates()
    fun connections(): List<UniversalConnection> = store.connections()
    /**
     * Reads straight from the store; discover is the only method here that refreshes the candidate
     * list and its timestamp source.
     */
    fun lastDiscoveryAt(): Long = store.lastDiscoveryAt()

    // --- discovery -----------------------------------------------------------------------

    fun discover(scope: String): String {
        // Used only for the elapsed milliseconds shown in the first line of the report.
        val started = System.currentTimeMillis()
        val s = scope.trim().lowercase(Locale.US)
        // An empty scope, "all" or "everything" selects every group except the network scan, which
        // runs only when the scope names network, lan or desktop.
        val all = s.isEmpty() || s == "all" || s == "everything"
        val found = mutableListOf<UniversalTarget>()
        val warnings = mutableListOf<String>()
        val counts = linkedMapOf<String, Int>()
        // Each group's report is merged into one result, and the group's count is recorded. For
        // scope "LAN apps", s is "lan apps", so only the network and apps groups run and the
        // summary reads "(network N, apps M)".
        fun add(group: String, report: UniversalDiscovery.Report) {
            found += report.targets
            warnings += report.notes
            counts[group] = report.targets.size
        }
        // Matching uses contains on the lowered scope, so one scope string can select several
        // groups; "local apps" runs both local and apps.
        if (all || s.contains("local") || s.contains("termux")) add("local", discovery.local())
        if (s.contains("network") || s.contains("lan") || s.contains("desktop")) add("network", discovery.lan())
        if (all || s.contains("app") || s.contains("android")) add("apps", discovery.apps())
        if (all || s.contains("browser") || s.contains("web") || s.contains("site")) add("browser", discovery.sites())
        // This group takes no scan and lists the endpoints already saved in the store. Its warning
        // appears only when the group is selected and the store has none.
        if (all || s.contains("agent") || s.contains("mcp") || s.contains("endpoint")) {
            val endpoints = store.endpoints()
            found += endpoints
            counts["agents"] = endpoints.size
            if (endpoints.isEmpty()) {
                warnings += "No MCP or custom endpoint is configured. Add one with universal add (kind=mcp for a Streamable HTTP MCP server)."
            }
        }
        // Several groups can report the same id, and the first occurrence in group order wins:
        // local, network, apps, browser, then agents.
        val unique = found.distinctBy { it.id }
        // Only the de-duplicated list is saved, so the stored candidates carry one entry per id.
        store.saveDiscovered(unique)
        val elapsed = System.currentTimeMillis() - started
        return buildString {
            append("OK: discovered ").append(unique.size).append(" system(s) in ").append(elapsed).append(" ms")
            if (counts.isNotEmpty()) append(" (").append(counts.entries.joinToString(", ") { "${it.key} ${it.value}" }).append(')')
            append('\n')
            // Connection ids are read after saving so the listing can mark entries that already
            // have a stored connection record, whatever that record's status.
            val connected = connections().map { it.target.id }.toSet()
            for ((environment, targets) in unique.groupBy { it.environment }) {
                append('\n').append(environment.label).append('\n')
                // Each environment shows at most 12 entries. With 15 targets, 12 lines are written
                // followed by "... 3 more".
                targets.take(12).forEach { target ->
                    append("- ").append(target.label)
                        .append(" · ").append(target.level.label)
                        .append(" · ").append(target.id)
                    if (target.id in connected) append(" · connected")
                    append('\n')
                }
                if (targets.size > 12) append("... ").append(targets.size - 12).append(" more\n")
            }
            // Warnings repeated by several scans are printed once each.
            for (note in warnings.distinct()) append("\nNOTE: ").append(note)
            append("\n\nConnect one with universal connect id=<id>. Discovery is not access.")
        }
    }

    // --- connection ----------------------------------------------------------------------

    fun connect(id: String): String {
        val target = store.candidates().firstOrNull { it.id.equals(id, ignoreCase = true) }
            ?: return "ERROR: no discovered or configured system with id \"$id\". Run universal discover."
        val adapter = adapters.get(target.adapterId)
            ?: return "ERROR: no adapter \"${target.adapterId}\" is registered for ${target.label}."
        // The probe is the only gate to the CONNECTED status; nothing is stored as connected
        // without a passing probe.
        val probe = adapter.probe(target)
        val now = System.currentTimeMillis()
        // A failed probe still stores a record, with status NEEDS_SETUP and the probe's error. It
        // therefore shows in connections() and report(), but it can never have status CONNECTED
        // from this path.
        if (!probe.ok) {
            val needsSetup = UniversalConnection(
                target = target.copy(level = probe.level),
                status = UniversalStatus.NEEDS_SETUP,
                level = probe.level,
                lastError = probe.message,
                checkedAt = now,
            )
            store.saveConnection(needsSetup)
            return buildString {
                append("ERROR: ").append(target.label).append(" did not pass the probe: ").append(probe.message).append('\n')
                append("Level: ").append(probe.level.label)
                append(". Nothing was registered as connected. Fix the setup and connect again.")
            }
        }
        // A passing launch-only probe returns before any save, so any earlier record for this id
        // is left as it was.
        if (probe.level == IntegrationLevel.LAUNCH_ONLY) {
            return "LAUNCH-ONLY: ${target.label} exposes only a launcher. Buddy can open it but cannot use it as a model, so no connection was registered. Use universal handoff id=${target.id} to open it."
        }
        // Probe results override the discovered values: a blank endpoint or model from the probe
        // keeps the target's existing URL or model, while capabilities and tools are always
        // replaced by the probe's lists.
        val connected = target.copy(
            level = probe.level,
            url = probe.endpoint.ifBlank { target.url },
            model = probe.model.ifBlank { target.model },
            capabilities = probe.capabilities,
            tools = probe.tools,
            detail = probe.message,
        )
        // checkedAt and connectedAt share one timestamp, and lastError is not set on this path, so
        // the record starts without an error message.
        val connection = UniversalConnection(
            target = connected,
            status = UniversalStatus.CONNECTED,
            level = probe.level,
            models = probe.models,
            tools = probe.tools,
            capabilities = probe.capabilities,
            checkedAt = now,
            latencyMs = probe.latencyMs,
            connectedAt = now,
        )
        store.saveConnection(connection)
        return buildString {
            append("OK: connected ").append(connected.label).append('\n')
            append("Level: ").append(probe.level.label).append('\n')
            append("Probe: ").append(probe.message).append('\n')
            append("Capabilities: ").append(connected.capabilityLine()).append('\n')
            if (probe.models.isNotEmpty()) {
                // At most 12 models are named. With 20 models the line ends "… 8 more"; the tools
                // line is cut at 12 with no count.
                append("Models: ").append(probe.models.take(12).joinToString(", "))
                if (probe.models.size > 12) append(" … ").append(probe.models.size - 12).append(" more")
                append('\n')
            }
            if (probe.tools.isNotEmpty()) {
                append("Tools: ").append(probe.tools.take(12).joinToString(", ")).append('\n')
            }
            // The closing hint follows the level's callable flag: callable levels point to ask,
            // the rest to handoff.
            if (probe.level.callable) append("Ask it with universal ask id=").append(connected.id)
            else append("Hand off with universal handoff id=").append(connected.id)
        }
    }

    /**
     * Re-runs the probe for a stored connection and merges the result into the record, without the
     * launch-only check that connect makes.
     */
    fun test(id: String): String {
        val connection = store.connection(id)
            ?: return "ERROR: no connection with id \"$id\". Use universal list."
        val adapter = adapters.get(connection.target.adapterId)
            ?: return "ERROR: no adapter for ${connection.target.label}."
        val probe = adapter.probe(connection.target)
        val now = System.currentTimeMillis()
        // A failed probe sets FAILED but keeps the previous level. Empty models, tools or
        // capabilities from the probe keep the stored lists, so a probe that returns no lists does
        // not erase earlier results. Latency and checkedAt are always overwritten.
        val updated = connection.copy(
            status = if (probe.ok) UniversalStatus.CONNECTED else UniversalStatus.FAILED,
            level = if (probe.ok) probe.level else connection.level,
            models = probe.models.ifEmpty { connection.models },
            tools = probe.tools.ifEmpty { connection.tools },
            capabilities = probe.capabilities.ifEmpty { connection.capabilities },
            checkedAt = now,
            latencyMs = probe.latencyMs,
            lastError = if (probe.ok) "" else probe.message,
        )
        store.saveConnection(updated)
        return (if (probe.ok) "OK: " else "ERROR: ") + connection.target.label + " — " + probe.message +
            "\nHealth: " + updated.healthLine()
    }

    /**
     * Disconnect removes the connection record and the token; the candidate entry stays in the
     * store.
     */
    fun disconnect(id: String): String {
        val connection = store.connection(id)
            ?: return "ERROR: no connection with id \"$id\"."
        // The stored target id is used rather than the argument, so a lookup that matched a
        // differently cased id still deletes the right record and vault key.
        store.removeConnection(connection.target.id)
        // A vault failure is ignored, so the connection is dropped even when the token cannot be
        // deleted.
        runCatching { vault.remove("universal:${connection.target.id}") }
        return "OK: disconnected ${connection.target.label}. The stored token, if any, was deleted; the discovered entry stays so you can connect again."
    }

    /**
     * Register an endpoint by hand. The endpoint is verified by the adapter before it is ever marked
     * connected; a bad URL or wrong token fails at that point instead of at first use.
     */
    fun addEndpoint(
        rawUrl: String,
        kind: String,
        label: String,
        model: String,
        command: String,
        token: String,
    ): String {
        // An empty kind maps to "openai", so callers that give only a URL get the
        // OpenAI-compatible adapter. Any unknown kind returns before anything is stored.
        val k = kind.trim().lowercase(Locale.US)
        val adapterId = when (k) {
            "openai", "compatible", "", "v1", "http" -> "openai"
            "ollama" -> "ollama"
            "mcp" -> "mcp"
            "termux", "cli", "shell" -> "termux"
            else -> return "ERROR: kind must be openai, ollama, mcp or termux."
        }
        val now = System.currentTimeMillis()
        // The Termux path needs no URL or token. Its id is always "termux", so every Termux entry
        // added here has the same id and connects through connect("termux").
        if (adapterId == "termux") {
            if (!TermuxBridge.installed(appContext)) {
                return "ERROR: Termux is not installed. Install it from F-Droid or GitHub first."
            }
            val target = UniversalTarget(
                id = "termux",
                label = label.ifBlank { "Termux CLI" },
                environment = UniversalEnvironment.LOCAL_RUNTIME,
                adapterId = "termux",
                level = IntegrationLevel.AGENT_TOOL,
                command = command.trim(),
                packageName = "com.termux",
                authNote = "Android permission com.termux.permission.RUN_COMMAND; no account.",
                detail = "Configured through the universal mesh. Commands run through Termux and need your approval on every model-initiated call.",
                capabilities = listOf(UniversalCapability.SHELL, UniversalCapability.TOOLS),
                discoveredBy = "Added by you",
                discoveredAt = now,
            )
            store.saveEndpoint(target)
            // connect finds the target through store.candidates(), so the endpoint must be saved
            // first.
            return connect(target.id)
        }
        val url = rawUrl.trim().trimEnd('/')
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "ERROR: give an http(s) URL for an openai, ollama or mcp endpoint."
        }
        val id = when (adapterId) {
            "mcp" -> "mcp:" + if (url.endsWith("/mcp")) url else "$url/mcp"
            "ollama" -> "ollama:$url"
            else -> "openai:$url"
        }
        val environment = when {
            url.contains("127.0.0.1") || url.contains("localhost") ||
                url.contains("10.0.2.2") || url.contains("[::1]") -> UniversalEnvironment.LOCAL_RUNTIME
            url.startsWith("http://") -> UniversalEnvironment.LOCAL_NETWORK
            else -> UniversalEnvironment.CLOUD
        }
        // A blank token stores nothing and leaves any token already saved under this id in place.
        // A failed vault write is ignored, and the probe then runs with whatever token the vault
        // holds.
        val secret = token.takeIf { it.isNotBlank() }
        if (secret != null) runCatching { vault.put("universal:$id", secret.trim()) }
        val target = UniversalTarget(
            id = id,
            label = label.ifBlank {
                when (adapterId) {
                    "mcp" -> "MCP · " + url
                    "ollama" -> "Ollama · " + url
                    else -> "AI endpoint · " + url
                }
            },
            environment = environment,
            adapterId = adapterId,
            level = if (adapterId == "mcp") IntegrationLevel.AGENT_TOOL else IntegrationLevel.DIRECT_PROTOCOL,
            url = if (id.startsWith("mcp:")) id.removePrefix("mcp:") else url,
            model = model.trim(),
            capabilities = if (adapterId == "mcp")
                listOf(UniversalCapability.MCP_TOOLS, UniversalCapability.TOOLS)
            else listOf(UniversalCapability.CHAT, UniversalCapability.MODELS),
            authNote = if (secret == null) "No token supplied." else "Token stored in the Android Keystore-backed vault.",
            detail = "Added by you. Verification runs a live probe before it is registered.",
            discoveredBy = "Added by you",
            discoveredAt = now,
        )
        store.saveEndpoint(target)
        // The result of adding is the connect report, so an endpoint that fails its probe is saved
        // as a candidate with a NEEDS_SETUP record instead of being rejected.
        return connect(target.id)
    }

    // --- use -----------------------------------------------------------------------------

    fun ask(id: String, prompt: String): String {
        // Any stored connection record is accepted here, including NEEDS_SETUP or FAILED ones;
        // askConnection then decides through canAsk whether a prompt can run.
        val connection = store.connection(id)
            ?: return "ERROR: \"$id\" is not connected. Run universal discover and universal connect."
        return askConnection(connection, prompt)
    }

    /**
     * Send one prompt to several connected systems and return each answer separately.
     */
    fun askMany(rawIds: String, prompt: String): String {
        // Unlike ask, this only considers records whose status is CONNECTED.
        val connected = store.connections().filter { it.status == UniversalStatus.CONNECTED }
        // Ids are comma separated and blanks are dropped, so "a, ,b" names two systems and "" or
        // "," names none.
        val wanted = rawIds.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // With no ids, every CONNECTED connection that canAsk is chosen. With ids, every named id
        // must be CONNECTED, or the whole request fails before any call. A named connection that
        // cannot ask is still included and produces its own ERROR block.
        val targets = if (wanted.isEmpty()) {
            connected.filter { it.canAsk() }
        } else {
            val missing = wanted.filter { id -> connected.none { it.target.id.equals(id, ignoreCase = true) } }
            if (missing.isNotEmpty()) {
                return "ERROR: not connected: ${missing.joinToString(", ")}. Use universal list."
            }
            connected.filter { c -> wanted.any { it.equals(c.target.id, ignoreCase = true) } }
        }
        if (targets.isEmpty()) {
            return "ERROR: no connected system can run a prompt. Local servers, MCP and Termux connections can; browser sessions and installed apps are handoff only."
        }
        // The cap of 6 is checked after selection, so an empty id list can also fail here when
        // more than six connections can ask.
        if (targets.size > 6) {
            return "ERROR: ask at most 6 systems at once so the answers stay reviewable."
        }
        val answers = StringBuilder()
        var ok = 0
        // Calls run one after another in store order, and each one counts against the daily limit
        // that askConnection checks. A later system can therefore be refused once an earlier call
        // reaches the limit.
        for (connection in targets) {
            answers.append("### ").append(connection.target.label)
                .append(" [").append(connection.level.name.lowercase(Locale.US)).append("]\n")
            val reply = askConnection(connection, prompt)
            // A reply counts as answered only when askConnection's text starts with "OK:".
            if (reply.startsWith("OK:")) ok++
            answers.append(reply).append("\n\n")
        }
        val prefix = if (ok == 0) "ERROR: no system answered.\n"
        else "OK: " + ok + " of " + targets.size + " system(s) answered. Compare them yourself; each block is untrusted model output.\n"
        // The combined blocks are cut to 20,000 characters after trimming, so the last blocks can
        // be cut short or dropped while the prefix still counts them.
        return prefix.plus(answers.toString().trim().take(20_000))
    }

    /**
     * A handoff does not need a connection. An id that is only discovered is handed to its adapter
     * directly and nothing is saved. For a stored connection, an adapter reply starting with "OK"
     * refreshes checkedAt and clears lastError, and the status is left as it was.
     */
    fun handoff(id: String, prompt: String): String {
        val connection = store.connection(id)
        if (connection == null) {
            val target = store.candidates().firstOrNull { it.id.equals(id, ignoreCase = true) }
                ?: return "ERROR: \"$id\" is not discovered. Run universal discover first."
            val adapter = adapters.get(target.adapterId)
                ?: return "ERROR: no adapter for ${target.label}."
            return adapter.handoff(target, prompt.trim())
        }
        val adapter = adapters.get(connection.target.adapterId)
            ?: return "ERROR: no adapter for ${connection.target.label}."
        val reply = adapter.handoff(connection.target, prompt.trim())
        if (reply.startsWith("OK")) {
            store.saveConnection(connection.copy(checkedAt = System.currentTimeMillis(), lastError = ""))
        }
        return reply
    }

    /** Whether a connection id routes through Termux and so is gated by shell approval. */
    fun requiresShellApproval(id: String): Boolean {
        // An unknown id returns false, so only stored connections whose adapterId is "termux"
        // report that they need approval.
        val connection = store.connection(id) ?: return false
        return connection.target.adapterId == "termux"
    }

    /**
     * The checks run in a fixed order: empty prompt, missing adapter, canAsk, daily limit. None of
     * them save anything, so a refused request leaves the stored record unchanged.
     */
    private fun askConnection(connection: UniversalConnection, prompt: String): String {
        val text = prompt.trim()
        if (text.isEmpty()) return "ERROR: prompt is required."
        val adapter = adapters.get(connection.target.adapterId)
            ?: return "ERROR: no adapter for ${connection.target.label}."
        if (!connection.canAsk()) {
            return "ERROR: ${connection.target.label} is ${connection.level.label.lowercase(Locale.US)} and cannot run a prompt inside Buddy yet. Use universal handoff id=${connection.target.id}; for a browser session, sign in inside Buddy's window and press Test so the composer is verified."
        }
        // A limit of zero or below turns the check off. Without a usage manager today's total
        // counts as 0, so the limit is never reached.
        val limit = prefs.aiDailyCallLimit
        if (limit > 0 && (usage?.todayTotal() ?: 0) >= limit) {
            return "ERROR: the daily AI call limit of $limit is reached. Raise it in Setup."
        }
        // The third argument is a fixed instruction text built from the target's label; the
        // adapter receives it alongside the trimmed prompt.
        val result = adapter.call(
            connection.target,
            text,
            "You are ${connection.target.label} answering one self-contained request inside Evsatra Buddy. Be concise and concrete. You have no tools and cannot act; do not claim to have run, sent or changed anything.",
        )
        val now = System.currentTimeMillis()
        // A failed call marks the connection FAILED with the call's message and latency. No usage
        // is recorded and callCount does not change.
        if (!result.ok) {
            store.saveConnection(
                connection.copy(
                    status = UniversalStatus.FAILED,
                    lastError = result.message,
                    checkedAt = now,
                    latencyMs = result.latencyMs,
                )
            )
            return "ERROR: ${connection.target.label} failed: ${result.message}"
        }
        // Usage is recorded only for successful calls, keyed by the same "universal:<id>" string.
        // The amount is the character count of prompt plus reply; a 100-character prompt with a
        // 400-character reply records 500.
        usage?.record("universal:${connection.target.id}", text.length + result.text.length)
        // Success resets the status to CONNECTED and clears the last error, so a connection marked
        // FAILED earlier recovers on its next good call.
        store.saveConnection(
            connection.copy(
                status = UniversalStatus.CONNECTED,
                lastError = "",
                checkedAt = now,
                latencyMs = result.latencyMs,
                callCount = connection.callCount + 1,
            )
        )
        return buildString {
            append("OK: ").append(connection.target.label)
            if (result.model.isNotBlank()) append(" · ").append(result.model)
            append(" · ").append(result.latencyMs).append(" ms\n")
            // The reply text is not appended as is; it goes through SecurityGuard.wrapModelOutput
            // with the connection's source tag and a 12,000 argument.
            append(SecurityGuard.wrapModelOutput("universal:${connection.target.id}", result.text, 12_000))
        }
    }

    // --- reporting -----------------------------------------------------------------------

    fun statusLine(): String {
        // Example: five records, three CONNECTED, two of which canAsk, gives "3 connected (2
        // callable, 1 handoff) · N discovered". Records with other statuses appear in neither
        // count.
        val connected = store.connections()
        val live = connected.count { it.status == UniversalStatus.CONNECTED }
        return "$live connected (" + connected.count { it.status == UniversalStatus.CONNECTED && it.canAsk() } +
            " callable, " + (live - connected.count { it.status == UniversalStatus.CONNECTED && it.canAsk() }) +
            " handoff) · " + candidates().size + " discovered"
    }

    fun report(): String {
        val connections = store.connections()
        val found = candidates()
        return buildString {
            append("UNIVERSAL AI MESH\n")
            append(statusLine()).append('\n')
            if (connections.isEmpty()) {
                append("\nNo system is connected yet. Run universal discover.\n")
            }
            // Records are listed in the order UniversalStatus declares its values, whatever order
            // the store returns them in.
            for (connection in connections.sortedBy { it.status.ordinal }) {
                append("\n- ").append(connection.target.label).append(" · ").append(connection.level.name.lowercase(Locale.US)).append('\n')
                append("  id: ").append(connection.target.id).append('\n')
                append("  health: ").append(connection.healthLine()).append('\n')
                // An empty capability list shows "none verified".
                append("  capabilities: ").append(connection.capabilities.joinToString(", ") { it.label }.ifBlank { "none verified" }).append('\n')
                if (connection.models.isNotEmpty()) {
                    // Models and tools are cut at eight names each, followed by an ellipsis when
                    // more exist.
                    append("  models: ").append(connection.models.take(8).joinToString(", "))
                    if (connection.models.size > 8) append(" …")
                    append('\n')
                }
                if (connection.tools.isNotEmpty()) {
                    append("  tools: ").append(connection.tools.take(8).joinToString(", "))
                    if (connection.tools.size > 8) append(" …")
                    append('\n')
                }
                // The auth note is cut to 160 characters and the last error to 200, so one long
                // entry cannot swell the report.
                if (connection.target.authNote.isNotBlank()) append("  auth: ").append(connection.target.authNote.take(160)).append('\n')
                if (connection.lastError.isNotBlank()) append("  last error: ").append(connection.lastError.take(200)).append('\n')
            }
            // Pending means discovered with no record of any status. A NEEDS_SETUP or FAILED
            // record therefore moves a target out of this list and into the section above.
            val pending = found.filter { f -> connections.none { it.target.id == f.id } }
            if (pending.isNotEmpty()) {
                append("\nDiscovered, not connected (").append(pending.size).append("):\n")
                // At most 24 pending targets are listed; with 30, six are summarized as "… 6
                // more".
                for (target in pending.take(24)) {
                    append("- ").append(target.label).append(" · ").append(target.level.label).append(" · ").append(target.id).append('\n')
                }
                if (pending.size > 24) append("… ").append(pending.size - 24).append(" more\n")
            }
            append("\nLevels: full native, direct protocol and agent/tool can run a prompt. ")
            append("Authorized browser reads a session page; OS handoff and launch-only never ")
            append("claim to be connected models.")
        }
    }

    /**
     * One section per integration path on this device, with its method and current status.
     */
    fun osReport(): String {
        // This runs a fresh app scan on every call instead of reading the stored candidates, so
        // the app count can differ from the last discovery.
        val androidApps = discovery.apps()
        val mcp = connections().count { it.target.adapterId == "mcp" && it.status == UniversalStatus.CONNECTED }
        // Termux counts as ready only when it is both installed and has been granted the
        // permission; the branch below then separates installed-only from not installed.
        val termux = TermuxBridge.installed(appContext) && TermuxBridge.permissionGranted(appContext)
        // The network and cloud sections use CONNECTED records only, grouped by the environment
        // set at discovery or in addEndpoint.
        val lan = connections().filter { it.target.environment == UniversalEnvironment.LOCAL_NETWORK && it.status == UniversalStatus.CONNECTED }
        val cloud = connections().filter { it.target.environment == UniversalEnvironment.CLOUD && it.status == UniversalStatus.CONNECTED }
        return buildString {
            append("UNIVERSAL AI OS MAP — this device\n")
            append("Android ").append(android.os.Build.VERSION.RELEASE).append(" (API ").append(android.os.Build.VERSION.SDK_INT)
                .append(") · ").append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL).append('\n')

            append("\nAndroid app layer — available\n")
            append("- ").append(androidApps.targets.size).append(" AI or AI-environment app(s) detected; ")
            append("open, share or launch through OS handoff.\n")
            append("- Native integration: Buddy's own accessibility, notification, browser and ")
            append("vision engines operate on this device.\n")

            append("\nTermux / Linux userspace — ")
            append(
                when {
                    termux -> "available through the Termux CLI adapter\n"
                    TermuxBridge.installed(appContext) -> "installed, needs RUN_COMMAND permission and allow-external-apps\n"
                    else -> "not installed\n"
                }
            )
            append("- Local model servers (Ollama, llama.cpp, LocalAI, vLLM, LM Studio) are reached ")
            append("over loopback; no API key or account is involved.\n")

            append("\nAI agent runtimes (Open Interpreter, CrewAI, AutoGen, LangGraph, Swarm, ")
            append("OpenClaw, AgentOS)\n")
            append("- Method: a Termux command, a localhost HTTP endpoint or an MCP server.\n")
            append("- Status: ")
            append(
                when {
                    // A connected MCP server takes precedence, so Termux readiness is only
                    // reported when no MCP server is connected.
                    mcp > 0 -> "$mcp MCP server(s) connected\n"
                    termux -> "Termux is ready; add a command to run an agent\n"
                    else -> "needs setup — no MCP server connected and Termux is not ready\n"
                }
            )

            append("\nDesktop AI (Windows, macOS, Linux)\n")
            append("- Method: LM Studio, Ollama, llama.cpp, Jan or an MCP server bound to the LAN.\n")
            append("- Status: ")
            append(if (lan.isEmpty()) "no LAN endpoint connected; run Scan network or add its URL\n" else "${lan.joinToString(", ") { it.target.label }} connected\n")

            append("\nCloud AI platforms\n")
            append("- Method: direct protocol with your own key, or an MCP endpoint.\n")
            append("- Status: ")
            append(
                if (cloud.isEmpty()) "no cloud endpoint added to the universal mesh\n"
                else "${cloud.size} connected: ${cloud.joinToString(", ") { it.target.label }}\n"
            )

            // The sections from here on are fixed text and do not depend on any stored state.
            append("\nContainers, Kubernetes and DGX-class infrastructure\n")
            append("- Method: expose the inference server or MCP gateway at a URL Buddy can reach.\n")
            append("- Status: no cluster credentials are shipped or requested. ")
            append("Add the endpoint with universal add kind=mcp or kind=openai.\n")

            append("\nSystem-level assistants (Samsung Galaxy AI, Gemini system integration)\n")
            append("- No third-party API exists for these surfaces. They are launch-only handoffs; ")
            append("the app's own UI remains the only way to use them.\n")

            append("\nRule: a row that says needs setup has no working connection. Buddy never ")
            append("simulates one.")
        }
    }

    /** Compact summary of the connected systems for the system prompt. */
    fun promptSummary(): String {
        // Only CONNECTED records are listed; NEEDS_SETUP and FAILED ones are left out of the
        // prompt.
        val connections = store.connections().filter { it.status == UniversalStatus.CONNECTED }
        if (connections.isEmpty()) return "UNIVERSAL AI MESH\n- no local, browser, app, MCP or endpoint system is connected"
        return buildString {
            append("UNIVERSAL AI MESH\n")
            append("- tools: universal (discover/connect/ask/handoff/list/os)\n")
            // Output is bounded: at most 12 connections, labels cut to 48 characters and ids to
            // 120. Only connections that canAsk get an ask id; the rest are marked handoff only.
            for (connection in connections.take(12)) {
                append("- ").append(connection.target.label.take(48))
                append(" · ").append(connection.level.name.lowercase(Locale.US))
                if (connection.canAsk()) append(" · ask id=").append(connection.target.id.take(120))
                else append(" · handoff only")
                append('\n')
            }
        }.trim()
    }
}
