package com.evsatra.buddy.ai

import android.content.Context
import com.evsatra.buddy.bridge.AppLauncher
import com.evsatra.buddy.bridge.DeviceContext
import com.evsatra.buddy.browser.BrowserEngine
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.core.NotesStore
import com.evsatra.buddy.mesh.MeshServices
import com.evsatra.buddy.security.GuardResult
import com.evsatra.buddy.security.SecurityEngine
import org.json.JSONArray
import org.json.JSONObject

/**
 * The tools a model may call. Each tool is a name mapped to its [ToolSpec] and a handler that takes
 * the JSON arguments and returns a result starting with `OK:` or `ERROR:`; every call first passes
 * [SecurityEngine.authorize], and a refused call returns `BLOCKED: reason`. Names without a tool
 * here answer `ERROR: unknown tool <name>`.
 *
 * [mesh] is set by BuddyMesh after construction; the tools that read the service graph report an
 * error until then. [browser] is an optional browser; BuddyMesh passes null.
 */
class ToolRegistry(
    private val context: Context,
    private val prefs: BuddyPrefs,
    private val launcher: AppLauncher,
    private val notes: NotesStore,
    private val onStyleChanged: () -> Unit = NoOpToolAction,
    private val browser: BrowserEngine? = null,
    private val security: SecurityEngine,
) {
    var mesh: MeshServices? = null

    private class Tool(val spec: ToolSpec, val run: (JSONObject) -> String)

    private val tools = LinkedHashMap<String, Tool>()

    init {
        tool("remember", "Store a durable fact or preference about the user in memory.",
            params("text" to "The fact to remember.")) { args ->
            val entry = mesh?.memory?.remember(args.optString("text"))
            if (entry == null) "ERROR: nothing was stored (empty text, a secret, or memory not ready)."
            else "OK: remembered as ${entry.type.label}: ${entry.text.take(200)}"
        }
        tool("recall", "Search memory for entries relevant to a query.",
            params("query" to "What to look up.")) { args ->
            mesh?.memory?.contextFor(args.optString("query"))?.let { "OK:\n$it" } ?: "ERROR: memory is not ready."
        }
        tool("list_skills", "List the saved skills with their steps and triggers.", params()) {
            val skills = mesh?.skillStore?.all() ?: return@tool "ERROR: the skill store is not ready."
            if (skills.isEmpty()) "OK: no skills are saved." else "OK:\n" + skills.joinToString("\n", transform = SkillSummary)
        }
        tool("device_status", "Read the time, battery and connectivity of this phone.", params()) {
            "OK:\n" + DeviceContext.snapshot(context).trim()
        }
        tool("launch_app", "Open an installed app by its name or package.",
            params("app" to "The app label or package name.")) { args -> launcher.launch(args.optString("app")) }
    }

    fun specs(): List<ToolSpec> = tools.values.map { it.spec }

    /** Specs for the named tools; unknown names are skipped, so the list may be empty. */
    fun specsFor(names: List<String>): List<ToolSpec> = names.mapNotNull { tools[it]?.spec }

    fun toolNames(): List<String> = tools.keys.toList()

    fun execute(call: ToolCall): String {
        val tool = tools[call.name] ?: return "ERROR: unknown tool ${call.name}"
        val args = runCatching { JSONObject(call.arguments.ifBlank { "{}" }) }.getOrElse {
            return "ERROR: the arguments for ${call.name} are not a JSON object."
        }
        val verdict = security.authorize(call.name, args)
        if (verdict is GuardResult.Blocked) return "BLOCKED: ${verdict.reason}"
        return runCatching { tool.run(args) }.getOrElse { "ERROR: ${call.name} failed: ${it.message ?: it.javaClass.simpleName}" }
    }

    private fun tool(name: String, description: String, parameters: JSONObject, run: (JSONObject) -> String) {
        tools[name] = Tool(ToolSpec(name, description, parameters), run)
    }

    /** A JSON schema object whose string properties are all required. */
    private fun params(vararg properties: Pair<String, String>) = JSONObject()
        .put("type", "object")
        .put("properties", JSONObject().apply {
            properties.forEach { (name, description) -> put(name, JSONObject().put("type", "string").put("description", description)) }
        })
        .put("required", JSONArray(properties.map { it.first }))
}
