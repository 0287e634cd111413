package com.evsatra.buddy.security

import android.content.Context
import com.evsatra.buddy.mesh.AuditRecord
import java.io.File
import org.json.JSONArray

/**
 * The audit trail of the security gate, kept in a small JSON file, newest record first and capped
 * at [MAX_RECORDS] (the oldest are dropped). Read and write failures are swallowed: an unreadable
 * file reads as empty, and a failed write loses only that record.
 */
class AuditStore(context: Context) {

    private val file = File(context.filesDir, "audit_log.json")
    private val lock = Any()

    fun record(actor: String, action: String, target: String, decision: String, outcome: String) {
        synchronized(lock) {
            val list = read().toMutableList()
            list.add(0, AuditRecord(System.currentTimeMillis(), actor, action, target, decision, outcome))
            write(list.take(MAX_RECORDS))
        }
    }

    /** Every stored record, newest first. */
    fun all(): List<AuditRecord> = synchronized(lock) { read() }

    /** The [n] newest records, newest first. */
    fun latest(n: Int): List<AuditRecord> = all().take(n)

    fun clear() {
        synchronized(lock) { write(emptyList()) }
    }

    private fun read(): List<AuditRecord> {
        if (!file.exists()) return emptyList()
        return runCatching {
            val array = JSONArray(file.readText())
            List(array.length()) { AuditRecord.fromJson(array.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    private fun write(records: List<AuditRecord>) {
        runCatching { file.writeText(JSONArray().apply { records.forEach { put(it.toJson()) } }.toString()) }
    }

    companion object {
        private const val MAX_RECORDS = 500
    }
}
