/*
 * Builds text context about the user's workspace and runs a business snapshot workflow that
 * gathers notes, folder listings and matching business documents, asks the default model for an
 * analysis, writes a Markdown document plus a note, and reads the document back to check it. Every
 * step of a run is appended in order to a step list that becomes the returned WorkflowReport, and
 * most steps also write an audit entry through the store. The file and note helpers are the only
 * path to user data, and their results feed both the model prompt and the written document. Email
 * drafts and calendar events are handed to other apps by intent, and the user finishes them there.
 */
package com.evsatra.buddy.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import com.evsatra.buddy.ai.AiResult
import com.evsatra.buddy.ai.ChatMessage
import com.evsatra.buddy.ai.ModelRouter
import com.evsatra.buddy.core.NotesStore
import com.evsatra.buddy.goal.OutcomeState
import com.evsatra.buddy.memory.MemoryStore
import com.evsatra.buddy.memory.MemoryType
import com.evsatra.buddy.security.SecurityEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs workspace workflows, chiefly the business snapshot: read authorized
 * material, find the evidence, synthesize with a model when one is available,
 * write a document, and verify the result.
 *
 * Plans are not outcomes. "I wrote a plan" never marks revenue up.
 */
class WorkspaceEngine(
    private val context: Context,
    private val store: WorkspaceStore,
    private val registry: CapabilityRegistry,
    private val files: FileIntelligence,
    private val notes: NotesStore,
    private val router: ModelRouter,
    private val security: SecurityEngine,
    private val memory: MemoryStore,
) {
    /** Compact summary of connected folders, recent files, notes and capabilities. */
    fun snapshot(): String {
        // The roots list decides the whole shape of the snapshot: with no roots the file listing
        // is skipped and the user is told to connect a folder.
        val roots = files.roots()
        val recentNotes = notes.all().take(6)
        return buildString {
            appendLine("WORKSPACE SNAPSHOT")
            append("- Connected folders: ")
            if (roots.isEmpty()) appendLine("none (the user must connect one in Setup → Workspace)")
            else {
                appendLine("${roots.size}")
                // A grant with a blank label is shown by the first 60 characters of its scope
                // instead.
                for (g in roots) appendLine("  · ${g.label.ifBlank { g.scope.take(60) }} (${g.level.label})")
            }
            if (roots.isNotEmpty()) {
                // Only listing lines whose trimmed text starts with "[" are kept, at most 10, each
                // cut to 160 characters; a failed listing shows its message instead.
                val listing = files.list(limit = 12)
                appendLine("- Recent files:")
                if (listing.ok) listing.message.lineSequence()
                    .filter { it.trim().startsWith("[") }.take(10)
                    .forEach { appendLine("  ${it.trim().take(160)}") }
                else appendLine("  unavailable: ${listing.message.take(160)}")
            }
            append("- Notes: ${notes.all().size} saved")
            // The note shown as latest is the first entry that notes.all() returns, cut to 120
            // characters.
            if (recentNotes.isNotEmpty()) append(" · latest: ${recentNotes.first().text.take(120)}")
            appendLine()
            // The capability summary is always appended last, whether or not any folder is
            // connected.
            appendLine(registry.summaryForPrompt())
        }.trim()
    }

    /** Context for one specific objective: the snapshot plus targeted evidence. */
    fun contextFor(query: String): String {
        // The targeted evidence is only ever appended to the full snapshot; a blank query returns
        // the snapshot alone.
        val base = snapshot()
        if (query.isBlank()) return base
        val targeted = buildList {
            // Files likely relevant to the objective.
            if (files.roots().isNotEmpty()) {
                // The search string comes from keywords(): for "Grow revenue from customers fast"
                // it is "revenue customers", because words of four letters or fewer are dropped.
                val hits = files.search(keywords(query), 5)
                if (hits.ok && hits.message.contains("[file]"))
                    add("Files that may relate:\n" + hits.message.lineSequence()
                        .filter { it.contains("[file]") || it.trim().startsWith("content://") }
                        .take(10).joinToString("\n"))
            }
            // Notes that may relate.
            val terms = keywords(query).lowercase(Locale.US).split(Regex("[^a-z0-9]+")).filter { it.length > 3 }
            // A note matches when its lowercased text contains any lowercased keyword longer than
            // three characters; if no such term exists, no note matches. At most four notes are
            // kept.
            val related = notes.all().filter { n -> terms.any { n.text.lowercase(Locale.US).contains(it) } }.take(4)
            if (related.isNotEmpty())
                add("Notes that may relate:\n" + related.joinToString("\n") { "- ${it.text.take(160)} (${it.id})" })
        }
        // The sections are joined with newlines, so a query with no file or note hits yields
        // exactly the plain snapshot.
        return if (targeted.isEmpty()) base else base + "\n" + targeted.joinToString("\n")
    }

    /** Currently granted workspace access. */
    fun openGrants(): List<Grant> = store.grants().filter { it.enabled }

    // ---------------------------------------------------------------------
    // The business operations snapshot workflow.
    // ---------------------------------------------------------------------

    /** Run a named workflow. Unknown workflows are refused, never improvised. */
    fun runWorkflow(name: String, goal: String): WorkflowReport =
        when (name.trim().lowercase(Locale.US)) {
            "business", "snapshot", "business_snapshot" -> businessSnapshot(goal)
            else -> WorkflowReport(
                name = name, goal = goal, steps = emptyList(), outcome = OutcomeState.BLOCKED,
                summary = "No workflow named \"$name\" is implemented. Available: business_snapshot.",
            )
        }

    /**
     * Read authorized business evidence, write an analysis document into the
     * workspace, save a note, then verify the document by reading it back.
     */
    fun businessSnapshot(goal: String): WorkflowReport {
        // Steps are appended in workflow order, and the report returns them in that order, so the
        // numbered stages below must stay in sequence.
        val steps = mutableListOf<WorkflowStepResult>()
        val cap = CapabilityRegistry.FILES

        // 1. Notes — always available, never needs a folder.
        val allNotes = notes.all()
        // The first 10 notes, each cut to 400 characters, form the notes evidence reused in the
        // step detail, the prompt, the document and the fallback check for emptiness.
        val notesText = allNotes.take(10).joinToString("\n") { "- ${it.text.take(400)}" }.ifBlank { "(no notes yet)" }
        // Reading notes needs no folder grant, so this step is always COMPLETED.
        steps += WorkflowStepResult(
            title = "Read business notes", capabilityId = "workspace.notes",
            level = PermissionLevel.READ, state = OutcomeState.COMPLETED,
            detail = "${allNotes.size} note(s)\n$notesText",
        )
        store.record("workspace.notes", "list", PermissionLevel.READ, "notes", "ALLOWED",
            "${allNotes.size} notes read")

        // 2. Folders.
        val roots = files.roots()
        // A null listing stands for having no folder at all; it is what lets the step below choose
        // BLOCKED instead of FAILED.
        val listing = if (roots.isNotEmpty()) files.list(limit = 40) else null
        steps += WorkflowStepResult(
            title = "Inventory authorized files", capabilityId = cap,
            level = PermissionLevel.READ,
            state = when {
                roots.isEmpty() -> OutcomeState.BLOCKED
                listing?.ok == true -> OutcomeState.COMPLETED
                else -> OutcomeState.FAILED
            },
            detail = if (roots.isEmpty())
                "No folder is connected. The snapshot can still be delivered as a note, but no existing business files were read."
            else listing?.message ?: "Listing failed.",
        )
        if (roots.isNotEmpty()) {
            // The audit entry for listing is written only when folders exist and keeps the first
            // 180 characters of the listing.
            store.record(cap, "list", PermissionLevel.READ, "connected folders", "ALLOWED", listing?.message?.take(180) ?: "")
        }

        // 3. Find and read the business documents themselves.
        val businessItems: List<WorkspaceItem> = if (roots.isEmpty()) emptyList() else {
            // Each of the seven keywords can return up to 4 items, so up to 28 hits are merged,
            // made unique by URI, and capped at 8.
            val keywords = listOf("plan", "business", "budget", "customer", "invoice", "revenue", "proposal")
            keywords.flatMap { files.findItems(it, 4) }.distinctBy { it.uri }.take(8)
        }
        // Only the first three matches are read, each capped at 1,800 characters and then trimmed
        // to 1,500; failed or blank reads are dropped silently.
        val businessText = businessItems.take(3).mapNotNull { f ->
            val read = files.read(f.uri, maxChars = 1_800)
            if (read.ok && read.data.isNotBlank()) "### ${f.name}\n${read.data.take(1_500)}" else null
        }.joinToString("\n\n")
        // The read is audited only when at least one document gave text.
        if (businessText.isNotBlank()) {
            store.record(cap, "read", PermissionLevel.READ, "business documents", "ALLOWED",
                "${businessItems.take(3).size} document(s) read for the snapshot")
        }
        // With folders present this step is COMPLETED even when nothing matched; only a missing
        // folder makes it BLOCKED.
        steps += WorkflowStepResult(
            title = "Find and read existing business documents", capabilityId = cap,
            level = PermissionLevel.READ,
            state = if (roots.isEmpty()) OutcomeState.BLOCKED else OutcomeState.COMPLETED,
            detail = if (businessItems.isEmpty()) "No matching business documents were found in the authorized folders."
            else businessItems.joinToString("\n") { it.summary() } +
                if (businessText.isNotBlank()) "\n(contents of the first 3 were read)" else "",
        )

        // 4. Synthesize.
        val analysis = synthesize(goal, notesText, listing?.message ?: "", businessItems, businessText)
        // Synthesis always counts as COMPLETED, because synthesize() falls back to a factual
        // inventory when no model answers.
        steps += WorkflowStepResult(
            title = "Synthesize the business snapshot", capabilityId = "ai.providers",
            level = PermissionLevel.READ, state = OutcomeState.COMPLETED,
            detail = if (analysis.usedModel) analysis.text
            else "No AI provider was available, so this is a factual inventory only.\n" + analysis.text,
        )
        store.record("ai.providers", "reason", PermissionLevel.READ, "business snapshot", "ALLOWED",
            if (analysis.usedModel) "model summary produced" else "model unavailable")

        // 5. Deliver: document into the workspace (if a folder exists) + a note.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        // The line "generated_by: evsatra-buddy" is the marker that step 6 searches for on
        // re-read, so it must stay near the top and keep this exact text.
        val document = buildString {
            appendLine("# Evsatra Buddy — business snapshot")
            appendLine()
            appendLine("generated_by: evsatra-buddy")
            appendLine()
            appendLine("date: $stamp")
            appendLine()
            // A blank goal is written as "operate the business", while the model prompt uses its
            // own default wording.
            appendLine("goal: ${goal.ifBlank { "operate the business" }}")
            appendLine()
            appendLine("## Notes")
            appendLine()
            appendLine(notesText)
            appendLine()
            appendLine("## Authorized files")
            appendLine()
            appendLine(listing?.message ?: "No folder connected.")
            appendLine()
            appendLine("## Business documents found")
            appendLine()
            appendLine(if (businessItems.isEmpty()) "None matched." else businessItems.joinToString("\n") { it.summary() })
            appendLine()
            appendLine("## Business document excerpts")
            appendLine()
            appendLine(businessText.ifBlank { "No readable text documents matched." })
            appendLine()
            appendLine("## Analysis")
            appendLine()
            appendLine(analysis.text)
            appendLine()
            appendLine("## Verified")
            appendLine()
            appendLine("- This document was written by Buddy and re-read to confirm delivery.")
            appendLine()
            appendLine("## Not verified")
            appendLine()
            // The document always states that revenue, customers and expenses are unmeasured,
            // whatever the analysis says.
            appendLine("- Revenue, customers and expenses are not verified here. They must be measured " +
                "with goal_metric before any goal is called achieved.")
        }
        // The name carries the current time to the minute in the form yyyyMMdd-HHmm with an .md
        // suffix.
        val fileName = "buddy-business-snapshot-" +
            SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()) + ".md"
        // Both values stay empty unless a document is written; an empty deliveredUri later selects
        // note-only verification and keeps the outcome below VERIFIED.
        var deliveredUri = ""
        var undoToken = ""
        if (roots.isNotEmpty()) {
            // Writing is tried only when a folder grant exists, so the no-folder branch below
            // reports BLOCKED.
            val created = files.create(fileName, document)
            if (created.ok) {
                deliveredUri = created.uri
                undoToken = created.undoToken
                steps += WorkflowStepResult("Write the snapshot document", cap,
                    PermissionLevel.CREATE_EDIT, OutcomeState.COMPLETED, created.message)
                // The undo token is stored with the create record so the write can later be traced
                // back to an undo.
                store.record(cap, "create", PermissionLevel.CREATE_EDIT, created.uri, "ALLOWED",
                    "business snapshot written", undoToken = created.undoToken)
            } else {
                // A failed write adds a FAILED step but no audit record here, and deliveredUri
                // stays empty.
                steps += WorkflowStepResult("Write the snapshot document", cap,
                    PermissionLevel.CREATE_EDIT, OutcomeState.FAILED, created.message)
            }
        } else {
            steps += WorkflowStepResult("Write the snapshot document", cap,
                PermissionLevel.CREATE_EDIT, OutcomeState.BLOCKED,
                "No folder grant, so no document was written.")
        }

        // A note is saved in every run, with or without a document; it keeps the first 500
        // characters of the analysis and, when present, the document URI.
        val note = notes.add(
            "Business snapshot $stamp — ${analysis.text.take(500)}" +
                (if (deliveredUri.isNotBlank()) "\nDocument: $deliveredUri" else ""),
        )
        steps += WorkflowStepResult("Save a workspace note", "workspace.notes",
            PermissionLevel.CREATE_EDIT, OutcomeState.COMPLETED, "Saved note ${note.id}.")
        store.record("workspace.notes", "create", PermissionLevel.CREATE_EDIT, note.id, "ALLOWED",
            "business snapshot note saved")

        // 6. Verify: re-read what was delivered, not just whether a write channel said ok.
        val verified: Boolean
        val verifyDetail: String
        if (deliveredUri.isNotBlank()) {
            // The read is capped at 1,500 characters, which is enough because the marker comes
            // right after the title; a null result counts as not verified.
            val readback = files.readForVerification(deliveredUri, maxChars = 1_500)
            verified = readback?.contains("generated_by: evsatra-buddy") == true
            verifyDetail = if (verified)
                "Re-read $fileName and found the generated_by marker."
            else
                "The document was written but the re-read did not find the expected marker."
        } else {
            // Verify the note at least.
            verified = notes.all().any { it.id == note.id }
            verifyDetail = "No document was written; the note id was found again, but the deliverable is only a note."
        }
        steps += WorkflowStepResult("Verify the delivered result", cap, PermissionLevel.READ,
            if (verified) OutcomeState.VERIFIED else OutcomeState.FAILED, verifyDetail)
        // The verify record points at the document URI when one exists and otherwise at the note
        // id, and it carries the verified flag and any undo token.
        store.record(
            if (deliveredUri.isNotBlank()) cap else "workspace.notes", "verify", PermissionLevel.READ,
            deliveredUri.ifBlank { note.id }, "ALLOWED", verifyDetail, verified = verified,
            undoToken = undoToken,
        )

        // A note-only run tops out at COMPLETED. VERIFIED needs a written document and a
        // successful re-read of it.
        val outcome = when {
            // Traced: document written and marker found gives VERIFIED; no folder but note found
            // gives COMPLETED; document written but marker missing gives FAILED.
            verified && deliveredUri.isNotBlank() -> OutcomeState.VERIFIED
            verified -> OutcomeState.COMPLETED
            else -> OutcomeState.FAILED
        }
        // A project memory with importance 3 keeps the first 400 characters of the analysis and
        // the document URI, if any.
        memory.add(MemoryType.PROJECT,
            "Business snapshot $stamp: ${analysis.text.take(400)}" +
                (if (deliveredUri.isNotBlank()) " · $deliveredUri" else ""),
            tags = listOf("workspace", "business", "snapshot"), importance = 3, source = "workspace")

        return WorkflowReport(
            name = "business_snapshot", goal = goal, steps = steps,
            outcome = outcome,
            summary = buildString {
                // The summary is built from the same outcome as the report, so the label here
                // always matches the outcome field.
                append("Outcome: ${outcome.label}. ")
                append("This is preparation: a snapshot and an analysis. ")
                // A run without a grant explains that its result is a note only.
                if (roots.isEmpty()) append("No folder is connected, so no existing files were read " +
                    "and no document was written — the result is a note only. ")
                append("Revenue and customer results remain unverified until measured with goal_metric.")
            },
        )
    }

    /**
     * usedModel is false for every fallback inventory, which changes the wording of the synthesis
     * step detail.
     */
    private data class Analysis(val text: String, val usedModel: Boolean)

    private fun synthesize(
        objective: String, notesText: String, filesText: String,
        businessItems: List<WorkspaceItem>, documentsText: String,
    ): Analysis {
        /**
         * With no default client the model is never called and the fallback text is returned.
         */
        val client = router.default()
        if (client == null) {
            return Analysis(fallbackAnalysis(objective, businessItems.map { it.name }), usedModel = false)
        }
        /**
         * Each evidence section is capped on its own (3,000, 3,000, 1,200 and 4,000 characters),
         * so the prompt size stays bounded however many files match.
         */
        val prompt = buildString {
            appendLine("Business goal: ${objective.ifBlank { "understand and operate the business" }}")
            appendLine()
            appendLine("User notes:\n${notesText.take(3_000)}")
            appendLine()
            appendLine("Workspace files:\n${filesText.take(3_000)}")
            appendLine()
            appendLine("Business documents found:\n${businessItems.joinToString("\n") { it.summary() }.take(1_200)}")
            appendLine()
            appendLine("Business document excerpts:\n${documentsText.ifBlank { "(none readable)" }.take(4_000)}")
            appendLine()
            append(
                "Write a concise business snapshot: what the business appears to be, current assets and " +
                    "gaps, the three highest-leverage next actions, and what data is missing. Be explicit " +
                    "that generated plans are preparation, not revenue. Do not invent figures. Plain text, " +
                    "under 350 words."
            )
        }
        /**
         * One user message is sent with no tools, so the model can only answer in text.
         */
        val result = client.complete(
            system = "You are Evsatra Buddy's business operations analyst. You only state what the " +
                "provided evidence supports and you name uncertainty plainly.",
            history = listOf(ChatMessage(role = "user", content = prompt)),
            tools = emptyList(),
        )
        /**
         * A success with null content and any failure both turn into an empty string, which the
         * next step treats as no answer.
         */
        val text = when (result) {
            is AiResult.Success -> result.message.content?.trim().orEmpty()
            is AiResult.Failure -> ""
        }
        /**
         * A blank answer gives the same fallback as a missing client; a model answer is capped at
         * 4,000 characters.
         */
        return if (text.isBlank()) Analysis(fallbackAnalysis(objective, businessItems.map { it.name }), false)
        else Analysis(text.take(4_000), usedModel = true)
    }

    /**
     * The fallback lists only counts and the goal; it invents no next actions and calls
     * notes.all() again for the total.
     */
    private fun fallbackAnalysis(objective: String, businessFiles: List<String>): String = buildString {
        appendLine("Goal: ${objective.ifBlank { "(not stated)" }}")
        appendLine("Evidence available: ${notes.all().size} note(s), ${
            if (businessFiles.isEmpty()) "no matching business documents" else "${businessFiles.size} matching business document(s)"
        }.")
        append("Next actions require a model or explicit user direction; no analysis was invented.")
    }

    /** Draft an email by handing it to the mail app. The user sends it. */
    fun draftEmail(to: String, subject: String, body: String): WorkspaceResult {
        if (to.isBlank()) return WorkspaceResult(false, "A recipient is required.")
        // The draft needs a CREATE_EDIT grant on the mail capability; without it no intent is
        // built.
        if (!store.can("email.mail_app", PermissionLevel.CREATE_EDIT))
            return WorkspaceResult(false, "Email is not granted. Enable the mail app in Setup → Workspace first.")
        // ACTION_SENDTO with a mailto URI targets only email apps, and the recipient is
        // URI-encoded so characters such as "+" do not break the address.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(to)}"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity;
            // startActivity throws when no app handles the intent, and the catch reports that.
            context.startActivity(intent)
            // The audit entry is written only after the mail app opened, so a failed launch leaves
            // no "draft" record.
            store.record("email.mail_app", "draft", PermissionLevel.CREATE_EDIT, to, "ALLOWED", "draft opened in the mail app")
            WorkspaceResult(true, "opened a draft to $to in the mail app. The user reviews and sends it; Buddy has not sent anything.")
        } catch (e: Throwable) {
            WorkspaceResult(false, "No mail app could open the draft: ${e.message}")
        }
    }

    /** Create a calendar event through the calendar app's insert intent. */
    fun createEvent(title: String, beginMillis: Long, minutes: Int = 60): WorkspaceResult {
        // A blank title returns before the user is ever asked for approval.
        if (title.isBlank()) return WorkspaceResult(false, "An event title is required.")
        // An external commitment needs the user's approval first.
        val approved = security.approvals.requestBlocking(
            action = "calendar.create_event",
            detail = "Create \"$title\" in the calendar",
            risk = "This makes an external calendar commitment.",
        )
        // A refusal is audited as DENIED with COMMIT level, and no intent is sent.
        if (!approved) {
            store.record("calendar.app", "create_event", PermissionLevel.COMMIT, title, "DENIED", "not approved")
            return WorkspaceResult(false, "The user did not approve creating this event.")
        }
        // The end time is begin plus minutes times 60,000 as a Long, so the default 60 minutes
        // adds 3,600,000 ms with no Int overflow.
        val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, beginMillis + minutes * 60_000L)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            // The record says APPROVED once the insert screen opens; the event itself exists only
            // if the user saves it there.
            store.record("calendar.app", "create_event", PermissionLevel.COMMIT, title, "APPROVED",
                "calendar insert screen opened")
            WorkspaceResult(true, "opened the calendar insert screen for \"$title\". The user confirms it there.")
        } catch (e: Throwable) {
            WorkspaceResult(false, "No calendar app could open the event: ${e.message}")
        }
    }

    /**
     * Splitting on non-alphanumerics and keeping up to three distinct words longer than four
     * characters turns "budget, budget plan 2025" into "budget"; if no word qualifies, the first
     * 40 characters of the raw text are used.
     */
    private fun keywords(text: String): String = text.split(Regex("[^A-Za-z0-9]+"))
        .filter { it.length > 4 }.distinct().take(3).joinToString(" ").ifBlank { text.take(40) }
}
