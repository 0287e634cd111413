/*
 * Probes an OpenAI-style server by trying each base URL from openAiBases in turn, sending GET
 * /models until one returns a non-empty id list, then running one short completion to confirm
 * inference works. call skips probing and posts straight to the first base with the stored model,
 * then reads the first choice's message content. Both paths build requests through chat and attach
 * a bearer header from the constructor's token function. Latency runs from the start of each
 * method, so the probe figure includes model listing.
 */
package com.evsatra.buddy.ai.universal

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The generic OpenAI-compatible adapter: any server that answers `/models` and
 * `/chat/completions` is reached through it. A target only supplies a base URL and a model id.
 *
 * The [label] names the protocol, and a probe reports what the concrete server listed.
 */
class OpenAiUniversalAdapter(
    /** Resolves the stored credential for a target; empty by default. */
    private val token: (UniversalTarget) -> String = { "" },
) : UniversalAdapter {

    override val id = "openai"
    override val label = "OpenAI-compatible endpoint"
    override val environment = UniversalEnvironment.LOCAL_RUNTIME

    override fun probe(target: UniversalTarget): ProbeOutcome {
        val start = SystemClock.elapsedRealtime()
        // Stays empty until some base yields model ids; the emptiness check after the loop treats
        // that as total failure.
        var endpoint = ""
        var models: List<String> = emptyList()
        // Overwritten on each failed base, so the final message reports only the last candidate
        // tried.
        var lastError = ""
        for (base in openAiBases(target.url)) {
            val reply = UHttp.request(
                "GET", "$base/models", headers = authHeaders(target), connectTimeoutMs = 3_000, readTimeoutMs = 10_000,
            )
            if (!reply.ok) { lastError = UHttp.error(reply); continue }
            val ids = parseModelIds(reply.body)
            if (ids.isNotEmpty()) { endpoint = base; models = ids; break }
            // A successful reply with no parseable ids still counts as failure, and the loop moves
            // on to the next base.
            lastError = "the endpoint answered /models without a chat model list"
        }
        if (endpoint.isEmpty()) {
            return ProbeOutcome(false, IntegrationLevel.DIRECT_PROTOCOL, "No usable model list: $lastError")
        }

        // A listed model proves only that the server is alive. Drive one tiny real
        // completion with it so a runtime that enumerates models it cannot serve does
        // not report "connected" and then fail every real request.
        val model = target.model.trim().ifBlank { models.first() }
        // Passing an empty system prompt makes chat send only the user message.
        val exchange = chat(target, endpoint, model, "Reply with the single word OK.", system = "")
        // Measured from the probe's start, so this covers every /models attempt plus the test
        // completion.
        val latency = SystemClock.elapsedRealtime() - start
        if (!exchange.ok) {
            return ProbeOutcome(
                false, IntegrationLevel.DIRECT_PROTOCOL,
                "Listed ${models.size} model(s) but inference failed: ${UHttp.error(exchange)}",
                endpoint = endpoint, model = model, models = models, latencyMs = latency,
            )
        }
        return ProbeOutcome(
            ok = true,
            level = IntegrationLevel.DIRECT_PROTOCOL,
            message = "Answered with $model in $latency ms; ${models.size} model(s) listed.",
            endpoint = endpoint,
            model = model,
            models = models,
            capabilities = listOf(UniversalCapability.CHAT, UniversalCapability.MODELS, UniversalCapability.TOOLS),
            latencyMs = latency,
        )
    }

    override fun call(target: UniversalTarget, prompt: String, system: String): CallOutcome {
        val start = SystemClock.elapsedRealtime()
        // Only the first candidate base is used, with no fallback to later ones as probe has.
        val endpoint = openAiBases(target.url).firstOrNull() ?: ""
        if (endpoint.isEmpty()) {
            return CallOutcome(false, "", "No endpoint URL is stored.", "", 0)
        }
        val model = target.model.trim()
        // Unlike probe, there is no fallback to a listed model, so a blank stored model fails
        // here.
        if (model.isEmpty()) {
            return CallOutcome(false, "", "No model is selected for this endpoint.", "", 0)
        }

        val exchange = chat(target, endpoint, model, prompt, system)
        val latency = SystemClock.elapsedRealtime() - start
        if (!exchange.ok) {
            return CallOutcome(false, "", UHttp.error(exchange), model, latency)
        }
        // Any parse error or missing choices, message or content yields empty text, which the
        // blank check below reports as an empty reply.
        val text = runCatching {
            JSONObject(exchange.body).optJSONArray("choices")
                ?.optJSONObject(0)?.optJSONObject("message")?.optString("content").orEmpty()
        }.getOrDefault("")
        if (text.isBlank()) {
            return CallOutcome(false, "", "The endpoint returned an empty reply.", model, latency)
        }
        return CallOutcome(true, text, "", model, latency)
    }

    private fun chat(target: UniversalTarget, endpoint: String, model: String, prompt: String, system: String): UReply {
        val messages = JSONArray()
        // A blank system prompt is left out entirely rather than sent as an empty system message.
        if (system.isNotBlank()) messages.put(JSONObject().put("role", "system").put("content", system))
        messages.put(JSONObject().put("role", "user").put("content", prompt))
        val body = JSONObject().put("model", model).put("temperature", 0.3).put("messages", messages)
        // The 180 s read timeout is far longer than the 10 s used for /models, leaving room for
        // slow generation.
        return UHttp.request(
            "POST", "$endpoint/chat/completions", body.toString(), authHeaders(target),
            connectTimeoutMs = 5_000, readTimeoutMs = 180_000,
        )
    }

    private fun authHeaders(target: UniversalTarget): Map<String, String> {
        val key = token(target).trim()
        // A blank or whitespace-only token sends no Authorization header at all.
        return if (key.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $key")
    }
}
