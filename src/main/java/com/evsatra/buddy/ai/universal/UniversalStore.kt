/*
 * Keeps the assistant's known targets and connections in a private SharedPreferences file, each
 * list stored as a JSON array string under its own key. Manually saved endpoints and
 * scan-discovered targets are stored apart and merged only when candidates() reads them.
 * Connections are matched case-insensitively by target id. Each read-modify-write runs under one
 * lock, and nested calls such as endpoints() inside saveEndpoint work because JVM monitors are
 * reentrant.
 */
package com.evsatra.buddy.ai.universal

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

internal class UniversalStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "evsatra_universal",
        Context.MODE_PRIVATE,
    )
    private val lock = Any()

    /**
     * Endpoints come after discovered targets, so on a shared id associateBy keeps the endpoint
     * value at the discovered target's position.
     */
    fun candidates(): List<UniversalTarget> = synchronized(lock) {
        (readTargets(KEY_DISCOVERED) + readTargets(KEY_ENDPOINTS))
            .associateBy { it.id }
            .values
            .toList()
    }

    fun endpoints(): List<UniversalTarget> = synchronized(lock) {
        readTargets(KEY_ENDPOINTS)
    }

    fun saveEndpoint(target: UniversalTarget): Unit = synchronized(lock) {
        // Drops any entry with the same id and appends the new one, so an update moves that
        // endpoint to the end.
        writeTargets(KEY_ENDPOINTS, (endpoints().filterNot { it.id == target.id } + target))
    }

    fun removeEndpoint(id: String): Unit = synchronized(lock) {
        writeTargets(KEY_ENDPOINTS, endpoints().filterNot { it.id == id })
    }

    fun saveDiscovered(targets: List<UniversalTarget>) {
        // An empty scan result leaves both the stored list and the last-scan time untouched.
        if (targets.isEmpty()) return
        synchronized(lock) {
            // Newly discovered targets take precedence over previously stored ones.
            val merged = LinkedHashMap<String, UniversalTarget>()
            targets.forEach { merged[it.id] = it }
            readTargets(KEY_DISCOVERED).forEach { merged.putIfAbsent(it.id, it) }
            // Sorting newest first before take(160) drops the oldest entries, e.g. 150 stored plus
            // 20 new keeps the 160 most recent.
            val capped = merged.values
                .sortedByDescending { it.discoveredAt }
                .take(160)
            writeTargets(KEY_DISCOVERED, capped)
            prefs.edit().putLong(KEY_LAST_SCAN, System.currentTimeMillis()).apply()
        }
    }

    /**
     * Read without the lock; returns 0 until a non-empty scan has been saved.
     */
    fun lastDiscoveryAt(): Long = prefs.getLong(KEY_LAST_SCAN, 0L)

    fun connections(): List<UniversalConnection> = synchronized(lock) {
        prefs.getString(KEY_CONNECTIONS, null)?.let {
            // Unparseable JSON yields an empty list instead of throwing, and entries for which
            // fromJson returns null are skipped.
            runCatching {
                val array = JSONArray(it)
                (0 until array.length()).mapNotNull { index ->
                    UniversalConnection.fromJson(array.getJSONObject(index))
                }
            }.getOrDefault(emptyList())
        }.orEmpty()
    }

    fun connection(id: String): UniversalConnection? =
        connections().firstOrNull { it.target.id.equals(id, ignoreCase = true) }

    fun saveConnection(connection: UniversalConnection): Unit = synchronized(lock) {
        val next = (connections().filterNot { it.target.id.equals(connection.target.id, ignoreCase = true) } + connection)
        val array = JSONArray()
        next.forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_CONNECTIONS, array.toString()).apply()
    }

    fun removeConnection(id: String): Boolean = synchronized(lock) {
        val current = connections()
        // Returns false without writing when nothing matches, so callers can tell whether a
        // connection existed.
        if (current.none { it.target.id.equals(id, ignoreCase = true) }) return@synchronized false
        val array = JSONArray()
        current.filterNot { it.target.id.equals(id, ignoreCase = true) }
            .forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_CONNECTIONS, array.toString()).apply()
        true
    }

    private fun readTargets(key: String): List<UniversalTarget> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        // A parse failure anywhere discards the whole stored list for that key.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { UniversalTarget.fromJson(array.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    private fun writeTargets(key: String, targets: List<UniversalTarget>) {
        val array = JSONArray()
        targets.forEach { array.put(it.toJson()) }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(key, array.toString()).apply()
    }

    companion object {
        private const val KEY_ENDPOINTS = "endpoints"
        private const val KEY_DISCOVERED = "discovered"
        private const val KEY_CONNECTIONS = "connections"
        private const val KEY_LAST_SCAN = "last_scan"
    }
}
