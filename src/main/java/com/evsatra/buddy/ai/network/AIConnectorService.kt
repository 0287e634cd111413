/*
 * Manages AI provider connections under prefixed ids, discovers each provider's chat models over
 * HTTP, and runs single-shot completions. connect and refresh follow one path: save the config,
 * fetch models through discover and parseModels, pick one with chooseModel, store the list in the
 * catalog, then send a probe completion whose outcome decides the result. The store holds configs,
 * while the catalog holds discovered and user-exposed model lists. The health monitor and usage
 * manager are fed by probe and call once a request is attempted. toolTargets and resolveProvider
 * read only connected providers, so they see nothing until connect has saved a usable config.
 */
package com.evsatra.buddy.ai.network

import android.content.Context
import android.os.SystemClock
import com.evsatra.buddy.ai.Adapters
import com.evsatra.buddy.ai.AiResult
import com.evsatra.buddy.ai.ChatMessage
import com.evsatra.buddy.ai.ProviderConfig
import com.evsatra.buddy.ai.ProviderKind
import com.evsatra.buddy.ai.ProviderStore
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.security.SecurityGuard
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Connects Buddy to model providers, keeps the model list current by querying
 * each provider's /models endpoint, and generates text answers for the AI tools.
 */
class AIConnectorService(
    context: Context,
    private val store: ProviderStore,
    private val health: AIModelHealthMonitor,
    private val usage: AIUsageManager,
    private val prefs: BuddyPrefs,
    private val catalog: AIModelCatalog = AIModelCatalog(context),
) {

    // ---- identity ------------------------------------------------------

    fun providerId(connectorId: String): String = "${PROVIDER_ID_PREFIX}$connectorId"

    /**
     * Accepts either a prefixed provider id or a bare connector id. For a prefixed id it strips
     * the prefix and returns the rest when the catalog knows it. takeIf rejects the value when
     * nothing was removed, so a bare id falls through to the second branch, which returns it
     * unchanged if it is a known connector. Unknown ids in either form give null.
     */
    fun connectorIdFor(providerId: String): String? =
        providerId.removePrefix(PROVIDER_ID_PREFIX).takeIf { it != providerId && ConnectorCatalog.byId(it) != null }
            ?: ConnectorCatalog.byId(providerId)?.let { providerId }

    /**
     * Null when the id maps to no catalog connector, so callers fall back to the stored config
     * name.
     */
    fun specForProvider(providerId: String): ConnectorSpec? =
        connectorIdFor(providerId)?.let { ConnectorCatalog.byId(it) }

    /**
     * A stored config that fails isUsable counts as not connected.
     */
    fun connected(connectorId: String): ProviderConfig? =
        store.provider(providerId(connectorId))?.takeIf { it.isUsable() }

    /**
     * Keyed kinds also need a non-blank key here. call re-checks the same condition because it
     * reads the store directly.
     */
    fun connectedProviders(): List<ProviderConfig> =
        store.providers().filter { it.isUsable() && (!it.kind.needsKey || it.apiKey.isNotBlank()) }

    /**
     * Prefers the catalog's discovered list. When that is empty, it falls back to the single
     * configured model, or to nothing if that model is blank.
     */
    fun models(providerId: String): List<String> =
        catalog.models(providerId).ifEmpty { store.provider(providerId)?.model?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList() }

    fun exposedModels(providerId: String): List<String> {
        val discovered = models(providerId)
        // With no known models there is nothing to expose, whatever selection is saved.
        if (discovered.isEmpty()) return emptyList()
        val exposed = catalog.exposed(providerId)
        if (exposed.isEmpty()) return discovered
        val exposedSet = exposed.toSet()
        // Exposure only filters the discovered list and never adds to it. A saved subset that no
        // longer matches any discovered model falls back to all models rather than hiding the
        // provider.
        return discovered.filter { it in exposedSet }.ifEmpty { discovered }
    }

    /** Persists the models the user wants Buddy to use. Blank = all models. */
    fun setExposure(providerId: String, models: List<String>): List<String> {
        val discovered = models(providerId)
        val wanted = models.map { it.trim() }
            .filter { it.isNotEmpty() }
        // Matching ignores case, but names are taken from the discovered list, so the catalog
        // keeps the provider's own spelling.
        val selected = discovered.filter { model -> wanted.any { it.equals(model, ignoreCase = true) } }
        // Selecting nothing and selecting every model both clear the saved exposure, so only a
        // real subset is ever stored; e.g. picking 3 of 3 models stores nothing and returns all 3.
        return if (selected.isEmpty() || selected.size == discovered.size) {
            catalog.clearExposed(providerId)
            discovered
        } else {
            catalog.saveExposed(providerId, selected)
            selected
        }
    }

    /**
     * Clears the saved subset and returns the full list, which is what exposedModels will report
     * from now on.
     */
    fun resetExposure(providerId: String): List<String> {
        catalog.clearExposed(providerId)
        return models(providerId)
    }

    // ---- tool surface --------------------------------------------------

    /** One LLM tool per connected (provider, model) pair. */
    fun toolTargets(maxPerProvider: Int = Int.MAX_VALUE): List<ToolTarget> {
        val targets = mutableListOf<ToolTarget>()
        // Names are tracked across all providers, so two providers whose connector and model slugs
        // collide still get distinct tool names.
        val used = HashSet<String>()
        connectedProviders().forEach { config ->
            val connectorId = connectorIdFor(config.id) ?: return@forEach
            val spec = ConnectorCatalog.byId(connectorId)
            val vendor = spec?.label ?: config.name
            exposedModels(config.id).take(maxPerProvider).forEach { model ->
                val base = toolName(connectorId, model)
                var name = base
                var n = 2
                // On a clash the base is cut to 56 characters before _2, _3 and so on are
                // appended, which keeps names within toolName's 60-character cap for counters
                // below 1000; e.g. a second "ab_m1" becomes "ab_m1_2", and a third becomes
                // "ab_m1_3".
                while (!used.add(name)) name = base.take(56) + "_${n++}"
                targets += ToolTarget(
                    name = name,
                    providerId = config.id,
                    connectorId = connectorId,
                    model = model,
                    label = "$vendor$model",
                )
            }
        }
        return targets
    }

    /**
     * Lowercases, turns each run of characters outside a-z and 0-9 into one underscore, trims edge
     * underscores and caps the result at 60 characters; e.g. connector "ab" with model "GPT-4o
     * Mini" gives "ab_gpt_4o_mini".
     */
    fun toolName(connectorId: String, model: String): String =
        "${connectorId}_$model".lowercase(Locale.US)
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
            .take(60)

    /** Resolves a user-supplied vendor/provider hint to the first matching connected provider. */
    fun resolveProvider(raw: String): ProviderConfig? {
        val hint = raw.trim()
        val available = connectedProviders()
        // With no hint, a provider is returned only when exactly one is connected; zero or several
        // give null.
        if (hint.isBlank()) return available.singleOrNull()
        // Tiers are tried in strict order: exact provider id, then the prefixed id rebuilt from
        // the connector id, then spec id, label, vendor substring or config-name substring. The
        // first tier with a hit wins, even if a later tier would match a different provider.
        return available.firstOrNull { it.id.equals(hint, true) }
            ?: available.firstOrNull { providerId(connectorIdFor(it.id) ?: "").equals(hint, true) }
            ?: available.firstOrNull {
                // Providers without a catalog spec never match in this tier, not even on their
                // config name.
                val spec = specForProvider(it.id)
                spec != null && (
                    spec.id.equals(hint, true) ||
                        spec.label.equals(hint, true) ||
                        spec.vendor.contains(hint, true) ||
                        it.name.contains(hint, true)
                    )
            }
    }

    // ---- connect / refresh / disconnect --------------------------------

    data class ConnectResult(val ok: Boolean, val message: String, val models: List<String> = emptyList(), val selectedModel: String = "")

    fun connect(spec: ConnectorSpec, apiKey: String, baseUrl: String = "", model: String = ""): ConnectResult {
        val id = providerId(spec.id)
        val existing = store.provider(id)
        /**
         * A blank key keeps the stored key, so reconnecting to change only the endpoint or model
         * does not require retyping it.
         */
        val key = apiKey.trim().ifBlank { existing?.apiKey.orEmpty() }
        if (spec.kind.needsKey && key.isBlank()) {
            return ConnectResult(false, "An API key is required for ${spec.label}.")
        }
        /**
         * Endpoint and model resolve in the same order: explicit argument, then the stored value
         * when a config exists, then the connector default.
         */
        val base = baseUrl.trim().ifBlank { existing?.baseUrl ?: spec.baseUrl }
        if (base.isBlank()) return ConnectResult(false, "An endpoint URL is required.")
        val requestedModel = model.trim().ifBlank { existing?.model ?: spec.defaultModel }

        /**
         * visionModel is copied from the existing config, so reconnecting does not clear it.
         */
        val config = ProviderConfig(
            id = id,
            name = spec.label,
            kind = spec.kind,
            baseUrl = base,
            model = requestedModel,
            apiKey = key,
            visionModel = existing?.visionModel.orEmpty(),
        )
        /**
         * The config is saved before discovery and probing, so a failed probe still leaves the
         * provider stored. The first provider saved while no default exists becomes the default.
         */
        store.save(config)
        if (store.defaultId().isBlank()) store.setDefault(id)

        /**
         * Discovery failures become an empty list, which leaves the requested model in place.
         */
        val discovered = runCatching { discover(config) }.getOrDefault(emptyList())
        val chosen = chooseModel(requestedModel, discovered)
        /**
         * Only a discovered model can replace the requested one. chooseModel returns the
         * preference itself when discovery found nothing.
         */
        if (chosen.isNotBlank() && chosen != config.model) store.save(config.copy(model = chosen))
        if (discovered.isNotEmpty()) catalog.save(id, discovered)
        /**
         * Re-reads the store so the key check below sees what persistence actually kept, not the
         * in-memory copy.
         */
        val saved = store.provider(id) ?: config
        if (spec.kind.needsKey && saved.apiKey.isBlank()) {
            return ConnectResult(false, "The key could not be stored in the encrypted vault.")
        }
        /**
         * The ok flag comes from a live completion, not from discovery, so a provider whose
         * /models listing fails can still connect.
         */
        val probe = probe(saved)
        return if (probe.ok) {
            // The count is reported as at least 1, because the configured model is used when
            // discovery found none.
            ConnectResult(
                true,
                "Connected ${spec.label}. ${discovered.size.coerceAtLeast(1)} model(s) discovered; using ${saved.model}. Probe: ${probe.message}",
                discovered,
                saved.model,
            )
        } else {
            ConnectResult(false, "Saved the ${spec.label} endpoint, but the call failed: ${probe.message}", discovered, saved.model)
        }
    }

    fun refresh(connectorId: String): ConnectResult {
        val spec = ConnectorCatalog.byId(connectorId) ?: return ConnectResult(false, "Unknown connector.")
        val config = store.provider(providerId(connectorId)) ?: return ConnectResult(false, "${spec.label} is not connected yet.")
        // Same discover, choose, save and probe sequence as connect, run against the stored config
        // with no key or endpoint changes. Unknown or unconnected connectors return before any
        // network call.
        val discovered = runCatching { discover(config) }.getOrDefault(emptyList())
        val chosen = chooseModel(config.model, discovered)
        if (discovered.isNotEmpty()) catalog.save(config.id, discovered)
        if (chosen.isNotBlank() && chosen != config.model) store.save(config.copy(model = chosen))
        val saved = store.provider(config.id) ?: config
        val probe = probe(saved)
        return ConnectResult(
            probe.ok,
            if (probe.ok) "Refreshed ${spec.label}: ${discovered.size.coerceAtLeast(1)} model(s), using ${saved.model}."
            else "Model refresh failed: ${probe.message}",
            discovered,
            saved.model,
        )
    }

    fun disconnect(connectorId: String): Boolean {
        val id = providerId(connectorId)
        // Returns false without touching the catalog when nothing is stored under this connector.
        // Otherwise both the config and its catalog entry are removed.
        if (store.provider(id) == null) return false
        store.delete(id)
        catalog.clear(id)
        return true
    }

    // ---- generation ----------------------------------------------------

    /**
     * One stateless, deliberately tool-free generation call. A blank [model]
     * falls back to the provider's configured model.
     */
    fun call(providerId: String, model: String, prompt: String, system: String = ""): String {
        val config = store.provider(providerId)
        if (config == null) return "ERROR: that AI provider is not connected."
        if (!config.isUsable()) return "ERROR: the provider endpoint or model is incomplete."
        // Checked here as well as in connectedProviders because a caller may pass any stored
        // provider id.
        if (config.kind.needsKey && config.apiKey.isBlank()) return "ERROR: the API key for this provider is missing."
        val body = prompt.trim()
        if (body.isEmpty()) return "ERROR: no prompt was given."
        // A non-blank model is used as given, without checking it against the discovered list.
        val chosenModel = model.trim().ifBlank { config.model }
        val limit = prefs.aiDailyCallLimit
        // A limit of zero or below disables the cap. The check reads usage.todayTotal, which
        // probes from connect and refresh also record into.
        if (limit > 0 && usage.todayTotal() >= limit) {
            return "ERROR: the daily AI call limit of $limit is reached. Raise it in Setup."
        }
        // Latency uses the monotonic elapsed-realtime clock, so wall-clock changes cannot skew it.
        val started = SystemClock.elapsedRealtime()
        val result = runCatching {
            // The adapter is built from a copy carrying the chosen model, which leaves the stored
            // config untouched.
            val adapter = Adapters.create(config.copy(model = chosenModel))
            adapter.complete(
                system.ifBlank { "You are $chosenModel answering one self-contained request inside Buddy. Be concise and concrete. You have no tools and cannot act; do not claim to have run anything." },
                listOf(ChatMessage("user", body)),
                emptyList(),
            )
        }
        return result.fold(
            onSuccess = { reply ->
                val latency = SystemClock.elapsedRealtime() - started
                when (reply) {
                    is AiResult.Failure -> {
                        // Adapter-reported failures are recorded with their measured latency,
                        // while thrown exceptions below are recorded with 0.
                        health.recordFailure(config.id, reply.message, latency)
                        "ERROR: $chosenModel failed: ${reply.message.take(240)}"
                    }
                    is AiResult.Success -> {
                        val text = reply.message.content?.trim().orEmpty()
                        // An empty or whitespace-only reply counts as a failure for health
                        // tracking.
                        if (text.isEmpty()) {
                            health.recordFailure(config.id, "empty reply", latency)
                            "ERROR: $chosenModel returned an empty reply."
                        } else {
                            health.recordSuccess(config.id, latency)
                            // Usage is recorded only for non-empty successful replies, weighted by
                            // prompt length plus reply length in characters.
                            usage.record(config.id, body.length + text.length)
                            buildString {
                                append("").append(chosenModel).append("").append(latency)
                                append("")
                                // The reply text is passed through SecurityGuard.wrapModelOutput
                                // with a source tag and a limit of 12000 before it is returned.
                                append(SecurityGuard.wrapModelOutput("ai-tool:$chosenModel", text, 12_000))
                            }
                        }
                    }
                }
            },
            onFailure = { error ->
                health.recordFailure(config.id, error.message ?: error.javaClass.simpleName, 0)
                "ERROR: $chosenModel failed: ${error.message ?: error.javaClass.simpleName}"
            },
        )
    }

    fun statusLine(): String {
        val connected = connectedProviders()
        if (connected.isEmpty()) return "No AI connected. Tap Connect AI to add one."
        return connected.joinToString("") { config ->
            val count = models(config.id).size
            val spec = specForProvider(config.id)
            "${spec?.label ?: config.name} ($count model${if (count == 1) "" else ""})"
        }
    }

    // ---- internals -----------------------------------------------------

    private data class Probe(val ok: Boolean, val message: String)

    /**
     * Sends a fixed short prompt through the same adapter path as call and records health. It
     * skips the daily-limit check and records a fixed usage of 40.
     */
    private fun probe(config: ProviderConfig): Probe {
        val started = SystemClock.elapsedRealtime()
        val result = runCatching {
            Adapters.create(config).complete(
                "Connectivity probe.",
                listOf(ChatMessage("user", "Reply with OK.")),
                emptyList(),
            )
        }
        return result.fold(
            onSuccess = { reply ->
                val latency = SystemClock.elapsedRealtime() - started
                when (reply) {
                    is AiResult.Failure -> {
                        health.recordFailure(config.id, reply.message, latency)
                        Probe(false, reply.message.take(200))
                    }
                    is AiResult.Success -> {
                        val text = reply.message.content?.trim().orEmpty()
                        health.recordSuccess(config.id, latency)
                        usage.record(config.id, 40)
                        // Unlike call, a blank reply still counts as success here, because only
                        // reachability is being tested.
                        Probe(true, if (text.isBlank()) "reply received" else text.take(80))
                    }
                }
            },
            onFailure = { error ->
                health.recordFailure(config.id, error.message ?: error.javaClass.simpleName, 0)
                Probe(false, error.message ?: error.javaClass.simpleName)
            },
        )
    }

    /**
     * Queries the provider's model-listing endpoint at `<base>/models`. Gemini
     * answers with a `models` array, other providers with a `data` array.
     * Non-chat entries are filtered out; any failure yields an empty list.
     */
    @Throws(IOException::class)
    private fun discover(config: ProviderConfig): List<String> {
        val base = config.baseUrl.trimEnd('/')
        // Gemini takes the key as a URL-encoded query parameter, so no auth header is set for it
        // below.
        val url = if (config.kind == ProviderKind.GEMINI) {
            "$base/models?key=${URLEncoder.encode(config.apiKey, "UTF-8")}"
        } else {
            "$base/models"
        }
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            // Anthropic gets its own key and version headers. Every other kind sends a bearer
            // token only when a key exists, so keyless endpoints get no Authorization header.
            when (config.kind) {
                ProviderKind.ANTHROPIC -> {
                    setRequestProperty("x-api-key", config.apiKey)
                    setRequestProperty("anthropic-version", "2023-06-01")
                }
                ProviderKind.GEMINI -> Unit
                else -> if (config.apiKey.isNotBlank()) setRequestProperty("Authorization", "Bearer ${config.apiKey}")
            }
        }
        return try {
            val code = conn.responseCode
            // For non-2xx codes the error stream is still read and closed before the empty result
            // is returned.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) return emptyList()
            parseModels(body, config.kind)
        } catch (e: Throwable) {
            emptyList()
        } finally {
            // Runs on every path, including the early return for non-2xx codes and the catch
            // branch.
            conn.disconnect()
        }
    }

    private fun parseModels(body: String, kind: ProviderKind): List<String> {
        // Unparseable JSON yields an empty list rather than an error.
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
        // The set drops duplicate ids while keeping first-seen order.
        val ids = mutableSetOf<String>()
        when (kind) {
            ProviderKind.GEMINI -> {
                val arr = root.optJSONArray("models") ?: return emptyList()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val methods = item.optJSONArray("supportedGenerationMethods")
                    // Entries without a method list are assumed to support generation.
                    val canGenerate = methods == null || (0 until methods.length()).any { methods.optString(it) == "generateContent" }
                    if (canGenerate) {
                        // Gemini reports names as "models/<id>", so the prefix is stripped to
                        // leave the bare id.
                        val name = item.optString("name").removePrefix("models/")
                        if (name.isNotBlank()) ids.add(name)
                    }
                }
            }
            else -> {
                val arr = root.optJSONArray("data") ?: return emptyList()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val id = item.optString("id")
                    if (id.isNotBlank()) ids.add(id)
                }
            }
        }
        // The name filter runs after both branches, so a Gemini entry that passed the method check
        // can still be dropped here.
        return ids.filter(::isChatModel)
    }

    /**
     * A plain substring test on the lowercased id; e.g. "text-embedding-3" is rejected because it
     * contains "embed", and any id containing "image" is dropped even if it also chats.
     */
    private fun isChatModel(id: String): Boolean {
        val lower = id.lowercase(Locale.US)
        val excluded = listOf(
            "embed", "whisper", "dall-e", "moderation", "rerank",
            "image", "audio", "transcribe", "realtime",
        )
        return excluded.none { lower.contains(it) }
    }

    /**
     * Keeps the preferred model when discovery lists it exactly (case-sensitive); otherwise the
     * first chat-like entry is picked. discover's lists are already filtered by isChatModel, so
     * this is their first entry; e.g. preferred "m2" with [m1, m3] gives m1.
     */
    private fun chooseModel(preferred: String, models: List<String>): String = when {
        models.isEmpty() -> preferred
        models.any { it == preferred } -> models.first { it == preferred }
        else -> models.firstOrNull(::isChatModel) ?: models.first()
    }

    /**
     * name is unique across all targets built by one toolTargets call, and label joins the
     * connector label (or config name) with the model.
     */
    data class ToolTarget(
        val name: String,
        val providerId: String,
        val connectorId: String,
        val model: String,
        val label: String,
    )

    /**
     * providerId adds this prefix to every id it builds, and connectorIdFor strips it off again.
     */
    private companion object {
        const val PROVIDER_ID_PREFIX = "conn_"
    }
}
