/*
 * Keeps three kinds of local state in the app's files directory: a JSON array of permission
 * grants, a newest-first ledger of performed actions, and undo snapshots stored per token as .json
 * metadata plus optional .bin bytes. Each grant or ledger change reloads the whole file, edits the
 * list and rewrites it inside one lock, so concurrent callers don't lose each other's updates.
 * Undo files are written and deleted outside that lock. Permission checks reread the grants file
 * on every call.
 */
package com.evsatra.buddy.workspace

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Local persistence for workspace grants, the action ledger and undo
 * snapshots.
 */
class WorkspaceStore(context: Context) {
    private val grantsFile = File(context.filesDir, "workspace_grants.json")
    private val ledgerFile = File(context.filesDir, "workspace_ledger.json")
    private val undoDir = File(context.filesDir, "workspace_undo").also { it.mkdirs() }
    /**
     * Guards the read-modify-write cycles on the grants and ledger files; the undo methods don't
     * take it.
     */
    private val lock = Any()

    // --- Grants ---

    fun grants(): List<Grant> = synchronized(lock) { readGrants() }

    /**
     * Record a user authorization. Re-granting the same capability+scope
     * upgrades the level (and re-enables the grant) rather than duplicating.
     */
    fun grant(
        capabilityId: String,
        level: PermissionLevel,
        scope: String = "",
        label: String = "",
    ): Grant = synchronized(lock) {
        // A match needs both the same capability and the same scope, so a blank-scope grant and a
        // scoped grant for one capability are stored as separate entries.
        val all = readGrants().toMutableList()
        val existing = all.firstOrNull { it.capabilityId == capabilityId && it.scope == scope }
        if (existing != null) {
            // The level is only ever raised here: re-granting a lower rank keeps the stored level
            // but still re-enables the grant.
            val upgraded = if (level.rank > existing.level.rank) level else existing.level
            all[all.indexOf(existing)] = existing.copy(level = upgraded, enabled = true, label = label.ifBlank { existing.label })
            writeGrants(all)
            return@synchronized all.first { it.id == existing.id }
        }
        val grant = Grant(capabilityId = capabilityId, level = level, scope = scope, label = label)
        // New grants go first, so the list reads newest-first.
        all.add(0, grant)
        writeGrants(all)
        grant
    }

    fun revoke(id: String): Boolean = synchronized(lock) {
        val all = readGrants().toMutableList()
        val removed = all.removeAll { it.id == id }
        if (removed) writeGrants(all)
        removed
    }

    fun setEnabled(id: String, enabled: Boolean): Boolean = synchronized(lock) {
        val all = readGrants().toMutableList()
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return@synchronized false
        // This changes the freshly read copy in place; it takes effect only because the list is
        // written back on the next line.
        all[idx].enabled = enabled
        writeGrants(all)
        true
    }

    /**
     * Is [capabilityId] authorized at least at [level], optionally for the
     * specific [scope]: a grant with a matching or blank scope.
     */
    fun can(capabilityId: String, level: PermissionLevel, scope: String = ""): Boolean {
        // grants() takes the lock itself, so this method holds it only while reading and not while
        // filtering.
        val candidates = grants().filter {
            it.enabled && it.capabilityId == capabilityId && it.level.rank >= level.rank
        }
        if (candidates.isEmpty()) {
            return false
        }
        // A blank query scope accepts any candidate. Otherwise a blank-scope grant acts as a
        // wildcard. Example: a single grant scoped "Docs" passes for scope "Docs" or "" but fails
        // for "Photos".
        return scope.isBlank() || candidates.any { it.scope.isBlank() || it.scope == scope }
    }

    /**
     * Returns the highest rank among enabled grants for the capability, whatever their scope, or
     * null when there are none.
     */
    fun grantedLevel(capabilityId: String): PermissionLevel? =
        grants().filter { it.enabled && it.capabilityId == capabilityId }
            .maxByOrNull { it.level.rank }?.level

    // --- Ledger ---

    fun ledger(limit: Int = 40): List<LedgerEntry> = synchronized(lock) {
        readLedger().take(limit)
    }

    fun record(
        capabilityId: String,
        operation: String,
        level: PermissionLevel,
        target: String,
        decision: String,
        result: String,
        verified: Boolean = false,
        undoToken: String = "",
    ): LedgerEntry {
        // The entry is built before the lock is taken. The target is cut to MAX_LEDGER (300)
        // characters and the result to 500.
        val entry = LedgerEntry(
            capabilityId = capabilityId,
            operation = operation,
            level = level,
            target = target.take(MAX_LEDGER),
            decision = decision,
            result = result.take(500),
            verified = verified,
            undoToken = undoToken,
        )
        synchronized(lock) {
            val all = readLedger().toMutableList()
            all.add(0, entry)
            // Newest entries sit at index 0, so trimming from the tail drops the oldest. At 301
            // entries, exactly one is removed.
            while (all.size > MAX_LEDGER) {
                all.removeAt(all.size - 1)
            }
            writeLedger(all)
        }
        return entry
    }

    fun clearLedger() = synchronized(lock) { writeLedger(emptyList()) }

    // --- Undo ---

    /**
     * Snapshot a file's prior bytes (or URI) so the matching ledger entry can
     * be undone. Returns the token identifying the snapshot.
     */
    fun saveUndo(kind: String, name: String, uri: String, bytes: ByteArray? = null): String {
        // The token is the current time in base 36 plus a random three-digit suffix. It is much
        // shorter than the 80-character cut applied when looking it up.
        val token = "undo_" + System.currentTimeMillis().toString(36) + "_" + (100..999).random()
        val meta = JSONObject().apply {
            put("token", token)
            put("kind", kind)
            put("name", name.take(160))
            put("uri", uri)
            put("at", System.currentTimeMillis())
        }
        // Write failures are swallowed and the token is still returned, so undoMeta or undoBytes
        // may later return null for it.
        runCatching {
            File(undoDir, "$token.json").writeText(meta.toString())
            if (bytes != null) {
                File(undoDir, "$token.bin").writeBytes(bytes)
            }
        }
        // Pruning runs after the write, so the snapshot just saved counts toward the limit.
        pruneUndo()
        return token
    }

    fun undoMeta(token: String): JSONObject? {
        // A missing file and a file that fails to parse both give null.
        val file = File(undoDir, "${token.take(80)}.json")
        if (!file.exists()) return null
        return runCatching { JSONObject(file.readText()) }.getOrNull()
    }

    fun undoBytes(token: String): ByteArray? {
        val file = File(undoDir, "${token.take(80)}.bin")
        if (!file.exists()) return null
        return runCatching { file.readBytes() }.getOrNull()
    }

    /**
     * Deleting a file that doesn't exist just returns false, so this also works for snapshots
     * saved without bytes.
     */
    fun clearUndo(token: String) {
        runCatching { File(undoDir, "${token.take(80)}.json").delete() }
        runCatching { File(undoDir, "${token.take(80)}.bin").delete() }
    }

    private fun pruneUndo() {
        // Only .json files are counted; each one is one snapshot.
        val files = undoDir.listFiles()?.filter { it.name.endsWith(".json") } ?: return
        if (files.size <= MAX_UNDO) return
        // This keeps the newest MAX_UNDO by modification time. Example: with 43 snapshots, the 3
        // oldest lose both their files.
        files.sortedBy { it.lastModified() }
            .take(files.size - MAX_UNDO)
            .forEach { clearUndo(it.name.removeSuffix(".json")) }
    }

    private fun readGrants(): List<Grant> {
        if (!grantsFile.exists()) {
            return emptyList()
        }
        // A corrupt file reads as an empty list, so the next write replaces its contents.
        return runCatching {
            val array = JSONArray(grantsFile.readText())
            buildList { for (i in 0 until array.length()) add(Grant.fromJson(array.getJSONObject(i))) }
        }.getOrDefault(emptyList())
    }

    private fun writeGrants(grants: List<Grant>) {
        // The whole list is rewritten each time, and any I/O error is dropped without notice.
        runCatching {
            val array = JSONArray()
            grants.forEach { array.put(it.toJson()) }
            grantsFile.writeText(array.toString())
        }
    }

    private fun readLedger(): List<LedgerEntry> {
        if (!ledgerFile.exists()) {
            return emptyList()
        }
        return runCatching {
            val array = JSONArray(ledgerFile.readText())
            buildList { for (i in 0 until array.length()) add(LedgerEntry.fromJson(array.getJSONObject(i))) }
        }.getOrDefault(emptyList())
    }

    private fun writeLedger(entries: List<LedgerEntry>) {
        runCatching {
            val array = JSONArray()
            entries.forEach { array.put(it.toJson()) }
            ledgerFile.writeText(array.toString())
        }
    }

    companion object {
        /**
         * This caps the number of ledger entries and also the length of each entry's target text.
         */
        private const val MAX_LEDGER = 300
        private const val MAX_UNDO = 40
    }
}
