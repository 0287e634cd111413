/*
 * Speaks JSON-RPC 2.0 over HTTP POST to one MCP endpoint through UHttp: each public call builds a
 * request with a fresh id, and post sends it and turns the reply, plain JSON or an SSE stream,
 * into an Rpc. The session id the server returns is kept and sent in later headers, so initialize
 * should run before listTools or callTool on servers that issue sessions. probe chains initialize
 * and listTools and reports the elapsed time. The id counter and session id are mutable state
 * shared by every call on one instance.
 */
package com.evsatra.buddy.ai.universal

import android.os.SystemClock
import org.json.JSONObject

/**
 * A small Model Context Protocol client over streamable HTTP.
 *
 * Supports initialize, tools/list and tools/call.
 */
class McpClient(private val url: String, private val token: String = "") {
    /**
     * When ok is false, result is null and error holds the message; when ok is true, result is
     * never null, though it is empty if the reply had none.
     */
    data class Rpc(val ok: Boolean, val result: JSONObject?, val error: String)

    private var sessionId = ""
    /**
     * Incremented on every request, so calls on one client get distinct ids, which ssePayload uses
     * to pick the matching event.
     */
    private var nextId = 1

    fun probe(): McpProbe {
        val started = SystemClock.elapsedRealtime()
        val initialized = initialize()
        if (!initialized.ok) {
            return McpProbe(false, emptyList(), initialized.error,
                SystemClock.elapsedRealtime() - started)
        }
        val tools = listTools()
        val elapsed = SystemClock.elapsedRealtime() - started
        // An empty list also covers a failed tools/list, because listTools turns errors into an
        // empty list.
        if (tools.isEmpty()) {
            return McpProbe(false, emptyList(),
                "MCP initialize succeeded but tools/list returned no tools.", elapsed)
        }
        // Tools without a non-blank name are dropped, so names can be shorter than the count given
        // in the message.
        val names = tools.mapNotNull { it.optString("name").takeIf(String::isNotBlank) }
        return McpProbe(
            true, names,
            "MCP handshake succeeded with ${tools.size} tool(s) in $elapsed ms.", elapsed
        )
    }

    fun initialize(): Rpc {
        val response = request(
            "initialize",
            JSONObject()
                .put("protocolVersion", "2024-11-05")
                .put("capabilities", JSONObject())
                .put("clientInfo", JSONObject().put("name", "Evsatra Buddy").put("version", "1.7.0"))
        )
        if (!response.ok) return response
        // The initialized notification is best effort; its outcome is ignored.
        runCatching {
            // Sent after the initialize reply, so headers() already carries any session id that
            // reply set; it has no id because a JSON-RPC notification expects no response.
            UHttp.request(
                "POST", url,
                JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized").toString(),
                headers(), 3_000, 5_000
            )
        }
        return response
    }

    fun listTools(): List<JSONObject> {
        val response = request("tools/list", JSONObject())
        if (!response.ok) return emptyList()
        val tools = response.result?.optJSONArray("tools") ?: return emptyList()
        // Entries that are not JSON objects are skipped.
        return (0 until tools.length()).mapNotNull { tools.optJSONObject(it) }
    }

    /**
     * Returns text paired with an empty error on success, or empty text paired with an error; for
     * example, content [text "a", image] gives "a\n[image content omitted]", and blocks with a
     * blank type are dropped.
     */
    fun callTool(name: String, arguments: JSONObject): Pair<String, String> {
        val response = request("tools/call", JSONObject().put("name", name).put("arguments", arguments))
        if (!response.ok) return "" to response.error
        val result = response.result ?: return "" to "the tool returned no result"
        val content = result.optJSONArray("content")
        val blocks = ArrayList<String>()
        if (content != null) {
            for (i in 0 until content.length()) {
                val block = content.optJSONObject(i) ?: continue
                val type = block.optString("type")
                if (type == "text") blocks.add(block.optString("text"))
                else if (type.isNotBlank()) blocks.add("[${type} content omitted]")
            }
        }
        val text = blocks.joinToString("\n").trim()
        // An isError result reports the collected text, if any, as the error rather than as
        // output.
        if (result.optBoolean("isError", false)) return "" to text.ifBlank { "the MCP tool reported an error" }
        if (text.isBlank()) return "" to "the MCP tool returned no text content"
        return text to ""
    }

    private fun request(method: String, params: JSONObject?): Rpc {
        val payload = JSONObject().put("jsonrpc", "2.0").put("id", nextId++).put("method", method)
        if (params != null) payload.put("params", params)
        return post(payload)
    }

    private fun post(payload: JSONObject): Rpc {
        val response = UHttp.request("POST", url, payload.toString(), headers(), 5_000, 40_000)
        // Captured before the ok check, so even a failing reply can update the session id.
        if (response.sessionId.isNotBlank()) sessionId = response.sessionId
        if (!response.ok) return Rpc(false, null, UHttp.error(response))
        // An empty body counts as success with an empty result object.
        if (response.body.isBlank()) return Rpc(true, JSONObject(), "")
        val jsonText = if (response.contentType.contains("text/event-stream")) {
            // The request's own id selects the matching event out of the stream.
            ssePayload(response.body, payload.optInt("id", -1))
        } else response.body
        val json = runCatching { JSONObject(jsonText) }.getOrNull()
            ?: return Rpc(false, null, "the MCP reply was not JSON")
        json.optJSONObject("error")?.let {
            return Rpc(false, null, it.optString("message", "JSON-RPC error"))
        }
        return Rpc(true, json.optJSONObject("result") ?: JSONObject(), "")
    }

    private fun headers(): Map<String, String> {
        val result = HashMap<String, String>()
        result["Accept"] = "application/json, text/event-stream"
        result["MCP-Protocol-Version"] = "2024-11-05"
        if (token.isNotBlank()) result["Authorization"] = "Bearer $token"
        if (sessionId.isNotBlank()) result["Mcp-Session-Id"] = sessionId
        return result
    }

    /**
     * Picks the JSON payload of an SSE reply: the last data line whose id matches (or any JSON one
     * when [id] is negative), otherwise the first JSON data line, otherwise the raw body.
     */
    private fun ssePayload(body: String, id: Int): String {
        var fallback = ""
        body.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (!line.startsWith("data:")) return@forEach
            val data = line.removePrefix("data:").trim()
            val parsed = runCatching { JSONObject(data) }.getOrNull()
            // A matching line overwrites any earlier pick, so the last match wins.
            if (parsed != null && (id < 0 || parsed.optInt("id", -1) == id)) {
                fallback = data
                return@forEach
            }
            // Non-matching JSON is kept only while nothing has been chosen yet; a later match
            // still replaces it.
            if (fallback.isEmpty() && parsed != null) fallback = data
        }
        // If no data line parsed as JSON, the raw body is returned, and post reports it as not
        // JSON unless it parses as a whole.
        return fallback.ifBlank { body }
    }
}
