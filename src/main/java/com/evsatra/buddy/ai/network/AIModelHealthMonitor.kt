/*
 * Keeps call statistics for each model in a JSON file in app storage, keyed by model id. Each
 * recordSuccess or recordFailure reads the whole file, changes one entry and rewrites the file,
 * all under one lock, so concurrent updates through this instance do not lose counts. Reads go
 * through the same lock and return an empty map when the file is absent or cannot be parsed.
 * isFailing is derived from the consecutive-failure counter, and any success resets that counter.
 */
package com.evsatra.buddy.ai.network

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records the outcome of calls to each model and persists it to ai_health.json.
 */
class AIModelHealthMonitor(context: Context) {

    data class Health(
        val calls: Int = 0,
        val successes: Int = 0,
        val consecutiveFailures: Int = 0,
        val lastOk: Boolean = false,
        val lastError: String = "",
        val latencyMs: Long = 0L,
        val checkedAt: Long = 0L,
    ) {
        /**
         * Example: 3 successes in 4 calls with the last call failing gives "last call failed ·
         * <error up to 90 chars> · 3/4 · <date>".
         */
        fun summary(): String = when {
            calls == 0 -> "not exercised yet"
            lastOk -> "last call ok · ${latencyMs} ms · $successes/$calls · " +
                SimpleDateFormat("d MMM HH:mm", Locale.US).format(Date(checkedAt))
            else -> "last call failed · ${lastError.take(90)} · $successes/$calls · " +
                SimpleDateFormat("d MMM HH:mm", Locale.US).format(Date(checkedAt))
        }
    }

    private val file = File(context.filesDir, "ai_health.json")
    private val lock = Any()

    fun all(): Map<String, Health> = synchronized(lock) { read() }

    /**
     * Each lookup re-reads and parses the whole file.
     */
    fun get(id: String): Health? = all()[id]

    /** True after two or more consecutive failures. */
    fun isFailing(id: String): Boolean = (get(id)?.consecutiveFailures ?: 0) >= 2

    fun recordSuccess(id: String, latencyMs: Long) = update(id) { current ->
        current.copy(
            calls = current.calls + 1,
            successes = current.successes + 1,
            consecutiveFailures = 0,
            lastOk = true,
            latencyMs = latencyMs,
            checkedAt = System.currentTimeMillis(),
        )
    }

    /**
     * successes is left unchanged, so the success ratio drops, and the error is cut to 220
     * characters before it is saved.
     */
    fun recordFailure(id: String, error: String, latencyMs: Long) = update(id) { current ->
        current.copy(
            calls = current.calls + 1,
            consecutiveFailures = current.consecutiveFailures + 1,
            lastOk = false,
            lastError = error.take(220),
            latencyMs = latencyMs,
            checkedAt = System.currentTimeMillis(),
        )
    }

    private fun update(id: String, transform: (Health) -> Health) = synchronized(lock) {
        val map = read().toMutableMap()
        // An unknown id starts from a zeroed Health, so its first failure gives calls 1 and
        // consecutiveFailures 1.
        map[id] = transform(map[id] ?: Health())
        val root = JSONObject()
        for ((key, health) in map) {
            root.put(
                key,
                JSONObject()
                    .put("calls", health.calls)
                    .put("successes", health.successes)
                    .put("consecutiveFailures", health.consecutiveFailures)
                    .put("lastOk", health.lastOk)
                    .put("lastError", health.lastError)
                    .put("latencyMs", health.latencyMs)
                    .put("checkedAt", health.checkedAt),
            )
        }
        // Replaces the file contents with every entry, not only the one that changed.
        file.writeText(root.toString())
    }

    private fun read(): Map<String, Health> {
        if (!file.exists()) return emptyMap()
        return runCatching {
            val root = JSONObject(file.readText())
            val out = LinkedHashMap<String, Health>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Entries that are not JSON objects are skipped, and missing fields fall back to
                // the Health defaults.
                val node = root.optJSONObject(key) ?: continue
                out[key] = Health(
                    calls = node.optInt("calls", 0),
                    successes = node.optInt("successes", 0),
                    consecutiveFailures = node.optInt("consecutiveFailures", 0),
                    lastOk = node.optBoolean("lastOk", false),
                    lastError = node.optString("lastError", ""),
                    latencyMs = node.optLong("latencyMs", 0L),
                    checkedAt = node.optLong("checkedAt", 0L),
                )
            }
            out
        }.getOrDefault(emptyMap())
    }
}
