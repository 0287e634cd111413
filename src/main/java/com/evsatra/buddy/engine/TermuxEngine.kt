/*
 * Runs and talks to a local engine process inside Termux, from setup through everyday requests.
 * Pairing checks the engine directory through the shell and stores a random bearer token both in
 * private preferences and in a file under ~/.evsatra-engine. It then launches run.sh detached and
 * polls /health until the engine answers. Most later calls build a fresh EngineClient from the
 * stored port and token, send one HTTP request and turn the EngineReply into text that starts with
 * "OK:" or "ERROR:", or into a rendered report. Several calls sleep and block for seconds to
 * minutes, so they do not suit a UI thread.
 */
package com.evsatra.buddy.engine

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.evsatra.buddy.studio.TermuxShell
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no settings in fields. Every property reads from or writes to preferences on each access,
 * so a change made through one instance is seen by the next read in any other.
 */
class TermuxEngine(context: Context) {

    /**
     * Keeps the application context rather than the one passed in, so holding this object does not
     * keep an activity alive.
     */
    private val appContext = context.applicationContext
    /**
     * The keys port, dir, strategy, last_task and token all live in this one private preferences
     * file.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences("evsatra_engine", Context.MODE_PRIVATE)
    private val shell = TermuxShell(appContext)

    /**
     * Falls back to DEFAULT_PORT when the key was never set. pair only stores ports in
     * 1024..65535, but this setter itself accepts any Int.
     */
    var port: Int
        get() = prefs.getInt("port", DEFAULT_PORT)
        set(value) = prefs.edit().putInt("port", value).apply()

    /**
     * The value is trimmed when stored. An empty value counts as not paired, because paired()
     * needs a non-blank directory.
     */
    var directory: String
        get() = prefs.getString("dir", "") ?: ""
        set(value) = prefs.edit().putString("dir", value.trim()).apply()

    /**
     * Defaults to "auto" when the key is absent. The empty-string null fallback is turned back
     * into "auto" by runTask's ifBlank.
     */
    var strategy: String
        get() = prefs.getString("strategy", "auto") ?: ""
        set(value) = prefs.edit().putString("strategy", value).apply()

    /**
     * Only runTask writes this, when the engine returns a non-blank task id. status shows it.
     */
    var lastTaskId: String
        get() = prefs.getString("last_task", "") ?: ""
        set(value) = prefs.edit().putString("last_task", value).apply()

    /**
     * Private, so the secret only reaches EngineClient and the shell command in pair. status
     * prints only its length.
     */
    private var token: String
        get() = prefs.getString("token", "") ?: ""
        set(value) = prefs.edit().putString("token", value).apply()

    /**
     * Both the token and the directory must be non-blank. Port is not checked because it always
     * has a default.
     */
    fun paired(): Boolean = token.isNotBlank() && directory.isNotBlank()

    /**
     * Built fresh on every call, so it reflects the port and token stored at that moment. A client
     * built earlier keeps the old values.
     */
    private fun client() = EngineClient(port, token)

    // region pair

    /**
     * Pairing = prove the engine directory exists, store the bearer token inside Termux,
     * and start the engine. We verify the engine is really there before trying to start
     * anything out of it.
     */
    fun pair(rawPath: String, rawPort: Int): String {
        // A non-null problem means Termux cannot run commands, so pairing stops before any stored
        // setting changes.
        shell.problem()?.let { return "ERROR: $it" }
        // Blank input falls back to DEFAULT_DIR.
        val dir = rawPath.trim().ifBlank { DEFAULT_DIR }
        // Any port outside 1024..65535, for example 80 or 70000, silently becomes DEFAULT_PORT.
        val listenPort = if (rawPort in 1024..65535) rawPort else DEFAULT_PORT

        // The marker is echoed only when both tests succeed. Checking stdout for it does not
        // depend on how the shell reports exit codes or what else it prints.
        val check = shell.run(
            "test -f ${shell.quote("$dir/main.py")} && test -d ${shell.quote("$dir/engine")} && " +
                "echo BUDDY_ENGINE", 25_000L
        )
        // Nothing has been saved yet at this point, so a wrong path leaves the previous pairing
        // untouched.
        if (!check.stdout.contains("BUDDY_ENGINE")) {
            return "ERROR: $dir has no main.py and engine/ directory. Copy termux-engine/ " +
                "from the review bundle into Termux first, for example:\n" +
                "  mkdir -p $DEFAULT_DIR && unzip the folder there"
        }

        // Directory and port are saved before the token write and the start, so client() below
        // already uses listenPort and the token. They stay saved even if a later step returns an
        // error. The running engine is still reached on the port it was paired with.
        val previous = client()
        directory = dir
        port = listenPort
        // A stored token of at least 32 characters is reused, so re-pairing keeps the credential
        // an engine may already hold.
        val freshToken = ensureToken()
        // The token travels base64-encoded and is decoded inside Termux, so the command line
        // carries only base64 characters. chmod 600 limits the file to the Termux user.
        // BUDDY_TOKEN prints only if every step in the && chain succeeds.
        val tokenWrite = shell.run(
            "mkdir -p ~/.evsatra-engine && printf %s " +
                shell.quote(Base64.encodeToString(freshToken.toByteArray(), Base64.NO_WRAP)) +
                " | base64 -d > ~/.evsatra-engine/token && chmod 600 ~/.evsatra-engine/token && echo BUDDY_TOKEN",
            30_000L
        )
        // By now ensureToken has already saved the token in preferences, but no engine has been
        // stopped or started. Shell output in the message is cut to 300 characters.
        if (!tokenWrite.stdout.contains("BUDDY_TOKEN")) {
            return "ERROR: could not write the pairing token: ${tokenWrite.combined().take(300)}"
        }

        // Stop a previous instance before starting on the new port/dir. run.sh is started
        // detached under setsid so it keeps running after the shell call returns.
        runCatching { previous.post("/shutdown", body = null, timeoutMs = 4000) }
        // The semicolon means a chmod error does not stop the launch. The port reaches the engine
        // through BUDDY_ENGINE_PORT. The trailing & backgrounds the launch so the echo runs at
        // once, meaning BUDDY_STARTED shows the command was issued, not that the engine came up.
        val start = shell.run(
            "cd ${shell.quote(dir)} && chmod +x run.sh 2>/dev/null; " +
                "BUDDY_ENGINE_PORT=$listenPort setsid nohup ./run.sh >/dev/null 2>&1 < /dev/null & echo BUDDY_STARTED",
            30_000L
        )
        if (!start.stdout.contains("BUDDY_STARTED")) {
            return "ERROR: starting the engine failed: ${start.combined().take(400)}"
        }

        // Poll health briefly until the freshly started engine answers.
        repeat(28) {
            // Sleeping first gives the new process time to bind. 28 rounds of 700 ms add up to
            // 19.6 s, matching the 20 s in the failure message, though each health request can add
            // up to 4 s more.
            Thread.sleep(700)
            // Each round builds a client on the just-saved listenPort and token. The first Ok
            // returns the report. A Failed reply is retried on the next round.
            when (val reply = client().get("/health", timeoutMs = 4000)) {
                is EngineReply.Ok -> return buildString {
                    append("OK: paired and running.\n\n")
                    append(EngineHealth.from(reply.body).render())
                    append(
                        "\n\nNext: press Capabilities to see what this device can actually " +
                            "do. A local model (Ollama or an OpenAI-compatible server on " +
                            "127.0.0.1) is required before a task can produce an answer."
                    )
                }
                is EngineReply.Failed -> Unit
            }
        }
        // Reached only when no round got an Ok. The server log tail is appended so startup output
        // can be inspected.
        return "ERROR: the engine did not answer on 127.0.0.1:$listenPort within 20 s.\n" +
            "Log tail:\n${logTail()}"
    }

    /**
     * Returns the stored token unchanged when it has 32 or more characters. Otherwise it creates a
     * new one and saves it before returning.
     */
    private fun ensureToken(): String {
        val existing = token
        if (existing.length >= 32) return existing
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // Each of the 32 random bytes becomes two lowercase hex digits, with negative bytes
        // written unsigned (-1 gives "ff"), so a new token is 64 characters long.
        val generated = bytes.joinToString("") { "%02x".format(it) }
        token = generated
        return generated
    }

    // endregion

    // region inspect

    fun status(): String = buildString {
        append("BUDDY TERMUX ENGINE\n")
        append("Termux: ").append(shell.problem() ?: "ready").append('\n')
        // Returns early, so an unpaired setup sends no health request.
        if (!paired()) {
            append("Pairing: not set up\n")
            append("Copy termux-engine/ into Termux, then give its directory here and press Pair & start. Nothing else in this section works until then.")
            return@buildString
        }
        append("Directory: ").append(directory).append('\n')
        append("Bridge: 127.0.0.1:").append(port).append(" · token stored (").append(token.length).append(" chars)\n")
        // A Failed reply is written inline instead of ending the report, so directory, port and
        // strategy still show when the engine is down.
        when (val reply = client().get("/health", timeoutMs = 4500)) {
            is EngineReply.Ok -> append(EngineHealth.from(reply.body).render())
            is EngineReply.Failed -> append("Live: not answering — ").append(reply.message)
        }
        append('\n').append("Strategy: ").append(strategy)
        if (lastTaskId.isNotBlank()) append(" · last task ").append(lastTaskId)
    }

    /**
     * Unlike status and stop, this method, discover and frameworks do not check paired() first.
     * Any Failed reply is rendered by EngineClient.unreachable with the stored port.
     */
    fun capabilities(): String = when (val reply = client().get("/capabilities", timeoutMs = 20_000)) {
        is EngineReply.Ok -> EngineCaps.from(reply.body).render()
        is EngineReply.Failed -> EngineClient.unreachable(port, reply.message)
    }

    /**
     * A bodiless POST with a 60 s timeout, longer than the read-only calls around it.
     */
    fun discover(): String = when (val reply = client().post("/discover", body = null, timeoutMs = 60_000)) {
        is EngineReply.Ok -> {
            // Missing arrays and objects default to empty ones, so a partial reply still renders,
            // for example "Tools (0)" and "none answering".
            val tools = reply.body.optJSONArray("tools_available") ?: JSONArray()
            // The joined names are cut to 1200 characters, so the count in parentheses can be
            // larger than the number of names shown.
            val names = (0 until tools.length()).map { tools.optString(it) }
            val model = reply.body.optJSONObject("model") ?: JSONObject()
            "OK: rediscovered.\nTools (${names.size}): ${names.joinToString(", ").take(1200)}\n" +
                "Model: ${model.optString("model").ifBlank { "none answering" }}"
        }
        is EngineReply.Failed -> EngineClient.unreachable(port, reply.message)
    }

    fun frameworks(): String = when (val reply = client().get("/frameworks", timeoutMs = 15_000)) {
        is EngineReply.Ok -> {
            val fw = reply.body.optJSONObject("frameworks") ?: JSONObject()
            buildString {
                append("FRAMEWORK STATUS (real imports)\n")
                // Each key of the frameworks object is one framework, listed in the JSONObject's
                // key order. Version appears only when non-blank. An unavailable entry also gets
                // its detail, cut to 160 characters.
                fw.keys().forEach { name ->
                    val info = fw.optJSONObject(name) ?: JSONObject()
                    append("- ").append(name).append(": ")
                    append(if (info.optBoolean("available")) "available" else "unavailable")
                    if (info.optString("version").isNotBlank()) append(" ").append(info.optString("version"))
                    if (!info.optBoolean("available")) append(" — ").append(info.optString("detail").take(160))
                    append('\n')
                }
                append("\nInstall them in Termux with ./install-frameworks.sh. The engine works without them through the native strategy.")
            }
        }
        is EngineReply.Failed -> EngineClient.unreachable(port, reply.message)
    }

    /**
     * Checks pairing first and reports a failed shutdown together with the server log tail.
     */
    fun stop(): String {
        if (!paired()) return "ERROR: the engine is not paired."
        return when (val reply = client().post("/shutdown", body = null, timeoutMs = 8_000)) {
            is EngineReply.Ok -> "OK: the engine is stopping. The Termux process exits on its own; the token and logs stay in ~/.evsatra-engine."
            is EngineReply.Failed -> "ERROR: ${reply.message}\nLog tail:\n${logTail()}"
        }
    }

    /**
     * Reads the log through the shell rather than the HTTP bridge, so it still works when the
     * engine does not answer.
     */
    fun logTail(lines: Int = 25): String {
        // Errors such as a missing file go to /dev/null, so blank output is reported as no log.
        val tail = shell.run("tail -$lines ~/.evsatra-engine/server.log 2>/dev/null", 20_000L)
        return tail.stdout.trim().ifBlank { "no log at ~/.evsatra-engine/server.log" }
    }

    // endregion

    // region task

    /**
     * Runs a task through the engine. Reports failure verbatim and never claims completion
     * on a non-ok `ok`.
     */
    fun runTask(task: String, approveTools: Boolean, strategyOverride: String? = null): String {
        // Whitespace-only input counts as empty.
        val clean = task.trim()
        if (clean.isEmpty()) return "ERROR: describe the task first."
        if (!paired()) return "ERROR: pair the engine first."

        // A 5 s health check runs before the task, so an unreachable engine or a missing model
        // fails quickly instead of waiting on the 300 s task call.
        when (val health = client().get("/health", timeoutMs = 5_000)) {
            is EngineReply.Failed -> return EngineClient.unreachable(port, health.message)
            is EngineReply.Ok -> {
                val h = EngineHealth.from(health.body)
                // modelReady comes from the parsed health body. When it is false, the health
                // detail is appended, capped at 400 characters.
                if (!h.modelReady) {
                    return "ERROR: the engine is running but no local model answers, so it " +
                        "would have nothing to reason with.\nStart one in Termux:\n" +
                        "  pkg install ollama && ollama serve\n  ollama pull llama3.2\n\n" +
                        h.detail.take(400)
                }
            }
        }

        // The task is capped at 8000 characters and the step count is fixed at 4. A non-null
        // override replaces the stored strategy even when blank, so an override of "" with a
        // stored "native" ends up as "auto".
        val body = JSONObject()
            .put("task", clean.take(8000))
            .put("strategy", (strategyOverride ?: strategy).ifBlank { "auto" })
            .put("approve_tools", approveTools)
            .put("max_steps", 4)

        // A task may take minutes on-device; 300 s is the ceiling before the call is
        // reported as failed.
        return when (val reply = client().post("/task", body, timeoutMs = 300_000)) {
            is EngineReply.Ok -> {
                val result = EngineTaskResult.from(reply.body)
                // The id is saved even for a failed task, as long as the engine returned one.
                if (result.id.isNotBlank()) lastTaskId = result.id
                // A non-ok result shows only the error and id. render() is used only for ok
                // results.
                if (!result.ok) {
                    "ERROR: ${result.error}\n\nNothing is claimed as completed: the engine " +
                        "returned a failure for task ${result.id}."
                } else {
                    result.render()
                }
            }
            is EngineReply.Failed -> "ERROR: ${reply.message}\n\nThe task did not complete."
        }
    }

    // endregion

    // region ai manager

    // Everything below drives the engine's /ai endpoints. Install polling reports the
    // engine's own job record.

    private fun requirePaired(): String? =
        if (paired()) null else "ERROR: the engine is not paired. Set its directory and press Pair & start first."

    fun hardware(): String {
        // Every /ai method starts with requirePaired and returns its message unchanged when
        // pairing is missing.
        requirePaired()?.let { return it }
        return when (val reply = client().get("/ai/hardware", timeoutMs = 30_000)) {
            is EngineReply.Ok -> {
                // The summary and the trimmed report both come from the same parsed DeviceProfile.
                val profile = DeviceProfile.from(reply.body)
                profile.summary() + "\n\n" + profile.report.trim()
            }
            is EngineReply.Failed -> EngineClient.unreachable(port, reply.message)
        }
    }

    fun aiCatalog(type: String = ""): String {
        requirePaired()?.let { return it }
        // A blank type asks for the whole catalog. Otherwise the trimmed type goes into a type
        // query parameter.
        val query = if (type.isBlank()) "" else "?type=${type.trim()}"
        return when (val reply = client().get("/ai/catalog$query", timeoutMs = 60_000)) {
            is EngineReply.Ok -> {
                val rows = ArrayList<CatalogEntry>()
                reply.body.optJSONArray("rows")?.let { array ->
                    for (i in 0 until array.length()) {
                        // Entries that are not objects are skipped. The same reply body also
                        // supplies the DeviceProfile passed to CatalogView.
                        array.optJSONObject(i)?.let { rows.add(CatalogEntry.from(it)) }
                    }
                }
                CatalogView(rows, DeviceProfile.from(reply.body)).render()
            }
            is EngineReply.Failed -> EngineClient.unreachable(port, reply.message)
        }
    }

    fun aiPlan(ids: List<String>): String {
        requirePaired()?.let { return it }
        val body = JSONObject()
        // With an empty list, no ids key is sent and the body is an empty JSON object.
        if (ids.isNotEmpty()) body.put("ids", JSONArray().also { a -> ids.forEach { a.put(it) } })
        return when (val reply = client().post("/ai/plan", body, timeoutMs = 60_000)) {
            is EngineReply.Ok -> AcquirePlan.from(reply.body).render()
            is EngineReply.Failed -> EngineClient.unreachable(port, reply.message)
        }
    }

    /**
     * Starts an install and polls the engine's own job record until it reaches a terminal
     * state or the wait limit runs out.
     */
    fun aiInstall(resourceId: String, allowLarge: Boolean): String {
        val id = resourceId.trim()
        if (id.isEmpty()) return "ERROR: give a catalog id, for example llama3.2-1b"
        // The id check comes before the pairing check, so empty input reports its own error first.
        requirePaired()?.let { return it }
        val start = client().post(
            "/ai/install",
            JSONObject().put("id", id).put("allow_large", allowLarge),
            timeoutMs = 30_000
        )
        if (start !is EngineReply.Ok) {
            return "ERROR: ${(start as EngineReply.Failed).message}"
        }
        // The start reply must carry a job with a non-blank id, because polling addresses
        // /ai/jobs/<id>.
        val job = start.body.optJSONObject("job")
            ?: return "ERROR: the engine accepted the request but returned no job."
        val jobId = job.optString("id")
        if (jobId.isBlank()) return "ERROR: the engine returned a job without an id."

        // With a 2.5 s sleep per round, the 30-minute limit allows about 720 polls, each able to
        // add up to 15 s of request time.
        val deadline = System.currentTimeMillis() + MAX_INSTALL_WAIT_MS
        var lastStage = job.optString("stage")
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(2500)
            val reply = client().get("/ai/jobs/$jobId", timeoutMs = 15_000)
            // One Failed poll ends the wait at once. The job itself is left running on the engine
            // side, so the message points to Jobs instead of declaring the install failed.
            if (reply !is EngineReply.Ok) {
                if (reply is EngineReply.Failed) {
                    return "ERROR: lost contact with the engine: ${reply.message}" +
                        "\nJob $jobId continues in Termux. Press Jobs to check."
                }
                continue
            }
            // A reply without a job object is simply polled again rather than treated as finished.
            val current = reply.body.optJSONObject("job") ?: continue
            val parsed = InstallJob.from(current)
            // Keeps the latest non-blank stage for the timeout message.
            if (parsed.stage.isNotBlank()) lastStage = parsed.stage
            // Only status "succeeded" counts as success. Any other non-running status is reported
            // as not finished.
            if (!parsed.running) {
                return if (parsed.status == "succeeded") {
                    "OK: installed and tested.\n\n" + parsed.render()
                } else {
                    "ERROR: the install did not finish (${parsed.status}). No part of this " +
                        "is registered as usable.\n\n" + parsed.render()
                }
            }
        }
        // The job is left alone when time runs out, and no cancel request is sent.
        return "Job $jobId is still running after 30 minutes (stage: $lastStage). It keeps " +
            "running in Termux; press Jobs for its log. Nothing is reported as installed " +
            "until the engine says the test passed."
    }

    fun aiJobs(): String {
        requirePaired()?.let { return it }
        return when (val reply = client().get("/ai/jobs", timeoutMs = 20_000)) {
            is EngineReply.Ok -> {
                val jobs = reply.body.optJSONArray("jobs") ?: JSONArray()
                // An empty array, including one defaulted because the jobs key is missing,
                // produces the hint text.
                if (jobs.length() == 0) {
                    "No install jobs yet. Plan and Install run through the pipeline."
                } else buildString {
                    append("INSTALL JOBS\n")
                    for (i in 0 until jobs.length()) {
                        // Entries that are not objects are skipped. The stage goes in parentheses
                        // only when non-blank, and the error goes on an indented line cut to 200
                        // characters.
                        val j = jobs.optJSONObject(i) ?: continue
                        append("- ").append(j.optString("id")).append(" · ")
                            .append(j.optString("resource_id")).append(" → ")
                            .append(j.optString("status"))
                        if (j.optString("stage").isNotBlank()) append(" (").append(j.optString("stage")).append(')')
                        if (j.optString("error").isNotBlank()) append("\n    ").append(j.optString("error").take(200))
                        append('\n')
                    }
                }
            }
            is EngineReply.Failed -> EngineClient.unreachable(port, reply.message)
        }
    }

    /**
     * Fetches the same job record that aiInstall polls, but only once.
     */
    fun aiJob(jobId: String): String {
        val id = jobId.trim()
        if (id.isEmpty()) return "ERROR: give a job id from Jobs."
        requirePaired()?.let { return it }
        return when (val reply = client().get("/ai/jobs/$id", timeoutMs = 20_000)) {
            is EngineReply.Ok -> reply.body.optJSONObject("job")?.let { InstallJob.from(it).render() }
                ?: "ERROR: the engine returned no job."
            is EngineReply.Failed -> EngineClient.unreachable(port, reply.message)
        }
    }

    fun aiRegistry(): String {
        requirePaired()?.let { return it }
        return when (val reply = client().get("/ai/registry", timeoutMs = 30_000)) {
            is EngineReply.Ok -> {
                val resources = ArrayList<AiResource>()
                reply.body.optJSONArray("resources")?.let { array ->
                    for (i in 0 until array.length()) array.optJSONObject(i)?.let { resources.add(AiResource.from(it)) }
                }
                val tools = ArrayList<String>()
                reply.body.optJSONArray("tools")?.let { array ->
                    for (i in 0 until array.length()) {
                        // Each tool shows as "name · interaction". Entries in either array that
                        // are not objects are skipped.
                        array.optJSONObject(i)?.let { tools.add("${it.optString("name")} · ${it.optString("interaction")}") }
                    }
                }
                AiRegistryView(resources, tools).render()
            }
            is EngineReply.Failed -> EngineClient.unreachable(port, reply.message)
        }
    }

    fun aiTest(resourceId: String): String {
        val id = resourceId.trim()
        if (id.isEmpty()) return "ERROR: give a registry id."
        requirePaired()?.let { return it }
        return when (val reply = client().post("/ai/test/$id", body = null, timeoutMs = 300_000)) {
            is EngineReply.Ok -> {
                // optBoolean returns false when "ok" is missing, so a reply without it is reported
                // as a failed verification.
                val passed = reply.body.optBoolean("ok")
                val evidence = reply.body.optJSONObject("evidence")
                (if (passed) "OK: $id passed its stored verification step.\n\n" else
                    "ERROR: $id failed its verification: ${reply.body.optString("error")}\n\n") +
                    "EVIDENCE\n" + evidenceText(evidence)
            }
            is EngineReply.Failed -> "ERROR: ${reply.message}"
        }
    }

    /**
     * Any Ok reply is reported as removed, followed by whatever evidence the body carries.
     */
    fun aiRemove(resourceId: String): String {
        val id = resourceId.trim()
        if (id.isEmpty()) return "ERROR: give a registry id."
        requirePaired()?.let { return it }
        return when (val reply = client().post("/ai/remove/$id", body = null, timeoutMs = 180_000)) {
            is EngineReply.Ok -> "OK: $id was removed from the registry.\n\n" +
                evidenceText(reply.body.optJSONObject("evidence"))
            is EngineReply.Failed -> "ERROR: ${reply.message}"
        }
    }

    /**
     * Invokes a registered resource. Failure text is reported verbatim and is never folded
     * into an answer.
     */
    fun aiInvoke(resourceId: String, prompt: String): String {
        val id = resourceId.trim()
        if (id.isEmpty()) return "ERROR: give a registry id."
        if (prompt.trim().isEmpty()) return "ERROR: give a prompt."
        requirePaired()?.let { return it }
        // The id goes in both the path and the body. The prompt is trimmed and capped at 8000
        // characters.
        val body = JSONObject().put("id", id).put("prompt", prompt.trim().take(8000))
        return when (val reply = client().post("/ai/invoke/$id", body, timeoutMs = 300_000)) {
            is EngineReply.Ok -> {
                // A missing or false ok gives the error branch. Otherwise the trimmed text is
                // followed by an id, adapter and interaction line and by evidence capped at 600
                // characters.
                if (!reply.body.optBoolean("ok")) {
                    "ERROR: ${reply.body.optString("error")}\n\nInteraction level: " +
                        "${reply.body.optString("interaction")}. Nothing was answered."
                } else {
                    val text = reply.body.optString("text").trim()
                    "$text\n\n— $id · ${reply.body.optString("adapter")} · " +
                        "${reply.body.optString("interaction")}\n" +
                        evidenceText(reply.body.optJSONObject("evidence"), limit = 600)
                }
            }
            is EngineReply.Failed -> "ERROR: ${reply.message}"
        }
    }

    /**
     * Pretty-prints with two-space indentation and then cuts at the limit (900 by default), which
     * can end mid-JSON.
     */
    private fun evidenceText(json: JSONObject?, limit: Int = 900): String =
        if (json == null) "(the engine returned no evidence)"
        else json.toString(2).take(limit)

    // endregion

    companion object {
        // Used when the port preference is unset and when pair receives a port outside
        // 1024..65535.
        const val DEFAULT_PORT = 8791
        const val DEFAULT_DIR = "~/evsatra-engine"
        // 30 × 60 000 ms = 1 800 000 ms, the 30 minutes named in aiInstall's timeout message.
        private const val MAX_INSTALL_WAIT_MS = 30 * 60_000L
    }
}
