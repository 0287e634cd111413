/*
 * Runs model-assisted edits on an external Gradle project reached through a shell. A request
 * becomes a JSON list of files to change; each listed file is backed up and then fully rewritten
 * by the model, and the project is built with at most one repair pass. StudioStore holds the state
 * shared between steps: the bound path, granted permission levels, the pending plan, the build
 * command and the run history that undo and deploy read. Failures come back as text starting with
 * ERROR:, and private helpers pass their reason up through lastError. Each step needs its
 * permission level, and every step except status, grant and history also needs a bound project.
 */
package com.evsatra.buddy.studio

import android.content.Context
import com.evsatra.buddy.ai.AiResult
import com.evsatra.buddy.ai.ChatMessage
import com.evsatra.buddy.ai.ModelRouter
import com.evsatra.buddy.ai.network.AIUsageManager
import com.evsatra.buddy.core.BuddyPrefs
import com.evsatra.buddy.security.SecurityEngine
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * The Buddy Studio engine: inspect → plan → apply → build → repair → undo → deploy.
 *
 * It works on an external checkout inside Termux. Every change is additive, backed up
 * before it is written, and followed by a build; a failed build gets one repair attempt.
 * Nothing here installs or publishes on its own.
 */
class EvolutionEngine(
    context: Context,
    private val prefs: BuddyPrefs,
    private val router: ModelRouter,
    private val usage: AIUsageManager?,
    private val security: SecurityEngine?,
) {
    /**
     * Public so callers can read the same state the engine writes, such as the project path,
     * permission levels and runs.
     */
    val store = StudioStore(context)
    /**
     * Every file read, write, backup, restore and build goes through this shell, always with paths
     * relative to the bound project.
     */
    private val shell = TermuxShell(context)

    /** Last human-readable problem, returned when a step fails. */
    @Volatile private var lastError: String = ""

    // ---------------------------------------------------------------- status

    fun status(): String = buildString {
        // Needs no permission and no bound project, so it can always be shown, even before
        // anything is set up.
        appendLine("BUDDY STUDIO — evolution engine")
        val project = store.projectPath
        appendLine("Project: ${project.ifBlank { "not bound" }}")
        appendLine("Termux: ${shell.problem() ?: "ready"}")
        val levels = store.levels()
        append("Permissions: ")
        // Lists every DevLevel with its on or off state, so switched-off levels are shown too.
        append(DevLevel.values().joinToString(", ") { "${it.label} ${if (it in levels) "on" else "off"}" })
        appendLine()
        append("Model: ")
        append(router.default()?.provider?.label() ?: "no AI model connected")
        appendLine()
        append("Build command: ")
        append(store.testCommand.ifBlank { DEFAULT_BUILD })
        appendLine()
        // Shown only once a run exists; the file count is the files actually written, not the
        // files planned.
        store.lastRun()?.let {
            appendLine("Last run: ${it.id} · ${if (it.buildOk) "build passed" else "build failed"} · ${it.files.size} file(s)")
        }
        appendLine()
        append("Rules: additive only, backup before write, build evidence required, deploy needs ")
        append("approval, and a passing build is not device verification.")
    }

    // -------------------------------------------------------------- connect

    fun bind(rawPath: String): String {
        // Binding needs the OBSERVE level, so that level must be granted before any project can be
        // bound.
        ensure(DevLevel.OBSERVE)?.let { return it }
        shell.problem()?.let { return "ERROR: $it" }
        val path = rawPath.trim()
        if (path.isEmpty()) {
            return "ERROR: give the project directory inside Termux, for example ~/evsatra-buddy."
        }
        if (!shell.looksLikeProject(path)) {
            return "ERROR: $path does not contain settings.gradle.kts and app/. " +
                "Point Buddy at the unpacked Evsatra Buddy source in Termux."
        }
        // The path is stored only after every check has passed, so a rejected path leaves the
        // earlier binding in place.
        store.projectPath = path
        store.boundAt = System.currentTimeMillis()
        // The count is the number of non-blank lines in the tree listing, so it relies on one file
        // per line.
        val count = shell.tree(path, 400).lines().count { it.isNotBlank() }
        return "OK: bound $path ($count source file(s)).\n" +
            "Permissions: " + DevLevel.values().joinToString(", ") {
                "${it.label} ${if (store.has(it)) "on" else "off"}"
            }
    }

    // --------------------------------------------------------------- permit

    fun grant(level: DevLevel, enabled: Boolean): String {
        // Granting needs no permission itself; it is how the other steps get unlocked.
        store.grant(level, enabled)
        val levels = store.levels()
        val suffix = when {
            level == DevLevel.DEPLOY && enabled -> " Deploy still asks for approval on every action."
            else -> ""
        }
        // The full permission list is added only when a level is switched off. Enabling DEPLOY
        // adds a note that deploy still asks for approval.
        return "OK: ${level.label} ${if (enabled) "enabled." else "disabled."}" +
            "${if (!enabled) " Permissions now: " + DevLevel.values().joinToString(", ") { "${it.label} ${if (it in levels) "on" else "off"}" } else ""}" +
            suffix
    }

    // -------------------------------------------------------------- inspect

    fun inspect(): String {
        // Read-only: it lists files and git state without touching the project.
        ensure(DevLevel.OBSERVE)?.let { return it }
        val project = project() ?: return "ERROR: bind the project first."
        val tree = shell.tree(project)
        if (tree.isBlank()) return "ERROR: no Kotlin, XML or Gradle files were found under $project."
        val git = shell.gitStatus(project)
        return buildString {
            appendLine("OK: inspected $project")
            appendLine("Git: ${git.ifBlank { "not a git repository" }}")
            appendLine()
            appendLine("Source files:")
            // Caps the listing at 7,000 characters so a large tree cannot flood the reply.
            append(tree.take(7_000))
        }
    }

    // ------------------------------------------------------------- planning

    fun plan(request: String): String {
        // On failure, buildPlan has already stored the reason in lastError, so that text is what
        // the user sees.
        val built = buildPlan(request) ?: return lastError
        return built.render()
    }

    /**
     * Shared by plan and apply. It sets lastError on every null return and saves the checked plan
     * as the pending plan that apply can reuse.
     */
    private fun buildPlan(request: String): StudioPlan? {
        // The DESIGN check comes first, so apply without a pending plan needs DESIGN as well as
        // MODIFY.
        ensure(DevLevel.DESIGN)?.let { lastError = it; return null }
        val project = project() ?: run { lastError = "ERROR: bind the project first."; return null }
        val task = request.trim()
        if (task.isEmpty()) { lastError = "ERROR: describe the change you want."; return null }

        val user = buildString {
            appendLine("Task:")
            appendLine(task)
            appendLine()
            appendLine("Project context:")
            append(contextFor(project, task))
        }
        // complete sets lastError itself when it fails, so it is not overwritten here.
        val raw = complete(PLANNER_SYSTEM, user) ?: return null
        // Any text around the JSON is tolerated; only a missing or unparseable object is rejected.
        val json = extractJson(raw)
        if (json == null) {
            lastError = "ERROR: the planner did not return JSON. It said:\n" + raw.take(900)
            return null
        }
        // Quotes up to 900 characters of the raw answer in the error so the model's reply can be
        // seen.
        val plan = parsePlan(json, task)
        if (plan == null) {
            lastError = "ERROR: the plan listed no usable files. Raw:\n" + raw.take(900)
            return null
        }
        // validate sets its own lastError, and one bad entry rejects the whole plan.
        val validated = validate(plan, project) ?: return null
        // Only a plan that passed validation is stored, so a pending plan always has cleaned paths
        // and an action that matches the disk.
        store.savePlan(validated)
        return validated
    }

    /**
     * Builds the planner's view of the project: the file tree, the start of the app build script,
     * declarations of the key files, and files that match words from the request.
     */
    private fun contextFor(project: String, request: String): String = buildString {
        appendLine("File tree:")
        appendLine(shell.tree(project).take(5_000))
        appendLine()
        appendLine("app/build.gradle.kts:")
        appendLine(shell.head(project, "app/build.gradle.kts", 90))
        appendLine()
        for (key in KEY_FILES) {
            val symbols = shell.symbols(project, key, 60)
            if (symbols.isNotBlank()) {
                appendLine("$key declarations:")
                appendLine(symbols)
                appendLine()
            }
        }
        // Pull in the files most likely to be touched, found by simple keyword search.
        appendLine("Files mentioning the request:")
        // Example: "Add a Weather widget to settings" gives weather, widget and settings; add, a
        // and to are too short. Letters outside a to z split words, and at most four words are
        // searched.
        val words = request.lowercase(Locale.US).split(Regex("[^a-z0-9]+"))
            .filter { it.length > 4 }.distinct().take(4)
        for (word in words) {
            val hits = shell.grepFiles(project, word, 6)
            if (hits.isNotBlank()) appendLine("$word -> $hits")
        }
    }.trim()

    /**
     * Entries that are not objects or have a blank path are skipped. A missing action becomes
     * modify, and a missing summary gets a placeholder.
     */
    private fun parsePlan(json: JSONObject, request: String): StudioPlan? {
        val files = json.optJSONArray("files") ?: return null
        val edits = mutableListOf<StudioEdit>()
        for (i in 0 until files.length()) {
            val item = files.optJSONObject(i) ?: continue
            val path = item.optString("path")
            if (path.isBlank()) continue
            edits.add(
                StudioEdit(
                    path = path,
                    action = item.optString("action", "modify"),
                    why = item.optString("why"),
                )
            )
        }
        // Returns null rather than an empty plan, so the caller can quote the raw answer.
        if (edits.isEmpty()) return null
        return StudioPlan(
            summary = json.optString("summary", "No summary was given."),
            edits = edits,
            verification = json.optString("verification"),
            request = request,
        )
    }

    /** Reject paths that escape the project, are not source files, or would touch VCS data. */
    private fun validate(plan: StudioPlan, project: String): StudioPlan? {
        // With MAX_FILES at 4, a fifth entry rejects the whole plan instead of cutting it short.
        if (plan.edits.size > MAX_FILES) {
            lastError = "ERROR: the plan touches ${plan.edits.size} files; the limit is $MAX_FILES."
            return null
        }
        val sanitized = mutableListOf<StudioEdit>()
        for (edit in plan.edits) {
            // The cleaned path replaces the model's path, so later steps only ever see normalized,
            // allow-listed paths.
            val path = safePath(edit.path)
            if (path == null) {
                lastError = "ERROR: rejected ${edit.path}: only .kt .java .xml .kts .gradle " +
                    ".properties .json .md files inside the project are allowed."
                return null
            }
            val exists = shell.exists(project, path)
            // Any action other than create, in any case, counts as a modify.
            val create = edit.action.equals("create", ignoreCase = true)
            // The two rejected cases leave two that pass: create on a missing file, and modify on
            // an existing one.
            when {
                create && exists ->
                    { lastError = "ERROR: $path already exists, so the plan must modify it, not create it."; return null }
                !create && !exists ->
                    { lastError = "ERROR: $path does not exist, so it cannot be modified."; return null }
            }
            // Only existing files are size-checked; new files are limited later by MAX_WRITE_CHARS
            // on the generated content.
            if (!create) {
                val size = shell.fileSize(project, path)
                if (size > MAX_FILE_BYTES) {
                    lastError = "ERROR: $path is $size bytes; the per-file limit is $MAX_FILE_BYTES. " +
                        "Ask for a change in a smaller file or split the request."
                    return null
                }
            }
            // Because of the checks above, this action always agrees with the disk.
            sanitized.add(edit.copy(path = path, action = if (exists) "modify" else "create"))
        }
        return plan.copy(edits = sanitized)
    }

    // ---------------------------------------------------------------- apply

    fun apply(request: String): String {
        // MODIFY is required. A new plan also needs DESIGN, because buildPlan checks it.
        ensure(DevLevel.MODIFY)?.let { return it }
        val project = project() ?: return "ERROR: bind the project first."
        val task = request.trim()

        // Reuse a pending plan when the request matches it, otherwise plan first.
        val plan = store.pendingPlan()?.takeIf {
            // A blank request reuses any pending plan; otherwise the plan is reused only if its
            // request matches exactly after trimming. With no pending plan and a blank request,
            // buildPlan rejects the empty task.
            task.isEmpty() || it.request == task
        } ?: buildPlan(task) ?: return lastError
        if (plan.edits.isEmpty()) return "ERROR: the plan has no files."

        // One unresolved change at a time keeps failures from stacking; an undone run is resolved.
        store.lastRun()?.takeIf { it.files.isNotEmpty() && !it.buildOk && !it.note.startsWith("undone") }?.let {
            // undo writes a note starting with "undone", so an undone failed run no longer blocks
            // the next apply.
            return "ERROR: the previous Studio run did not build. " +
                "Undo or fix it before applying another change, so failures do not stack."
        }

        // One stamp names the backup set for the whole run; undo later restores from it through
        // backupDir.
        val stamp = nowStamp()

        // Back up every file before the first write, so a failure mid-way is recoverable.
        for (edit in plan.edits) {
            // Backups run for every planned file before any write, so a backup failure stops the
            // run with the project unchanged.
            val result = shell.backup(project, edit.path, stamp)
            if (!result.ok) {
                return "ERROR: could not back up ${edit.path}: " +
                    result.combined().take(300) + ". Nothing was written."
            }
        }

        // touched lists files in write order. createdNow marks the new ones, which undo deletes
        // instead of restoring.
        val touched = mutableListOf<String>()
        val createdNow = mutableListOf<String>()
        // A failure after a file was written still records the run, so undo restores this one.
        fun stopped(message: String): String {
            // With nothing written yet, no run is recorded. Otherwise the partial run is stored as
            // failed, which also blocks the next apply until it is undone.
            if (touched.isNotEmpty()) store.addRun(StudioRun("studio-" + UUID.randomUUID().toString().take(8), System.currentTimeMillis(),
                plan.request, plan.summary, touched, createdNow, stamp, buildOk = false, buildTail = "", attempts = 0, note = message))
            return message
        }

        for (edit in plan.edits) {
            // New files start from empty content, so produceFile skips its rewrite guards for
            // them.
            val original = if (edit.creates) "" else {
                val read = shell.readFull(project, edit.path)
                if (!read.ok) return stopped("ERROR: could not read ${edit.path}: ${read.combined().take(200)}.")
                read.stdout
            }
            // Content is produced just before each write, so an earlier file may already be
            // written when a later one fails.
            val next = produceFile(plan, edit, original) ?: return stopped(lastError)
            if (!edit.creates && original.isNotBlank()) {
                // A truncated read must never be mistaken for a deliberate rewrite.
                val onDisk = shell.fileSize(project, edit.path)
                // Rejects a rewrite when the read looks cut short: for a 10,000-byte file, fewer
                // than 9,000 bytes read stops everything. Files of 2,000 bytes or less are never
                // checked. The read is counted in UTF-8 bytes, as the size is, so multi-byte text
                // reads as long as it is.
                val readBytes = original.toByteArray(Charsets.UTF_8).size
                if (onDisk > 2_000 && readBytes < onDisk * 0.9) {
                    return stopped("ERROR: ${edit.path} was read partially ($readBytes of ~$onDisk bytes). " +
                        "Nothing was written. Split the request or raise the file limit.")
                }
            }
            // The write happens only after the model output and the read-size check have both
            // passed.
            val write = shell.writeFile(project, edit.path, next)
            if (!write.ok) return stopped("ERROR: writing ${edit.path} failed: ${write.combined().take(300)}")
            touched.add(edit.path)
            if (edit.creates) createdNow.add(edit.path)
        }

        // Build, with one repair attempt when the first build fails.
        var build = buildInternal(project)
        // attempts counts builds: 1 normally, and 2 only when repair actually wrote a file.
        var attempts = 1
        var repairFile = ""
        // Repair runs only with the REPAIR level. If it writes nothing, the first build's result
        // stands.
        if (!build.first && store.has(DevLevel.REPAIR)) {
            val repaired = repairInternal(project, plan, build.second)
            if (repaired != null) {
                repairFile = repaired
                attempts = 2
                // The second build replaces the first, so the run records only the last build's
                // result and output.
                build = buildInternal(project)
            }
        }

        // The run keeps the last 3,000 characters of build output and the backup stamp that undo
        // needs.
        val run = StudioRun(
            id = "studio-" + UUID.randomUUID().toString().take(8),
            at = System.currentTimeMillis(),
            request = plan.request,
            summary = plan.summary,
            files = touched,
            created = createdNow,
            backupDir = stamp,
            buildOk = build.first,
            buildTail = build.second.takeLast(3_000),
            attempts = attempts,
            note = buildString {
                if (repairFile.isNotBlank()) append("Repaired $repairFile after the first build failed. ")
                // A failed build is noted explicitly, so the run makes no claim about the feature
                // working.
                if (!build.first) append("The build still fails; nothing is claimed about the feature. ")
                append("Compiled code is not device-verified: install the APK and use the feature.")
            }.trim(),
        )
        store.addRun(run)
        // The pending plan is cleared only once a run finishes building, so a stopped apply keeps
        // it for reuse.
        store.clearPlan()
        // The audit note is skipped when no SecurityEngine is given. Request and file list are cut
        // to 140 and 200 characters.
        security?.note(
            actor = "buddy",
            action = "studio_apply",
            target = plan.request.take(140),
            decision = if (run.buildOk) "BUILD PASSED" else "BUILD FAILED",
            outcome = touched.joinToString(", ").take(200),
        )
        return run.render()
    }

    /** Ask the model for the full new content of one file. */
    private fun produceFile(plan: StudioPlan, edit: StudioEdit, original: String): String? {
        // The prompt carries the task, the plan summary, the reason for this file and, for
        // existing files, the current text between markers.
        val user = buildString {
            appendLine("Overall task:")
            appendLine(plan.request)
            appendLine()
            appendLine("Plan:")
            appendLine(plan.summary)
            appendLine()
            append(if (edit.creates) "Create this new file: " else "Update this existing file: ")
            append(edit.path)
            appendLine()
            if (edit.why.isNotBlank()) { appendLine("Reason: ${edit.why}"); appendLine() }
            if (original.isNotBlank()) {
                appendLine("Current content (change as little as needed):")
                appendLine("<<<FILE")
                appendLine(original)
                appendLine("FILE>>>")
                appendLine()
            }
            append("Return the COMPLETE file and nothing else. No markdown fences, no commentary. ")
            append("Keep the package, existing imports and public API. Additive only.")
        }
        // stripFences always adds a final newline, so an empty answer becomes "\n" and is caught
        // by the blank check below.
        val raw = complete(CODER_SYSTEM, user) ?: return null
        val content = stripFences(raw)
        if (content.isBlank()) { lastError = "ERROR: the model returned empty content for ${edit.path}."; return null }
        // The cap is in characters, unlike the per-file size check in validate, which is in bytes.
        if (content.length > MAX_WRITE_CHARS) {
            lastError = "ERROR: ${edit.path} content is ${content.length} chars; the limit is $MAX_WRITE_CHARS."
            return null
        }
        // Guard against a model returning a diff, an explanation or a far smaller file.
        if (original.isNotBlank()) {
            // MULTILINE makes ^ match at any line start. Only the first package line counts, and
            // files without one, such as XML, skip this check.
            val packageLine = Regex("^package\\s+[A-Za-z0-9_.]+", RegexOption.MULTILINE).find(original)?.value
            if (packageLine != null && !content.contains(packageLine)) {
                lastError = "ERROR: the rewritten ${edit.path} dropped its package declaration, " +
                    "so it was rejected. Nothing was written."
                return null
            }
            // Example: for an 8,000-character original, anything under 2,000 characters is
            // rejected; 1,500 characters reports 1,500*100/8,000 = 18% (integer division).
            if (content.length < original.length / 4) {
                lastError = "ERROR: the rewritten ${edit.path} kept only " +
                    "${content.length * 100 / original.length}% of the original. That removes " +
                    "existing behaviour, so it was rejected."
                return null
            }
        }
        return content
    }

    /** One repair attempt against the build output. Returns the repaired path, or null. */
    private fun repairInternal(project: String, plan: StudioPlan, buildOutput: String): String? {
        // Takes the first path in the build output that passes safePath and is one of the planned
        // files; an optional :line suffix is ignored. An absolute path fails safePath and is
        // skipped. With no match, the first planned file is chosen, so the target was always
        // backed up by apply.
        val target = Regex("([A-Za-z0-9_./-]+\\.(?:kt|java|xml|kts))(?:\\:(\\d+))?")
            .findAll(buildOutput).mapNotNull { it.groupValues.getOrNull(1) }
            .mapNotNull { safePath(it) }
            .firstOrNull { path -> plan.edits.any { it.path == path } }
            ?: plan.edits.firstOrNull()?.path ?: return null
        // Blank content from the read gives up on repair instead of sending the model an empty
        // file.
        val original = shell.readFull(project, target).stdout.ifBlank { return null }
        val user = buildString {
            appendLine("A build failed after these edits. Fix only this file: $target")
            appendLine()
            appendLine("Build output tail:")
            // Only the last 4,000 characters of output are sent, where the build errors usually
            // end up.
            appendLine(buildOutput.takeLast(4_000))
            appendLine()
            appendLine("Current content:")
            appendLine("<<<FILE")
            appendLine(original)
            appendLine("FILE>>>")
            appendLine()
            append("Return the COMPLETE corrected file and nothing else.")
        }
        val raw = complete(CODER_SYSTEM, user) ?: return null
        val content = stripFences(raw)
        if (content.isBlank()) return null
        val write = shell.writeFile(project, target, content)
        // Returns the path only when the write succeeded; apply uses a non-null result as the
        // signal to rebuild.
        return if (write.ok) target else null
    }

    // ---------------------------------------------------------------- build

    fun build(): String {
        // Builds the bound project as it is, without writing files or recording a run.
        ensure(DevLevel.TEST)?.let { return it }
        val project = project() ?: return "ERROR: bind the project first."
        val result = buildInternal(project)
        return (if (result.first) "OK: build passed.\n" else "ERROR: build failed.\n") +
            result.second.takeLast(3_000)
    }

    /** @return Pair(success, combined output). The command is the user's own Gradle task. */
    private fun buildInternal(project: String): Pair<Boolean, String> {
        // A blank stored command falls back to DEFAULT_BUILD.
        val command = store.testCommand.ifBlank { DEFAULT_BUILD }
        // pipefail-safe: capture the failing exit code and a bounded tail.
        val script = "cd ${shell.quote(project)} && set -o pipefail; " +
            "( $command ) 2>&1 | tail -80; echo BUDDY_EXIT=\${PIPESTATUS[0]}"
        // The timeout is 600,000 ms, which is ten minutes.
        val result = shell.run(script, timeoutMs = 600_000)
        val out = result.combined()
        // PIPESTATUS[0] is the exit code of the command, not of tail. Example: output with
        // BUDDY_EXIT=1 gives ok false even though the shell itself ended with code 0.
        val marker = Regex("BUDDY_EXIT=(\\d+)").find(out)?.groupValues?.get(1)?.toIntOrNull()
        // Without the marker, the shell's own result decides.
        val ok = marker?.let { it == 0 } ?: result.ok
        // The marker is removed so it does not show up in the returned build output.
        val clean = out.replace(Regex("BUDDY_EXIT=\\d+"), "").trim()
        return ok to clean
    }

    // ---------------------------------------------------------------- undo

    fun undo(): String {
        // Undoes only the most recent run, using its backup stamp and its list of created files.
        ensure(DevLevel.MODIFY)?.let { return it }
        val project = project() ?: return "ERROR: bind the project first."
        val run = store.lastRun() ?: return "ERROR: there is no Studio run to undo."
        // A run without a backup stamp cannot be restored.
        if (run.backupDir.isBlank()) return "ERROR: the last run has no backup to restore."
        val done = mutableListOf<String>()
        for (path in run.files) {
            // Files this run created are deleted, and files it modified are restored from the
            // backup.
            if (path in run.created) {
                val removed = shell.deleteCreated(project, path)
                // Returns at the first failure. Files already handled stay restored, and the run
                // is not marked undone.
                if (!removed.ok) return "ERROR: removing $path failed: ${removed.combined().take(200)}"
                done.add("removed new $path")
            } else {
                val restored = shell.restore(project, path, run.backupDir)
                if (!restored.ok) return "ERROR: restoring $path failed: ${restored.combined().take(200)}"
                done.add("restored $path")
            }
        }
        // Marking the run as a failed build with an "undone" note clears apply's block on stacking
        // failures.
        store.updateLastRun(run.copy(buildOk = false, note = "undone at ${nowStamp()}"))
        return "OK: undid ${run.id}: ${done.joinToString("; ")}. " +
            "Rebuild to confirm the project is back to its previous state."
    }

    // --------------------------------------------------------------- deploy

    fun deploy(): String {
        // Only the debug APK at its fixed Gradle output path is copied, so a build must have
        // produced it.
        ensure(DevLevel.DEPLOY)?.let { return it }
        val project = project() ?: return "ERROR: bind the project first."
        val rel = "app/build/outputs/apk/debug/app-debug.apk"
        if (!shell.exists(project, rel)) return "ERROR: no built APK at $rel. Run Build first."
        val stamp = nowStamp()
        // The timestamp makes each copy a new file, so earlier copies in Downloads are never
        // overwritten.
        val target = "\$HOME/storage/downloads/evsatra-buddy-studio-$stamp.apk"
        val copy = shell.run(
            "cd ${shell.quote(project)} && mkdir -p \$HOME/storage/downloads && " +
                "cp ${shell.quote(rel)} $target && ls -l $target",
            timeoutMs = 120_000,
        )
        // A failed copy adds a hint to run termux-setup-storage, which sets up the shared storage
        // folder.
        if (!copy.ok) {
            return "ERROR: could not copy the APK to Downloads: ${copy.combined().take(300)}. " +
                "Run termux-setup-storage in Termux first."
        }
        // The copy is recorded on the latest run if one exists; a deploy with no runs still copies
        // the file.
        store.lastRun()?.let { last ->
            store.updateLastRun(last.copy(deployed = "Downloads/evsatra-buddy-studio-$stamp.apk"))
        }
        return "OK: copied the APK to Downloads/evsatra-buddy-studio-$stamp.apk. " +
            "Installing it is still your tap; Buddy does not install or publish anything by itself."
    }

    /**
     * One line per stored run, with the request cut to 80 characters; it needs no permission.
     */
    fun history(): String {
        val runs = store.runs()
        if (runs.isEmpty()) return "OK: no Studio runs yet."
        return buildString {
            appendLine("STUDIO HISTORY")
            for (run in runs) {
                appendLine("- ${run.id} · ${if (run.buildOk) "build passed" else "build failed"} · " +
                    "${run.files.size} file(s) · ${run.request.take(80)}")
            }
        }.trim()
    }

    // ------------------------------------------------------------- helpers

    private fun project(): String? = store.projectPath.takeIf { it.isNotBlank() }

    /** Returns an ERROR string when the permission is off, otherwise null. */
    private fun ensure(level: DevLevel): String? =
        if (store.has(level)) null
        else "ERROR: the ${level.label} development permission is off. Enable it in Buddy Studio."

    /** Allow-listed, project-relative path or null. */
    private fun safePath(raw: String): String? {
        // Example: "./app\src\A.kt" becomes "app/src/A.kt".
        val path = raw.trim().replace('\\', '/').removePrefix("./")
        if (path.isBlank()) return null
        // Any ".." in the path is rejected, even inside a file name, which shuts out every
        // parent-directory step.
        if (path.startsWith("/") || path.contains("..")) return null
        if (path.startsWith(".git/") || path.contains("/.git/")) return null
        // Only the extensions in ALLOWED_EXTENSIONS are accepted, matched at the end of the path.
        if (ALLOWED_EXTENSIONS.none { path.endsWith(it) }) return null
        return path
    }

    /**
     * Takes the text from the first "{" to the last "}", so nested objects survive. A parse error
     * gives null instead of throwing.
     */
    private fun extractJson(text: String): JSONObject? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return runCatching { JSONObject(text.substring(start, end + 1)) }.getOrNull()
    }

    /**
     * Removes the opening fence line only when the text starts with a fence, and a closing fence
     * only in that case.
     */
    private fun stripFences(raw: String): String {
        var text = raw.trim()
        if (text.startsWith("```")) {
            val firstNewline = text.indexOf('\n')
            if (firstNewline > 0) text = text.substring(firstNewline + 1)
            if (text.endsWith("```")) text = text.dropLast(3)
        }
        // The result always ends with exactly one newline.
        return text.trimEnd() + "\n"
    }

    /** One AI call bound by the daily limit, with a readable error. */
    private fun complete(system: String, user: String): String? {
        // A limit of zero or less turns the daily cap off, and a missing usage manager counts as
        // zero calls today.
        val limit = prefs.aiDailyCallLimit
        if (limit > 0 && (usage?.todayTotal() ?: 0) >= limit) {
            lastError = "ERROR: the daily AI call limit of $limit is reached. Raise it in Setup."
            return null
        }
        val adapter = router.default()
        if (adapter == null) {
            lastError = "ERROR: no AI model is connected. Connect a provider or a universal " +
                "mesh model first; Studio needs a model to plan and write code."
            return null
        }
        val result = runCatching {
            // Sends one user message with no tools; exceptions are caught and turned into
            // lastError text.
            adapter.complete(system, listOf(ChatMessage("user", user)), emptyList())
        }.getOrElse {
            lastError = "ERROR: the model call failed: ${it.message ?: it.javaClass.simpleName}"
            return null
        }
        // Each failure path sets lastError before returning null, so callers can pass it on
        // unchanged.
        val text = when (result) {
            is AiResult.Failure -> {
                lastError = "ERROR: the model call failed: ${result.message}"
                return null
            }
            is AiResult.Success -> result.message.content?.trim().orEmpty()
        }
        if (text.isEmpty()) { lastError = "ERROR: the model returned an empty answer."; return null }
        // Cleared on success so a stale reason is not reported later.
        lastError = ""
        // Usage is logged per provider, measured as the prompt length plus the answer length.
        usage?.record("studio:${adapter.provider.id}", user.length + text.length)
        return text
    }

    companion object {
        private const val DEFAULT_BUILD = "./gradlew --no-daemon :app:assembleDebug"
        /**
         * Matches the four-file limit stated in PLANNER_SYSTEM.
         */
        private const val MAX_FILES = 4
        private const val MAX_FILE_BYTES = 240_000L
        private const val MAX_WRITE_CHARS = 240_000

        private val ALLOWED_EXTENSIONS = listOf(
            ".kt", ".java", ".xml", ".kts", ".gradle", ".properties", ".json", ".md",
        )

        /** Files whose declarations are always sent to the planner. */
        private val KEY_FILES = listOf(
            "app/src/main/java/com/evsatra/buddy/MainActivity.kt",
            "app/src/main/java/com/evsatra/buddy/ai/ToolRegistry.kt",
            "app/src/main/java/com/evsatra/buddy/mesh/BuddyMesh.kt",
        )

        /**
         * The JSON shape here matches what parsePlan reads: summary, files with path, action and
         * why, and verification.
         */
        private const val PLANNER_SYSTEM = """You plan additive changes to Evsatra Buddy, a standalone Android app written in Kotlin
with programmatic UI (no Compose), Gradle, compileSdk 34 and minSdk 26.
Return ONE JSON object and nothing else:
{"summary":"one paragraph","files":[{"path":"relative/path.kt","action":"create|modify","why":"short reason"}],"verification":"how the user can check it"}
Rules:
- At most 4 files. Additive only: no deletions, no renames, no removing features.
- Only .kt .java .xml .kts .gradle .properties .json .md files inside the project.
- Prefer one new file plus a minimal hook in an existing file over a rewrite.
- Never output file content in this step.
- Do not add dependencies unless the task cannot be done otherwise; if required, include app/build.gradle.kts."""

        /**
         * Shared by produceFile and repairInternal; both expect the whole file back with no
         * fences.
         */
        private const val CODER_SYSTEM = """You edit one file of Evsatra Buddy, a standalone Android app in Kotlin with
programmatic UI, Gradle 8.7 and no Compose.
Return the COMPLETE updated file and nothing else: no markdown fences, no explanation.
Rules:
- Keep the package statement, existing imports and public API.
- Additive changes only: preserve every existing behaviour, tool and screen.
- Match the surrounding style. Do not add dependencies unless the plan says so.
- Do not invent APIs; guard anything newer than API 26 behind a Build.VERSION check."""
    }
}
