/*
 * Keeps developer-studio state in one private SharedPreferences file: plain keys for the bound
 * project, a string set of level names, and JSON strings for the plan and the run list. Every
 * write uses apply(), so it is stored asynchronously. Run methods read, rewrite and store the
 * whole JSON array under one lock. Stored JSON that fails to parse reads as no plan or an empty
 * history instead of throwing.
 */
package com.evsatra.buddy.studio

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local-only state for the developer studio.
 *
 *  - Which dev levels Buddy is allowed to use.
 *  - The single project it is bound to, and its test command.
 *  - The pending plan and a run history capped at 20 entries, newest first.
 */
class StudioStore(context: Context) {
    /**
     * The application context is used so the store does not hold on to a caller's activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("evsatra_studio", Context.MODE_PRIVATE)
    /**
     * Guards only the run-list read-modify-write; level and plan edits are not locked.
     */
    private val lock = Any()

    /**
     * Values are stored trimmed, so reading back may differ from what was assigned.
     */
    var projectPath: String
        get() = prefs.getString("project_path", "") ?: ""
        set(value) = prefs.edit().putString("project_path", value.trim()).apply()

    var testCommand: String
        get() = prefs.getString("test_command", "") ?: ""
        set(value) = prefs.edit().putString("test_command", value.trim()).apply()

    /**
     * Reads 0L until a value has been set.
     */
    var boundAt: Long
        get() = prefs.getLong("bound_at", 0L)
        set(value) = prefs.edit().putLong("bound_at", value).apply()

    // ---- levels ----

    fun levels(): Set<DevLevel> {
        val raw = prefs.getStringSet("levels", emptySet()) ?: emptySet()
        // Stored names for which DevLevel.from returns null are dropped here.
        return raw.mapNotNull { DevLevel.from(it) }.toSet()
    }

    fun has(level: DevLevel): Boolean = level in levels()

    fun grant(level: DevLevel, enabled: Boolean) {
        val next = levels().toMutableSet()
        if (enabled) next.add(level) else next.remove(level)
        // Rewrites the whole set by enum name, which also removes any unknown names read earlier.
        prefs.edit().putStringSet("levels", next.map { it.name }.toSet()).apply()
    }

    /** Grants every level, or clears them all. */
    fun grantAll(enabled: Boolean) {
        prefs.edit().putStringSet(
            "levels",
            if (enabled) DevLevel.values().map { it.name }.toSet() else emptySet(),
        ).apply()
    }

    // ---- pending plan ----

    fun savePlan(plan: StudioPlan) {
        prefs.edit().putString("pending_plan", plan.toJson().toString()).apply()
    }

    fun pendingPlan(): StudioPlan? {
        val raw = prefs.getString("pending_plan", null) ?: return null
        // A malformed stored plan yields null rather than an exception.
        return runCatching { StudioPlan.fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun clearPlan() {
        prefs.edit().remove("pending_plan").apply()
    }

    // ---- runs ----

    fun runs(): List<StudioRun> {
        synchronized(lock) {
            val raw = prefs.getString("runs", null) ?: return emptyList()
            return runCatching {
                val array = JSONArray(raw)
                (0 until array.length()).mapNotNull { StudioRun.fromJson(array.getJSONObject(it)) }
            }.getOrDefault(emptyList())
        }
    }

    fun lastRun(): StudioRun? = runs().firstOrNull()

    fun addRun(run: StudioRun) {
        synchronized(lock) {
            // Prepends the new run and keeps the first 20, so with 20 already stored the oldest is
            // discarded.
            val next = (listOf(run) + runs()).take(20)
            val array = JSONArray()
            next.forEach { array.put(it.toJson()) }
            prefs.edit().putString("runs", array.toString()).apply()
        }
    }

    fun updateLastRun(run: StudioRun) {
        synchronized(lock) {
            // Replaces every run with a matching id, not just the newest; with no match the list
            // is rewritten unchanged.
            val next = runs().map { if (it.id == run.id) run else it }
            val array = JSONArray()
            next.forEach { array.put(it.toJson()) }
            prefs.edit().putString("runs", array.toString()).apply()
        }
    }
}
