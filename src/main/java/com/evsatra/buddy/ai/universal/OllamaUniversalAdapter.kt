/*
 * Talks to an Ollama daemon over its HTTP API. The rootOf helper reduces the stored URL to the
 * server root, auth adds a bearer header when a token exists, and chat posts a single
 * non-streaming chat request. The probe lists installed models through /api/tags, then runs a
 * one-word test chat, so success means inference works and not just that the daemon answers. The
 * call method sends the user's prompt through the same chat helper and extracts message.content
 * from the reply.
 */
package com.evsatra.buddy.ai.universal

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ollama running as a local runtime.
 */
class OllamaUniversalAdapter(
    private val token: (UniversalTarget) -> String = { "" },
) : UniversalAdapter {
    override val id = "ollama"
    override val label = "Ollama"
    override val environment = UniversalEnvironment.LOCAL_RUNTIME

    // Failures before the chat step carry only a message. Once the tag list succeeds, both the
    // failure and the success results report the endpoint, the models and the latency measured
    // from the start of the probe.
    override fun probe(target: UniversalTarget): ProbeOutcome {
        val start = SystemClock.elapsedRealtime()
        val base = rootOf(target.url) ?: return ProbeOutcome(false, IntegrationLevel.DIRECT_PROTOCOL, "No URL is stored.")
        val tags = UHttp.request("GET", "$base/api/tags", headers = auth(target), connectTimeoutMs = 3_000, readTimeoutMs = 10_000)
        if (!tags.ok) {
            return ProbeOutcome(false, IntegrationLevel.DIRECT_PROTOCOL, UHttp.error(tags))
        }
        val models = parseOllamaModels(tags.body)
        // A configured model wins; otherwise the first model the daemon lists is used for the test
        // chat.
        val model = target.model.trim().ifBlank { models.firstOrNull().orEmpty() }
        if (model.isEmpty()) {
            return ProbeOutcome(
                false,
                IntegrationLevel.DIRECT_PROTOCOL,
                "Ollama is running but has no chat model installed. Run `ollama pull` in Termux.",
            )
        }
        // A tags list only proves the daemon is up, not that it can infer.
        val reply = chat(target, base, model, "Reply with the single word OK.", "")
        val elapsed = SystemClock.elapsedRealtime() - start
        if (!reply.ok) {
            return ProbeOutcome(
                false,
                IntegrationLevel.DIRECT_PROTOCOL,
                "Ollama listed ${models.size} model(s) but inference failed: ${UHttp.error(reply)}",
                endpoint = base,
                model = model,
                models = models,
                latencyMs = elapsed,
            )
        }
        return ProbeOutcome(
            ok = true,
            level = IntegrationLevel.DIRECT_PROTOCOL,
            message = "Ollama answered with " + model + "" + elapsed + "" + models.size + " model(s).",
            endpoint = base,
            model = model,
            models = models,
            capabilities = listOf(UniversalCapability.CHAT, UniversalCapability.MODELS),
            latencyMs = elapsed,
        )
    }

    override fun call(target: UniversalTarget, prompt: String, system: String): CallOutcome {
        val start = SystemClock.elapsedRealtime()
        val base = rootOf(target.url) ?: return CallOutcome(false, message = "No URL is stored.")
        // Unlike probe, call does not fall back to an installed model; a blank model stops here
        // without sending a request.
        val model = target.model.trim().ifBlank { return CallOutcome(false, message = "No model is selected.") }
        val reply = chat(target, base, model, prompt, system)
        val elapsed = SystemClock.elapsedRealtime() - start
        if (!reply.ok) return CallOutcome(false, "", UHttp.error(reply), model, elapsed)
        // Any parse failure or missing message or content field collapses to an empty string,
        // which the blank check below turns into an error.
        val text = try {
            JSONObject(reply.body).optJSONObject("message")?.optString("content").orEmpty()
        } catch (_: Throwable) {
            ""
        }
        if (text.isBlank()) {
            return CallOutcome(false, "", "Ollama returned an empty reply.", model, elapsed)
        }
        return CallOutcome(true, text, "", model, elapsed)
    }

    // Builds the messages with an optional system entry first, then the user entry. Setting stream
    // to false makes the reply a single JSON object that call can parse whole. The 180 s read
    // timeout allows for slow local generation.
    private fun chat(target: UniversalTarget, base: String, model: String, prompt: String, system: String): UReply {
        val messages = JSONArray()
        if (system.isNotBlank()) messages.put(JSONObject().put("role", "system").put("content", system))
        messages.put(JSONObject().put("role", "user").put("content", prompt))
        val body = JSONObject()
            .put("model", model)
            .put("stream", false)
            .put("messages", messages)
        return UHttp.request(
            "POST",
            "$base/api/chat",
            body.toString(),
            auth(target),
            connectTimeoutMs = 5_000,
            readTimeoutMs = 180_000,
        )
    }

    private fun rootOf(raw: String): String? =
        raw.trim().trimEnd('/').removeSuffix("/v1").trimEnd('/').ifBlank { null }

    // A token that is blank after trimming means no Authorization header is sent at all.
    private fun auth(target: UniversalTarget): Map<String, String> {
        val key = token(target).trim()
        return if (key.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $key")
    }
}
