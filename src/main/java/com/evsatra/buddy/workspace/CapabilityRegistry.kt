/*
 * Builds a fixed catalogue of capability contracts, attaches a connection status read from the
 * device to each, and formats the result for routing, prompts and diagnostics. builtIns() supplies
 * the declared entries. status() replaces each declared status by probing device state: persisted
 * URI permissions matched against store grants, the accessibility service instance, overlay
 * permission, intent resolution, provider usability and remote runtime configuration. all()
 * combines the two, and every public query starts from a fresh all() call, so nothing is cached
 * and each result reflects the device at that moment. route() selects candidates for an operation,
 * while contract(), summaryForPrompt() and describe() render text and read grants from
 * WorkspaceStore.
 */
package com.evsatra.buddy.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.Settings

import com.evsatra.buddy.ai.ProviderStore
import com.evsatra.buddy.bridge.BuddyAccessibilityService
import com.evsatra.buddy.runtime.RemoteRuntime

import java.util.Locale

/**
 * Registry of workspace capabilities and their contracts.
 *
 * Each built-in contract gets a connection status derived from the device's
 * current state. A capability is CONNECTED only when its subsystem reports
 * readiness, AVAILABLE when a handling app exists on the device, and
 * NEEDS_SETUP/UNAVAILABLE when it needs configuration or something this
 * device does not have.
 */
class CapabilityRegistry(
    private val context: Context,
    private val store: WorkspaceStore,
    private val providers: ProviderStore,
    private val remote: RemoteRuntime,
) {
    /**
     * Rebuilds all 16 built-in entries on every call and swaps each declared status for the one
     * status() derives, so a permission granted or revoked since the last call shows up
     * immediately. Each call repeats the content resolver, package manager, provider and remote
     * lookups, so a caller that reuses one result avoids those probes.
     */
    fun all(): List<Capability> = builtIns().map { it.copy(status = status(it)) }

    /**
     * Searches a freshly derived list from front to back, so the returned status is current. An
     * unknown id gives null. If two entries ever shared an id, the one earlier in builtIns() order
     * would win.
     */
    fun byId(id: String): Capability? = all().firstOrNull { it.id == id }

    /**
     * Keeps only entries whose live status is CONNECTED, so AVAILABLE intent-based entries such as
     * email.mail_app are left out even when a handling app exists.
     */
    fun connected(): List<Capability> = all().filter { it.status == ConnectionStatus.CONNECTED }

    /**
     * Connected or available capabilities that offer the operation at or
     * below the given permission level, sorted by status, then by kind.
     */
    fun route(operation: String, minimum: PermissionLevel = PermissionLevel.READ): List<Capability> =
        all()
            .filter { capability -> capability.supports(operation) }
            .filter { capability ->
                capability.operation(operation)?.level?.rank?.let { it <= minimum.rank } == true
            }
            .filter {
                // The first two filters drop an entry when supports() rejects the operation, or
                // when operation() or the level's rank is null, because the == true check turns
                // null into false. This filter then drops NEEDS_SETUP and UNAVAILABLE. For
                // example, route("read") never returns api.connector, because status() pins it to
                // NEEDS_SETUP, even though its read operation is READ level. Grants held in
                // WorkspaceStore are not consulted here. The stable sort keeps builtIns() order
                // among entries with equal status and kind.
                it.status == ConnectionStatus.CONNECTED || it.status == ConnectionStatus.AVAILABLE
            }
            .sortedWith(
                compareBy<Capability> { it.status.ordinal }
                    .thenBy { it.kind.ordinal },
            )

    /**
     * An unknown id gives a one-line string beginning with ERROR: instead of null or an exception,
     * so callers receive it as ordinary text and must inspect the prefix to tell the two cases
     * apart.
     */
    fun contract(id: String): String {
        val capability = byId(id)
            ?: return "ERROR: no capability '$id'."
        // Every field is printed in a fixed order, one per line. The final grant line uses append
        // rather than appendLine, and trim() also removes any whitespace at the ends of the first
        // or last value.
        return buildString {
            appendLine("CONTRACT: ${capability.name} (${capability.id})")
            appendLine("Kind: ${capability.kind.label}")
            appendLine("Status: ${capability.status.label}")
            appendLine("Summary: ${capability.summary}")
            appendLine("Integration: ${capability.integration}")
            appendLine("Authentication: ${capability.authRequirement}")
            appendLine("Security class: ${capability.securityClass}")
            appendLine("Input: ${capability.inputSchema}")
            appendLine("Output: ${capability.outputSchema}")
            appendLine("Rate limit: ${capability.rateLimit}")
            appendLine("Cost: ${capability.cost}")
            appendLine("Failure: ${capability.failureBehavior}")
            appendLine("Verification: ${capability.verificationMethod}")
            appendLine("Contract source: ${capability.contractSource}")
            appendLine("Operations:")
            // Each operation becomes a line such as "- list · <level label> — List files in a
            // granted folder.". The " | verify:" suffix is added only for a non-blank
            // verification. op() defaults that to an empty string and none of the built-in
            // operations pass one, so as declared every line ends at its description.
            capability.operations.forEach { operation ->
                appendLine(
                    "- ${operation.id} · ${operation.level.label} — ${operation.description}" +
                        if (operation.verification.isBlank()) ""
                        else " | verify: ${operation.verification}",
                )
            }
            // The grant is looked up by capability id whatever the live status is, so a stored
            // grant still appears for an entry that currently needs setup. A null level prints
            // "none".
            val level = store.grantedLevel(capability.id)
            append("Your grant: ${level?.label ?: "none"}")
        }.trim()
    }

    /** Compact capability map for use in a prompt. */
    fun summaryForPrompt(): String {
        // The text is meant for a model prompt, so each section is a short line and absent
        // sections are simply omitted.
        val out = StringBuilder("Reachable workspace resources:\n")
        // Reachable means CONNECTED or AVAILABLE, the same pair route() accepts, so the prompt
        // lists what routing can actually return.
        val reachable = all()
            .filter {
                it.status == ConnectionStatus.CONNECTED ||
                    it.status == ConnectionStatus.AVAILABLE
            }
        // With nothing reachable, a single placeholder line keeps the header from standing alone.
        if (reachable.isEmpty()) {
            out.append("- none connected yet\n")
        }
        // Lists operation ids only, without levels. For example, Notes becomes "- Notes [<status
        // label>]: list, search, create, delete".
        reachable.forEach { capability ->
            out.append("- ${capability.name} [${capability.status.label}]: ")
                .append(capability.operations.joinToString(", ") { it.id })
                .append('\n')
        }
        // A second all() call runs every status probe again, so this list is computed separately
        // from the reachable one. Only NEEDS_SETUP entries are named, so UNAVAILABLE entries such
        // as cloud.worker and calendar.app (when no app resolves) appear nowhere in the prompt.
        val blocked = all()
            .filter { it.status == ConnectionStatus.NEEDS_SETUP }
        if (blocked.isNotEmpty()) {
            out.append("Needs setup (do not claim access): ")
                .append(blocked.joinToString(", ") { it.name })
                .append('\n')
        }
        // Only enabled grants are listed, for any capability id, including capabilities that are
        // not reachable right now.
        val grants = store.grants().filter { it.enabled }
        if (grants.isNotEmpty()) {
            out.append("Granted levels: ")
                .append(grants.joinToString("; ") { "${it.capabilityId} ${it.level.label}" }) .append('\n')
        }
        // trim() removes the trailing newline left by the last appended section.
        return out.toString().trim()
    }

    /**
     * Builds a multi-line diagnostic listing of every contract, including unreachable ones,
     * followed by grant and ledger counts.
     */
    fun describe(): String {
        val capabilities = all()
        // The count is the number of built-in entries, 16 as declared, whatever their status.
        val out = StringBuilder("CAPABILITY REGISTRY — ${capabilities.size} contracts\n")
        // sortedBy is stable, so entries that share a status keep their builtIns() order. The
        // position of each status group follows the enum's ordinal order.
        capabilities.sortedBy { it.status.ordinal }.forEach { capability ->
            out.append("- ${capability.id} · ${capability.name} [${capability.status.label}]")
                .append(" · max ${capability.maxLevel().label}\n")
                .append("  ${capability.summary.take(160)}\n")
                .append("  ops: ")
                .append(capability.operations.joinToString(", ") { "${it.id}(${it.level.label})" })
                .append('\n')
            // The setup hint is shown only for NEEDS_SETUP and is cut to 180 characters, as the
            // summary above is cut to 160. UNAVAILABLE entries get no hint.
            if (capability.status == ConnectionStatus.NEEDS_SETUP) {
                out.append("  setup: ").append(capability.authRequirement.take(180)).append('\n')
            }
        }
        // This counts every stored grant, disabled ones included, unlike summaryForPrompt(), which
        // keeps only enabled grants. The ledger figure is the size of whatever store.ledger(300)
        // returns.
        out.append("Grants: ").append(store.grants().size)
            .append(" · ledger: ").append(store.ledger(300).size).append(" entries")
        // Not trimmed, and the last line ends without a newline.
        return out.toString()
    }

    // Derives the status from current device state; unknown ids keep their declared status.
    private fun status(capability: Capability): ConnectionStatus = when (capability.id) {
        // FILES counts as connected only when at least one enabled FILES grant still matches a
        // persisted read permission. A grant whose folder permission Android no longer holds does
        // not count.
        FILES -> if (fileGrants().isNotEmpty()) {
            ConnectionStatus.CONNECTED
        } else {
            ConnectionStatus.NEEDS_SETUP
        }
        // Notes and apps have no device probe and always report CONNECTED.
        NOTES -> ConnectionStatus.CONNECTED
        APPS -> ConnectionStatus.CONNECTED
        // Readiness is read from the service's static instance. CONNECTED holds only while that
        // reference is non-null, so disabling the service in Android settings moves SCREEN to
        // NEEDS_SETUP as soon as the reference is cleared.
        SCREEN -> if (BuddyAccessibilityService.instance != null) {
            ConnectionStatus.CONNECTED
        } else {
            ConnectionStatus.NEEDS_SETUP
        }
        // The browser entry depends only on the display-over-other-apps permission, checked live
        // on each call.
        BROWSER -> if (Settings.canDrawOverlays(context)) {
            ConnectionStatus.CONNECTED
        } else {
            ConnectionStatus.NEEDS_SETUP
        }
        // AVAILABLE rather than CONNECTED, because the intent only proves some app accepts mailto:
        // composition. With no such app, the entry is UNAVAILABLE, not NEEDS_SETUP.
        EMAIL -> if (resolve(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))) {
            ConnectionStatus.AVAILABLE
        } else {
            ConnectionStatus.UNAVAILABLE
        }
        // Probes whether any activity handles an insert on the calendar events URI. Nothing reads
        // the calendar database, so finding a handler gives AVAILABLE at most.
        CALENDAR -> {
            val calendar = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
            if (resolve(calendar)) ConnectionStatus.AVAILABLE else ConnectionStatus.UNAVAILABLE
        }
        // One usable provider is enough for CONNECTED. An empty provider list gives NEEDS_SETUP.
        AI -> if (providers.providers().any { it.isUsable() }) {
            ConnectionStatus.CONNECTED
        } else {
            ConnectionStatus.NEEDS_SETUP
        }
        // Depends only on remote.isConfigured, so the status changes when that value changes.
        REMOTE -> if (remote.isConfigured) {
            ConnectionStatus.CONNECTED
        } else {
            ConnectionStatus.NEEDS_SETUP
        }
        // Contract-only entries with no connector in this build.
        "cloud.worker" -> ConnectionStatus.UNAVAILABLE
        // Pinned to NEEDS_SETUP here, so a different status declared in builtIns() for
        // api.connector would still be overridden.
        API -> ConnectionStatus.NEEDS_SETUP
        "drive.google" -> ConnectionStatus.NEEDS_SETUP
        "sheets.google" -> ConnectionStatus.NEEDS_SETUP
        "gmail.google" -> ConnectionStatus.NEEDS_SETUP
        "crm.generic" -> ConnectionStatus.NEEDS_SETUP
        "accounting.generic" -> ConnectionStatus.NEEDS_SETUP
        else -> capability.status
    }

    private fun fileGrants(): List<Grant> {
        // Persisted URI permissions are the ones the app kept from document picker grants.
        // Write-only entries are skipped because only isReadPermission entries are collected.
        val readable = context.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri.toString() }
            .toSet()
        // The store's grants are filtered against the set built above, so both the store record
        // and the Android-held permission must exist for a grant to count.
        return store.grants().filter { grant ->
            grant.enabled &&
                grant.capabilityId == FILES &&
                grant.scope.startsWith("content://") &&
                grant.scope in readable
        }
    }

    /**
     * resolveActivity returns null when no activity matches the intent. Flags are 0, so no extra
     * match flags apply.
     */
    private fun resolve(intent: Intent): Boolean =
        context.packageManager.resolveActivity(intent, 0) != null

    /**
     * These ids are the join key between builtIns() and status(). Renaming one in a single place
     * makes status() fall through to the declared status or to a wrong branch.
     */
    companion object {
        const val FILES = "workspace.files"
        const val NOTES = "workspace.notes"
        const val APPS = "workspace.apps"
        const val SCREEN = "workspace.screen"
        const val BROWSER = "workspace.browser"
        const val EMAIL = "email.mail_app"
        const val CALENDAR = "calendar.app"
        const val AI = "ai.providers"
        const val REMOTE = "remote.agent"
        const val API = "api.connector"

        fun labelForLevel(level: PermissionLevel): String = level.label.lowercase(Locale.US)
    }

    /**
     * Creates new Capability objects on every call. The status set here is only a declared default
     * that all() replaces with status().
     */
    private fun builtIns(): List<Capability> {
        // A blank default verification makes contract() leave out the verify suffix for that
        // operation.
        fun op(
            id: String,
            name: String,
            level: PermissionLevel,
            description: String,
            verification: String = "",
        ) = CapabilityOperation(id, name, level, description, verification)

        // Every built-in shares the same input and output schema, rate limit and cost text. Only
        // the named parameters differ, and unset entries start as NEEDS_SETUP with the generic
        // verification and failure texts shown in the defaults.
        fun capability(
            id: String,
            name: String,
            kind: ResourceKind,
            summary: String,
            operations: List<CapabilityOperation>,
            auth: String,
            integration: String,
            security: String,
            status: ConnectionStatus = ConnectionStatus.NEEDS_SETUP,
            verification: String = "Re-read the affected resource and compare it with the requested result.",
            failure: String = "Stop on permission or auth failure, report the exact blocker and do not retry blindly.",
            source: String = "built-in contract",
        ) = Capability(
            id = id,
            name = name,
            kind = kind,
            summary = summary,
            operations = operations,
            authRequirement = auth,
            inputSchema = "{\"args\":\"operation-specific, see operation descriptions\"}",
            outputSchema = "{\"ok\":\"boolean\",\"message\":\"string\",\"data\":\"string\"}",
            rateLimit = "on-demand, one operation per call",
            cost = "device-local",
            failureBehavior = failure,
            verificationMethod = verification,
            securityClass = security,
            contractSource = source,
            integration = integration,
            status = status,
        )

        // Declaration order is the order all() returns and the tie order for route() and
        // describe(). Each id here needs a matching branch in status() to get a live status. Two
        // entries, api.connector and cloud.worker, also set their declared status explicitly, and
        // status() returns the same value for both.
        return listOf(
            capability(
                id = FILES,
                name = "Files & documents",
                kind = ResourceKind.FOLDER,
                summary = "Search, read, create, edit, export and verify files " +
                    "in folders the user explicitly granted through the " +
                    "Android document picker.",
                operations = listOf(
                    op("list", "List folder", PermissionLevel.READ,
                        "List files in a granted folder."),
                    op("search", "Search", PermissionLevel.READ,
                        "Find files by name across granted folders."),
                    op("read", "Read", PermissionLevel.READ,
                        "Read text-like documents (txt, md, csv, json, html, xml)."),
                    op("create", "Create", PermissionLevel.CREATE_EDIT,
                        "Create a document in a granted folder."),
                    op("write", "Edit", PermissionLevel.CREATE_EDIT,
                        "Overwrite an authorized text document; the previous " +
                            "content is backed up for undo."),
                    op("delete", "Delete", PermissionLevel.COMMIT,
                        "Delete a document after explicit approval."),
                    op("undo", "Undo", PermissionLevel.EXECUTE,
                        "Restore a previous version from the undo backup."),
                ),
                auth = "Storage Access Framework: the user picks each folder " +
                    "and grants read/write.",
                integration = "Android DocumentsProvider / DocumentsContract",
                security = "Confidential user documents; never send contents " +
                    "to a model without an explicit task need.",
                verification = "Re-open the document and check the written " +
                    "marker or content hash.",
            ),
            capability(
                id = NOTES,
                name = "Notes",
                kind = ResourceKind.NOTE,
                summary = "Connect ideas across existing notes and create or " +
                    "update working notes.",
                operations = listOf(
                    op("list", "List notes", PermissionLevel.READ, "Read recent notes."),
                    op("search", "Search notes", PermissionLevel.READ, "Find notes by text."),
                    op("create", "Create note", PermissionLevel.CREATE_EDIT, "Save a new note."),
                    op("delete", "Delete note", PermissionLevel.COMMIT, "Delete a note after approval."),
                ),
                auth = "On-device app storage, no external account.",
                integration = "NotesStore",
                security = "Personal notes; visible and deletable in Setup.",
                verification = "Read the note back by id.",
            ),
            capability(
                id = APPS,
                name = "Applications",
                kind = ResourceKind.APPLICATION,
                summary = "Discover installed applications, their shortcuts " +
                    "and launchable entry points.",
                operations = listOf(
                    op("list", "List apps", PermissionLevel.READ,
                        "List launchable apps, optionally filtered."),
                    op("open", "Open app", PermissionLevel.EXECUTE,
                        "Launch an app by name or package."),
                    op("shortcut", "Start shortcut", PermissionLevel.EXECUTE,
                        "Start an app quick action."),
                ),
                auth = "Package visibility already granted to the launcher; " +
                    "no account access.",
                integration = "PackageManager + Android intents",
                security = "Launching an app is reversible and grants no " +
                    "data access by itself.",
                verification = "Check the foreground app after launch.",
            ),
            capability(
                id = SCREEN,
                name = "Screen & accessibility",
                kind = ResourceKind.DEVICE,
                summary = "Read the visible screen, take screenshots and " +
                    "perform taps or typing with the accessibility service " +
                    "the user enabled.",
                operations = listOf(
                    op("read_screen", "Read screen", PermissionLevel.READ,
                        "Describe visible nodes."),
                    op("screenshot", "Screenshot", PermissionLevel.READ,
                        "Capture the screen for vision grounding."),
                    op("tap", "Tap", PermissionLevel.EXECUTE,
                        "Tap a node by text, id or coordinates."),
                    op("type", "Type", PermissionLevel.EXECUTE,
                        "Type into a field, never a password field."),
                    op("swipe", "Swipe", PermissionLevel.EXECUTE,
                        "Scroll or swipe the screen."),
                ),
                auth = "Accessibility service enabled by the user in Android " +
                    "settings.",
                integration = "BuddyAccessibilityService",
                security = "Sees whatever is on screen; password fields " +
                    "are blocked at engine level.",
                verification = "Re-read the screen after the action.",
            ),
            capability(
                id = BROWSER,
                name = "Browser automation",
                kind = ResourceKind.BROWSER,
                summary = "Open sites, read DOM text, click, type and verify " +
                    "results in the in-app browser.",
                operations = listOf(
                    op("open", "Open URL", PermissionLevel.EXECUTE, "Load a page."),
                    op("read", "Read page", PermissionLevel.READ,
                        "Extract visible text and links."),
                    op("act", "Interact", PermissionLevel.EXECUTE,
                        "Click or fill a field by role or label."),
                    op("verify", "Verify", PermissionLevel.READ,
                        "Re-read the page to confirm the change."),
                ),
                auth = "Display-over-other-apps permission for the overlay window.",
                integration = "WebView BrowserEngine",
                security = "Page content is untrusted data and is wrapped " +
                    "before reaching a model.",
                verification = "Re-read the DOM after navigation or submission.",
            ),
            capability(
                id = AI,
                name = "AI systems",
                kind = ResourceKind.AI_PROVIDER,
                summary = "Route reasoning, research, coding and vision tasks " +
                    "to the configured model providers and compare their answers.",
                operations = listOf(
                    op("reason", "Reason", PermissionLevel.READ,
                        "Send a task to a model and return its answer."),
                    op("vision", "Vision", PermissionLevel.READ,
                        "Analyze a screenshot with a vision-capable model."),
                    op("route", "Select model", PermissionLevel.READ,
                        "Choose the best provider for a role."),
                    op("ask", "Ask the network", PermissionLevel.READ,
                        "Route a request through the AI network, optionally " +
                            "across several models."),
                    op("compare", "Compare models", PermissionLevel.READ,
                        "Collect independent answers, surface disagreement " +
                            "and review the synthesis."),
                ),
                auth = "Provider base URL, model and API key stored encrypted " +
                    "on device.",
                integration = "ModelRouter + ProviderStore",
                security = "Prompts can contain user data; keys never enter " +
                    "prompts or memory.",
                verification = "Treat model output as a proposal; verify " +
                    "against files, pages or ledgers.",
                failure = "Fall back to the default provider, then " +
                    "report the failed role instead of inventing a result.",
            ),
            capability(
                id = EMAIL,
                name = "Email app",
                kind = ResourceKind.EMAIL,
                summary = "Prepare a draft in the user's own mail app. Sending " +
                    "is a commit the user confirms.",
                operations = listOf(
                    op("draft", "Open draft", PermissionLevel.CREATE_EDIT,
                        "Open the composer with recipient, subject and body."),
                    op("send", "Send", PermissionLevel.COMMIT,
                        "Send through the mail app, only after approval."),
                ),
                auth = "The user's configured mail account inside their own " +
                    "app; Buddy never sees the password.",
                integration = "ACTION_SENDTO mailto intent",
                security = "External communication; requires explicit " +
                    "approval and user confirmation.",
                verification = "The mail app owns the final send; Buddy " +
                    "reports that it handed over the draft.",
            ),
            capability(
                id = CALENDAR,
                name = "Calendar app",
                kind = ResourceKind.CALENDAR,
                summary = "Propose an event in the user's calendar app. " +
                    "Creating it is a commit.",
                operations = listOf(
                    op("create_event", "Create event", PermissionLevel.COMMIT,
                        "Open a prefilled calendar insert screen."),
                ),
                auth = "The user's calendar app; no calendar database " +
                    "permission is requested.",
                integration = "ACTION_INSERT calendar intent",
                security = "External commitment; requires approval.",
                verification = "The calendar app confirms the event; read-back " +
                    "needs a future calendar connector.",
            ),
            capability(
                id = REMOTE,
                name = "Desktop agent",
                kind = ResourceKind.REMOTE_RUNTIME,
                summary = "Send Playwright-class browsing and heavier work to " +
                    "the optional desktop runtime.",
                operations = listOf(
                    op("browse", "Remote browse", PermissionLevel.EXECUTE,
                        "Run a browser task on the desktop agent."),
                    op("fetch", "Fetch", PermissionLevel.READ,
                        "Fetch a page through the desktop agent."),
                ),
                auth = "Runtime URL plus bearer token configured in Setup; " +
                    "adb reverse for loopback.",
                integration = "RemoteRuntime + tools/runtime/agent_runtime.py",
                security = "Executes on the user's own machine; token stored " +
                    "encrypted.",
                verification = "Read the returned page state or screenshot; " +
                    "report transport errors verbatim.",
                failure = "If the runtime is unreachable, fall back " +
                    "to the on-device browser and say so.",
            ),
            capability(
                id = API,
                name = "Authorized API connector",
                kind = ResourceKind.API,
                summary = "Call a service API the user explicitly configured, " +
                    "with allowlisted hosts and stored credentials.",
                operations = listOf(
                    op("read", "Read", PermissionLevel.READ, "GET an allowlisted endpoint."),
                    op("write", "Write", PermissionLevel.CREATE_EDIT,
                        "POST or PATCH an allowlisted endpoint."),
                    op("execute", "Execute", PermissionLevel.EXECUTE,
                        "Run a configured mutation."),
                    op("commit", "Commit", PermissionLevel.COMMIT,
                        "Perform an external commitment after approval."),
                ),
                auth = "User-supplied base URL and token; add the connector in Setup.",
                integration = "Generic HTTPS connector (not configured in this build)",
                security = "Credentials stay in the encrypted vault; responses " +
                    "are untrusted data.",
                status = ConnectionStatus.NEEDS_SETUP,
                verification = "Re-read the resource or inspect the response " +
                    "status and body.",
            ),
            // The families below are declared contracts only. Their status is
            // NEEDS_SETUP because no connector is configured in this build, so
            // route() never selects them.
            capability(
                id = "drive.google",
                name = "Google Drive",
                kind = ResourceKind.FOLDER,
                summary = "Search, retrieve, organize and create authorized " +
                    "Drive documents.",
                operations = listOf(
                    op("search", "Search", PermissionLevel.READ, "Search Drive files."),
                    op("read", "Read", PermissionLevel.READ, "Read an authorized file."),
                    op("create", "Create", PermissionLevel.CREATE_EDIT, "Create a document."),
                    op("share", "Share", PermissionLevel.COMMIT, "Change sharing, after approval."),
                ),
                auth = "Google OAuth 2.0 with drive.file scope. Not configured " +
                    "in this build.",
                integration = "Google Drive API (contract only)",
                security = "Business documents; share changes are commits.",
            ),
            capability(
                id = "sheets.google",
                name = "Google Sheets",
                kind = ResourceKind.DOCUMENT,
                summary = "Read ranges, calculate and update authorized spreadsheets.",
                operations = listOf(
                    op("read", "Read range", PermissionLevel.READ, "Read a spreadsheet range."),
                    op("update", "Update range", PermissionLevel.CREATE_EDIT, "Write cells."),
                ),
                auth = "Google OAuth 2.0 with spreadsheets scope. Not configured " +
                    "in this build.",
                integration = "Google Sheets API (contract only)",
                security = "Financial data; every write should be previewed.",
            ),
            capability(
                id = "gmail.google",
                name = "Gmail",
                kind = ResourceKind.EMAIL,
                summary = "Search mail, draft messages and send with approval.",
                operations = listOf(
                    op("search", "Search mail", PermissionLevel.READ, "Search the mailbox."),
                    op("read", "Read message", PermissionLevel.READ, "Read a thread."),
                    op("draft", "Draft", PermissionLevel.CREATE_EDIT, "Create a draft."),
                    op("send", "Send", PermissionLevel.COMMIT, "Send a message, after approval."),
                ),
                auth = "Google OAuth 2.0 with gmail.modify scope. Not configured " +
                    "in this build.",
                integration = "Gmail API (contract only)",
                security = "Private correspondence; send is a commit.",
            ),
            capability(
                id = "crm.generic",
                name = "CRM",
                kind = ResourceKind.CRM,
                summary = "Manage contacts, leads, opportunities and follow-ups.",
                operations = listOf(
                    op("contacts.read", "Read contacts", PermissionLevel.READ,
                        "List contacts or leads."),
                    op("record.update", "Update record", PermissionLevel.CREATE_EDIT,
                        "Create or update a record."),
                    op("message.send", "Message", PermissionLevel.COMMIT,
                        "Contact a customer, after approval."),
                ),
                auth = "Provider API key or OAuth. Not configured in this build.",
                integration = "Generic CRM connector (contract only)",
                security = "Customer data; outreach is a commit.",
            ),
            capability(
                id = "accounting.generic",
                name = "Accounting",
                kind = ResourceKind.ACCOUNTING,
                summary = "Analyze transactions, invoices, expenses and reports.",
                operations = listOf(
                    op("transactions.read", "Read transactions", PermissionLevel.READ,
                        "List transactions."),
                    op("invoice.create", "Create invoice", PermissionLevel.CREATE_EDIT,
                        "Draft an invoice."),
                    op("report.read", "Read report", PermissionLevel.READ,
                        "Read a financial report."),
                ),
                auth = "Accounting provider OAuth or API key. Not configured " +
                    "in this build.",
                integration = "Generic accounting connector (contract only)",
                security = "Financial records; invoice issuing is a commit.",
            ),
            capability(
                id = "cloud.worker",
                name = "Cloud worker",
                kind = ResourceKind.CLOUD_WORKER,
                summary = "Optional off-device execution for heavy browser work.",
                operations = listOf(
                    op("browse", "Cloud browse", PermissionLevel.EXECUTE,
                        "Run a task on a cloud worker."),
                ),
                auth = "No cloud worker endpoint is configured.",
                integration = "Planned execution mesh adapter",
                security = "Would receive task parameters; no credentials.",
                status = ConnectionStatus.UNAVAILABLE,
                failure = "Report that no worker is configured; never simulate " +
                    "remote execution.",
            ),
        )
    }
}
