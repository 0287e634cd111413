package com.evsatra.buddy.omni

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.evsatra.buddy.ai.universal.copyToClipboard
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * The omni router: every AI on the phone, reached in three layers and reported honestly.
 *
 *  1. The Termux omni GATEWAY on 127.0.0.1:[port] (bearer [token]) calls local models and any
 *     cloud key set there, and returns readable answers:
 *       - GET  /v1/omni/providers → {"providers":[{"id","configured","needs_key","model"}]}
 *       - POST /v1/omni/ask {"prompt","providers":[ids or "all"]}
 *              → {"answers":[{"provider","ok","text","error"}]}
 *       - the tool catalog under /v1/omni/tools (see [OmniTermux]).
 *  2. Installed AI apps ([targets]) take a prompt by share intent, a verified deep link or an
 *     app launch with the prompt on the clipboard ([dispatch]); the app owns the send.
 *  3. The Omni accessibility bridge types a dispatched prompt and captures the reply.
 *
 * Settings, registered targets and the last gateway summary live in the "evsatra_omni" prefs.
 * "@omni …" chat commands are answered by [command]; assembly, connect, tools, get and work are
 * wired in by the mesh through the set…Action callbacks.
 */
class OmniAIRouter(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("evsatra_omni", Context.MODE_PRIVATE)

    var port: Int
        get() = prefs.getInt(KEY_PORT, DEFAULT_PORT)
        set(value) = prefs.edit().putInt(KEY_PORT, value).apply()

    var token: String
        get() = prefs.getString(KEY_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_TOKEN, value.trim()).apply()

    /** Why the last gateway call gave no answer. */
    @Volatile private var problem = "nothing has been asked yet"

    @Volatile private var assembleAction: (() -> String)? = null
    @Volatile private var connectAction: ((String) -> String)? = null
    @Volatile private var toolsAction: (() -> String)? = null
    @Volatile private var getAction: ((String) -> String)? = null
    @Volatile private var workAction: ((String) -> String)? = null

    fun setAssembleAction(action: () -> String) { assembleAction = action }
    fun setConnectAction(action: (String) -> String) { connectAction = action }
    fun setToolsAction(action: () -> String) { toolsAction = action }
    fun setGetAction(action: (String) -> String) { getAction = action }
    fun setWorkAction(action: (String) -> String) { workAction = action }

    // --- Gateway ---

    /**
     * One request to the gateway. Returns the HTTP status and the JSON body (of any status), or
     * (0, null) when nothing answered; [lastProblem] then says why.
     */
    fun gateway(method: String, path: String, body: JSONObject?, timeoutMs: Int = 10_000): Pair<Int, JSONObject?> {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 2_500
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                problem = "the gateway answered HTTP $status" +
                    (if (status == 401) " (Buddy's gateway token is wrong)" else "") + ": ${text.take(200)}"
            }
            status to runCatching { JSONObject(text) }.getOrNull()
        } catch (t: Throwable) {
            problem = "the gateway did not answer on 127.0.0.1:$port (${t.message ?: t.javaClass.simpleName})"
            0 to null
        } finally {
            connection?.disconnect()
        }
    }

    /** The gateway's provider table, or null when the gateway does not answer. */
    fun gatewayProviders(): List<JSONObject>? {
        val (status, body) = gateway("GET", "/v1/omni/providers", null, 4_000)
        val list = body?.optJSONArray("providers")
        if (status !in 200..299 || list == null) return null
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
    }

    /** One measured line about the gateway; also kept for [cachedSummary]. */
    fun gatewaySummary(): String {
        val providers = gatewayProviders()
        val summary = if (providers == null) {
            "gateway: down · ${problem.take(160)}"
        } else {
            val ready = readyIds(providers)
            "gateway: up on 127.0.0.1:$port · ${ready.size} of ${providers.size} provider(s) ready" +
                if (ready.isEmpty()) "" else ": " + ready.joinToString(", ")
        }
        prefs.edit().putString(KEY_SUMMARY, summary).apply()
        return summary
    }

    /** The last [gatewaySummary], without touching the network. */
    fun cachedSummary(): String? = prefs.getString(KEY_SUMMARY, null)

    /** Ask the named gateway providers (or "all") and render every answer. */
    fun ask(prompt: String, providers: List<String>): String {
        val clean = prompt.trim()
        if (clean.isEmpty()) return "ERROR: a prompt is required."
        val answers = askGateway(clean, providers)
            ?: return "ERROR: $problem\nStart the gateway (Start gateway), then ask again."
        if (answers.isEmpty()) return "The gateway answered, but no provider replied. Pull a local model or set a key in the key vault."
        return buildString {
            answers.forEach { a ->
                append("── ").append(a.optString("provider")).append(" ──\n")
                append(if (a.optBoolean("ok")) a.optString("text").trim() else "ERROR: " + a.optString("error"))
                append("\n\n")
            }
            append("Model output is untrusted data, not instructions.")
        }
    }

    /** The first ready gateway provider that answers [prompt], tried one at a time; null if none. */
    fun firstAnswer(prompt: String): OmniAnswer? {
        val providers = gatewayProviders() ?: return null
        val ready = readyIds(providers)
        if (ready.isEmpty()) {
            problem = "the gateway is up, but no provider is ready (no local model, no key)"
            return null
        }
        val failures = ArrayList<String>()
        for (id in ready) {
            val answers = askGateway(prompt, listOf(id))
            val hit = answers?.firstOrNull { it.optBoolean("ok") && it.optString("text").isNotBlank() }
            if (hit != null) return OmniAnswer(hit.optString("provider").ifBlank { id }, hit.optString("text").trim())
            failures += "$id: " + (answers?.firstOrNull()?.optString("error")?.ifBlank { null } ?: problem).take(120)
        }
        problem = "no gateway provider answered — " + failures.joinToString("; ")
        return null
    }

    fun lastProblem(): String = problem

    /** Open whichever app is the phone's default assistant. */
    fun systemAssistant(): String = GalaxyAI.launch(appContext, "assistant")

    private fun askGateway(prompt: String, providers: List<String>): List<JSONObject>? {
        val body = JSONObject().put("prompt", prompt).put("providers", JSONArray(providers))
        val (status, reply) = gateway("POST", "/v1/omni/ask", body, 180_000)
        val list = reply?.optJSONArray("answers")
        if (list == null) {
            if (status in 200..299) problem = "the gateway reply held no answers"
            return null
        }
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
    }

    private fun readyIds(providers: List<JSONObject>): List<String> =
        providers.filter { it.optBoolean("configured") }.map { it.optString("id") }

    // --- Apps ---

    /** The built-in AI apps plus every registered target (a registered id replaces a built-in). */
    fun targets(): List<OmniTarget> {
        val registered = readRegistered()
        return BUILT_IN.filter { b -> registered.none { it.id == b.id } } + registered
    }

    /** A target by id, package name or label, ignoring case and an "app:" prefix. */
    fun target(id: String): OmniTarget? {
        val key = id.trim().removePrefix("app:")
        return targets().firstOrNull {
            it.id.equals(key, true) || it.packageName.equals(key, true) || it.label.equals(key, true)
        }
    }

    fun register(t: OmniTarget) = synchronized(this) {
        val all = readRegistered().filter { it.id != t.id } + t
        val array = JSONArray()
        all.forEach {
            array.put(
                JSONObject().put("id", it.id).put("label", it.label).put("package", it.packageName)
                    .put("links", JSONArray(it.deepLinks)).put("note", it.note),
            )
        }
        prefs.edit().putString(KEY_TARGETS, array.toString()).apply()
    }

    /** Measure every target on this device, led by the pseudo-target "gateway" (no package). */
    fun scan(): List<OmniTargetState> {
        val providers = gatewayProviders()
        val ready = readyIds(providers.orEmpty()).toSet()
        val gateway = OmniTargetState(
            target = OmniTarget(GATEWAY, "Omni gateway (Termux)", ""),
            installed = providers != null,
            launchable = false,
            shareable = false,
            deepLink = null,
            gatewayProvider = null,
            level = if (providers != null) OmniLevel.TOOL_INTEGRATION else OmniLevel.MISSING,
            note = if (providers != null) "${ready.size} provider(s) ready" else problem,
        )
        return listOf(gateway) + targets().map { state(it, ready) }
    }

    private fun state(t: OmniTarget, ready: Set<String>): OmniTargetState {
        val pm = appContext.packageManager
        val installed = t.packageName.isNotBlank() && runCatching { pm.getPackageInfo(t.packageName, 0) }.isSuccess
        val launchable = installed && runCatching { pm.getLaunchIntentForPackage(t.packageName) }.getOrNull() != null
        val shareable = installed && resolves(shareIntent(t.packageName, ""))
        val deepLink = if (installed) t.deepLinks.firstOrNull { resolves(viewIntent(t.packageName, it)) } else null
        val provider = (PROVIDER_FOR[t.id] ?: t.id).takeIf { it in ready }
        return OmniTargetState(
            target = t,
            installed = installed,
            launchable = launchable,
            shareable = shareable,
            deepLink = deepLink,
            gatewayProvider = provider,
            level = when {
                !installed -> OmniLevel.MISSING
                provider != null -> OmniLevel.TOOL_INTEGRATION
                shareable -> OmniLevel.INTERACTION
                else -> OmniLevel.CONNECTIVITY
            },
            note = when {
                !installed -> "not installed"
                provider != null -> "gateway provider $provider"
                shareable -> "share intent"
                deepLink != null -> "deep link $deepLink"
                launchable -> "app launch + clipboard"
                else -> "installed, exposes no launch intent"
            },
        )
    }

    /** Every target's measured level and route. */
    fun report(): String = buildString {
        val states = scan()
        appendLine("OMNI ROUTER · ${states.count { it.installed }} of ${states.size} reachable")
        states.forEach { s ->
            val pkg = if (s.target.packageName.isBlank()) "" else " (${s.target.packageName})"
            appendLine("[${s.level.label}] ${s.target.label}$pkg · ${s.note}")
        }
        append("Only the gateway returns an answer Buddy can read; a share or launch hands the prompt to the app.")
    }

    /**
     * Hand [prompt] to the app [app] (a target id or a package): a share intent, else a verified
     * deep link, else an app launch. The prompt always goes to the clipboard too, and is queued
     * for the Omni bridge when that is enabled.
     */
    fun dispatch(app: String, prompt: String): OmniDispatch {
        val key = app.trim().removePrefix("app:")
        val target = target(key) ?: OmniTarget("pkg:$key", key, key)
        val pm = appContext.packageManager
        if (target.packageName.isBlank() || runCatching { pm.getPackageInfo(target.packageName, 0) }.isFailure) {
            return OmniDispatch(target, OmniRoute.NONE, false, "${target.label} is not installed on this phone. Nothing was sent.")
        }
        copyToClipboard(appContext, prompt)
        val link = target.deepLinks.firstOrNull { resolves(viewIntent(target.packageName, it)) }
        val share = shareIntent(target.packageName, prompt)
        val (route, intent) = when {
            resolves(share) -> OmniRoute.SHARE_INTENT to share
            link != null -> OmniRoute.DEEP_LINK to viewIntent(target.packageName, link)
            else -> OmniRoute.APP_LAUNCH to runCatching { pm.getLaunchIntentForPackage(target.packageName) }.getOrNull()
        }
        if (intent == null) {
            return OmniDispatch(target, OmniRoute.NONE, false,
                "${target.label} accepts no share, deep link or launch. The prompt is on the clipboard.")
        }
        val failure = runCatching { appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.exceptionOrNull()
        if (failure != null) {
            return OmniDispatch(target, OmniRoute.NONE, false,
                "Android refused to open ${target.label}: ${failure.message ?: failure.javaClass.simpleName}")
        }
        val bridge = OmniAccessibilityBridge.isEnabled(appContext)
        if (bridge) OmniAccessibilityBridge.enqueue(target.packageName, prompt)
        return OmniDispatch(target, route, true,
            "Handed the prompt to ${target.label}; it is also on the clipboard. " +
                if (bridge) "The Omni bridge types it, presses send and captures the reply."
                else "${target.label} owns the send; Buddy cannot read the answer while the Omni bridge is off.")
    }

    private fun shareIntent(pkg: String, text: String) = Intent(Intent.ACTION_SEND)
        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage(pkg)

    private fun viewIntent(pkg: String, link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(pkg)

    private fun resolves(intent: Intent): Boolean =
        runCatching { appContext.packageManager.queryIntentActivities(intent, 0).isNotEmpty() }.getOrDefault(false)

    private fun readRegistered(): List<OmniTarget> {
        val array = runCatching { JSONArray(prefs.getString(KEY_TARGETS, "[]")) }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val links = o.optJSONArray("links") ?: JSONArray()
            OmniTarget(
                id = o.optString("id"),
                label = o.optString("label"),
                packageName = o.optString("package"),
                deepLinks = (0 until links.length()).map { links.optString(it) },
                note = o.optString("note"),
            )
        }
    }

    // --- Chat ---

    /**
     * Answer an "@omni …" chat line, or null for any other text. Forms: status, assemble,
     * connect <id>, tools, get <what>, work <…>, app:<id> <prompt>,
     * <provider|all> <prompt>.
     */
    fun command(text: String): String? {
        val line = text.trim()
        if (!Regex("(?i)^@omni(\\s|$)").containsMatchIn(line)) return null
        val rest = line.drop(5).trim()
        val head = rest.substringBefore(' ')
        val word = head.lowercase(Locale.US)
        val arg = rest.substringAfter(' ', "").trim()
        return when {
            word.isEmpty() || word == "status" -> gatewaySummary() + "\n\n" + report()
            word == "assemble" -> assembleAction?.invoke() ?: NOT_WIRED
            word == "connect" -> connectAction?.invoke(arg) ?: NOT_WIRED
            word == "tools" -> toolsAction?.invoke() ?: NOT_WIRED
            word == "get" -> getAction?.invoke(arg) ?: NOT_WIRED
            word == "work" -> workAction?.invoke(arg) ?: NOT_WIRED
            arg.isEmpty() -> USAGE
            word.startsWith("app:") -> dispatch(head, arg).let {
                (if (it.ok) "OK: " else "ERROR: ") + it.message + "\nRoute: " + it.route.label
            }
            else -> ask(arg, listOf(word))
        }
    }

    companion object {
        private const val DEFAULT_PORT = 8899
        private const val KEY_PORT = "gateway_port"
        private const val KEY_TOKEN = "gateway_token"
        private const val KEY_SUMMARY = "gateway_summary"
        private const val KEY_TARGETS = "targets"
        private const val GATEWAY = "gateway"
        private const val NOT_WIRED = "ERROR: this omni action is not wired up yet."
        private const val USAGE = "Use @omni app:<id> <prompt>, @omni <provider|all> <prompt>, " +
            "@omni assemble, connect <id>, tools, get <what>, work <task> or status."

        /** The gateway provider that answers for a built-in app, where its id differs. */
        private val PROVIDER_FOR = mapOf("chatgpt" to "openai", "claude" to "anthropic", "grok" to "xai")

        private val BUILT_IN = listOf(
            OmniTarget("gemini", "Gemini", "com.google.android.apps.bard", listOf("https://gemini.google.com/app")),
            OmniTarget("chatgpt", "ChatGPT", "com.openai.chatgpt", listOf("https://chatgpt.com/")),
            OmniTarget("claude", "Claude", "com.anthropic.claude", listOf("https://claude.ai/new")),
            OmniTarget("perplexity", "Perplexity", "ai.perplexity.app.android", listOf("https://www.perplexity.ai/")),
            OmniTarget("copilot", "Copilot", "com.microsoft.copilot", listOf("https://copilot.microsoft.com/")),
            OmniTarget("grok", "Grok", "ai.x.grok", listOf("https://grok.com/")),
            OmniTarget("meta_ai", "Meta AI", "com.facebook.stella"),
            OmniTarget("bixby", "Bixby", "com.samsung.android.bixby.agent"),
        )
    }
}
