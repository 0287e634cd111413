/*
 * Connects an MCP server to the universal adapter interface. Each entry point normalizes the
 * stored URL with mcpUrl and builds a fresh McpClient with the per-target token, so no session
 * survives between calls. The call method must run initialize before listTools. It then picks a
 * prompt-shaped tool through promptTool and wraps the prompt into that tool's arguments. The
 * callTool method skips tool discovery and sends the caller's arguments after the same initialize
 * step.
 */
package com.evsatra.buddy.ai.universal

import android.os.SystemClock
import org.json.JSONObject

/**
 * MCP servers. This adapter's [call] looks for a tool whose input schema
 * accepts a plain prompt and calls it. For anything addressed precisely,
 * the model should use `action=mcp_call` with a real tool name and arguments.
 */
class McpUniversalAdapter(
    private val token: (UniversalTarget) -> String = { "" },
) : UniversalAdapter {
    override val id = "mcp"
    override val label = "MCP server"
    override val environment = UniversalEnvironment.AGENT_RUNTIME

    // Capabilities are reported only when the client probe succeeds. The level stays AGENT_TOOL
    // either way, and an empty URL returns before any network use.
    override fun probe(target: UniversalTarget): ProbeOutcome {
        val url = mcpUrl(target.url)
        if (url.isEmpty()) {
            return ProbeOutcome(false, IntegrationLevel.AGENT_TOOL, "No MCP URL is stored.")
        }
        val probe = McpClient(url, token(target)).probe()
        return ProbeOutcome(
            ok = probe.ok,
            level = IntegrationLevel.AGENT_TOOL,
            message = probe.message,
            endpoint = url,
            tools = probe.tools,
            capabilities = if (probe.ok) listOf(UniversalCapability.MCP_TOOLS, UniversalCapability.TOOLS) else emptyList(),
            latencyMs = probe.latencyMs,
        )
    }

    override fun call(target: UniversalTarget, prompt: String, system: String): CallOutcome {
        val start = SystemClock.elapsedRealtime()
        val url = mcpUrl(target.url)
        if (url.isEmpty()) return CallOutcome(false, message = "No MCP URL is stored.")
        val client = McpClient(url, token(target))
        // The handshake must come before listing or calling tools; a failed handshake ends the
        // call with the client's error text.
        client.initialize().let { init ->
            if (!init.ok) return CallOutcome(false, message = init.error)
        }
        val tools = client.listTools()
        if (tools.isEmpty()) return CallOutcome(false, message = "The MCP server listed no tools.")
        // When no tool qualifies, the failure message lists every tool name so the model can
        // switch to an explicit mcp_call.
        val (name, property) = promptTool(tools)
            ?: return CallOutcome(
                false,
                message = "No MCP tool accepts a plain prompt. Available tools: ${tools.joinToString(", ") { it.optString("name") }}. " +
                    "Use action=mcp_call with a tool name and JSON arguments.",
            )
        val arguments = JSONObject().put(property, prompt)
        // The system text goes in an extra argument named system only when it is not blank,
        // whether or not the chosen tool's schema declares it.
        if (system.isNotBlank()) arguments.put("system", system)
        val (text, error) = client.callTool(name, arguments)
        // Elapsed time covers the handshake, the tool listing and the tool call, not only the call
        // itself.
        val elapsed = SystemClock.elapsedRealtime() - start
        return if (error.isNotBlank()) {
            CallOutcome(false, "", error, name, elapsed)
        } else {
            CallOutcome(true, text, "", name, elapsed)
        }
    }

    /** Calls one specific tool. */
    fun callTool(target: UniversalTarget, tool: String, arguments: JSONObject): CallOutcome {
        val start = SystemClock.elapsedRealtime()
        val client = McpClient(mcpUrl(target.url), token(target))
        client.initialize().let { init -> if (!init.ok) return CallOutcome(false, message = init.error) }
        val (text, error) = client.callTool(tool, arguments)
        val elapsed = SystemClock.elapsedRealtime() - start
        return if (error.isNotBlank()) CallOutcome(false, "", error, tool, elapsed)
        else CallOutcome(true, text, "", tool, elapsed)
    }

    private fun mcpUrl(raw: String): String {
        val base = raw.trim()
        if (base.isEmpty()) return ""
        return if (base.endsWith("/mcp") || base.contains("/mcp/")) base
        else base.trimEnd('/') + "/mcp"
    }

    // Scans tools in server order and returns the first one whose inputSchema.properties holds any
    // preferred key, taking that tool's earliest key in the preferred list. So a tool that has
    // only text, listed before a tool that has prompt, still wins. Tools without a schema or with
    // a blank name are skipped, and null means none fit.
    private fun promptTool(tools: List<JSONObject>): Pair<String, String>? {
        val preferred = listOf("prompt", "query", "message", "input", "question", "text", "task")
        for (tool in tools) {
            val properties = tool.optJSONObject("inputSchema")?.optJSONObject("properties") ?: continue
            val property = preferred.firstOrNull { properties.has(it) } ?: continue
            val name = tool.optString("name")
            if (name.isNotBlank()) return name to property
        }
        return null
    }
}
